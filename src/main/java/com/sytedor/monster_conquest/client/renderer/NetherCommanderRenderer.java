/*
 * Commander renderer for the Nether faction. It only passes its nether_commander texture to the
 * shared base renderer, which supplies the model, layers and animation.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Nether 勢力 commander 用レンダラー。 */
public class NetherCommanderRenderer extends MonsterCommanderRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/nether_commander.png");

    public NetherCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
