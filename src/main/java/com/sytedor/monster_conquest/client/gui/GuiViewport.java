/*
 * Fits a fixed-size layout inside the screen minus a margin, using one uniform scale and a
 * centering offset. The same transform converts mouse positions into layout coordinates and back,
 * and push applies it to the render pose. Each push must be matched by a pop.
 */
package com.sytedor.monster_conquest.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 把界面坐标按真实屏幕尺寸整体缩放，避免布局被画面裁切。
 */
public record GuiViewport(float scale, int offsetX, int offsetY) {

    public static GuiViewport fit(int screenWidth, int screenHeight, int contentWidth, int contentHeight, int margin) {
        float availableW = Math.max(1, screenWidth - margin * 2);
        float availableH = Math.max(1, screenHeight - margin * 2);
        // Example: a 320x240 screen, 400x200 content and a margin of 10 give 300x220 available
        // space, ratios 0.75 and 1.1, and a scale of 0.75. The layout is never enlarged beyond 1.
        float scale = Math.min(1.0F, Math.min(availableW / contentWidth, availableH / contentHeight));
        scale = Math.max(0.1F, scale);
        int offsetX = Math.round((screenWidth - contentWidth * scale) / 2.0F);
        // With the numbers above, the offsets are (320-300)/2=10 and (240-150)/2=45.
        int offsetY = Math.round((screenHeight - contentHeight * scale) / 2.0F);
        return new GuiViewport(scale, offsetX, offsetY);
    }

    public double localX(double screenX) {
        return (screenX - offsetX) / scale;
    }

    public double localY(double screenY) {
        return (screenY - offsetY) / scale;
    }

    public int localX(int screenX) {
        // Floor, not a cast, so points left of the offset round toward negative infinity.
        return (int) Math.floor(localX((double) screenX));
    }

    public int localY(int screenY) {
        return (int) Math.floor(localY((double) screenY));
    }

    /**
     * Drag or scroll distances are only scaled, because the offset cancels out.
     */
    public double localDelta(double delta) {
        return delta / scale;
    }

    public int screenX(double localX) {
        return Math.round(offsetX + (float) localX * scale);
    }

    public int screenY(double localY) {
        return Math.round(offsetY + (float) localY * scale);
    }

    public void push(GuiGraphics graphics) {
        graphics.pose().pushPose();
        graphics.pose().translate(offsetX, offsetY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
    }

    public void pop(GuiGraphics graphics) {
        graphics.pose().popPose();
    }
}
