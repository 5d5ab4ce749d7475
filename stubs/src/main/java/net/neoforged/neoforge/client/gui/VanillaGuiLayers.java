// Stand-in for NeoForge's VanillaGuiLayers: ids of the vanilla HUD layers, in drawing order.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Defines only five of the vanilla HUD layer ids that NeoForge's class lists.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = id("camera_overlays");
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation HOTBAR = id("hotbar");
    public static final ResourceLocation EFFECTS = id("effects");
    public static final ResourceLocation CHAT = id("chat");
    public static final List<ResourceLocation> ORDER = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, EFFECTS, CHAT);

    private VanillaGuiLayers() {}
    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }
}
