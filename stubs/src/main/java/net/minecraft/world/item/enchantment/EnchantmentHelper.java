// Stand-in for Minecraft's EnchantmentHelper: only what Monster Conquest calls; the vanilla effects of the enchantments the stand-in knows.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    static int level(ResourceKey<Enchantment> key, ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : getItemEnchantmentLevel(BuiltInRegistries.ENCHANTMENT.getHolderOrThrow(key), stack);
    }

    /** Sharpness and Power each add 0.5 x level + 0.5. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        for (ResourceKey<Enchantment> key : java.util.List.of(Enchantments.SHARPNESS, Enchantments.POWER)) {
            int lvl = level(key, weapon);
            if (lvl > 0) damage += 0.5F * lvl + 0.5F;
        }
        return damage;
    }

    /** After a hit with the attacker's main-hand weapon: Fire Aspect sets the target on fire for 4 s per level. */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
        if (source.getEntity() instanceof LivingEntity attacker) doPostAttackEffectsWithItemSource(level, target, source, attacker.getMainHandItem());
    }

    /** After a hit with this item: Fire Aspect (4 s per level) and Flame (5 s) set the target on fire. */
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack item) {
        int fire = level(Enchantments.FIRE_ASPECT, item);
        if (fire > 0) target.igniteForSeconds(4.0F * fire);
        if (level(Enchantments.FLAME, item) > 0) target.igniteForSeconds(5.0F);
    }

    /** Mending repairs the durability the caller computed from the XP; without Mending nothing. */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int durability) {
        return level(Enchantments.MENDING, stack) > 0 ? durability : 0;
    }
}
