// Stand-in for Minecraft's ModelLayers: the vanilla layer ids the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only eight of the vanilla layer ids are defined here.
 */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("zombie"), "inner_armor");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("zombie"), "outer_armor");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation HORSE = main("horse");
    public static final ModelLayerLocation VEX = main("vex");
    public static final ModelLayerLocation ALLAY = main("allay");

    private ModelLayers() {}
    private static ModelLayerLocation main(String model) { return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), "main"); }
}
