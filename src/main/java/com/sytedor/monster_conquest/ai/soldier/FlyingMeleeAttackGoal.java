/*
 * Runs melee combat for a flying soldier against its current target. Each tick it strikes when the
 * target is within reach, no more than 3 blocks above or below, and either visible or the unit can
 * pass through walls; inside the stop distance it also halts. Otherwise it flies toward the
 * target. Strikes are paced by the cooldown in attack, which start zeroes so the first strike
 * comes at once.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 飞行单位近战攻击：在攻击距离内、高度差不超过阈值且可见时出手，否则向目标靠近。
 */
public class FlyingMeleeAttackGoal extends Goal {
    private static final double MAX_ATTACK_Y_DIFF = 3.0;

    private final AbstractFlyingSoldier flyingUnit;
    /**
     * Advances only on ticks where the target is in striking position; out of range it stays
     * frozen.
     */
    private int attackCooldown;

    public FlyingMeleeAttackGoal(AbstractFlyingSoldier flyingUnit) {
        this.flyingUnit = flyingUnit;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        if (this.flyingUnit.isMoveOrderPriorityActive()) return false;
        LivingEntity target = this.flyingUnit.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.attackCooldown = 0;
        LivingEntity target = this.flyingUnit.getTarget();
        if (target != null && target.isAlive()) {
            this.flyingUnit.beginCombatWith(target);
        }
    }

    @Override
    public void stop() {
        // 停止攻击时清除战斗高度记忆
        this.flyingUnit.clearCombatAltitude();
        this.flyingUnit.stopFlyingMovement();
    }

    @Override
    public void tick() {
        LivingEntity target = this.flyingUnit.getTarget();
        if (target == null || !target.isAlive()) return;

        this.flyingUnit.getLookControl().setLookAt(target, 30.0F, 30.0F);

        double distanceSqr = this.flyingUnit.distanceToSqr(target);
        double dy = Math.abs(this.flyingUnit.getY() - target.getY());
        boolean aligned = dy <= MAX_ATTACK_Y_DIFF;
        boolean visible = this.flyingUnit.canPassThroughWalls() || this.flyingUnit.hasMeleeLineOfSight(target);
        double attackReach = this.flyingUnit.getFlyingAttackReach();

        // Distances are compared squared, so a reach of 3 allows a squared distance of up to 9.
        if (distanceSqr <= attackReach * attackReach && aligned && visible) {
            double stopDistance = this.flyingUnit.getFlyingAttackStopDistance();
            if (distanceSqr <= stopDistance * stopDistance) {
                this.flyingUnit.stopFlyingMovement();
            }
            this.attack(target);
        } else {
            this.flyingUnit.moveTowardCombatTarget(target);
        }
    }

    /**
     * Starting from 0, the first call strikes at once because 0 becomes -1. With an interval of
     * 20, the next 19 calls count down and the 20th strikes. A cooldown above a newly smaller
     * interval is clamped first, so 30 with an interval of 10 becomes 10.
     */
    private void attack(LivingEntity target) {
        int interval = Math.max(1, this.flyingUnit.getMeleeAttackIntervalTicks());
        if (this.attackCooldown > interval) {
            this.attackCooldown = interval;
        }
        if (--this.attackCooldown > 0) return;
        this.attackCooldown = interval;
        this.flyingUnit.playMeleeAttackAnimation();
        this.flyingUnit.doHurtTarget(target);
    }
}
