/*
 * Decides which items army soldiers and commanders may hold or wear. Item classes are checked
 * first, then attribute modifiers, so items from other mods qualify by their stats. Soldiers' hand
 * slots are gated by whether custom weapons are allowed and by their SoldierType. Commanders
 * accept any melee weapon or bow in the main hand and anything in the off hand.
 */
package com.sytedor.monster_conquest.util;

import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.gun.GunItem;
import com.sytedor.monster_conquest.item.LanceItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * 协战单位手持/穿戴规则：按物品类型与属性修饰判定，第三方武器与护甲也兼容。
 */
public final class UnitGearRules {

    private UnitGearRules() {}

    /** 近战武器：剑/斧/重锤/三叉戟/长矛，或主手攻击力修饰值大于 0。 */
    public static boolean isMeleeWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem
            || stack.getItem() instanceof MaceItem
            || stack.getItem() instanceof TridentItem
            || stack.getItem() instanceof LanceItem) {
            return true;
        }
        // Items of other classes still count if any main-hand modifier raises attack damage by a
        // positive amount; a zero or negative bonus does not qualify.
        ItemAttributeModifiers modifiers = stack.getAttributeModifiers();
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.slot() == EquipmentSlotGroup.MAINHAND
                && entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                && entry.modifier().amount() > 0.0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBow(ItemStack stack) {
        return stack.getItem() instanceof BowItem;
    }

    public static boolean isGun(ItemStack stack) {
        return stack.getItem() instanceof GunItem;
    }

    public static boolean isLance(ItemStack stack) {
        return stack.getItem() instanceof LanceItem;
    }

    /** 头盔/胸甲/护腿/靴子：与原版装备槽一致，或在该槽提供护甲值。 */
    public static boolean fitsArmorSlot(LivingEntity wearer, ItemStack stack, EquipmentSlot target) {
        if (stack.isEmpty()) {
            // An empty stack always fits, so clearing an armor slot is never refused.
            return true;
        }
        // The entity's own slot choice covers ordinary armor; the modifier scan below catches
        // items that are not assigned to this slot but add armor when worn there.
        if (wearer.getEquipmentSlotForItem(stack) == target) {
            return true;
        }
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(target);
        ItemAttributeModifiers modifiers = stack.getAttributeModifiers();
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.slot() == group
                && entry.attribute().equals(Attributes.ARMOR)
                && entry.modifier().amount() > 0.0) {
                return true;
            }
        }
        return false;
    }

    // ===== 士兵 =====

    public static boolean mayPlaceMainHand(AbstractArmySoldier soldier, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        // Without permission for custom weapons, the soldier's main hand only accepts being
        // emptied.
        if (!soldier.allowsCustomWeapons()) {
            return false;
        }
        SoldierType type = soldier.getSoldierType();
        // Dual and gunner types never take a main-hand item here, and archers take only bows;
        // every other type takes only what isMeleeWeapon accepts.
        if (type.isDual()) {
            return false;
        }
        if (type.isArcher()) {
            return isBow(stack);
        }
        if (type.isGunner()) {
            return false;
        }
        return isMeleeWeapon(stack);
    }

    public static boolean mayPlaceOffHand(AbstractArmySoldier soldier, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        if (!soldier.allowsCustomWeapons()) {
            // With custom weapons off, the off hand may still take non-weapon items, but never a
            // melee weapon, bow or gun.
            return !isMeleeWeapon(stack) && !isBow(stack) && !isGun(stack);
        }
        SoldierType type = soldier.getSoldierType();
        // Gunner and dual types get that same off-hand limit; other types with custom weapons
        // allowed may put anything in the off hand.
        if (type.isGunner() || type.isDual()) {
            return !isMeleeWeapon(stack) && !isBow(stack) && !isGun(stack);
        }
        return true;
    }

    // ===== 指挥官 =====

    public static boolean mayPlaceMainHand(AbstractArmyCommander commander, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        // Commanders accept melee weapons and bows in the main hand, but not guns.
        return isMeleeWeapon(stack) || isBow(stack);
    }

    public static boolean mayPlaceOffHand(AbstractArmyCommander commander, ItemStack stack) {
        // Any stack, empty or not, is accepted in a commander's off hand.
        return true;
    }
}
