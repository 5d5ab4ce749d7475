// Stand-in for Minecraft's LevelAccessor: a level that can be changed, with its difficulty, random and clock.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    Difficulty getDifficulty();
    RandomSource getRandom();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    long getGameTime();
}
