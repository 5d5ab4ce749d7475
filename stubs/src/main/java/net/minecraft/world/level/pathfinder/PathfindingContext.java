// Stand-in for Minecraft's PathfindingContext: the level and mob a node evaluator looks at.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class PathfindingContext {
    private final BlockGetter level;
    private final BlockPos mobPosition;

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        this.mobPosition = mob.blockPosition();
    }

    public BlockGetter level() { return level; }

    public BlockPos mobPosition() { return mobPosition; }
}
