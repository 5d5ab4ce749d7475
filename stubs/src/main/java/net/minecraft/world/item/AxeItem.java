// Stand-in for Minecraft's AxeItem: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class AxeItem extends Item {
    public AxeItem(Tier tier, float damage, float speed, Properties props) {
        super(props.durability(tier.getUses()).attributes(SwordItem.createAttributes(tier, damage, speed)));
    }

    @Override public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return true; }
}
