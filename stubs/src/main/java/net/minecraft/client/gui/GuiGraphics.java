// Stand-in for Minecraft's GuiGraphics: keeps what was drawn (texts, items, tooltips) and paints fills into an optional image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}
    public record DrawnItem(ItemStack stack, int x, int y) {}

    private final Minecraft minecraft;
    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    @Nullable private final BufferedImage image;
    public final List<Text> texts = new ArrayList<>();
    public final List<DrawnItem> items = new ArrayList<>();
    public final List<List<Component>> tooltips = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, int width, int height, @Nullable BufferedImage image) {
        this.minecraft = minecraft; this.width = width; this.height = height; this.image = image;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    private int[] at(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        return new int[]{Math.round(v.x), Math.round(v.y)};
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { fill(RenderType.gui(), x1, y1, x2, y2, 0, color); }

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int z, int color) {
        // With no image given, fills paint nothing at all, while Minecraft's fills always draw to
        // the screen.
        if (image == null) return;
        int[] a = at(x1, y1), b = at(x2, y2);
        int minX = Math.max(Math.min(a[0], b[0]), 0), maxX = Math.min(Math.max(a[0], b[0]), image.getWidth());
        int minY = Math.max(Math.min(a[1], b[1]), 0), maxY = Math.min(Math.max(a[1], b[1]), image.getHeight());
        int[] s = scissors.peekLast();
        if (s != null) { minX = Math.max(minX, s[0]); minY = Math.max(minY, s[1]); maxX = Math.min(maxX, s[2]); maxY = Math.min(maxY, s[3]); }
        for (int y = minY; y < maxY; y++) for (int x = minX; x < maxX; x++) image.setRGB(x, y, blend(image.getRGB(x, y), color));
    }

    private static int blend(int dst, int src) {
        int a = src >>> 24;
        if (a == 255) return src;
        int r = ((src >> 16 & 255) * a + (dst >> 16 & 255) * (255 - a)) / 255;
        int g = ((src >> 8 & 255) * a + (dst >> 8 & 255) * (255 - a)) / 255;
        int b = ((src & 255) * a + (dst & 255) * (255 - a)) / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Draws one flat fill in colorFrom and ignores colorTo, where Minecraft blends a vertical
     * gradient between the two colors.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { fill(x1, y1, x2, y2, colorFrom); }

    public int drawString(Font font, @Nullable String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int[] p = at(x, y);
        texts.add(new Text(text, p[0], p[1], color));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    /** No textures here: a blit draws a blank (white) rectangle. */
    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) { fill(x, y, x + w, y + h, 0xFFFFFFFF); }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { blit(texture, x, y, 0, u, v, w, h, texW, texH); }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] s = {x1, y1, x2, y2}, outer = scissors.peekLast();
        if (outer != null) s = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.addLast(s);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int[] p = at(x, y);
        items.add(new DrawnItem(stack, p[0], p[1]));
        // A plain white 16 by 16 square is painted where Minecraft would draw the item model.
        fill(x, y, x + 16, y + 16, 0xFFFFFFFF);
    }

    /**
     * Draws only the stack count, with no durability bar or cooldown overlay, unlike Minecraft's
     * version.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) { renderComponentTooltip(font, List.of(text), x, y); }

    /**
     * Shows only the hover name, while Minecraft's shows the item's full tooltip lines.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { renderTooltip(font, stack.getHoverName(), x, y); }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        if (lines.isEmpty()) return;
        tooltips.add(List.copyOf(lines));
        int ty = y - 12;
        for (Component line : lines) { drawString(font, line, x + 12, ty, 0xFFFFFFFF); ty += 10; }
    }
}
