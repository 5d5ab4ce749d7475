/*
 * Draws the undead commander with one fixed texture passed to the MonsterCommanderRenderer
 * constructor, so every entity it renders looks the same whatever its faction.
 */
package com.sytedor.monster_conquest.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class UndeadCommanderRenderer extends MonsterCommanderRenderer {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/undead_commander.png");

    public UndeadCommanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, TEXTURE);
    }
}
