/*
 * Ground navigation that plans with ClimbNodeEvaluator and follows climb nodes by its own rules.
 * While the next path node is a climb cell, followThePath advances only when the mob is centred on
 * that cell, and it still runs stuck detection. Otherwise it defers to ground following and then
 * checks whether the mob is wedged against a corner, nudging it free if so. The wedge fields carry
 * state between calls and are cleared whenever the mob leaves the wedge-candidate state.
 * canUpdatePath also allows repathing while the mob is on a climbable or heading to a climb node.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ClimbPathNavigation extends GroundPathNavigation {
    private static final int WEDGE_STALL_TICKS = 10;
    private static final int WEDGE_PROGRESS_WINDOW = 20;
    private static final double WEDGE_MIN_PROGRESS = 0.25;
    private static final double WEDGE_MIN_MOVE = 0.02;
    /**
     * Nudge distances in blocks. nudgeOffCorner tries every angle at the smallest step before
     * moving to a larger one.
     */
    private static final double[] WEDGE_STEPS = new double[]{0.18, 0.3, 0.45};
    /**
     * Consecutive calls in which X and Z each moved less than 0.02 blocks.
     */
    private int wedgeStallTicks;
    /**
     * Previous X sample; NaN means there is no sample yet, so the first call can never count as a
     * stall.
     */
    private double wedgeLastX = Double.NaN;
    private double wedgeLastZ = Double.NaN;
    /**
     * Calls since the distance to the next node last improved by more than 0.25 blocks.
     */
    private int wedgeWindowTicks;
    /**
     * Closest horizontal distance to the tracked node in the current window.
     */
    private double wedgeBestNodeDist = Double.MAX_VALUE;
    /**
     * Node being tracked; when the next node changes, the window restarts.
     */
    private BlockPos wedgeLastNode;

    public ClimbPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public boolean moveTo(@Nullable Path path, double speedModifier) {
        Path current = this.path;
        // When the new path matches a finished current one, the stored path is cleared first, so
        // super.moveTo has no current path to compare against and takes the new one.
        if (path != null && current != null && current.isDone() && path.sameAs(current)) {
            this.path = null;
        }

        return super.moveTo(path, speedModifier);
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Each new path finder gets a fresh evaluator with door passing on, and the field is
        // replaced, so nodeEvaluator always belongs to the latest finder.
        this.nodeEvaluator = new ClimbNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    protected boolean canUpdatePath() {
        // Repathing is allowed when the ground rules allow it, or the mob is on a climbable, or
        // the next node is a climb cell.
        if (!super.canUpdatePath() && !AiNavUtil.isOnClimbable(this.mob)) {
            return this.climbNodePending();
        } else {
            return true;
        }
    }

    protected void followThePath() {
        // Waypoint reach radius is half the width for mobs wider than 0.75, otherwise 0.75 minus
        // half the width. A width of 0.6 gives 0.45, and a width of 1.4 gives 0.7.
        this.maxDistanceToWaypoint = this.mob.getBbWidth() > 0.75F ? this.mob.getBbWidth() / 2.0F : 0.75F - this.mob.getBbWidth() / 2.0F;
        Vec3 pos = this.getTempMobPos();
        if (this.climbNodePending()) {
            Node next = this.path.getNextNode();
            double hxErr = Math.abs(this.mob.getX() - ((double)next.x + 0.5));
            double hzErr = Math.abs(this.mob.getZ() - ((double)next.z + 0.5));
            // Climb nodes need the mob within 0.45 of the cell centre on both X and Z and within
            // 0.4 of the node's Y. A mob at y 65.3 can advance past a node at 65 but not one at
            // 64.
            if (hxErr <= 0.45 && hzErr <= 0.45 && Math.abs(this.mob.getY() - (double)next.y) <= 0.4) {
                this.path.advance();
            }

            this.doStuckDetection(pos);
        } else {
            super.followThePath();
            this.unstuckFromCornerWedge();
        }

    }

    private void unstuckFromCornerWedge() {
        Mob mob = this.mob;
        // Only a mob that is on the ground, blocked horizontally, not on a climbable and not
        // riding is a candidate; any other state clears the tracking.
        if (this.path != null && !this.path.isDone() && mob.horizontalCollision && mob.onGround() && !AiNavUtil.isOnClimbable(mob) && !mob.isPassenger()) {
            BlockPos node = this.path.getNextNodePos();
            if (!node.equals(this.wedgeLastNode)) {
                this.wedgeLastNode = node;
                this.wedgeWindowTicks = 0;
                this.wedgeBestNodeDist = Double.MAX_VALUE;
            }

            // Horizontal distance to the node's centre, using the mob's own Y.
            double nodeDist = Math.sqrt(mob.distanceToSqr((double)node.getX() + 0.5, mob.getY(), (double)node.getZ() + 0.5));
            if (!Double.isNaN(this.wedgeLastX) && Math.abs(mob.getX() - this.wedgeLastX) < 0.02 && Math.abs(mob.getZ() - this.wedgeLastZ) < 0.02) {
                ++this.wedgeStallTicks;
            } else {
                this.wedgeStallTicks = 0;
            }

            this.wedgeLastX = mob.getX();
            this.wedgeLastZ = mob.getZ();
            boolean wedged;
            // Either test triggers a nudge: 10 stalled calls, or 20 calls without beating the best
            // distance by more than 0.25. With a best of 3.0, a distance of 2.8 counts against the
            // window and becomes the new best; 2.7 would reset the window.
            if (this.wedgeStallTicks >= 10) {
                wedged = true;
            } else {
                if (nodeDist < this.wedgeBestNodeDist - 0.25) {
                    this.wedgeWindowTicks = 0;
                    this.wedgeBestNodeDist = nodeDist;
                } else {
                    ++this.wedgeWindowTicks;
                    this.wedgeBestNodeDist = Math.min(this.wedgeBestNodeDist, nodeDist);
                }

                wedged = this.wedgeWindowTicks >= 20;
            }

            if (!wedged) {
                return;
            }

            // After a nudge the counters restart, with the best set to the current distance so
            // progress is measured from here.
            this.wedgeStallTicks = 0;
            this.wedgeWindowTicks = 0;
            this.wedgeBestNodeDist = nodeDist;
            this.nudgeOffCorner(mob, node);
        } else {
            this.resetWedgeTracking();
        }
    }

    private void resetWedgeTracking() {
        this.wedgeStallTicks = 0;
        this.wedgeLastX = Double.NaN;
        this.wedgeLastZ = Double.NaN;
        this.wedgeWindowTicks = 0;
        this.wedgeBestNodeDist = Double.MAX_VALUE;
        this.wedgeLastNode = null;
    }

    /**
     * First snaps the mob to its block centre if it is more than 0.1 blocks away and its box fits
     * there. Otherwise it tries sideways offsets relative to the direction to the node.
     */
    private void nudgeOffCorner(Mob mob, BlockPos node) {
        BlockPos cell = mob.blockPosition();
        double cx = (double)cell.getX() + 0.5;
        double cz = (double)cell.getZ() + 0.5;
        double dx;
        double dz;
        if (mob.distanceToSqr(cx, mob.getY(), cz) > 0.01) {
            dx = cx - mob.getX();
            dz = cz - mob.getZ();
            if (this.level.noCollision(mob, mob.getBoundingBox().move(dx, 0.0, dz))) {
                mob.setPos(cx, mob.getY(), cz);
                return;
            }
        }

        dx = (double)node.getX() + 0.5 - mob.getX();
        dz = (double)node.getZ() + 0.5 - mob.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the mob is already over the node's centre, the direction is zero, so every offset
        // below is zero and the mob is not moved horizontally.
        if (len < 1.0E-4) {
            dx = 0.0;
            dz = 0.0;
        } else {
            dx /= len;
            dz /= len;
        }

        // Try offsets rotated away from the direction to the node, smallest step first
        double[] angles = new double[]{0.0, 0.5235987755982988, -0.5235987755982988, 1.0471975511965976, -1.0471975511965976, 1.5707963267948966, -1.5707963267948966, Math.PI};

        // The angles are 0, ±30°, ±60°, ±90° and 180° from the node direction, so the first offset
        // that fits is the smallest and most node-ward one.
        for (double step : WEDGE_STEPS) {
            for (double angle : angles) {
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                // Standard 2D rotation of the unit direction, scaled to the step length.
                double ox = (dx * cos - dz * sin) * step;
                double oz = (dx * sin + dz * cos) * step;
                double nx = mob.getX() + ox;
                double nz = mob.getZ() + oz;
                if (this.level.noCollision(mob, mob.getBoundingBox().move(ox, 0.0, oz))) {
                    mob.setPos(nx, mob.getY(), nz);
                    return;
                }
            }
        }

    }

    /**
     * True only while a path is unfinished and its next node lies in a climb cell.
     */
    private boolean climbNodePending() {
        if (this.path != null && !this.path.isDone()) {
            Node next = this.path.getNextNode();
            return ClimbColumns.isClimbCell(this.level, new BlockPos(next.x, next.y, next.z));
        } else {
            return false;
        }
    }
}
