// Stand-in for Minecraft's BannerPatterns: the vanilla banner patterns the mod names, registered in BuiltInRegistries.BANNER_PATTERN.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BannerPatterns {
    public static final ResourceKey<BannerPattern> STRAIGHT_CROSS = register("straight_cross");

    private BannerPatterns() {}

    /**
     * In Minecraft, banner patterns are a data-driven registry filled from data packs; this stub
     * registers each one into a built-in registry when the class loads.
     */
    private static ResourceKey<BannerPattern> register(String name) {
        ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.BANNER_PATTERN, key, new BannerPattern(key.location(), "block.minecraft.banner." + name));
        return key;
    }
}
