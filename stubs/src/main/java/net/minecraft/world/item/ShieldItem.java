// Stand-in for Minecraft's ShieldItem: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class ShieldItem extends Item {
    public ShieldItem(Properties props) { super(props); }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
    @Override public EquipmentSlot getEquipmentSlot(ItemStack stack) { return EquipmentSlot.OFFHAND; }
    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SHIELD_BLOCK; }
}
