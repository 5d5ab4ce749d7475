// Stand-in for Minecraft's BlockEntityRenderDispatcher: the font and models block entity renderers use (none are drawn).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;

public class BlockEntityRenderDispatcher {
    public final Font font;
    private final EntityModelSet entityModelSet;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet) { this.font = font; this.entityModelSet = entityModelSet; }

    public EntityModelSet getEntityModels() { return entityModelSet; }
}
