// Stand-in for Minecraft's TextColor: an RGB colour value.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;
    private TextColor(int value) { this.value = value & 0xFFFFFF; }
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }
    public int getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return String.format("#%06X", value); }
}
