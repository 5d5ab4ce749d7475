// Stand-in for Minecraft's InventoryScreen: the player's own inventory screen (opened with the inventory key).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        titleLabelX = 97;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
    }

    /** Draws the entity in a box; here a blank frame (no models are drawn). */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        g.enableScissor(x1, y1, x2, y2);
        g.fill(x1, y1, x2, y2, 0x20FFFFFF);
        g.disableScissor();
    }
}
