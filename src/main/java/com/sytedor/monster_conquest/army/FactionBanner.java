/*
 * Stores a faction ID as a string under the Faction key in an item's custom data component and
 * reads it back. Every write copies the existing tag, edits the copy, and sets a new component, so
 * other custom data keys survive. create builds a fresh stack and then writes the ID.
 */
package com.sytedor.monster_conquest.army;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营旗：在物品的 {@code CustomData} 中读写阵营 ID。
 */
public final class FactionBanner {

    public static final String KEY_FACTION = "Faction";

    private FactionBanner() {}

    /**
     * 创建写入了阵营 ID 的物品。
     */
    public static ItemStack create(Item item, @Nullable ResourceLocation factionId) {
        ItemStack stack = new ItemStack(item);
        setFaction(stack, factionId);
        return stack;
    }

    /**
     * 写入阵营 ID；为 null 时清除。
     */
    public static void setFaction(ItemStack stack, @Nullable ResourceLocation factionId) {
        // copyTag hands back a separate tag, so the edit takes effect only through the set call
        // below.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (factionId == null) {
            tag.remove(KEY_FACTION);
        } else {
            tag.putString(KEY_FACTION, factionId.toString());
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * 读取物品上的阵营 ID。无则 null。
     */
    @Nullable
    public static ResourceLocation factionOf(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String s = tag.getString(KEY_FACTION);
        // A missing key reads as an empty string and yields null; a malformed string also yields
        // null through tryParse.
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }
}
