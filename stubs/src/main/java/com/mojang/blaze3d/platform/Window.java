// Stand-in for Minecraft's Window: fixed sizes and a GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public long getWindow() { return 1L; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
