// Stand-in for Minecraft's InputConstants: keys by GLFW code, and the key/cursor state the start sets (no real window).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);
    private static final Set<Integer> DOWN = new HashSet<>();
    /** Last cursor mode asked through grabOrReleaseMouse (GLFW_CURSOR_NORMAL / DISABLED). */
    public static int cursorMode = GLFW.GLFW_CURSOR_NORMAL;

    private InputConstants() {}

    /**
     * Ignores the window and reads the keys set through setKeyDown, whereas Minecraft asks GLFW.
     */
    public static boolean isKeyDown(long window, int key) { return DOWN.contains(key); }

    /** Set by the client's simulated input. */
    public static void setKeyDown(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }

    /**
     * Only records the mode, whereas Minecraft also moves the GLFW cursor and sets its input mode.
     */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) { InputConstants.cursorMode = cursorMode; }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }

        public String getName() {
            if (type == Type.MOUSE) return "key.mouse." + (value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1));
            if (value == GLFW.GLFW_KEY_UNKNOWN) return "key.keyboard.unknown";
            return "key.keyboard." + (value >= 32 && value <= 96 ? String.valueOf((char) value).toLowerCase() : String.valueOf(value));
        }

        public Component getDisplayName() {
            if (type == Type.KEYSYM && value > 32 && value <= 96) return Component.literal(String.valueOf((char) value));
            return Component.translatable(getName());
        }

        @Override public String toString() { return getName(); }
    }
}
