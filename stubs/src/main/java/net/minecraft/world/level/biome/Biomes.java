// Stand-in for Minecraft's Biomes: the biome keys the stand-in's flat world uses, registered in BuiltInRegistries.BIOME.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    /**
     * Built-in here; Minecraft loads biomes from data.
     */
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));

    static { Registry.register(BuiltInRegistries.BIOME, PLAINS, new Biome()); }

    private Biomes() {}
}
