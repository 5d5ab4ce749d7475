/*
 * Flying navigation that checks the mob's whole bounding box rather than just the node cell. Path
 * search goes through FullBodyFlyNodeEvaluator, which reports BLOCKED for any cell where the mob's
 * box would collide when placed centred on the cell's X and Z with its feet at the cell's Y.
 * isStableDestination uses the same placement and also rejects any fluid, plus blocks that
 * AiNavUtil flags as dangerous, in the target block or anywhere under the box.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;

public class FlyingUnitPathNavigation extends FlyingPathNavigation {
    public FlyingUnitPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Inner-class instance, so the evaluator reads this navigation's mob and level.
        this.nodeEvaluator = this.new FullBodyFlyNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    public boolean isStableDestination(BlockPos pos) {
        BlockState state = this.level.getBlockState(pos);
        // The target block itself must have no collision shape, no fluid, and not be flagged
        // dangerous.
        if (!state.getCollisionShape(this.level, pos).isEmpty() || !state.getFluidState().isEmpty() || AiNavUtil.isDangerousBlock(state)) {
            return false;
        } else {
            // A mob at (10.5, 64, 3.5) checked against pos (12, 70, 3) has its box shifted by (2,
            // 6, 0).
            AABB moved = this.mob.getBoundingBox().move((double)pos.getX() + 0.5 - this.mob.getX(), (double)pos.getY() - this.mob.getY(), (double)pos.getZ() + 0.5 - this.mob.getZ());
            // Every block state overlapping the moved box must be fluid-free and not dangerous, as
            // well as collision-free.
            return this.level.noCollision(this.mob, moved) && this.level.getBlockStates(moved).noneMatch((candidate) -> {
                return !candidate.getFluidState().isEmpty() || AiNavUtil.isDangerousBlock(candidate);
            });
        }
    }

    private final class FullBodyFlyNodeEvaluator extends FlyNodeEvaluator {
        private FullBodyFlyNodeEvaluator() {
        }

        protected PathType getCachedPathType(int x, int y, int z) {
            PathType base = super.getCachedPathType(x, y, z);
            // A BLOCKED result from the base evaluator is returned as is, skipping the box test.
            if (base == PathType.BLOCKED) {
                return base;
            } else {
                // Uses the mob's current box, so the test reflects its size at the time the path
                // is computed.
                AABB moved = FlyingUnitPathNavigation.this.mob.getBoundingBox().move((double)x + 0.5 - FlyingUnitPathNavigation.this.mob.getX(), (double)y - FlyingUnitPathNavigation.this.mob.getY(), (double)z + 0.5 - FlyingUnitPathNavigation.this.mob.getZ());
                return FlyingUnitPathNavigation.this.level.noCollision(FlyingUnitPathNavigation.this.mob, moved) ? base : PathType.BLOCKED;
            }
        }
    }
}
