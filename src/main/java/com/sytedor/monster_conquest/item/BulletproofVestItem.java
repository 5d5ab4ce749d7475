/*
 * Defines the bulletproof vest, which works from a tactical slot and cuts incoming projectile
 * damage. Callers pass the projectile damage to one of two applyProjectileReduction overloads, one
 * for players and one for ManagedUnit NPCs, and use the returned value as the damage actually
 * taken. Both overloads keep 30% of the damage and turn the absorbed 70% into item damage on the
 * vest. Each removes the vest once its damage reaches the maximum, and the player version also
 * saves, syncs and announces the change.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 防弹衣：放在战术栏里，降低弹丸对穿戴者（玩家或 NPC）的伤害。被挡下的那部分转为防弹衣的耐久损耗，
 * 耐久耗尽即碎。
 */
public class BulletproofVestItem extends Item {

    /** 防弹衣总耐久。 */
    public static final int MAX_DURABILITY = 3000;

    /**
     * 单发弹丸伤害中由防弹衣吸收的比例。
     */
    public static final float PROJECTILE_REDUCTION = 0.7F;

    public BulletproofVestItem(Properties properties) {
        super(properties);
    }

    /**
     * 在玩家的战术栏里找第一件防弹衣，返回它的下标；没穿或者不是玩家返回 -1。
     */
    public static int findEquippedSlot(LivingEntity entity) {
        // Only players are searched, so any other entity gives -1; if several vests are equipped,
        // the first index wins.
        if (entity instanceof Player player) {
            List<ItemStack> list = TacticalEquipmentSlotsData.get(player);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).is(Monster_conquest.BULLETPROOF_VEST.get())) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ── 减伤接口 ──────────────────────

    /**
     * 玩家版：穿着防弹衣时，把 {@code amount} 的 {@link #PROJECTILE_REDUCTION} 比例转为防弹衣耐久损耗，
     * 返回剩余伤害（防弹衣在这一发里碎掉时也一样）；没穿时原样返回 {@code amount}。
     */
    public static float applyProjectileReduction(ServerPlayer player, float amount) {
        int slot = findEquippedSlot(player);
        // Zero or negative damage passes through unchanged and costs no durability.
        if (slot < 0 || amount <= 0) {
            return amount;
        }
        // Example: an amount of 4 gives reduced of about 2.8 and remaining of about 1.2, so the
        // durability loss is ceil(2.8) = 3; a 0.5 hit still costs 1.
        float reduced = amount * PROJECTILE_REDUCTION;
        float remaining = amount - reduced;
        // 耐久损耗取 ceil(reduced)，至少 1。
        int loss = Math.max(1, (int) Math.ceil(reduced));
        // The code works on a copy of the tactical list and a copy of the vest, then saves the
        // whole list back through set, so the change goes through TacticalEquipmentSlotsData
        // rather than editing its list in place.
        List<ItemStack> list = new ArrayList<>(TacticalEquipmentSlotsData.get(player));
        ItemStack vest = list.get(slot);
        if (vest.isEmpty()) {
            return amount;
        }
        ItemStack updated = vest.copy();
        int newDamage = updated.getDamageValue() + loss;
        if (newDamage >= updated.getMaxDamage()) {
            // 耐久耗尽：整件移除，播放破碎音效并提示玩家。
            list.set(slot, ItemStack.EMPTY);
            TacticalEquipmentSlotsData.set(player, list);
            TacticalEquipmentSlotsData.sendSync(player);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.9F, 1.0F);
            player.displayClientMessage(Component.translatable("msg.monster_conquest.bulletproof_vest.broken"), true);
            // The breaking hit is still reduced, because the vest absorbs its share even when that
            // share exceeds its remaining durability.
            return remaining;
        }
        updated.setDamageValue(newDamage);
        list.set(slot, updated);
        TacticalEquipmentSlotsData.set(player, list);
        // The sync follows every durability change so that the client sees the new damage value.
        TacticalEquipmentSlotsData.sendSync(player);
        return remaining;
    }

    /**
     * NPC 版：战术栏里有防弹衣时，把 {@code amount} 的 {@link #PROJECTILE_REDUCTION} 比例转为防弹衣耐久损耗，
     * 返回剩余伤害；没有时原样返回 {@code amount}。
     */
    public static float applyProjectileReduction(ManagedUnit unit, float amount) {
        // The NPC version reads and writes through ManagedUnit's tactical methods, and unlike the
        // player version it plays no sound, shows no message and sends no sync.
        int slot = unit.findTactical(stack -> stack.is(Monster_conquest.BULLETPROOF_VEST.get()));
        if (slot < 0 || amount <= 0) {
            return amount;
        }
        ItemStack vest = unit.getManualTactical(slot);
        if (vest.isEmpty()) {
            return amount;
        }
        float reduced = amount * PROJECTILE_REDUCTION;
        float remaining = amount - reduced;
        ItemStack updated = vest.copy();
        // This uses the same loss rule as the player version: the ceiling of the absorbed part,
        // with a minimum of 1.
        int newDamage = updated.getDamageValue() + Math.max(1, (int) Math.ceil(reduced));
        if (newDamage >= updated.getMaxDamage()) {
            unit.clearTactical(slot);
        } else {
            updated.setDamageValue(newDamage);
            unit.setManualTactical(slot, updated);
        }
        return remaining;
    }

    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.monster_conquest.bulletproof_vest.hint").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
