/*
 * Contract for a mod-driven unit. It exposes its living entity and an optional faction id, stores
 * manual gear and tactical item stacks by index, and can search and clear the tactical stacks by
 * predicate.
 */
package com.sytedor.monster_conquest.entity;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ManagedUnit {

    static final int GEAR_SLOTS = 6;
    static final int TACTICAL_SLOTS = 18;

    /**
     * Indexes 0 to 3 map head to feet and 5 maps to offhand; 4 and any other value, including
     * negatives or 6 and above, fall through to mainhand.
     */
    static EquipmentSlot gearSlot(int index) {
        return switch (index) {
            case 0 -> EquipmentSlot.HEAD;
            case 1 -> EquipmentSlot.CHEST;
            case 2 -> EquipmentSlot.LEGS;
            case 3 -> EquipmentSlot.FEET;
            case 5 -> EquipmentSlot.OFFHAND;
            default -> EquipmentSlot.MAINHAND;
        };
    }

    LivingEntity asEntity();

    @Nullable
    ResourceLocation getFactionId();

    ItemStack getManualGear(int index);

    void setManualGear(int index, ItemStack stack);

    ItemStack getManualTactical(int index);

    void setManualTactical(int index, ItemStack stack);

    void ensureDefaultGear();

    void clearManualEquipment();

    boolean hasTactical(Predicate<ItemStack> match);

    int findTactical(Predicate<ItemStack> match);

    void clearTactical(int index);

    /**
     * True when the stack stored at index is non-empty.
     */
    default boolean hasManualGear(int index) {
        return !getManualGear(index).isEmpty();
    }
}
