/*
 * Keeps a grouped flying soldier hovering over its group when it has nothing else to do. The goal
 * declines under a manual or priority move, under hard station, with a living target, or while the
 * unit is a summon whose summoner still exists. The hover point sits above the leader while the
 * leader is alive; otherwise it sits above the average position of nearby soldiers with the same
 * commander and squad. refreshGroupPoint tracks a living leader on every call but recomputes the
 * average at most once per 20 ticks.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FlyingGroupFollowGoal extends Goal {
    /**
     * inflate grows the box by 64 blocks in every direction, vertical included.
     */
    private static final double GROUP_SCAN_RADIUS = 64.0;
    /**
     * The horizontal radius within which the unit counts as over the group; it must also be within
     * 0.75 blocks vertically.
     */
    private static final double STOP_DISTANCE = 5.0;

    private final AbstractFlyingSoldier flyingUnit;
    @Nullable
    private Vec3 targetPoint;
    /**
     * The tick count after which the group average may be recomputed.
     */
    private int refreshTick;

    public FlyingGroupFollowGoal(AbstractFlyingSoldier flyingUnit) {
        this.flyingUnit = flyingUnit;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        if (this.flyingUnit.getManualMoveTarget() != null
                || this.flyingUnit.isMoveOrderPriorityActive()
                || this.flyingUnit.isHardStationed()) {
            return false;
        }
        if (this.flyingUnit.getTarget() != null && this.flyingUnit.getTarget().isAlive()) {
            return false;
        }
        if (this.flyingUnit.isSummoned() && !this.flyingUnit.isSummonerGone()) {
            return false;
        }
        if (!this.flyingUnit.hasGroup()) return false;
        this.targetPoint = this.findGroupPoint();
        this.refreshTick = this.flyingUnit.tickCount + 20;
        return this.targetPoint != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.flyingUnit.getManualMoveTarget() != null
                || this.flyingUnit.isMoveOrderPriorityActive()
                || this.flyingUnit.isHardStationed()) {
            return false;
        }
        if (this.flyingUnit.getTarget() != null && this.flyingUnit.getTarget().isAlive()) {
            return false;
        }
        if (this.flyingUnit.isSummoned() && !this.flyingUnit.isSummonerGone()) {
            return false;
        }
        if (!this.flyingUnit.hasGroup()) return false;
        // Both canContinueToUse and tick refresh the point, so with a living leader it is
        // recomputed twice per tick.
        this.refreshGroupPoint();
        return this.targetPoint != null;
    }

    @Override
    public void start() {
        this.targetPoint = this.findGroupPoint();
        this.refreshTick = this.flyingUnit.tickCount + 20;
    }

    @Override
    public void stop() {
        this.targetPoint = null;
        this.flyingUnit.stopFlyingMovement();
    }

    @Override
    public void tick() {
        this.refreshGroupPoint();
        if (this.targetPoint == null) return;
        double dx = this.flyingUnit.getX() - this.targetPoint.x;
        double dz = this.flyingUnit.getZ() - this.targetPoint.z;
        boolean arrivedHorizontally = (dx * dx + dz * dz) <= STOP_DISTANCE * STOP_DISTANCE;
        boolean arrivedVertically = Math.abs(this.flyingUnit.getY() - this.targetPoint.y) <= 0.75;
        // On arrival the unit stops and keeps looking at the point with a slower 20-degree turn
        // rate.
        if (arrivedHorizontally && arrivedVertically) {
            this.flyingUnit.stopFlyingMovement();
            this.flyingUnit.getLookControl().setLookAt(this.targetPoint.x, this.targetPoint.y + 1.0, this.targetPoint.z, 20.0F, 20.0F);
            return;
        }
        this.flyingUnit.getLookControl().setLookAt(this.targetPoint.x, this.targetPoint.y + 1.0, this.targetPoint.z, 30.0F, 30.0F);
        this.flyingUnit.moveTowardPoint(this.targetPoint);
    }

    @Nullable
    private Vec3 findGroupPoint() {
        LivingEntity leader = this.flyingUnit.getLeaderEntity();
        if (leader != null && leader.isAlive()) {
            return this.flyingUnit.getHoverPointAbove(leader.position());
        }
        if (!(this.flyingUnit.level() instanceof ServerLevel level)) return null;
        List<AbstractArmySoldier> members = level.getEntitiesOfClass(
                AbstractArmySoldier.class,
                this.flyingUnit.getBoundingBox().inflate(GROUP_SCAN_RADIUS),
                other -> other != this.flyingUnit
                        && other.isAlive()
                        && !other.isRemoved()
                        && !other.isSummoned()
                        && this.sameGroup(other)
        );
        if (members.isEmpty()) return null;
        // Members at (0, 64, 0) and (10, 70, 4) average to (5, 67, 2), and the hover point is
        // taken above that.
        Vec3 center = Vec3.ZERO;
        for (AbstractArmySoldier member : members) {
            center = center.add(member.position());
        }
        return this.flyingUnit.getHoverPointAbove(center.scale(1.0 / members.size()));
    }

    private void refreshGroupPoint() {
        LivingEntity leader = this.flyingUnit.getLeaderEntity();
        if (leader != null && leader.isAlive()) {
            this.targetPoint = this.flyingUnit.getHoverPointAbove(leader.position());
            this.refreshTick = this.flyingUnit.tickCount + 20;
            return;
        }
        // Without a living leader, the point stays fixed until refreshTick passes.
        if (this.flyingUnit.tickCount < this.refreshTick) return;
        this.targetPoint = this.findGroupPoint();
        this.refreshTick = this.flyingUnit.tickCount + 20;
    }

    /**
     * Two soldiers match only when their commander UUID values are equal and their squad ids are
     * the same.
     */
    private boolean sameGroup(AbstractArmySoldier other) {
        return other.getCommanderUuid().equals(this.flyingUnit.getCommanderUuid())
                && other.getSquadId() == this.flyingUnit.getSquadId();
    }
}
