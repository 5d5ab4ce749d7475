// Stand-in for Minecraft's LightTexture: packed block/sky light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
    public static final int FULL_BLOCK = 0xF0;
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }
    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
