// Stand-in for Minecraft's LightTexture: full-bright packed light.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
}
