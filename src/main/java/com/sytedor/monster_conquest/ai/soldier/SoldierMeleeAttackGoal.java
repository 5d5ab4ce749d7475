/*
 * Drives a melee soldier toward its current target and swings at it once it is in reach, on foot
 * or riding a war horse. Each tick, tick() first estimates the target's horizontal motion, then
 * chooses between throttled long-range pathfinding, a direct move-control approach toward a stop
 * point inside six blocks, or halting in place; doAttack then checks reach, height, line of sight
 * and a cooldown before hitting. Approach side, motion samples and the cached direct-move point
 * are kept per target UUID, and start and stop clear them through resetDirectApproachState. Mage,
 * thrower, archer and gunner roles never run this goal.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SoldierMeleeAttackGoal extends Goal {
    private final AbstractArmySoldier soldier;
    private final double speedModifier;
    private final double attackReach;
    /**
     * Counts down inside doAttack, and a swing happens when it reaches zero or below; start sets
     * it to 0, so the first tick that passes every attack check swings at once.
     */
    private int attackCooldown = 0;
    /**
     * A value of -1 means unseeded. shouldReissuePath then draws a random 0-9 delay, so soldiers
     * started on the same tick spread their first repaths over several ticks.
     */
    private int pathCooldown = -1;
    /**
     * Consecutive failed navigation moveTo calls; the second failure in a row escalates to
     * replanRouteTo.
     */
    private int failedTargetPaths = 0;
    /**
     * These start at -20, so the first diagnostic line of each kind can log at tickCount 0, since
     * 0 - (-20) >= 20.
     */
    private int lastDebugTick = -20;
    private int lastHitDebugTick = -20;
    private int lastMissDebugTick = -20;
    /**
     * Approach side for the current target, stored as a unit vector pointing from the target
     * outward, recomputed once tickCount reaches approachRefreshTick.
     */
    @Nullable
    private UUID approachTargetId = null;
    private double approachDirX = 0;
    private double approachDirZ = 0;
    private int approachRefreshTick = 0;
    /**
     * Last position sample of the target, used to derive its per-tick velocity.
     */
    @Nullable
    private UUID motionTargetId = null;
    private Vec3 lastTargetPosition = Vec3.ZERO;
    private Vec3 trackedTargetMotion = Vec3.ZERO;
    private int lastTargetMotionTick = Integer.MIN_VALUE;
    /**
     * Cached steering point for driveDirectMove, held until directMoveRefreshTick or until the
     * target changes.
     */
    @Nullable
    private UUID directMoveTargetId = null;
    private Vec3 directMovePoint = Vec3.ZERO;
    private int directMoveRefreshTick = 0;

    /**
     * Throttles repathing: after a path is issued, wait 5 ticks if navigation
     * is done, otherwise 10-19 ticks, before issuing another one.
     */
    private boolean shouldReissuePath(Mob mover) {
        // Seeds a fresh cooldown on the first call after start.
        if (this.pathCooldown < 0) {
            this.pathCooldown = this.soldier.getRandom().nextInt(10);
        }
        // Each call made while the cooldown is running only counts it down, so callers skip their
        // repath on those ticks.
        if (this.pathCooldown > 0) {
            this.pathCooldown--;
            return false;
        }
        // A cooldown of 5 makes the next five calls return false and the sixth return true. A
        // mover that is still navigating waits 10-19 calls instead.
        this.pathCooldown = mover.getNavigation().isDone()
                ? 5
                : 10 + this.soldier.getRandom().nextInt(10);
        return true;
    }

    /** Base melee attack reach. */
    public static final double MELEE_REACH = 2.4;

    /** Maximum vertical difference allowed for a melee hit. */
    public static final double MAX_MELEE_Y_DIFF = 1.5;

    /**
     * Within this horizontal squared distance, units close in by steering directly
     * toward a stop point; farther away they use regular navigation.
     */
    private static final double DIRECT_APPROACH_SQR = 6.0 * 6.0;

    /**
     * Once a mounted melee unit is inside this radius of a non-retreating target,
     * its mount is halted.
     */
    private static final double MOUNTED_STOP_DISTANCE = 2.0;

    /**
     * Dual soldiers leave melee below half health. They engage within 5 blocks but keep going out
     * to 6, so a target hovering around 5.5 blocks does not toggle the goal every tick.
     */
    private static final float DUAL_LOW_HP_THRESHOLD = 0.5f;
    private static final double DUAL_MELEE_ENTER_SQ = 5.0 * 5.0;
    private static final double DUAL_MELEE_EXIT_SQ = 6.0 * 6.0;

    public SoldierMeleeAttackGoal(AbstractArmySoldier soldier) {
        this.soldier = soldier;
        this.speedModifier = 1.0;
        this.attackReach = MELEE_REACH;
        // Claiming MOVE and LOOK keeps other goals that need those flags from running at the same
        // time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps shouldReissuePath, attackCooldown and the tickCount-based
        // refresh intervals counting in real ticks.
        return true;
    }

    @Override
    public boolean canUse() {
        // Direct move orders take priority over melee.
        if (this.soldier.isMoveOrderPriorityActive()) return false;
        net.minecraft.world.entity.LivingEntity target = this.soldier.getTarget();
        SoldierRole r = this.soldier.getRole();
        // Ranged roles are handled elsewhere, so this goal never activates for them.
        if (r.isMage()) return false;
        if (r.isThrower()) return false;
        if (r.isArcher()) return false;
        if (r.isGunner()) return false;
        if (target != null && target.isAlive()) {
            // A dual soldier starts melee only within 5 blocks horizontally (25 squared) and while
            // at or above half health.
            if (r.isDual()) {
                if (this.isDualLowHealth()) return false;
                return horizontalDistSqr(this.soldier, target) <= DUAL_MELEE_ENTER_SQ;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.soldier.isMoveOrderPriorityActive()) return false;
        net.minecraft.world.entity.LivingEntity target = this.soldier.getTarget();
        SoldierRole r = this.soldier.getRole();
        if (r.isMage()) return false;
        if (r.isThrower()) return false;
        if (r.isArcher()) return false;
        if (r.isGunner()) return false;
        if (target != null && target.isAlive()) {
            // The wider exit radius of 6 blocks (36 squared) gives the hysteresis against
            // DUAL_MELEE_ENTER_SQ.
            if (r.isDual()) {
                if (this.isDualLowHealth()) return false;
                return horizontalDistSqr(this.soldier, target) <= DUAL_MELEE_EXIT_SQ;
            }
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        // Resetting pathCooldown to -1 makes the next repath wait a fresh random delay.
        this.attackCooldown = 0;
        this.pathCooldown = -1;
        this.failedTargetPaths = 0;
        this.resetDirectApproachState();
    }

    @Override
    public void stop() {
        // When riding a Mob, that vehicle holds the navigation, so it is the one halted; the
        // rider's own movement input is then cleared as well.
        Mob mover = this.soldier.getVehicle() instanceof Mob vehicle
                ? vehicle
                : this.soldier;
        AiNavUtil.haltMovement(mover);
        if (mover != this.soldier) {
            AiNavUtil.stopMovementInput(this.soldier);
        }
        this.resetDirectApproachState();
    }

    @Override
    public void tick() {
        // Do nothing while a direct move order has priority.
        if (this.soldier.isMoveOrderPriorityActive()) return;

        net.minecraft.world.entity.LivingEntity target = this.soldier.getTarget();
        if (target == null) return;
        // Sampling runs before any early return so the stored position stays at most a tick old.
        // trackTargetMotion discards samples older than two ticks.
        Vec3 targetMotion = this.trackTargetMotion(target);

        this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // Diagnostic: dump state every 20 ticks (~1s) while chasing.
        if (GeneralConfig.debugMovementLog
                && this.soldier.tickCount - this.lastDebugTick >= 20) {
            this.lastDebugTick = this.soldier.tickCount;
            double debugDistSqr = horizontalDistSqr(this.soldier, target);
            Monster_conquest.LOGGER.info(
                    "[MELEE-DIAG] t={} unit={} target={} targetPos=({},{},{}) dist={} yDiff={} bodyLos={} meleeLos={} cd={} navDone={} wanted=({},{},{})",
                    this.soldier.tickCount,
                    this.soldier.getUUID().toString().substring(0, 8),
                    target.getUUID().toString().substring(0, 8),
                    String.format(Locale.ROOT, "%.2f", target.getX()),
                    String.format(Locale.ROOT, "%.2f", target.getY()),
                    String.format(Locale.ROOT, "%.2f", target.getZ()),
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(debugDistSqr)),
                    String.format(Locale.ROOT, "%.2f", target.getY() - this.soldier.getY()),
                    this.soldier.hasBodyLineOfSight(target),
                    this.soldier.hasMeleeLineOfSight(target),
                    this.attackCooldown,
                    this.soldier.getNavigation().isDone(),
                    String.format(Locale.ROOT, "%.2f", this.soldier.getMoveControl().getWantedX()),
                    String.format(Locale.ROOT, "%.2f", this.soldier.getMoveControl().getWantedY()),
                    String.format(Locale.ROOT, "%.2f", this.soldier.getMoveControl().getWantedZ()));
        }

        // While a march route is followed or being planned, the route owns movement and no attack
        // is tried.
        if (this.soldier.isFollowingMarchRoute() || this.soldier.isMarchRoutePlanning()) {
            return;
        }

        // Mounted branch. The horse is steered and repathed, but hits still come from the soldier,
        // using getMountedMeleeReach instead of attackReach.
        if (this.soldier.getVehicle() instanceof WarHorseEntity horse) {
            // Lance-wielding cavalry is not driven by this goal.
            if (this.soldier.usesLanceInCavalry()) {
                return;
            }
            this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
            double mountedReach = this.soldier.getMountedMeleeReach();
            double mountedDistSqr = horizontalDistSqr(this.soldier, target);
            // Without melee line of sight the soldier only repaths, on the horse's cooldown, and
            // skips the attack.
            if (!this.soldier.hasMeleeLineOfSight(target)) {
                if (this.shouldReissuePath(horse)) {
                    this.soldier.replanRouteTo(target);
                }
                return;
            }
            boolean targetMoving = isRetreating(target, this.soldier, targetMotion);
            // A retreating target is chased at a point no more than 5.5 blocks from the horse,
            // re-aimed every tick.
            if (targetMoving) {
                // Pursue a retreating target with a short, frequently refreshed direct move.
                Vec3 pursuit = mountedPursuitPoint(horse, target);
                pursuit = clampDirectMovePoint(horse, pursuit, 5.5);
                this.driveDirectMove(horse, target, pursuit, 1);
            } else if (mountedDistSqr > MOUNTED_STOP_DISTANCE * MOUNTED_STOP_DISTANCE) {
                horse.getLookControl().setLookAt(target, 30.0F, 30.0F);
                if (mountedDistSqr <= DIRECT_APPROACH_SQR) {
                    Vec3 stop = stableApproachStopPoint(
                            target,
                            MOUNTED_STOP_DISTANCE,
                            targetMotion
                    );
                    this.driveDirectMove(horse, target, stop, 3);
                } else if (this.shouldReissuePath(horse)) {
                    this.soldier.replanRouteTo(target);
                }
            } else {
                // Inside 2 blocks of a non-retreating target, horse and rider stand still. A zero
                // pathCooldown lets the next repath after the target moves go out immediately.
                AiNavUtil.haltMovement(horse);
                AiNavUtil.stopMovementInput(this.soldier);
                this.pathCooldown = 0;
            }
            // The attack is tried in every mounted case above that keeps line of sight; doAttack
            // returns early when out of reach.
            this.doAttack(target, mountedDistSqr, mountedReach);
            return;
        }

        double distSqr = horizontalDistSqr(this.soldier, target);
        // A hard-stationed soldier whose role is not melee holds its ground and only strikes what
        // is already in reach.
        if (this.soldier.isHardStationed()
                && !this.soldier.getRole().isMelee()) {
            this.soldier.getNavigation().stop();
            this.doAttack(target, distSqr);
            return;
        }
        // Without melee line of sight, route around the obstacle instead of attacking.
        if (!this.soldier.hasMeleeLineOfSight(target)) {
            if (this.shouldReissuePath(this.soldier)) {
                // Routing around the obstacle comes first. replanRouteTo is the fallback only when
                // no route started and none is being planned.
                boolean started = this.soldier.startCombatMarchRouteAround(target);
                if (!started && !this.soldier.isMarchRoutePlanning()) {
                    this.soldier.replanRouteTo(target);
                }
            }
            return;
        }
        // With reach 2.4 this holds at 5.76 squared blocks or less. A retreating target in reach
        // is still chased below, and doAttack there can still hit it.
        if (distSqr <= this.attackReach * this.attackReach
                && !isRetreating(target, this.soldier, targetMotion)) {
            this.soldier.getNavigation().stop();
            this.doAttack(target, distSqr);
            return;
        }

        if (distSqr <= DIRECT_APPROACH_SQR) {
            // Close in through move control toward a stable stop point near the target.
            double stopDistance = this.attackReach * 0.7;
            Vec3 stop = stableApproachStopPoint(target, stopDistance, targetMotion);
            this.driveDirectMove(this.soldier, target, stop, 3);
            this.doAttack(target, distSqr);
            return;
        }

        // Beyond 6 blocks, normal pathfinding toward the target is used, throttled by
        // shouldReissuePath.
        if (this.shouldReissuePath(this.soldier)) {
            boolean moved = this.soldier.getNavigation().moveTo(target, this.speedModifier);
            if (!moved) {
                if (++this.failedTargetPaths >= 2) {
                    this.failedTargetPaths = 0;
                    this.soldier.replanRouteTo(target);
                }
            } else {
                this.failedTargetPaths = 0;
            }
        }
        // This attack attempt does nothing unless distSqr is within reach, since doAttack checks
        // that first.
        this.doAttack(target, distSqr);
    }

    private void doAttack(net.minecraft.world.entity.LivingEntity target, double distToTargetSqr) {
        this.doAttack(target, distToTargetSqr, this.attackReach);
    }

    /**
     * Runs the attack checks in order: horizontal reach, vertical reach, melee line of sight,
     * pending shield brace, then the cooldown. A tick that fails any of them leaves attackCooldown
     * untouched.
     */
    private void doAttack(net.minecraft.world.entity.LivingEntity target, double distToTargetSqr, double reach) {
        if (distToTargetSqr > reach * reach) {
            return;
        }
        // The target must also be within vertical reach.
        if (!MeleeReach.canReachVertically(this.soldier, target, MAX_MELEE_Y_DIFF)) {
            return;
        }
        if (!this.soldier.hasMeleeLineOfSight(target)) {
            return;
        }
        // Hold the swing while a shield guard brace is still pending.
        if (this.soldier.prefersShieldGuardBeforeAttack()
                && this.soldier.isShieldGuardBracePending()) {
            return;
        }
        // A configured interval of 0 or less is treated as 1, meaning a swing every passing tick.
        int interval = Math.max(1, this.soldier.getMeleeAttackIntervalTicks());
        // Clamp a leftover cooldown to the current interval.
        if (this.attackCooldown > interval) {
            this.attackCooldown = interval;
        }
        // With an interval of 10, a swing lands on every tenth call that passes all the checks
        // above.
        if (--this.attackCooldown <= 0) {
            this.attackCooldown = interval;
            // The swing animation plays whether or not the hit lands.
            this.soldier.playMeleeAttackAnimation();
            boolean hit = this.soldier.doHurtTarget(target);
            // Hit and miss logs are throttled separately, each to once per 20 ticks.
            if (hit && GeneralConfig.debugMovementLog
                    && this.soldier.tickCount - this.lastHitDebugTick >= 20) {
                this.lastHitDebugTick = this.soldier.tickCount;
                Monster_conquest.LOGGER.info(
                        "[MELEE-HIT] t={} unit={} target={} dist={} targetHp={}/{}",
                        this.soldier.tickCount,
                        this.soldier.getUUID().toString().substring(0, 8),
                        target.getUUID().toString().substring(0, 8),
                        String.format(Locale.ROOT, "%.2f", Math.sqrt(distToTargetSqr)),
                        String.format(Locale.ROOT, "%.2f", target.getHealth()),
                        String.format(Locale.ROOT, "%.2f", target.getMaxHealth()));
            } else if (!hit && GeneralConfig.debugMovementLog
                    && this.soldier.tickCount - this.lastMissDebugTick >= 20) {
                this.lastMissDebugTick = this.soldier.tickCount;
                Monster_conquest.LOGGER.info(
                        "[MELEE-MISS] t={} unit={} target={} dist={} yDiff={} bodyLos={} meleeLos={} stopped={}",
                        this.soldier.tickCount,
                        this.soldier.getUUID().toString().substring(0, 8),
                        target.getUUID().toString().substring(0, 8),
                        String.format(Locale.ROOT, "%.2f", Math.sqrt(distToTargetSqr)),
                        String.format(Locale.ROOT, "%.2f", target.getY() - this.soldier.getY()),
                        this.soldier.hasBodyLineOfSight(target),
                        this.soldier.hasMeleeLineOfSight(target),
                        this.soldier.isAttackStopped());
            }
        }
    }

    private boolean isDualLowHealth() {
        // Strictly below half, so a soldier at exactly 50% health still fights in melee.
        return this.soldier.getHealth() < (this.soldier.getMaxHealth() * DUAL_LOW_HP_THRESHOLD);
    }

    /**
     * Height is ignored here; doAttack checks vertical reach separately through MeleeReach.
     */
    private static double horizontalDistSqr(net.minecraft.world.entity.LivingEntity a,
                                            net.minecraft.world.entity.LivingEntity b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Projects the target's horizontal motion onto the unit direction from chaser to target. A
     * target 3 blocks along +x moving (0.1, 0, 0) scores 0.1 and counts as retreating; moving (0,
     * 0, 0.1) scores 0 and does not. Entities sharing a horizontal position never count as
     * retreating.
     */
    private static boolean isRetreating(
            net.minecraft.world.entity.LivingEntity target,
            net.minecraft.world.entity.LivingEntity chaser,
            Vec3 targetMotion
    ) {
        Vec3 toTarget = target.position().subtract(chaser.position());
        double horizontal = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontal < 1.0E-4) {
            return false;
        }
        double dot = (targetMotion.x * toTarget.x + targetMotion.z * toTarget.z) / horizontal;
        return dot > 0.01;
    }

    /**
     * Returns a point distance blocks from the target on a remembered side, snapped to the ground.
     * The side is re-chosen only at refresh ticks and kept unless the new choice turns away by
     * more than about 75 degrees.
     */
    private Vec3 stableApproachStopPoint(
            net.minecraft.world.entity.LivingEntity target,
            double distance,
            Vec3 targetMotion
    ) {
        int now = this.soldier.tickCount;
        // A new target forces an immediate recompute and drops the cached direct-move point, so
        // driveDirectMove adopts the new stop point on this tick.
        boolean targetChanged = this.approachTargetId == null
                || !this.approachTargetId.equals(target.getUUID());
        if (targetChanged) {
            this.approachTargetId = target.getUUID();
            this.approachRefreshTick = now - 1;
            this.directMoveTargetId = null;
            this.directMoveRefreshTick = 0;
        }

        Vec3 currentAway = this.soldier.position().subtract(target.position());
        double currentLen = Math.sqrt(currentAway.x * currentAway.x + currentAway.z * currentAway.z);
        // When the soldier stands on the target's exact horizontal spot, the target's yaw gives
        // the direction instead, (-sin, cos), which is the way it faces.
        if (currentLen < 1.0E-4) {
            currentAway = new Vec3(
                    -Math.sin(target.getYRot() * (float) (Math.PI / 180.0)),
                    0.0,
                    Math.cos(target.getYRot() * (float) (Math.PI / 180.0))
            );
            currentLen = 1.0;
        }
        double currentDirX = currentAway.x / currentLen;
        double currentDirZ = currentAway.z / currentLen;

        if (targetChanged || now >= this.approachRefreshTick) {
            double targetSpeed = Math.sqrt(
                    targetMotion.x * targetMotion.x + targetMotion.z * targetMotion.z
            );
            double desiredX = currentDirX;
            double desiredZ = currentDirZ;
            // A target moving faster than 0.02 blocks per tick is approached from behind, opposite
            // its motion. This only happens when that side is within about 70 degrees (dot above
            // 0.35) of the soldier's current side.
            if (targetSpeed > 0.02) {
                double fleeX = -targetMotion.x / targetSpeed;
                double fleeZ = -targetMotion.z / targetSpeed;
                double fleeAlignment = fleeX * currentDirX + fleeZ * currentDirZ;
                // Approach from behind the target's motion only when that side
                // roughly agrees with the soldier's current side of the target.
                if (fleeAlignment > 0.35) {
                    desiredX = fleeX;
                    desiredZ = fleeZ;
                }
            }
            // A dot product below 0.25 means the new side differs by more than about 75 degrees;
            // smaller changes keep the old side so the stop point does not wobble.
            if (targetChanged
                    || desiredX * this.approachDirX + desiredZ * this.approachDirZ < 0.25) {
                this.approachDirX = desiredX;
                this.approachDirZ = desiredZ;
            }
            // Moving targets get a side re-check every 8 ticks, still ones every 20.
            this.approachRefreshTick = now + (targetSpeed > 0.02 ? 8 : 20);
        }

        // Cap the follow distance to the current target gap so the stop point
        // never lies farther from the target than the soldier already is.
        double effectiveDistance = Math.min(distance, currentLen);
        // For example, a 1.68 stop distance with the soldier only 1.2 blocks out places the point
        // 1.2 blocks from the target along approachDir.
        double x = target.getX() + this.approachDirX * effectiveDistance;
        double z = target.getZ() + this.approachDirZ * effectiveDistance;
        double y = target.getY();

        // Snap the stop point to the ground near the target's height.
        if (this.soldier.level() instanceof ServerLevel level) {
            double ground = AiNavUtil.groundNear(level, x, target.getY(), z);
            if (!Double.isNaN(ground)) {
                y = ground;
            }
        }

        return new Vec3(x, y, z);
    }

    /**
     * Pursuit point for a mounted soldier: the horizontal position of the target,
     * or of its mount if it rides a living entity, at the horse's own height.
     */
    private static Vec3 mountedPursuitPoint(
            WarHorseEntity horse,
            net.minecraft.world.entity.LivingEntity target
    ) {
        net.minecraft.world.entity.Entity vehicle = target.getVehicle();
        Vec3 position = vehicle instanceof net.minecraft.world.entity.LivingEntity mountedTarget
                ? mountedTarget.position()
                : target.position();
        return new Vec3(position.x, horse.getY(), position.z);
    }

    /**
     * Estimates the target's horizontal velocity from recent position samples,
     * falling back to the delta movement of the target or its living mount.
     */
    private Vec3 trackTargetMotion(net.minecraft.world.entity.LivingEntity target) {
        int now = this.soldier.tickCount;
        boolean sameTarget = this.motionTargetId != null
                && this.motionTargetId.equals(target.getUUID());
        int elapsed = sameTarget ? now - this.lastTargetMotionTick : 0;
        // A sample only counts when the last one was for the same target 1 or 2 ticks ago. Moving
        // 0.6 blocks over 2 ticks gives 0.3 blocks per tick.
        Vec3 sampled = sameTarget && elapsed > 0 && elapsed <= 2
                ? target.position().subtract(this.lastTargetPosition)
                        .scale(1.0 / elapsed)
                : Vec3.ZERO;
        double sampledSpeed = Math.sqrt(sampled.x * sampled.x + sampled.z * sampled.z);
        // Discard implausibly large displacements such as teleports.
        if (sampledSpeed > 4.0) {
            sampled = Vec3.ZERO;
        }
        // A speed above 4 was zeroed but still fails this test, so a teleport yields zero motion
        // rather than the delta fallback.
        if (sampledSpeed < 1.0E-4) {
            Vec3 delta = target.getVehicle() instanceof net.minecraft.world.entity.LivingEntity mount
                    ? mount.getDeltaMovement()
                    : target.getDeltaMovement();
            // No usable position sample: use the current delta movement instead.
            sampled = new Vec3(delta.x, 0.0, delta.z);
        } else {
            sampled = new Vec3(sampled.x, 0.0, sampled.z);
        }
        // The current position is stored for next tick's sample, even when the fallback delta was
        // used.
        this.motionTargetId = target.getUUID();
        this.lastTargetPosition = target.position();
        this.lastTargetMotionTick = now;
        this.trackedTargetMotion = sampled;
        return this.trackedTargetMotion;
    }

    /**
     * Stops pathing and steers the mover through its move control toward a cached
     * point, which is refreshed when the target changes or every refreshTicks ticks.
     */
    private void driveDirectMove(Mob mover, net.minecraft.world.entity.LivingEntity target,
                                 Vec3 desired, int refreshTicks) {
        int now = this.soldier.tickCount;
        boolean targetChanged = this.directMoveTargetId == null
                || !this.directMoveTargetId.equals(target.getUUID());
        // The point passed in is ignored until the refresh tick, so callers may compute a new
        // point every tick without the steering target jittering.
        if (targetChanged || now >= this.directMoveRefreshTick) {
            this.directMoveTargetId = target.getUUID();
            this.directMovePoint = desired;
            this.directMoveRefreshTick = now + Math.max(1, refreshTicks);
        }
        // Navigation is stopped on every call so a running path cannot overwrite the wanted
        // position set on the next line.
        mover.getNavigation().stop();
        mover.getMoveControl().setWantedPosition(
                this.directMovePoint.x, this.directMovePoint.y, this.directMovePoint.z, 1.0);
    }

    /**
     * Shortens the horizontal offset to maxDistance and keeps Y; a point 11 blocks away with a 5.5
     * limit moves halfway toward it.
     */
    private static Vec3 clampDirectMovePoint(Mob mover, Vec3 point, double maxDistance) {
        double dx = point.x - mover.getX();
        double dz = point.z - mover.getZ();
        double distSqr = dx * dx + dz * dz;
        if (distSqr <= maxDistance * maxDistance) {
            return point;
        }
        double scale = maxDistance / Math.sqrt(distSqr);
        return new Vec3(mover.getX() + dx * scale, point.y, mover.getZ() + dz * scale);
    }

    /**
     * Clears every per-target cache, so the next motion sample falls back to delta movement and
     * the next stop point recomputes its side.
     */
    private void resetDirectApproachState() {
        this.approachTargetId = null;
        this.approachDirX = 0.0;
        this.approachDirZ = 0.0;
        this.approachRefreshTick = 0;
        this.motionTargetId = null;
        this.lastTargetPosition = Vec3.ZERO;
        this.trackedTargetMotion = Vec3.ZERO;
        this.lastTargetMotionTick = Integer.MIN_VALUE;
        this.directMoveTargetId = null;
        this.directMovePoint = Vec3.ZERO;
        this.directMoveRefreshTick = 0;
    }
}
