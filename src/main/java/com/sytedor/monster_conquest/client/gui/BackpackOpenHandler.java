/*
 * Intercepts right-clicks on container screens before the screen handles them. When the hovered
 * slot holds a BackpackItem, the handler classifies the slot as the player's inventory or one of
 * the first 18 TacticalEquipmentSlotsScreen slots. It then sends that source code and slot index
 * to the server and consumes the click, and every other click passes through untouched.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.network.serverbound.backpack.OpenBackpackFromSlotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 右键打开背包：玩家背包/战术配件栏中的背包
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class BackpackOpenHandler {
    private BackpackOpenHandler() {}

    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // 仅处理右键
        if (event.getButton() != 1) return;

        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?>)) return;

        Slot slot = ((AbstractContainerScreen<?>) screen).getSlotUnderMouse();
        if (slot == null) return;

        ItemStack stack = slot.getItem();
        if (!(stack.getItem() instanceof BackpackItem)) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        // Checked first by container identity, so player-inventory slots shown inside the tactical
        // screen still count as source 0.
        boolean isPlayerInv = slot.container == player.getInventory();
        int source;
        int index;
        // 来源：0 = 玩家背包，1 = 战术配件栏
        if (isPlayerInv) {
            source = 0;
            index = slot.getContainerSlot();
        } else if (screen instanceof TacticalEquipmentSlotsScreen && slot.getContainerSlot() < 18) {
            source = 1;
            index = slot.getContainerSlot();
        } else {
            return;
        }

        PacketDistributor.sendToServer(new OpenBackpackFromSlotPayload(source, index));
        // Cancelling the Pre event keeps the screen from also processing this right-click as an
        // ordinary slot click.
        event.setCanceled(true);
    }
}
