/*
 * Draws the villager commander with one fixed texture passed to the MonsterCommanderRenderer
 * constructor, so every entity it renders looks the same whatever its faction.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class VillagerCommanderRenderer extends MonsterCommanderRenderer {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/villager_commander.png");

    public VillagerCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
