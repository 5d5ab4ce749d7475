/*
 * Commander renderer for the End faction. It only passes its own end_commander texture to the
 * shared base renderer, which supplies the model, layers and animation.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** End 勢力 commander 用レンダラー。 */
public class EndCommanderRenderer extends MonsterCommanderRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/end_commander.png");

    public EndCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
