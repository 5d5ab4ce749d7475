// Stand-in for Minecraft's PathNavigation: builds paths with its PathFinder and walks them through the mob's MoveControl.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean hasDelayedRecomputation;
    protected NodeEvaluator nodeEvaluator;
    @Nullable private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(followRange() * 16.0F));
    }

    private float followRange() {
        return mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0F;
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract Vec3 getTempMobPos();

    protected abstract boolean canUpdatePath();

    public void resetMaxVisitedNodesMultiplier() { maxVisitedNodesMultiplier = 1.0F; }




    public void recomputePath() {
        if (level.getGameTime() - tick > 20L && targetPos != null) {
            path = createPath(targetPos, reachRange);
            hasDelayedRecomputation = false;
        } else {
            hasDelayedRecomputation = true;
        }
    }

    @Nullable
    public final Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    @Nullable
    public Path createPath(BlockPos pos, int regionOffset, int accuracy) { return createPath(Set.of(pos), 8, false, regionOffset, accuracy); }

    @Nullable
    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    @Nullable
    public Path createPath(Set<BlockPos> targets, int accuracy) { return createPath(targets, 8, false, accuracy); }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy, followRange());
    }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float searchRange) {
        if (targets.isEmpty() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        Path p = pathFinder.findPath(level, mob, targets, searchRange, accuracy, maxVisitedNodesMultiplier);
        if (p != null && p.getTarget() != null) {
            targetPos = p.getTarget();
            reachRange = accuracy;
            resetStuckTimeout();
        }
        return p;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(createPath(x, y, z, accuracy), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) path = newPath;
        if (isDone()) return false;
        trimPath();
        if (path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        Vec3 pos = getTempMobPos();
        lastStuckCheck = tick;
        lastStuckCheckPos = pos;
        return true;
    }

    @Nullable
    public Path getPath() { return path; }

    public void tick() {
        tick++;
        if (hasDelayedRecomputation) recomputePath();
        if (isDone()) return;
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        if (canUpdatePath()) {
            followThePath();
        } else if (path != null && !path.isDone()) {
            Vec3 pos = getTempMobPos(), next = path.getNextEntityPos(mob);
            if (pos.y > next.y && !mob.onGround() && Mth.floor(pos.x) == Mth.floor(next.x) && Mth.floor(pos.z) == Mth.floor(next.z)
                    || hasReached(path.getNextNodePos())) path.advance();
        }
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        // The node's y is passed as it is here; Minecraft passes the floor height at that spot
        // instead, unless the block below is air.
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    protected void followThePath() {
        Vec3 pos = getTempMobPos();
        if (hasReached(path.getNextNodePos()) || canCutCorner(path.getNextNode().type) && isHeadingPast(pos)) path.advance();
        doStuckDetection(pos);
    }

    /** Reached: within maxDistanceToWaypoint of the node's centre across, and less than a block above or below it. */
    private boolean hasReached(BlockPos next) {
        return Math.abs(mob.getX() - (next.getX() + 0.5)) < maxDistanceToWaypoint && Math.abs(mob.getZ() - (next.getZ() + 0.5)) < maxDistanceToWaypoint
                && Math.abs(mob.getY() - next.getY()) < 1.0;
    }

    /** Heading past: within 2 blocks of the next node, the node after it is nearer (or the next is underfoot) and lies the other way. */
    private boolean isHeadingPast(Vec3 pos) {
        int i = path.getNextNodeIndex();
        if (i + 1 >= path.getNodeCount()) return false;
        Vec3 toNext = Vec3.atBottomCenterOf(path.getNodePos(i)).subtract(pos), toAfter = Vec3.atBottomCenterOf(path.getNodePos(i + 1)).subtract(pos);
        if (toNext.lengthSqr() > 4.0 || toAfter.lengthSqr() >= toNext.lengthSqr() && toNext.lengthSqr() >= 0.5) return false;
        return toNext.dot(toAfter) < 0.0;
    }

    /** Gives up (stops) when the mob moved less than a block and a half over the last 100 ticks. */
    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            // The squared distance is compared with max(2.25, f), where f is speed times 25 (speed
            // squared when under 1); Minecraft compares it with f squared, so at speed 0.3 (f
            // 2.25) Minecraft needs 2.25 blocks of travel and this stub 1.5, and at speed 1 (f 25)
            // Minecraft needs 25 blocks and this stub 5. Minecraft also abandons a path when one
            // node is not reached in time, which this stub never does.
            if (pos.distanceToSqr(lastStuckCheckPos) < Math.max(2.25, speed * 100 * 0.25)) {
                isStuck = true;
                stop();
            } else {
                isStuck = false;
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }

    private void resetStuckTimeout() {
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
    }

    public boolean isDone() { return path == null || path.isDone(); }


    public void stop() { path = null; }

    public boolean isStuck() { return isStuck; }

    /**
     * Does nothing here; Minecraft's version lifts path nodes that stand in cauldrons by one
     * block.
     */
    protected void trimPath() {
    }

    public boolean isStableDestination(BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isSolid();
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }

    public boolean canFloat() { return nodeEvaluator.canFloat(); }



    protected boolean canCutCorner(PathType type) { return type != PathType.DANGER_FIRE && type != PathType.DANGER_OTHER; }

    protected boolean isInLiquid() { return mob.isInWater() || mob.isInLava(); }
}
