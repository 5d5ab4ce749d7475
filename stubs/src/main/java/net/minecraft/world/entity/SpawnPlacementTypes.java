// Stand-in for Minecraft's SpawnPlacementTypes: the placement rules the mod names.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos).isAir()
            && level.getBlockState(pos.above()).isAir()
            && level.getBlockState(pos.below()).isSolid();
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
}
