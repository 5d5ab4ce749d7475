// Stand-in for Minecraft's EditBox: a one-line text field with cursor, typing, deleting and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private final int maxLength = 32;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !v.equals(value);
        value = v;
        cursor = value.length();
        if (changed && responder != null) responder.accept(value);
    }

    private void insertText(String text) {
        String v = value.substring(0, cursor) + text + value.substring(cursor);
        // An insert that would pass maxLength is dropped whole, while Minecraft's EditBox keeps
        // the part that fits.
        if (v.length() > maxLength) return;
        value = v;
        cursor += text.length();
        if (responder != null) responder.accept(value);
    }

    private void deleteAt(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        if (responder != null) responder.accept(value);
    }

    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // The section sign is accepted here, which Minecraft's EditBox rejects along with control
        // characters.
        if (!canConsumeInput() || c < 32 || c == 127) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled: there is no text selection, clipboard or word-wise
        // movement, unlike Minecraft's EditBox.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteAt(cursor - 1, cursor);
            case GLFW.GLFW_KEY_DELETE -> deleteAt(cursor, cursor + 1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setCursorPosition((int) Math.round((mouseX - getX() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int ty = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) g.drawString(font, hint, x + 4, ty, 0xFF707070);
        else g.drawString(font, font.plainSubstrByWidth(value, width - 8), x + 4, ty, 0xE0E0E0);
    }
}
