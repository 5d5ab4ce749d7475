// Stand-in for Minecraft's BowItem: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends Item {
    public BowItem(Properties props) { super(props); }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
}
