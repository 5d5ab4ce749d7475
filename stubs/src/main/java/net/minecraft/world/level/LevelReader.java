// Stand-in for Minecraft's LevelReader: reads of blocks, light, heights and dimension settings.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends BlockGetter {
    DimensionType dimensionType();
    RegistryAccess registryAccess();
    boolean isClientSide();
    int getBrightness(LightLayer layer, BlockPos pos);
    int getMaxLocalRawBrightness(BlockPos pos);
    int getMaxLocalRawBrightness(BlockPos pos, int skyDarken);
    boolean isEmptyBlock(BlockPos pos);
}
