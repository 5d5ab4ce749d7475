// Stand-in for Minecraft's TextureAtlasSprite: a named region of an atlas (here the whole atlas, 0..1).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas, name;
    private final float u0, u1, v0, v1;

    /**
     * UV bounds are passed in here; Minecraft derives them from the sprite's place in the atlas.
     */
    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlas = atlas; this.name = name; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }

    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float fraction) { return u0 + (u1 - u0) * fraction; }
    public float getV(float fraction) { return v0 + (v1 - v0) * fraction; }
}
