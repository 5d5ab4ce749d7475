/*
 * Drives a soldier, or the mob it rides, to a commander-given point, and drops the order as soon
 * as the soldier has a living target or was recently attacked. Each tick it first checks arrival
 * against horizontal and vertical tolerances and two stall rules. It then picks one way to move:
 * flying units steer themselves, a close point with a clear line is steered to directly, nearby
 * doors are threaded by hand, and otherwise vanilla pathfinding is reissued on a timer. Paths that
 * cannot reach the point or that cross a door are handed to the soldier's march-route planner,
 * which the goal leaves alone while it leads to the same point.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * 指挥官指定的点移动目标（原版寻路走到该坐标）。
 */
public class SoldierManualMoveGoal extends Goal {
    private static final double SPEED = 1.0D;
    /**
     * Squared horizontal arrival radius: 0.6 blocks on foot, and 1.5 blocks when riding.
     */
    private static final double ARRIVE_SQR = 0.36D;
    private static final double ARRIVE_SQR_MOUNTED = 1.5D * 1.5D;
    /**
     * Largest vertical gap that still counts as arrival; on a climbable block the tighter 0.4
     * applies, so a soldier still on a ladder below the point has not arrived.
     */
    private static final double ARRIVE_DY = 0.75D;
    private static final double ARRIVE_DY_CLIMBING = 0.4D;
    /**
     * Ticks between pathfinding reissues while navigation is busy; an idle navigation is retried
     * after 5 ticks instead.
     */
    private static final int REISSUE_INTERVAL = 10;
    private static final int PATH_CHECK_INTERVAL = 10;

    private final AbstractArmySoldier soldier;
    /**
     * Tick counts at or after which the next moveTo reissue and the next path check run; zero
     * makes both run on the first tick.
     */
    private int reissueTick = 0;
    private int pathCheckTick = 0;
    /**
     * The order point that the progress trackers below were last reset for.
     */
    private Vec3 lastOrderTarget = null;
    private double bestDistSqr = Double.MAX_VALUE;
    private double lastDistSqr = Double.MAX_VALUE;
    /**
     * Best squared 3D distance so far; nearTicks counts the ticks without an improvement of at
     * least 0.01.
     */
    private double best3Sqr = Double.MAX_VALUE;
    private int nearTicks = 0;
    private int awayTicks = 0;

