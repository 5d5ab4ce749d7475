// Stand-in for Minecraft's RenderSystem: no GPU here; state calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
}
