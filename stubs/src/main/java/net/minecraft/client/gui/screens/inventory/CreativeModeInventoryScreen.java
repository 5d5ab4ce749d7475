// Stand-in for Minecraft's CreativeModeInventoryScreen: the inventory screen a creative player opens (item tabs left out).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        // Minecraft's creative screen builds its own item-picker menu, while this one reuses the
        // player's inventory menu.
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.inventory"));
        imageWidth = 195;
        imageHeight = 136;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
    }
}
