// Stand-in for Minecraft's RenderType: a named kind of geometry (with its texture, if any); no GPU state.
package net.minecraft.client.renderer;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);
    private static final RenderType GUI = new RenderType("gui", null);
    private static final RenderType GUI_OVERLAY = new RenderType("gui_overlay", null);
    private final String name;
    @Nullable private final ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) { this.name = name; this.texture = texture; }

    public static RenderType lines() { return LINES; }
    public static RenderType gui() { return GUI; }
    public static RenderType guiOverlay() { return GUI_OVERLAY; }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout", texture); }

    /**
     * Minecraft caches one instance per texture; this stub builds a new one each call and matches
     * them by name and texture instead.
     */
    @Override public boolean equals(Object o) { return o instanceof RenderType r && r.name.equals(name) && Objects.equals(r.texture, texture); }
    @Override public int hashCode() { return Objects.hash(name, texture); }
    @Override public String toString() { return texture == null ? name : name + "[" + texture + "]"; }
}
