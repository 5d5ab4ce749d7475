// Stand-in for Minecraft's Font: fixed-width text measure (6 px a character, 9 px a line); draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return text == null ? 0 : width(text.getString()); }

    /** The longest start of text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth) / CHAR_WIDTH;
        int cps = text.codePointCount(0, text.length());
        return cps <= n ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
