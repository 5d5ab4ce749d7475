package com.sytedor.monster_conquest.equipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Applies Mending repair to items in the <em>tactical equipment slots</em>.
 */
public final class TacticalMending {

    private TacticalMending() {}

    /** The player and tick of the most recent experience-orb pickup. */
    private static ServerPlayer pendingOrbPlayer;
    private static int pendingOrbTick = -1;

    /** Note that {@code player} just picked up experience orbs this tick. */
    public static void noteOrbPickup(ServerPlayer player) { pendingOrbPlayer = player; pendingOrbTick = player.tickCount; }

    /** Returns whether the last pickup was by this player in this tick, and clears the mark. */
    public static boolean consumeOrbPickup(ServerPlayer player) {
        boolean fromOrbPickup = pendingOrbPlayer == player && pendingOrbTick == player.tickCount;
        pendingOrbPlayer = null; pendingOrbTick = -1;
        return fromOrbPickup;
    }

    /** Drop a pending orb-pickup mark for {@code player}. */
    public static void clear(ServerPlayer player) { if (pendingOrbPlayer == player) { pendingOrbPlayer = null; pendingOrbTick = -1; } }

    /**
     * Repair damaged Mending items in the tactical slots with {@code xp}, picking a random
     * damaged item each round, until the XP or the damaged items run out. Changed slots
     * are saved and synced to the client.
     *
     * @return the XP actually consumed (≤ {@code xp})
     */
    public static int repair(ServerPlayer player, int xp) {
        if (xp <= 0) {
            return 0;
        }
        List<ItemStack> equipment = new ArrayList<>(TacticalEquipmentSlotsData.get(player));
        int remaining = xp;
        boolean changed = false;
        while (remaining > 0) {
            int index = randomDamagedMendingSlot(player, equipment);
            if (index < 0) {
                break; // nothing damaged left to repair
            }
            ItemStack stack = equipment.get(index);
            // Vanilla repair amount for the remaining XP.
            int repairAmount = EnchantmentHelper.modifyDurabilityToRepairFromXp(
                    player.serverLevel(), stack, (int) (remaining * stack.getXpRepairRatio()));
            int repaired = Math.min(repairAmount, stack.getDamageValue());
            if (repaired <= 0) {
                break; // item not repairable at this moment; avoid spinning
            }
            stack.setDamageValue(stack.getDamageValue() - repaired);
            changed = true;
            // XP spent in proportion to how much of the computed amount was actually applied.
            int consumed = remaining * repaired / repairAmount;
            if (consumed <= 0) {
                break;
            }
            remaining -= consumed;
        }
        if (changed) {
            TacticalEquipmentSlotsData.set(player, equipment);
            TacticalEquipmentSlotsData.sendSync(player);
        }
        return xp - remaining;
    }

    /** Random equipment-slot index whose item is damaged and carries Mending, or -1. */
    private static int randomDamagedMendingSlot(ServerPlayer player, List<ItemStack> equipment) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < equipment.size(); i++) {
            if (isDamagedMending(equipment.get(i))) {
                candidates.add(i);
            }
        }
        return candidates.isEmpty() ? -1 : candidates.get(player.getRandom().nextInt(candidates.size()));
    }

    /** Whether the stack is damaged and enchanted with Mending. */
    private static boolean isDamagedMending(ItemStack stack) {
        if (stack.isEmpty() || !stack.isDamaged()) {
            return false;
        }
        ItemEnchantments enchants = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> holder : enchants.keySet()) {
            if (holder.is(Enchantments.MENDING)) {
                return true;
            }
        }
        return false;
    }
}
