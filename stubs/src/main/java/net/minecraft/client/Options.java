// Stand-in for Minecraft's Options: the vanilla key mappings and the few options the mod reads (defaults of the game).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

/**
 * Options here are fixed game defaults that are never loaded from or saved to a file, unlike
 * Minecraft's Options, which reads and writes options.txt.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");

    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Integer> fov() { return fov; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
}