    public SoldierManualMoveGoal(AbstractArmySoldier soldier) {
        this.soldier = soldier;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public void start() {
        soldier.clearMarchRoute();
        reissueTick = 0;
        pathCheckTick = 0;
        lastOrderTarget = null;
        bestDistSqr = Double.MAX_VALUE;
        lastDistSqr = Double.MAX_VALUE;
        best3Sqr = Double.MAX_VALUE;
        nearTicks = 0;
        awayTicks = 0;
        soldier.tryMountForOpenTravel();
    }

    @Override
    public boolean canUse() {
        if (soldier.getManualMoveTarget() == null) {
            return false;
        }
        LivingEntity target = soldier.getTarget();
        if ((target != null && target.isAlive()) || soldier.isUnderRecentAttack()) {
            soldier.setManualMoveTarget(null);
            soldier.setManualFacingAnchor(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (soldier.getManualMoveTarget() == null) {
            return false;
        }
        LivingEntity target = soldier.getTarget();
        if ((target != null && target.isAlive()) || soldier.isUnderRecentAttack()) {
            soldier.setManualMoveTarget(null);
            soldier.setManualFacingAnchor(null);
            return false;
        }
        return true;
    }

    @Override
    public void tick() {
        Vec3 target = soldier.getManualMoveTarget();
        if (target == null) {
            return;
        }
        // When mounted, every movement is applied to the ridden mob, since that entity is the one
        // that moves, and the arrival radius widens to match.
        Mob mover = soldier.getVehicle() instanceof Mob m ? m : soldier;
        boolean mounted = mover != soldier;

        // A march route that already leads to this point is left to drive; a route that leads
        // elsewhere is stale and is cleared.
        if (soldier.isFollowingMarchRoute()) {
            if (soldier.isFollowingMarchTowards(target)) {
                return;
            }
            soldier.clearMarchRoute();
        }

        double dx = mover.getX() - target.x;
        double dz = mover.getZ() - target.z;
        double distSqr = dx * dx + dz * dz;
        double arriveSqr = mounted ? ARRIVE_SQR_MOUNTED : ARRIVE_SQR;

        // A point more than one block from the last one counts as a new order (SPEED is compared
        // as a squared distance here). The trackers then restart from the current distances, and
        // the reissue and path-check timers fire at once.
        if (lastOrderTarget == null || lastOrderTarget.distanceToSqr(target) > SPEED) {
            lastOrderTarget = target;
            bestDistSqr = distSqr;
            lastDistSqr = distSqr;
            best3Sqr = mover.position().distanceToSqr(target);
            nearTicks = 0;
            awayTicks = 0;
            soldier.clearMarchRoute();
            reissueTick = 0;
            pathCheckTick = 0;
        }

        double dy = Math.abs(mover.getY() - target.y);
        // Example: on foot at 0.5 blocks horizontally (0.25 < 0.36) and 0.5 blocks below the
        // point, the soldier arrives, unless it stands on a climbable, where dy must be under 0.4.
        boolean arrived = distSqr < arriveSqr
                && dy < ARRIVE_DY
                && (dy < ARRIVE_DY_CLIMBING || !AiNavUtil.isOnClimbable(mover));
        if (!arrived) {
            // Stall checks run only within 6 blocks. The horizontal distance must beat the best by
            // 0.25 squared to reset awayTicks, and a mount that drifts outward for more than 8
            // ticks while within 2 blocks is accepted as arrived.
            if (distSqr < 36.0D) {
                if (distSqr < bestDistSqr - 0.25D) {
                    bestDistSqr = distSqr;
                    awayTicks = 0;
                } else if (distSqr > lastDistSqr + 0.02D) {
                    awayTicks++;
                } else {
                    awayTicks = 0;
                }
                if (awayTicks > 8 && mounted && distSqr < 4.0D) {
                    arrived = true;
                }
                // Separately, 140 ticks without 3D progress while within 3 blocks horizontally
                // also counts as arrival, so a blocked soldier does not push against the point
                // forever.
                double dist3Sqr = mover.position().distanceToSqr(target);
                if (dist3Sqr < best3Sqr - 0.01D) {
                    best3Sqr = dist3Sqr;
                    nearTicks = 0;
                } else if (++nearTicks > 140 && distSqr < 9.0D) {
                    arrived = true;
                }
            } else {
                nearTicks = 0;
                awayTicks = 0;
            }
        }
        lastDistSqr = distSqr;

        if (arrived) {
            soldier.setManualMoveTarget(null);
            soldier.setManualFacingAnchor(null);
            soldier.clearMarchRoute();
            // The mount and the rider both lose horizontal velocity and movement input, but keep
            // their vertical speed so a falling entity still lands.
            mover.getNavigation().stop();
            Vec3 dmMover = mover.getDeltaMovement();
            mover.setDeltaMovement(0, dmMover.y, 0);
            AiNavUtil.stopMovementInput(mover);
            Vec3 dm = soldier.getDeltaMovement();
            soldier.setDeltaMovement(0, dm.y, 0);
            if (mover != soldier) {
                AiNavUtil.stopMovementInput(soldier);
            }
            return;
        }

        if (soldier instanceof AbstractFlyingSoldier flyingUnit) {
            flyingUnit.moveTowardPoint(target);
            return;
        }

        // Within 4 blocks, when the line is clear for the body's half-width plus a small margin,
        // pathfinding is skipped and the move control steers straight at the point.
        if (!AiNavUtil.isOnClimbRoute(mover)
                && distSqr < 16.0D
                && AiNavUtil.hasClearLineForBody(
                        soldier.level(),
                        mover.position().add(0, 0.5D, 0),
                        target.add(0, 0.5D, 0),
                        mover.getBbWidth() * 0.5D + 0.05D)) {
            mover.getNavigation().stop();
            soldier.clearMarchRoute();
            mover.getMoveControl().setWantedPosition(target.x, target.y, target.z, SPEED);
            return;
        }

        // A current path that crosses a door is swapped for a planned route around it; the tick
        // ends only while that route is still being planned, otherwise normal movement goes on.
        if (!soldier.isFollowingMarchRoute() && AiNavUtil.pathStepsOverDoor(soldier, soldier.getNavigation().getPath())) {
            soldier.startMarchRouteAround(target);
            if (soldier.isMarchRoutePlanning()) {
                return;
            }
        }

        // Near a door the mover is steered by hand. It aims 2.5 blocks ahead along its current
        // motion, or toward the pass point when nearly still, then moves that aim 30% of the way
        // to the pass point; with the pass point 1 block to the side of the ahead spot, the aim
        // shifts 0.3 blocks sideways.
        BlockPos doorAhead = AiNavUtil.handDoorNear(mover);
        if (doorAhead != null) {
            Vec3 pass = AiNavUtil.doorPassPoint(mover, doorAhead);
            double cx = pass.x;
            double cz = pass.z;

            double dirX = 0;
            double dirZ = 0;
            Vec3 delta = mover.getDeltaMovement();
            double mvLen = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            if (mvLen > 0.02D) {
                dirX = delta.x / mvLen;
                dirZ = delta.z / mvLen;
            } else {
                double toX = cx - mover.getX();
                double toZ = cz - mover.getZ();
                double toLen = Math.sqrt(toX * toX + toZ * toZ);
                if (toLen > 0.001D) {
                    dirX = toX / toLen;
                    dirZ = toZ / toLen;
                }
            }
            if (dirX != 0 || dirZ != 0) {
                mover.getNavigation().stop();
                soldier.clearMarchRoute();
                double aheadX = mover.getX() + dirX * 2.5D;
                double aheadZ = mover.getZ() + dirZ * 2.5D;
                mover.getMoveControl().setWantedPosition(
                        aheadX + (cx - aheadX) * 0.3D,
                        mover.getY(),
                        aheadZ + (cz - aheadZ) * 0.3D,
                        SPEED);
                return;
            }
        }

        PathNavigation nav = soldier.getNavigation();
        // moveTo is reissued every 10 ticks while the soldier walks, or 5 ticks after navigation
        // has finished without arriving, in which case leftover input is cleared first.
        if (soldier.tickCount >= reissueTick) {
            boolean idle = nav.isDone();
            reissueTick = soldier.tickCount + (idle ? 5 : REISSUE_INTERVAL);
            if (idle) {
                AiNavUtil.stopMovementInput(mover);
                nav.stop();
            }
            nav.moveTo(target.x, target.y, target.z, SPEED);
        }

        // Every 10 ticks, a missing, unreachable or door-crossing path hands the order to the
        // march-route planner, which plans a route around to the point.
        if (soldier.tickCount >= pathCheckTick) {
            pathCheckTick = soldier.tickCount + PATH_CHECK_INTERVAL;
            Path path = nav.getPath();
            if (path == null || !path.canReach() || AiNavUtil.pathStepsOverDoor(soldier, path)) {
                soldier.startMarchRouteAround(target);
                if (soldier.isMarchRoutePlanning()) {
                    return;
                }
            }
        }
    }

    @Override
    public void stop() {
        // Halts whichever entity was moving, plus the rider's own input; the order point is kept,
        // so canUse can start the goal again unless combat clears it.
        Mob mover = soldier.getVehicle() instanceof Mob vehicle ? vehicle : soldier;
        AiNavUtil.haltMovement(mover);
        AiNavUtil.stopMovementInput(soldier);
    }
}
