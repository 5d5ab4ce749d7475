// Stand-in for Minecraft's ChatFormatting: the text colours Monster Conquest uses, with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN(0x00AA00), DARK_RED(0xAA0000), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), GREEN(0x55FF55),
    AQUA(0x55FFFF), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55);

    private final Integer color;
    ChatFormatting(int color) { this.color = color; }
    public Integer getColor() { return color; }
}
