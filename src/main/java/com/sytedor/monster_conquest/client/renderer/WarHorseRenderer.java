/*
 * Draws war horses with the vanilla horse model, baked from the HORSE layer, and with the vanilla
 * black horse texture for every entity.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.sytedor.monster_conquest.entity.WarHorseEntity;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class WarHorseRenderer extends AbstractHorseRenderer<WarHorseEntity, HorseModel<WarHorseEntity>> {

    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/entity/horse/horse_black.png");

    public WarHorseRenderer(EntityRendererProvider.Context ctx) {
        // 1.1F is the scale factor the vanilla horse renderer applies to the model when drawing
        // it.
        super(ctx, new HorseModel<>(ctx.bakeLayer(ModelLayers.HORSE)), 1.1F);
    }

    /**
     * Ignores the entity argument, so any per-horse coat or marking data has no effect on the
     * texture.
     */
    @Override
    public ResourceLocation getTextureLocation(WarHorseEntity entity) {
        return TEXTURE;
    }
}
