/*
 * Moves a commander, or the mob it rides, to a manual march target. When marching is enabled in
 * CombatConfig and there is no retreat or combat target, it instead wanders to random nearby spots
 * between idle pauses. For a manual order, tick first yields to a march route already heading to
 * that target. It then checks arrival, with stall fallbacks near the goal, and steers straight or
 * through doors when close. Otherwise it reissues pathfinding and switches to a route around when
 * the path cannot reach or crosses a door. stop halts movement and sets a random idle delay that
 * canUse counts down before the next wander.
 */
package com.sytedor.monster_conquest.ai.commander;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class CommanderMarchGoal extends Goal {

    private static final double MANUAL_SPEED = 1.0;

    /** 到达判定距离平方。 */
    private static final double ARRIVE_SQR = 0.6 * 0.6;
    /**
     * A looser horizontal tolerance applies when riding: 2.25 squared versus 0.36 on foot.
     */
    private static final double ARRIVE_SQR_MOUNTED = 1.5 * 1.5;
    /** 纵向到达容差（格）：超过该差视作未到达。 */
    private static final double ARRIVE_DY = 0.75;
    /** 在可攀爬方块上时的纵向到达容差（格）。 */
    private static final double ARRIVE_DY_CLIMBING = 0.4;

    /** 导航忙碌时重发 moveTo 的间隔（tick）。 */
    private static final int REISSUE_INTERVAL = 10;
    /** 检查路径是否可达的间隔（tick）。 */
    private static final int PATH_CHECK_INTERVAL = 10;
    /**
     * Wander destinations are sampled within 10 blocks horizontally and 7 vertically.
     */
    private static final int WANDER_RANGE_XZ = 10;
    private static final int WANDER_RANGE_Y = 7;
    private static final double WANDER_SPEED = 1.0;
    /**
     * nextInt excludes its bound, so the idle pause after stop is 40 to 119 canUse polls.
     */
    private static final int WANDER_IDLE_MIN = 40;
    private static final int WANDER_IDLE_MAX = 120;

    private final AbstractArmyCommander commander;
    /**
     * Decremented only in canUse, once per poll that would otherwise allow a wander.
     */
    private int idleTicks = 0;
    /**
     * Absolute tickCount stamps after which moveTo or the reachability check may run again.
     */
    private int reissueTick = 0;
    private int pathCheckTick = 0;
    /** 当前已追踪的行军目标(检测换新目标时重置卡死记录)。 */
    private Vec3 lastOrderTarget = null;
    /** 本地最近水平距离，做"越走越远"兜底。 */
    private double bestDistSqr = Double.MAX_VALUE;
    /** 上一 tick 水平距离，用于判定持续远离。 */
    private double lastDistSqr = Double.MAX_VALUE;
    /** 本地最近 3D 距离。 */
    private double best3Sqr = Double.MAX_VALUE;
    /** 3D 量度下没有改善的累计 tick 计数。 */
    private int nearTicks = 0;
    /** 连续远离 tick 计数。 */
    private int awayTicks = 0;

    public CommanderMarchGoal(AbstractArmyCommander commander) {
        this.commander = commander;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // A manual order overrides the config switch, retreat and combat target.
        if (commander.getManualMarchTarget() != null) {
            return true;
        }
        if (!CombatConfig.enableMarch) {
            return false;
        }
        if (commander.isRetreating()) {
            return false;
        }
        if (commander.getCombatTarget() != null) {
            return false;
        }
        if (idleTicks > 0) {
            idleTicks--;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (commander.getManualMarchTarget() != null) {
            return true;
        }
        if (!CombatConfig.enableMarch) {
            return false;
        }
        if (commander.isRetreating()) {
            return false;
        }
        if (commander.getCombatTarget() != null) {
            return false;
        }
        // A wander ends when navigation is done, while a manual march continues regardless.
        return !commander.getNavigation().isDone();
    }

    @Override
    public void start() {
        reissueTick = 0;
        pathCheckTick = 0;
        if (commander.getManualMarchTarget() != null) {
            // Manual marches are driven entirely from tick, so no wander point is picked.
            return;
        }
        // This may return null. Then nothing moves, canContinueToUse fails because navigation is
        // done, and stop schedules the idle delay.
        Vec3 destination = DefaultRandomPos.getPos(commander, WANDER_RANGE_XZ, WANDER_RANGE_Y);
        if (destination != null) {
            commander.getNavigation().moveTo(destination.x, destination.y, destination.z, WANDER_SPEED);
        }
    }

    @Override
    public void tick() {
        Vec3 manual = commander.getManualMarchTarget();
        // Wandering needs no per-tick work; navigation started in start() carries it.
        if (manual == null) return;

        Mob mover = commander.getVehicle() instanceof Mob m ? m : commander;
        boolean mounted = mover != commander;
        if (commander.isFollowingMarchRoute()) {
            // If an existing march route already heads to this target it is left alone; a route
            // toward anything else is dropped.
            if (commander.isFollowingMarchTowards(manual)) {
                return;
            }
            commander.clearMarchRoute();
        }

        double dx = mover.getX() - manual.x;
        double dz = mover.getZ() - manual.z;
        double distSqr = dx * dx + dz * dz;
        double arriveSqr = mounted ? ARRIVE_SQR_MOUNTED : ARRIVE_SQR;

        // A target more than 1 block (squared distance above 1) from the tracked one counts as a
        // new order and resets all stall tracking.
        if (lastOrderTarget == null || lastOrderTarget.distanceToSqr(manual) > 1) {
            lastOrderTarget = manual;
            bestDistSqr = distSqr;
            lastDistSqr = distSqr;
            best3Sqr = mover.position().distanceToSqr(manual);
            nearTicks = 0;
            awayTicks = 0;
            commander.clearMarchRoute();
            reissueTick = 0;
            pathCheckTick = 0;
        }

        double dy = Math.abs(mover.getY() - manual.y);
        // Example: on foot, 0.5 blocks away horizontally (0.25 < 0.36) with dy 0.5 has arrived. On
        // a climbable block it has not, because dy must then be under 0.4.
        boolean arrived = distSqr < arriveSqr && dy < ARRIVE_DY
            && (dy < ARRIVE_DY_CLIMBING || !AiNavUtil.isOnClimbable(mover));
        // 仅在水平 6 格以内做远离/停滞判定，远处绕路时不会被误判到达。
        if (!arrived && distSqr < 36) {
            // Squared distance must drop by more than 0.25 to count as progress, so jitter does
            // not reset the counters.
            if (distSqr < bestDistSqr - 0.25) {
                bestDistSqr = distSqr;
                awayTicks = 0;
            } else if (distSqr > lastDistSqr + 0.02) {
                awayTicks++;
            } else {
                awayTicks = 0;
            }
            // 骑乘时连续远离超过 8 tick 且已在 2 格内，视为到达。
            if (awayTicks > 8 && mounted && distSqr < 4) {
                arrived = true;
            }

            // 3D 距离超过 140 tick 无改善且已在 3 格内时停下，避免行军被无限期卡住。
            double dist3Sqr = mover.position().distanceToSqr(manual);
            if (dist3Sqr < best3Sqr - 0.01) {
                best3Sqr = dist3Sqr;
                nearTicks = 0;
            } else if (++nearTicks > 140 && distSqr < 9) {
                arrived = true;
            }
        } else if (!arrived) {
            // Beyond 6 blocks the stall counters reset, so long detours never trigger arrival.
            nearTicks = 0;
            awayTicks = 0;
        }
        lastDistSqr = distSqr;

        if (arrived) {
            commander.setManualMarchTarget(null);
            commander.clearMarchRoute();
            mover.getNavigation().stop();
            Vec3 dmMover = mover.getDeltaMovement();
            // Only horizontal velocity is zeroed, so gravity and jumps continue.
            mover.setDeltaMovement(0, dmMover.y, 0);
            AiNavUtil.stopMovementInput(mover);
            Vec3 dm = commander.getDeltaMovement();
            commander.setDeltaMovement(0, dm.y, 0);
            if (mover != commander) {
                AiNavUtil.stopMovementInput(commander);
            }
            return;
        }

        // 不在攀爬路线上、距离较近且身体通道畅通时，直接朝目标移动。
        if (!AiNavUtil.isOnClimbRoute(mover) && distSqr < 16.0
            && AiNavUtil.hasClearLineForBody(commander.level(),
            mover.position().add(0, 0.5, 0), manual.add(0, 0.5, 0), mover.getBbWidth() * 0.5 + 0.05)) {
            mover.getNavigation().stop();
            commander.clearMarchRoute();
            mover.getMoveControl().setWantedPosition(manual.x, manual.y, manual.z, MANUAL_SPEED);
            return;
        }

        // 附近有门时，沿移动方向朝门的通过点引导穿门。
        BlockPos doorAhead = AiNavUtil.handDoorNear(mover);
        if (doorAhead != null) {
            Vec3 pass = AiNavUtil.doorPassPoint(mover, doorAhead);
            double cx = pass.x;
            double cz = pass.z;
            double dirX = 0;
            double dirZ = 0;
            Vec3 delta = mover.getDeltaMovement();
            double mvLen = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // The heading is the current horizontal velocity when faster than 0.02; otherwise it
            // points toward the pass point.
            if (mvLen > 0.02) {
                dirX = delta.x / mvLen;
                dirZ = delta.z / mvLen;
            } else {
                double toX = cx - mover.getX();
                double toZ = cz - mover.getZ();
                double toLen = Math.sqrt(toX * toX + toZ * toZ);
                if (toLen > 0.001) {
                    dirX = toX / toLen;
                    dirZ = toZ / toLen;
                }
            }
            if (dirX != 0 || dirZ != 0) {
                mover.getNavigation().stop();
                commander.clearMarchRoute();
                double aheadX = mover.getX() + dirX * 2.5;
                double aheadZ = mover.getZ() + dirZ * 2.5;
                // The aim is 2.5 blocks ahead, pulled 30% toward the pass point. Example: at x=0
                // moving +x with the pass point at (1, 1), it aims at (2.05, 0.3).
                mover.getMoveControl().setWantedPosition(
                    aheadX + (cx - aheadX) * 0.3, mover.getY(), aheadZ + (cz - aheadZ) * 0.3, MANUAL_SPEED);
                return;
            }
        }

        // ---- 常规寻路：定时重发 moveTo，路径不可达或跨门时改走绕行路线 ----
        PathNavigation nav = commander.getNavigation();
        if (commander.tickCount >= reissueTick) {
            boolean idle = nav.isDone();
            // 空闲时每 5 tick 重发，忙碌时按 REISSUE_INTERVAL 重发。
            reissueTick = commander.tickCount + (idle ? 5 : REISSUE_INTERVAL);
            if (idle) {
                // Leftover movement input is cleared before issuing a new path from idle.
                AiNavUtil.stopMovementInput(mover);
            }
            nav.moveTo(manual.x, manual.y, manual.z, MANUAL_SPEED);
        }
        if (commander.tickCount >= pathCheckTick) {
            pathCheckTick = commander.tickCount + PATH_CHECK_INTERVAL;
            Path path = nav.getPath();
            // A missing or unreachable path, or one that crosses a door, hands control to a march
            // route around.
            if (path == null || !path.canReach() || AiNavUtil.pathStepsOverDoor(commander, path)) {
                commander.startMarchRouteAround(manual);
            }
        }
    }

    @Override
    public void stop() {
        Mob mover = commander.getVehicle() instanceof Mob vehicle ? vehicle : commander;
        AiNavUtil.haltMovement(mover);
        if (mover != commander) {
            AiNavUtil.stopMovementInput(commander);
        }
        // The 40–119 result is consumed by canUse before the next wander may start.
        idleTicks = WANDER_IDLE_MIN + commander.getRandom().nextInt(WANDER_IDLE_MAX - WANDER_IDLE_MIN);
    }
}
