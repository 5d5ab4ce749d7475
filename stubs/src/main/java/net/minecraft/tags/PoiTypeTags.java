// Stand-in for Minecraft's PoiTypeTags: the point of interest type tags Monster Conquest asks about (members come from data/*/tags/point_of_interest_type/).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;

public final class PoiTypeTags {
    public static final TagKey<PoiType> VILLAGE = create("village");

    private PoiTypeTags() {}

    private static TagKey<PoiType> create(String name) {
        return TagKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
