// Stand-in for Minecraft's FlyingPathNavigation: flying navigation with the FlyNodeEvaluator.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new FlyNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /**
     * Only the passenger check here; Minecraft also lets a mob that can float update its path
     * while it is in liquid.
     */
    @Override
    protected boolean canUpdatePath() { return !mob.isPassenger(); }

    @Override
    protected Vec3 getTempMobPos() { return mob.position(); }

    @Nullable
    @Override
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    @Override
    protected void followThePath() {
        BlockPos next = path.getNextNodePos();
        maxDistanceToWaypoint = Math.max(0.5F, mob.getBbWidth() / 2.0F + 0.25F);
        if (Math.abs(mob.getX() - (next.getX() + 0.5)) < maxDistanceToWaypoint && Math.abs(mob.getZ() - (next.getZ() + 0.5)) < maxDistanceToWaypoint
                && Math.abs(mob.getY() - next.getY()) < 1.0) path.advance();
        doStuckDetection(getTempMobPos());
    }

    public void setCanOpenDoors(boolean v) { nodeEvaluator.setCanOpenDoors(v); }

    public void setCanPassDoors(boolean v) { nodeEvaluator.setCanPassDoors(v); }

    /**
     * Here a cell with no collision counts as stable; Minecraft asks whether the mob can stand on
     * the block.
     */
    @Override
    public boolean isStableDestination(BlockPos pos) { return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty(); }
}
