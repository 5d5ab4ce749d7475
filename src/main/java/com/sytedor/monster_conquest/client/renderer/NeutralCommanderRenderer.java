/*
 * Commander renderer for the neutral faction. It only hands its neutral_commander texture to the
 * shared base renderer, which supplies the model, layers and animation.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 無所属 (neutral) 勢力 commander 用レンダラー。
 */
public class NeutralCommanderRenderer extends MonsterCommanderRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/neutral_commander.png");

    public NeutralCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
