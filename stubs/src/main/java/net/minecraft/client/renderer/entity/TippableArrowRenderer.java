// Stand-in for Minecraft's TippableArrowRenderer: the (tipped) arrow renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;

public class TippableArrowRenderer extends ArrowRenderer<Arrow> {
    public static final ResourceLocation NORMAL_ARROW_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    public TippableArrowRenderer(EntityRendererProvider.Context context) { super(context); }

    /**
     * Tipped arrows get the plain texture here, unlike Minecraft.
     */
    @Override public ResourceLocation getTextureLocation(Arrow entity) { return NORMAL_ARROW_LOCATION; }
}
