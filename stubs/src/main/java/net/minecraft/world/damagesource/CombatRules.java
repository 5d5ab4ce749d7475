// Stand-in for Minecraft's CombatRules: only what Monster Conquest calls; the vanilla armor formula (Breach on the attacker's weapon lowers armor's effect).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public class CombatRules {
    public static float getDamageAfterAbsorb(LivingEntity target, float damage, DamageSource source, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F) / 25.0F;
        if (source.getEntity() instanceof LivingEntity attacker) {
            int breach = EnchantmentHelper.getItemEnchantmentLevel(BuiltInRegistries.ENCHANTMENT.getHolderOrThrow(Enchantments.BREACH), attacker.getMainHandItem());
            effective = Mth.clamp(effective - 0.15F * breach, 0.0F, 1.0F);
        }
        return damage * (1.0F - effective);
    }
}
