// Stand-in for Minecraft's DimensionType: the dimension settings the mod's spawn-light rule reads.
package net.minecraft.world.level.dimension;

import net.minecraft.util.valueproviders.IntProvider;

public record DimensionType(boolean hasSkyLight, int monsterSpawnBlockLightLimit, IntProvider monsterSpawnLightTest) {}
