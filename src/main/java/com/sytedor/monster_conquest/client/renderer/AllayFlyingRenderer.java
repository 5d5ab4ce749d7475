/*
 * Renders the allay flying soldier with the vanilla allay model layer driven by
 * FlyingSoldierModel, a fixed allay texture, a 0.4 shadow radius and a held-item layer.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.sytedor.monster_conquest.entity.soldiers.AllayFlyingSoldier;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * 悦灵飞行兵レンダラー。vanilla の悦灵モデル層（{@link ModelLayers#ALLAY}）を
 * {@link VexFlyingRenderer.FlyingSoldierModel} で動かし、手の武器も描く。
 */
public class AllayFlyingRenderer
        extends MobRenderer<AllayFlyingSoldier, VexFlyingRenderer.FlyingSoldierModel<AllayFlyingSoldier>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/allay/allay.png");

    public AllayFlyingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VexFlyingRenderer.FlyingSoldierModel<>(ctx.bakeLayer(ModelLayers.ALLAY)), 0.4f);
        // The item layer places the weapon through the model's translateToHand.
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(AllayFlyingSoldier entity) {
        return TEXTURE;
    }
}
