/*
 * Base container screen that draws a flat panel 176 pixels wide at a caller-given height, a frame
 * behind each menu slot, and tooltips. Subclasses only pick the height.
 */
package com.sytedor.monster_conquest.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** 弹药盒、背包、战术装备栏界面共用的底板：灰色面板，每个槽位一个底框，下方玩家背包。 */
public abstract class SlotPanelScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    protected SlotPanelScreen(T menu, Inventory inventory, Component title, int imageHeight) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = imageHeight;
        // Puts the inventory label 94 pixels above the bottom. For a height of 114 + rows×18 that
        // is 20 + rows×18, which is 11 pixels above where the menus place the player grid.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render, so it sits on top of slots and items.
        renderTooltip(gg, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        gg.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        // One-pixel edge lines: the top and left in one color, the right and bottom in another.
        gg.fill(x, y, x + this.imageWidth, y + 1, 0xFFFFFFFF);
        gg.fill(x, y, x + 1, y + this.imageHeight, 0xFFFFFFFF);
        gg.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF555555);
        gg.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF555555);
        // 每个槽位画一个底框
        for (Slot slot : this.menu.slots) {
            // Offset by one pixel, so the 18-pixel frame surrounds the 16-pixel slot.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            gg.fill(sx, sy, sx + 18, sy + 18, 0xFF373737);
            gg.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
        }
    }
}
