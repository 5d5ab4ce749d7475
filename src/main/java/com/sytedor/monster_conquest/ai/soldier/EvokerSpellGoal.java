/*
 * Drives a mage-role evoker soldier's fang attack against its current target while keeping it at
 * casting range. Each tick the goal moves the evoker, or the Mob it rides, through
 * updateCombatPosition and counts down the cooldown. Once the cooldown is spent and the target is
 * in sight within 20 blocks, it starts a 10-tick warmup, and the cast fires on the tick the warmup
 * reaches zero. All three navigation branches throttle their move requests through
 * shouldReissueMove, so they share one timer.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.entity.soldiers.EvokerSoldier;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class EvokerSpellGoal extends Goal {
    public static final int FANG_COOLDOWN_TICKS = 40;
    private static final double MIN_DIST    = 6.0;
    private static final double MAX_DIST    = 16.0;
    private static final double CAST_RANGE  = 20.0;
    private static final int CAST_WARMUP = 10;

    private static final double RETREAT_SPEED = 1.0;
    private static final double APPROACH_SPEED = 1.0;

    private final EvokerSoldier evoker;
    /**
     * start does not reset this, so a cooldown left over when the goal stopped must still run out
     * after it restarts.
     */
    private int cooldown = 0;
    /**
     * A nonzero value means a warmup is in progress; stop zeroes it, so leaving the goal
     * mid-warmup cancels the cast.
     */
    private int castingTicks = 0;
    /**
     * -1 marks the throttle as unseeded; start sets it back to -1 so the next move request waits a
     * random 0 to 9 ticks.
     */
    private int moveCooldown = -1;

    public EvokerSpellGoal(EvokerSoldier evoker) {
        this.evoker = evoker;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Returns true at most once per wait period. Seeded with 3, the next three calls count down 3
     * to 0 and return false, and the fourth returns true. After each true it waits 5 calls if the
     * current path is done, or 10 while still pathing.
     */
    private boolean shouldReissueMove(Mob mover) {
        if (moveCooldown < 0) {
            moveCooldown = evoker.getRandom().nextInt(10);
        }
        if (moveCooldown > 0) {
            moveCooldown--;
            return false;
        }
        moveCooldown = mover.getNavigation().isDone() ? 5 : 10;
        return true;
    }

    public boolean canUse() {
        if (!evoker.getRole().isMage()) {
            return false;
        }
        if (evoker.isAttackStopped()) {
            return false;
        }
        if (evoker.isMoveOrderPriorityActive()) {
            return false;
        }
        LivingEntity target = evoker.getTarget();
        return target != null && target.isAlive();
    }

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
        castingTicks = 0;
        moveCooldown = -1;
    }

    public void stop() {
        stopMove();
        castingTicks = 0;
    }

    public void tick() {
        if (evoker.isMoveOrderPriorityActive()) {
            return;
        }
        LivingEntity target = evoker.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        evoker.getLookControl().setLookAt(target, 30.0f, 30.0f);

        // The cooldown does not tick down during warmup. After a successful cast at tick T, the
        // 40-tick cooldown runs out at T+40, the warmup starts on that same tick, and the next
        // cast lands at T+50. A failed cast, with its cooldown of 20, gives T+30.
        if (castingTicks > 0) {
            updateCombatPosition(target);
            lookAt(target);
            castingTicks--;
            if (castingTicks == 0) {
                // The cast uses whatever the target is on the final warmup tick, which need not be
                // the one seen when the warmup began.
                if (evoker.castFangsAtTarget(target)) {
                    cooldown = FANG_COOLDOWN_TICKS;
                    evoker.markAttackSuccess();
                    evoker.swing(InteractionHand.MAIN_HAND, true);
                } else {
                    cooldown = 20;
                }
            }
            return;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        double dist = evoker.distanceTo(target);
        boolean canSee = evoker.hasBodyLineOfSight(target);
        updateCombatPosition(target);

        if (cooldown <= 0 && dist < CAST_RANGE && canSee) {
            castingTicks = CAST_WARMUP;
            lookAt(target);
        }
    }

    private void updateCombatPosition(LivingEntity target) {
        boolean hardStation = evoker.isHardStationed();
        double dist = evoker.distanceTo(target);
        // When the evoker rides a Mob, the vehicle is the one given navigation orders.
        Mob mover = evoker.getVehicle() instanceof Mob vehicle ? vehicle : evoker;
        boolean canSee = evoker.hasBodyLineOfSight(target);
        if (hardStation) {
            stopMove();
        } else if (dist < MIN_DIST) {
            Vec3 away = evoker.position().subtract(target.position()).normalize();
            Vec3 dest = evoker.position().add(away.scale(5.0));
            if (shouldReissueMove(mover)) {
                mover.getNavigation().moveTo(dest.x, dest.y, dest.z, RETREAT_SPEED);
            }
        } else if (dist > MAX_DIST || !canSee) {
            // Direct navigation is used only when replanRouteTo returns false.
            if (!evoker.replanRouteTo(target) && shouldReissueMove(mover)) {
                mover.getNavigation().moveTo(target, APPROACH_SPEED);
            }
        } else if (AiNavUtil.isMovingHorizontally(target)) {
            Vec3 dest = movingHoldPoint(target);
            if (shouldReissueMove(mover)) {
                mover.getNavigation().moveTo(dest.x, dest.y, dest.z, APPROACH_SPEED);
            }
        } else {
            stopMove();
        }
    }

    /**
     * Take the evoker at (10, 64, 0) and the target at (0, 64, 0): the horizontal offset (10, 0)
     * has length 10, giving (11, evoker's Y, 0), 11 blocks out on the evoker's side. When the
     * evoker stands almost exactly above or below the target, the target's facing from its yaw is
     * used instead.
     */
    private Vec3 movingHoldPoint(LivingEntity target) {
        Vec3 away = evoker.position().subtract(target.position());
        double length = Math.sqrt(away.x * away.x + away.z * away.z);
        if (length < 0.0001) {
            away = new Vec3(-Math.sin(target.getYRot() * ((float) Math.PI / 180)), 0.0, Math.cos(target.getYRot() * ((float) Math.PI / 180)));
            length = 1.0;
        }
        double preferred = 11.0;
        return new Vec3(
                target.getX() + away.x / length * preferred,
                evoker.getY(),
                target.getZ() + away.z / length * preferred
        );
    }

    private void lookAt(LivingEntity target) {
        evoker.getLookControl().setLookAt(target, 30.0f, 30.0f);
        if (evoker.getVehicle() instanceof Mob vehicle) {
            vehicle.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }
    }

    /**
     * Halts the vehicle's navigation and, when riding, also clears the evoker's own movement
     * input.
     */
    private void stopMove() {
        Mob mover = evoker.getVehicle() instanceof Mob vehicle ? vehicle : evoker;
        AiNavUtil.haltMovement(mover);
        if (mover != evoker) {
            AiNavUtil.stopMovementInput(evoker);
        }
    }
}
