/*
 * Drives a commander's fighting while it has a live combat target. On each tick it picks bow,
 * lance or blade by horizontal distance, chases on foot with throttled pathing, and fires or
 * strikes on one shared cooldown. While the commander is retreating, tickRetreat takes over
 * instead. It moves the commander, or the mob it rides, away using backsteps, sidesteps or sampled
 * retreat points, and keeps shooting within range. Bow shots pass through holdBowDraw, which keeps
 * the bow drawn for several ticks before performRangedAttack is allowed. start and stop reset the
 * retreat and draw state so that each activation begins fresh.
 */
package com.sytedor.monster_conquest.ai.commander;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 指挥官战斗 AI 目标。
 *
 * <p>状态机：
 * <ol>
 *   <li>若 {@link AbstractArmyCommander#isRetreating()} 为 true，跳过正常追击/攻击，改由 {@link #tickRetreat} 控制：
 *       持弓后撤或横移拉开距离，并在射程内继续远程射击。</li>
 *   <li>{@code canUse()} 取 {@link AbstractArmyCommander#getCombatTarget()}；目标存活时激活。</li>
 *   <li>水平距离 &gt; RANGED_THRESHOLD：弓模式，在 RANGED_MAX_RANGE 以内拉弓射击。</li>
 *   <li>水平距离 ≤ RANGED_THRESHOLD：骑乘用骑枪，步战用剑；步战时靠近到 MELEE_RANGE 内 doHurtTarget。</li>
 * </ol>
 */
public class CommanderCombatGoal extends Goal {

    /** 远程/近战切换阈值。目标水平距离超过此值时切换到弓。 */
    public static final double RANGED_THRESHOLD = 8.0;
    /** 近战攻击距离（格）。 */
    public static final double MELEE_RANGE = 3.0;
    /** 近战攻击允许的最大竖向差（格）。 */
    public static final double MAX_MELEE_Y_DIFF = 1.5;
    /** 远程射击距离上限（格）。 */
    public static final double RANGED_MAX_RANGE = 96.0;

    /**
     * Melee ticks between hits. It uses the same cooldown counter as the bow, so leftover cooldown
     * carries across a weapon switch.
     */
    private static final int MELEE_INTERVAL = 10;

    /** 远程射击间隔（tick）。 */
    private static final int RANGED_INTERVAL = 25;

    /** 撤退时希望与敌方拉开的水平距离（格）。 */
    private static final double RETREAT_SAFE_DIST = 22.0;
    /** 撤退途中仍继续远程射击的最大水平距离（格）。 */
    private static final double RETREAT_FIRE_MAX = 30.0;
    /** 撤退释放距离在 RETREAT_SAFE_DIST 之上留出的缓冲，避免在边界来回抖动。 */
    private static final double RETREAT_RELEASE_MARGIN = 2.5;
    /** 采样点连续有效多久，避免在两次采样之间来回横跳。 */
    private static final int RETREAT_COMMIT_TICKS = 30;

    /** AI 每次拉弓持续的 tick 数。 */
    private static final int BOW_DRAW_TICKS = 8;

    private final AbstractArmyCommander commander;
    /**
     * Counts down only inside the ranged band or the melee band. Between MELEE_RANGE and
     * RANGED_THRESHOLD it stays frozen.
     */
    private int cooldown = 0;
    /**
     * Throttle counter used only by shouldReissuePath.
     */
    private int pathCooldown = 0;

    // ====== 撤退相关状态（撤退目标变化时重置） ======
    @Nullable
    private UUID retreatTargetId;
    @Nullable
    private Vec3 retreatDestination;
    /**
     * The -1000 sentinel lies far in the past, so the "now - retreatMoveTick >= 6/10" checks pass
     * at once after a reset.
     */
    private int retreatMoveTick = -1000;
    /** 当前已选定撤退点的有效截止 tick；过期或接近时重新采样，避免两次采样之间来回抖动。 */
    private int retreatCommitUntil = 0;
    /** 进入撤退时是否已释放过一次移动路线。 */
    private boolean retreatRouteReleased;
    /** 当前撤退点是否不经寻路、直接通过 MoveControl 前往。 */
    private boolean directRetreat;
    /** 横移撤退的方向（1 或 -1），一侧受阻时翻转。 */
    private int retreatSideDirection = 1;

    /** 当前拉弓剩余的 tick 数。 */
    private int bowDrawTicks;
    /**
     * The target the current draw was started against; a different target aborts the draw.
     */
    @Nullable
    private UUID bowDrawTargetId;

    public CommanderCombatGoal(AbstractArmyCommander commander) {
        this.commander = commander;
        // With MOVE and LOOK claimed, the goal selector will not run other goals that need these
        // flags at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ================================================================
    //  requiresUpdateEveryTick + 路径节流
    // ================================================================

    /**
     * requiresUpdateEveryTick=true：每 tick 都跑，保证攻击距离和冷却判定及时。
     *
     * <p>moveTo 不每 tick 重发——用 pathCooldown 节流：
     * <ul>
     *   <li>{@code isDone()} 为 true：5 tick 重发一次</li>
     *   <li>{@code isDone()} 为 false：10 tick 重发一次</li>
     * </ul>
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /** 共用的路径重发节流：返回 true 表示这个 tick 应该调 moveTo。 */
    private boolean shouldReissuePath(Mob mover) {
        // Worked timing: a true result sets 5, then the next 5 calls only count down. moveTo is
        // therefore reissued every 6th tick when navigation is done, and every 11th tick when it
        // is busy.
        if (pathCooldown > 0) {
            pathCooldown--;
            return false;
        }
        pathCooldown = mover.getNavigation().isDone() ? 5 : 10;
        return true;
    }

    // ================================================================
    //  激活窗口
    // ================================================================

    @Override
    public boolean canUse() {
        // A manual march order wins when the commander has not been attacked recently and its own
        // getTarget() is missing or dead. In that case this goal stays off so marching can run.
        if (commander.getManualMarchTarget() != null && !commander.isUnderRecentAttack()
                && (commander.getTarget() == null || !commander.getTarget().isAlive())) {
            return false;
        }
        LivingEntity t = commander.getCombatTarget();
        return t != null && t.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // Re-running canUse every tick lets a new march order, or a target's death, end the fight
        // mid-way.
        return canUse();
    }

    @Override
    public void start() {
        cancelBowDraw();
        cooldown = 0;
        retreatTargetId = null;
        retreatDestination = null;
        retreatMoveTick = -1000;
        retreatCommitUntil = 0;
        retreatRouteReleased = false;
        directRetreat = false;
        // Random starting side for sidesteps; trySideStepRetreat flips it when that side is
        // blocked.
        retreatSideDirection = commander.getRandom().nextBoolean() ? 1 : -1;
        bowDrawTicks = 0;
        bowDrawTargetId = null;
    }

    @Override
    public void tick() {
        LivingEntity target = commander.getCombatTarget();
        // When there is no combat target, this tick does nothing.
        if (target == null) {
            return;
        }

        // ====== 撤退分支：跳过正常追击/攻击逻辑，独立走位+远程 ======
        if (commander.isRetreating()) {
            // Returning here skips the weapon switch, chase and melee below for as long as the
            // retreat lasts.
            tickRetreat(target);
            return;
        }

        // 当前无法攻击到目标时，每 20 tick 重新规划一次路线
        if (!commander.canCurrentlyAttack(target) && commander.tickCount % 20 == 0) {
            // Route replanning is limited to ticks where tickCount is a multiple of 20.
            commander.replanRouteTo(target);
        }

        double horizDist = horizontalDist(commander, target);
        boolean mounted = commander.isPassenger();

        // ---- 武器模式：远程用弓，近距离骑乘用骑枪、步战用剑 ----
        if (horizDist > RANGED_THRESHOLD) {
            // Example: a target 10 blocks away gives BOW. At 5 blocks the commander uses LANCE
            // when riding and BLADE on foot.
            commander.setWeaponMode(com.sytedor.monster_conquest.entity.AbstractArmyCommander.WeaponMode.BOW);
        } else if (mounted) {
            commander.setWeaponMode(com.sytedor.monster_conquest.entity.AbstractArmyCommander.WeaponMode.LANCE);
        } else {
            commander.setWeaponMode(com.sytedor.monster_conquest.entity.AbstractArmyCommander.WeaponMode.BLADE);
        }

        if (horizDist <= RANGED_THRESHOLD) {
            // Drops a half-finished draw so that a drawn bow is not carried into close combat.
            cancelBowDraw();
        }

        // ---- 视线跟随（指挥官始终朝向目标）----
        commander.getLookControl().setLookAt(target, 30f, 30f);

        // ---- 移动策略 ----
        // 正在走路线或骑乘时不介入移动。
        if (commander.isFollowingRoute() || mounted) {
            // 走路线 / 骑兵：跳过移动分支
        } else if (horizDist > MELEE_RANGE || AiNavUtil.isMovingHorizontally(target)) {
            // Chases while outside melee range, or while the target keeps moving even when it is
            // close.
            if (shouldReissuePath(commander)) {
                commander.getNavigation().moveTo(target, 1.0);
            }
        } else {
            // 靠近到攻击范围且目标停下：停止寻路，避免冲过头。
            commander.getNavigation().stop();
        }

        // ---- 攻击决策：远程仅在 (RANGED, 96) 区间; 近战仅在 [0, MELEE_RANGE) 区间, 中间空隙是"等距保距" ----
        if (horizDist > RANGED_THRESHOLD && horizDist < RANGED_MAX_RANGE) {
            // Ranged cooldown ticks down only inside the open band (8, 96).
            if (cooldown > 0) {
                cooldown--;
            }
            // Trace: once cooldown hits 0, the first call starts the draw, and the next seven
            // calls count 8 down to 1. The ninth call returns false, and the shot fires. A
            // main-hand item without a bow animation fires at once.
            if (cooldown <= 0 && !holdBowDraw(target.getUUID())) {
                commander.performRangedAttack(target, 1.0f);
                // The 25 ticks of cooldown start after the shot, so the draw time adds to the gap
                // between shots.
                cooldown = RANGED_INTERVAL;
            }
        }

        // 近战：骑兵跳过；步战指挥官在攻击距离和竖向可达时出手。
        if (!mounted && horizDist < MELEE_RANGE && MeleeReach.canReachVertically(commander, target, MAX_MELEE_Y_DIFF)) {
            // The counter is decremented before the check, so the first hit after start() lands on
            // the first tick in range (0 becomes -1). After that, hits come every 10 ticks.
            if (--cooldown <= 0) {
                commander.doHurtTarget(target);
                cooldown = MELEE_INTERVAL;
            }
        }
    }

    // ================================================================
    //  撤退分支：后撤/横移/采样撤退点 → 移动；拉开足够距离后停下
    // ================================================================

    private void tickRetreat(LivingEntity target) {
        // 撤退中只用弓，并保持朝向目标。
        commander.setWeaponMode(com.sytedor.monster_conquest.entity.AbstractArmyCommander.WeaponMode.BOW);
        // Looking at the target continues even while steering away from it.
        commander.getLookControl().setLookAt(target, 30f, 30f);
        double horizDist = horizontalDist(commander, target);
        boolean mounted = commander.isPassenger();

        // 移动 Mob 选择：骑乘时由坐骑移动，否则指挥官自身移动。
        Mob mover = (mounted && commander.getVehicle() instanceof Mob m) ? m : commander;

        // A new target resets all retreat state, so a point chosen to escape the previous enemy is
        // not reused.
        if (retreatTargetId == null || !retreatTargetId.equals(target.getUUID())) {
            retreatTargetId = target.getUUID();
            retreatDestination = null;
            retreatMoveTick = -1000;
            retreatCommitUntil = 0;
            retreatRouteReleased = false;
            directRetreat = false;
            retreatSideDirection = commander.getRandom().nextBoolean() ? 1 : -1;
        }

        // While a route or march plan controls movement, retreat steering is skipped and only
        // looking and firing run.
        boolean routeOwnsMovement = commander.isFollowingRoute()
                || commander.isMarchRoutePlanning()
                || commander.isFollowingMarchRoute();
        if (!retreatRouteReleased) {
            // The route is released only on the first retreat tick per target. That tick also
            // ignores routeOwnsMovement, and later ticks respect any route that is set up again.
            commander.releaseMovementRouteForRetreat();
            retreatRouteReleased = true;
            routeOwnsMovement = false;
        }

        // 未拉开到释放距离前持续避让。
        double releaseDist = RETREAT_SAFE_DIST + RETREAT_RELEASE_MARGIN;
        // Example: 22 + 2.5 means steering continues until the target is at least 24.5 blocks away
        // horizontally.
        if (!routeOwnsMovement && horizDist < releaseDist) {
            boolean routedWithdraw = !directRetreat && retreatDestination != null;
            Vec3 frameMovement = AiNavUtil.observedHorizontalMovement(mover);
            // A routed withdrawal counts as stalled on a horizontal collision, or when the
            // observed step is under 0.01 blocks, since the squared length is below 1e-4.
            boolean routeStalled = routedWithdraw
                    && (mover.horizontalCollision || frameMovement.lengthSqr() < 1.0e-4D);
            // Direct escapes are tried only when no routed withdrawal is under way or when it has
            // stalled, so a working path is not overridden.
            boolean allowDirectEscape = !routedWithdraw || routeStalled;
            if (allowDirectEscape && AiNavUtil.applyFullSpeedBackstep(mover, mounted ? commander : null, target)) {
                // A successful backstep clears the planned point and its commit time, so a fresh
                // sample is taken once backstepping stops working.
                retreatDestination = null;
                directRetreat = false;
                retreatCommitUntil = 0;
            } else if (allowDirectEscape && trySideStepRetreat(mover, target)) {
                // 背后被挡后的单侧脱战：即使暂时找不到稳定安全点，也持续给出横移，避免原地贴身。
                retreatDestination = null;
                directRetreat = false;
                retreatCommitUntil = 0;
            } else {
                int now = commander.tickCount;
                boolean finished = mover.getNavigation().isDone();
                boolean stuck = mover.getNavigation().isStuck();
                boolean directReached = directRetreat
                        && retreatDestination != null
                        && mover.position().distanceToSqr(retreatDestination) <= 1.0D;
                // Replanning happens when there is no point, when the 30-tick commit has expired,
                // or when a direct point is within 1 block. It also happens when a pathed move is
                // done or stuck at least 6 ticks after it was last issued.
                boolean needPlan = retreatDestination == null
                        || now >= retreatCommitUntil
                        || directReached
                        || (!directRetreat && (finished || stuck) && now - retreatMoveTick >= 6);
                if (needPlan) {
                    mover.getNavigation().stop();
                    // Samplers run in order: spacing point, routed retreat, immediate point,
                    // straight backstep. The first non-null result wins, and only the last two set
                    // directRetreat.
                    retreatDestination = AiNavUtil.findFallbackSpacingPoint(
                            mover,
                            mounted ? commander : null,
                            target,
                            releaseDist);
                    directRetreat = false;
                    retreatMoveTick = -1000;
                    if (retreatDestination == null) {
                        retreatDestination = AiNavUtil.startRoutedRetreat(
                            mover,
                            mounted ? commander : null,
                            target,
                            releaseDist);
                        if (retreatDestination != null) {
                            // Stamping the tick makes the moveTo below wait 10 ticks unless
                            // navigation finishes or sticks.
                            retreatMoveTick = now;
                        }
                    }
                    if (retreatDestination == null) {
                        retreatDestination = AiNavUtil.findImmediateRetreatPoint(
                            mover,
                            mounted ? commander : null,
                            target);
                        directRetreat = retreatDestination != null;
                    }
                    if (retreatDestination == null) {
                        retreatDestination = AiNavUtil.findStraightBackstepPoint(
                            mover,
                            mounted ? commander : null,
                            target);
                        directRetreat = retreatDestination != null;
                    }
                    // The commit time is set even if every sampler returned null. A null
                    // destination still forces a replan on the next tick.
                    retreatCommitUntil = now + RETREAT_COMMIT_TICKS;
                }
                if (retreatDestination != null && directRetreat) {
                    mover.getNavigation().stop();
                    // Direct points skip pathfinding; navigation is stopped and MoveControl is set
                    // again on every tick.
                    mover.getMoveControl().setWantedPosition(retreatDestination.x, retreatDestination.y, retreatDestination.z, 1.0D);
                    retreatMoveTick = now;
                } else if (retreatDestination != null && (now - retreatMoveTick >= 10 || finished || stuck)) {
                    // A pathed point is reissued every 10 ticks, or whenever navigation has
                    // finished or is stuck.
                    boolean ok = mover.getNavigation().moveTo(retreatDestination.x, retreatDestination.y, retreatDestination.z, 1.0D);
                    if (ok) {
                        retreatMoveTick = now;
                    } else {
                        // moveTo 失败：置 null，下个 tick 重新采样。
                        retreatDestination = null;
                    }
                }
            }
        } else if (!routeOwnsMovement) {
            // Once far enough away, the mover halts and forgets the point, so the next approach
            // samples a new one.
            AiNavUtil.haltMovement(mover);
            retreatDestination = null;
            directRetreat = false;
        }

        // 骑乘战马时，指挥官朝向与坐骑同步
        if (mounted && commander.getVehicle() instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
            float yaw = horse.getYRot();
            commander.setYRot(yaw);
            commander.yBodyRot = yaw;
            commander.setYHeadRot(yaw);
            // The previous-tick rotations are set too, so the interpolated rotation between ticks
            // does not swing from the old yaw.
            commander.yRotO = yaw;
            commander.yBodyRotO = yaw;
            commander.yHeadRotO = yaw;
        }

        // 撤退途中在射程内持续远程输出
        if (horizDist < RETREAT_FIRE_MAX) {
            // During a retreat the cooldown only counts down within 30 blocks.
            if (cooldown > 0) {
                cooldown--;
            }
            if (cooldown <= 0 && !holdBowDraw(target.getUUID())) {
                commander.performRangedAttack(target, 1.0f);
                cooldown = RANGED_INTERVAL;
            }
        }
    }

    @Override
    public void stop() {
        cancelBowDraw();
        // Neither retreatSideDirection nor cooldown is reset here; start() reinitialises both.
        stopAllMovement(commander.isPassenger());
        retreatTargetId = null;
        retreatDestination = null;
        retreatMoveTick = -1000;
        retreatCommitUntil = 0;
        retreatRouteReleased = false;
        directRetreat = false;
    }

    /**
     * A true result means "still drawing, do not fire yet". A false result lets the caller shoot
     * now.
     */
    private boolean holdBowDraw(java.util.UUID targetId) {
        // Without a bow-type item there is no draw phase, so the caller fires immediately.
        if (commander.getMainHandItem().getUseAnimation() != UseAnim.BOW) {
            cancelBowDraw();
            return false;
        }
        if (bowDrawTicks > 0) {
            if (!targetId.equals(bowDrawTargetId)) {
                // A changed target aborts the draw and still blocks this tick. The next call
                // starts a fresh 8-tick draw at the new target.
                cancelBowDraw();
                return true;
            }
            bowDrawTicks--;
            if (bowDrawTicks > 0) {
                return true;
            }
            cancelBowDraw();
            return false;
        }
        // This call is reached only when no draw is in progress. It starts the use animation and
        // arms the countdown.
        commander.startUsingItem(InteractionHand.MAIN_HAND);
        bowDrawTicks = BOW_DRAW_TICKS;
        bowDrawTargetId = targetId;
        return true;
    }

    private void cancelBowDraw() {
        // Item use is stopped only when it is a main-hand bow draw, so other item uses are left
        // alone.
        if (commander.isUsingItem()
                && commander.getUsedItemHand() == InteractionHand.MAIN_HAND
                && commander.getUseItem().getUseAnimation() == UseAnim.BOW) {
            commander.stopUsingItem();
        }
        bowDrawTicks = 0;
        bowDrawTargetId = null;
    }

    private void stopAllMovement(boolean mounted) {
        // When mounted, the horse is halted and the rider's movement input is also cleared.
        // Otherwise only the commander is halted.
        if (mounted && commander.getVehicle() instanceof Mob horse) {
            AiNavUtil.haltMovement(horse);
            AiNavUtil.stopMovementInput(commander);
        } else {
            AiNavUtil.haltMovement(commander);
        }
    }

    private boolean trySideStepRetreat(Mob mover, LivingEntity target) {
        LivingEntity rider = commander.isPassenger() ? commander : null;
        // The current side is tried first, and the other side only if that fails. The flipped
        // value persists, so the next tick starts from the side tried last.
        if (AiNavUtil.applyFullSpeedSidestep(mover, rider, target, retreatSideDirection)) {
            return true;
        }
        retreatSideDirection = -retreatSideDirection;
        return AiNavUtil.applyFullSpeedSidestep(mover, rider, target, retreatSideDirection);
    }


    /**
     * Y is ignored, so a target straight above counts as distance 0. Melee additionally checks
     * MeleeReach for the vertical gap.
     */
    private static double horizontalDist(LivingEntity a, LivingEntity b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
