/*
 * Idle goal for a flying soldier: while it has no manual move target, no move-order priority, no
 * hard station and no live target, it flies to random points picked around an anchor and hovers
 * between picks. The anchor is a hover point above a living summoner, or, once the summoner is
 * gone and the unit has no group, the unit's roam anchor; with neither, the goal does not run.
 * Each tick re-picks when there is no destination, the anchor has shifted over 4 blocks since the
 * pick, the unit is over 10 blocks from the anchor, or the destination is over 12 blocks away.
 * retryTick gates every pick, acting both as the hover pause after arrival and as the 20-tick
 * retry after a failed pick.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 短途飞向空中随机点，到达后停留片刻再换下一处；
 * 召唤者不在时由 {@link AbstractFlyingSoldier#getSummonRoamAnchor()} 给空中随机原点做随机飞。
 */
public class FlyingWanderGoal extends Goal {

    private final AbstractFlyingSoldier flyingUnit;

    /**
     * Point currently being flown to; null while hovering or after a failed pick, which makes the
     * next tick try to pick again once retryTick has passed.
     */
    @Nullable
    private Vec3 destination;
    /**
     * Anchor as it stood when destination was picked, compared each tick to notice the summoner or
     * roam anchor moving.
     */
    @Nullable
    private Vec3 anchorAtChoice;
    /** 选点失败后下次重试 tick */
    private int retryTick;

    public FlyingWanderGoal(AbstractFlyingSoldier flyingUnit) {
        this.flyingUnit = flyingUnit;
        // Claiming MOVE and LOOK stops other goals that need those flags from steering or turning
        // the unit while it wanders.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.flyingUnit.getManualMoveTarget() != null) {
            return false;
        }
        if (this.flyingUnit.isMoveOrderPriorityActive()) {
            return false;
        }
        if (this.flyingUnit.isHardStationed()) {
            return false;
        }
        if (this.flyingUnit.getTarget() != null && this.flyingUnit.getTarget().isAlive()) {
            return false;
        }
        return this.activeAnchor() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Repeats the canUse checks, so wandering ends as soon as a target, order, station or loss
        // of anchor appears.
        return this.canUse();
    }

    @Override
    public void start() {
        this.destination = null;
        this.anchorAtChoice = null;
        // Zero lets the first tick pick a point at once.
        this.retryTick = 0;
    }

    @Override
    public void stop() {
        this.destination = null;
        this.anchorAtChoice = null;
        this.flyingUnit.stopFlyingMovement();
    }

    @Override
    public void tick() {
        Vec3 anchor = this.activeAnchor();
        if (anchor == null) return;

        // Squared distances: 16 is 4 blocks, 100 is 10 and 144 is 12; an anchor that moved 5
        // blocks gives 25 > 16 and forces a re-pick.
        boolean anchorMoved = this.anchorAtChoice == null
                || this.anchorAtChoice.distanceToSqr(anchor) > 16.0; // 4 格
        boolean leftAnchorArea = this.flyingUnit.position().distanceToSqr(anchor) > 100.0; // 10 格
        // 目标点太远 → 重选
        boolean tooFar = this.destination == null
                || this.flyingUnit.position().distanceToSqr(this.destination) > 144.0; // 12 格
        if (this.destination == null || anchorMoved || leftAnchorArea || tooFar) {
            this.chooseDestination(anchor);
        }

        // chooseDestination can return without picking during the cooldown, so destination may
        // still be null here.
        if (this.destination == null) {
            this.flyingUnit.stopFlyingMovement();
            return;
        }

        double distSq = this.flyingUnit.position().distanceToSqr(this.destination);
        // 0.8 squared is 0.64, so arrival means coming within 0.8 blocks.
        if (distSq <= 0.8 * 0.8) {
            // 到达 → 空中悬停 30~69 tick，随后换点
            this.destination = null;
            // With tickCount 1000 and nextInt returning 12, the next pick waits until tick 1042.
            this.retryTick = this.flyingUnit.tickCount + 30 + this.flyingUnit.getRandom().nextInt(40);
            this.flyingUnit.stopFlyingMovement();
            return;
        }

        this.flyingUnit.getLookControl().setLookAt(
                this.destination.x, this.destination.y, this.destination.z, 20.0f, 20.0f);
        this.flyingUnit.moveTowardPoint(this.destination);
    }

    @Nullable
    private Vec3 activeAnchor() {
        AbstractArmySoldier summoner = this.flyingUnit.getSummoner();
        if (summoner != null && summoner.isAlive()) {
            return this.flyingUnit.getHoverPointAbove(summoner.position());
        }
        // 召唤者已不在且未编组 → 绕游荡锚点飞；否则不游荡
        if (this.flyingUnit.isSummonerGone() && !this.flyingUnit.hasGroup()) {
            return this.flyingUnit.getSummonRoamAnchor();
        }
        return null;
    }

    /** 冷却中不选点；选点失败则 20 tick 后重试 */
    private void chooseDestination(Vec3 anchor) {
        if (this.flyingUnit.tickCount < this.retryTick) return;
        this.destination = this.flyingUnit.chooseWanderPoint(anchor);
        // Recorded even when the pick fails, so the anchor comparison uses the anchor from the
        // latest attempt.
        this.anchorAtChoice = anchor;
        if (this.destination == null) {
            this.retryTick = this.flyingUnit.tickCount + 20;
        }
    }
}
