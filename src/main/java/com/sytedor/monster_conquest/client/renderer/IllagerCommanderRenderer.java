/*
 * Commander renderer for the Illager faction. It only hands its illager_commander texture to the
 * shared base renderer, which supplies the model, layers and animation.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Illager 勢力 commander 用レンダラー。 */
public class IllagerCommanderRenderer extends MonsterCommanderRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/illager_commander.png");

    public IllagerCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
