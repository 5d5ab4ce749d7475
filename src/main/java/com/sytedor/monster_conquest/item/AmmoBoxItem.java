/*
 * Defines the ammo box item: using it in either hand opens a box menu on the server, and its
 * tooltip and item bar show how full it is. Fill level comes from the stacks that
 * TacticalEquipmentSlotsData.boxContents returns. ammoCount sums their sizes, and fillRatio
 * divides that sum by the full capacity of 27 × 64 = 1728. Both the bar width and the bar color
 * are derived from that ratio, and the bar is hidden while the box is empty.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.menu.AmmoBoxMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 弹药盒：27 格，手持右键打开 GUI。
 */
public class AmmoBoxItem extends Item {

    public static final int SLOTS = 27;
    public static final int ROWS = 3;
    /**
     * 单格容量；满盒总容量 = SLOTS × SLOT_CAPACITY。
     */
    public static final int SLOT_CAPACITY = 64;

    public AmmoBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel && player instanceof ServerPlayer serverPlayer) {
            // The main hand maps to the selected hotbar index, and the offhand maps to 40, the
            // index Minecraft's player inventory uses for the offhand slot, so the menu can find
            // the box stack in either case.
            int slotIndex = hand == InteractionHand.MAIN_HAND ? serverPlayer.getInventory().selected : 40;
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (containerId, inventory, p) -> new AmmoBoxMenu(containerId, inventory, 0, slotIndex),
                            Component.translatable("item.monster_conquest.ammo_box")),
                    buf -> {
                        // The buffer carries the same two values given to the server-side
                        // AmmoBoxMenu, in the same order, so the client can build a matching menu;
                        // whatever reads them must read them in this order.
                        buf.writeVarInt(0);
                        buf.writeVarInt(slotIndex);
                    });
        }
        // Success is returned on both sides, but only the server opens the menu.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.monster_conquest.ammo_box.hint")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.ammo_box.stored",
                        ammoCount(stack), SLOTS * SLOT_CAPACITY)
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.monster_conquest.ammo_box.tactical_slots_hint")
                .withStyle(ChatFormatting.AQUA));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    /** 弹药盒里存了多少发弹药（盒内全部子物品堆叠数总和）。 */
    public static int ammoCount(ItemStack stack) {
        // Every stack in the box is counted whatever its item, so the result is a total of items,
        // not of ammo kinds.
        int total = 0;
        for (ItemStack s : TacticalEquipmentSlotsData.boxContents(stack)) {
            total += s.getCount();
        }
        return total;
    }

    /** 填充比：存量 / 满盒总容量，限制在 0..1。 */
    public static float fillRatio(ItemStack stack) {
        int capacity = SLOTS * SLOT_CAPACITY;
        // Clamping keeps a box holding more than 1728 items from producing a ratio above 1.
        return Mth.clamp((float) ammoCount(stack) / capacity, 0.0F, 1.0F);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return ammoCount(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        float ratio = fillRatio(stack);
        if (ratio <= 0.0F) {
            return 0;
        }
        // Scales to a 13-pixel bar: a ratio of 0.5 gives round(6.5) = 7, while a single round in
        // 1728 gives round(0.0075) = 0, which is raised to 1 so any non-empty box still shows a
        // sliver.
        return Math.max(1, Math.min(13, Math.round(13.0F * ratio)));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Half full gives a hue of 1/6, which is yellow, between the red of an empty box and the
        // green of a full one.
        float ratio = fillRatio(stack);
        // 色相随填充比变化：空盒偏红，满盒为绿。
        return Mth.hsvToRgb(ratio / 3.0F, 1.0F, 1.0F);
    }
}
