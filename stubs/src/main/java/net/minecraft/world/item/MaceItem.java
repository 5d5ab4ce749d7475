// Stand-in for Minecraft's MaceItem: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class MaceItem extends Item {
    public MaceItem(Properties props) { super(props); }

    @Override public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return true; }
}
