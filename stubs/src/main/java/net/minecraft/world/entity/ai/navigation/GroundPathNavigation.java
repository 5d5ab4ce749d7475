// Stand-in for Minecraft's GroundPathNavigation: walking navigation with the WalkNodeEvaluator.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() { return mob.onGround() || isInLiquid() || mob.isPassenger(); }

    @Override
    protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), mob.getBlockY(), mob.getZ()); }

    /** Targets in the air are moved down onto the ground first. */
    @Nullable
    @Override
    public Path createPath(BlockPos pos, int accuracy) {
        BlockPos p = pos;
        // The search down and up is capped at 64 blocks from the target here; Minecraft scans to
        // the world's build limits and gives null when the target's chunk is not loaded.
        int minY = pos.getY() - 64;
        while (p.getY() > minY && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) p = p.below();
        if (p.getY() <= minY) p = pos;
        while (!level.getBlockState(p).getCollisionShape(level, p).isEmpty() && p.getY() < pos.getY() + 64) p = p.above();
        return super.createPath(p, accuracy);
    }

    @Nullable
    @Override
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public void setCanOpenDoors(boolean v) { nodeEvaluator.setCanOpenDoors(v); }

    public void setCanPassDoors(boolean v) { nodeEvaluator.setCanPassDoors(v); }

    public void setCanWalkOverFences(boolean v) { nodeEvaluator.setCanWalkOverFences(v); }

    public boolean canPassDoors() { return nodeEvaluator.canPassDoors(); }
}
