// Stand-in for Minecraft's KeyMapping: a named key binding that counts clicks and knows if it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /** Every mapping bound to the key gets one more click (what a key press does). */
    public static void click(InputConstants.Key key) {
        // All mappings bound to the key count here; Minecraft clicks only one per key.
        for (KeyMapping m : ALL.values()) if (m.key == key) m.clickCount++;
    }

    /** Every mapping bound to the key is held or released. */
    public static void set(InputConstants.Key key, boolean down) {
        // Minecraft sets only one mapping there.
        for (KeyMapping m : ALL.values()) if (m.key == key) m.setDown(down);
    }

    public static void releaseAll() { for (KeyMapping m : ALL.values()) m.release(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    private void release() { clickCount = 0; isDown = false; }
    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue())
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
}
