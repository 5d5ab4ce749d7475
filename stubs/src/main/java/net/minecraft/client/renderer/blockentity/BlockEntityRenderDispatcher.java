// Stand-in for Minecraft's BlockEntityRenderDispatcher: the font block entity renderers use (none are drawn).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;

public class BlockEntityRenderDispatcher {
    public final Font font;

    public BlockEntityRenderDispatcher(Font font) { this.font = font; }
}
