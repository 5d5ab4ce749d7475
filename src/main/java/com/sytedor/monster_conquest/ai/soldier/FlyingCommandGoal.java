/*
 * Makes a flying soldier carry out its commander's squad order: follow a chosen entity or the
 * owner, or hold a station formation point. The squad state is fetched from the owner's
 * PlayerCommandState on each check, and when that state object changes the target point is
 * re-resolved and both stamps are reset. An active move order outranks manual move targets, combat
 * targets and recent damage, and applyCommandMoveOverride clears those once per move-order stamp.
 * tick re-resolves the point every tick and flies toward it; on arrival it stops and reports
 * reaching the move-order point or the formation slot.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 飞行单位命令执行：跟随(follow/soft_follow)或站桩(station)。
 */
public class FlyingCommandGoal extends Goal {
    /**
     * Follow arrival uses this horizontal radius plus a 0.75-block vertical band. With dx 0.3 and
     * dz 0.4 the squared distance is 0.25, exactly 0.5 squared, so it counts as arrived.
     */
    private static final double FOLLOW_STOP_DISTANCE = 0.5;
    /**
     * Arrival outside follow mode is a full 3D distance check.
     */
    private static final double ARRIVE_DISTANCE = 1.0;

    private final AbstractFlyingSoldier flyingUnit;
    @Nullable
    private Vec3 targetPoint;
    @Nullable
    private PlayerCommandState.SquadState commandState;
    /**
     * Integer.MIN_VALUE makes the next stamp comparison count as a new order.
     */
    private int lastMoveOrderStamp = Integer.MIN_VALUE;
    private int lastCommandMoveOverrideStamp = Integer.MIN_VALUE;

    public FlyingCommandGoal(AbstractFlyingSoldier flyingUnit) {
        this.flyingUnit = flyingUnit;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        PlayerCommandState.SquadState command = this.currentCommandState();
        if (command == null) return false;
        // The override runs, with its clearing side effects, inside canUse, before it is known
        // whether the goal will start.
        boolean commandMove = this.applyCommandMoveOverride(command);
        if (this.flyingUnit.getManualMoveTarget() != null && !commandMove) return false;
        LivingEntity target = this.flyingUnit.getTarget();
        // Without an active move order, a manual move target, a living combat target or recent
        // damage leaves the unit to other goals.
        if (target != null && target.isAlive() && !commandMove) return false;
        if (this.flyingUnit.isUnderRecentAttack() && !commandMove) return false;
        // Stored here so that start can resolve the point from it.
        this.commandState = command;
        return this.resolveTarget(command) != null;
    }

    @Override
    public boolean canContinueToUse() {
        PlayerCommandState.SquadState current = this.currentCommandState();
        if (current == null) return false;
        // The comparison is by reference: a new SquadState object counts as a new command even if
        // its contents match.
        if (this.commandState != current) {
            this.commandState = current;
            this.targetPoint = this.resolveTarget(current);
            this.lastMoveOrderStamp = Integer.MIN_VALUE;
            this.lastCommandMoveOverrideStamp = Integer.MIN_VALUE;
        }
        boolean commandMove = this.applyCommandMoveOverride(this.commandState);
        if (this.flyingUnit.getManualMoveTarget() != null && !commandMove) return false;
        LivingEntity target = this.flyingUnit.getTarget();
        if (target != null && target.isAlive() && !commandMove) return false;
        if (this.flyingUnit.isUnderRecentAttack() && !commandMove) return false;
        return this.resolveTarget(this.commandState) != null;
    }

    @Override
    public void start() {
        // start resets the override stamp that canUse just set, so the first canContinueToUse
        // clears targets and routes once more.
        this.targetPoint = commandState == null ? null : this.resolveTarget(commandState);
        this.lastMoveOrderStamp = Integer.MIN_VALUE;
        this.lastCommandMoveOverrideStamp = Integer.MIN_VALUE;
        this.flyingUnit.setAtFormationSlot(false);
    }

    @Override
    public void stop() {
        this.targetPoint = null;
        this.flyingUnit.stopFlyingMovement();
    }

    @Override
    public void tick() {
        PlayerCommandState.SquadState current = this.currentCommandState();
        if (current != null && current != this.commandState) {
            this.commandState = current;
            this.targetPoint = this.resolveTarget(current);
            this.lastMoveOrderStamp = Integer.MIN_VALUE;
            this.lastCommandMoveOverrideStamp = Integer.MIN_VALUE;
        }
        if (this.commandState == null) return;
        this.targetPoint = this.resolveTarget(this.commandState);
        if (this.targetPoint == null) return;

        PlayerCommandState.MovementMode movement = this.commandState.getMovement();
        boolean following = movement == PlayerCommandState.MovementMode.FOLLOW
                || movement == PlayerCommandState.MovementMode.SOFT_FOLLOW;
        // A new move-order stamp drops any flight in progress, once, before the unit steers toward
        // the new point.
        if (this.commandState.getMoveOrderStamp() != this.lastMoveOrderStamp) {
            this.lastMoveOrderStamp = this.commandState.getMoveOrderStamp();
            this.flyingUnit.stopFlyingMovement();
        }
        boolean commandMove = this.commandState.isMoveOrderCommandActive(this.flyingUnit.level().getGameTime());
        // Without an active move order, a station command with no formation anchor holds position,
        // even though resolveTarget may return the move-order destination.
        if (!commandMove && this.commandState.getMovement() == PlayerCommandState.MovementMode.STATION
                && this.commandState.getFormationAnchor() == null) {
            this.flyingUnit.stopFlyingMovement();
            return;
        }
        this.flyingUnit.getLookControl().setLookAt(this.targetPoint.x, this.targetPoint.y + 0.5, this.targetPoint.z, 30.0F, 30.0F);

        boolean arrived;
        if (following) {
            double dx = this.flyingUnit.getX() - this.targetPoint.x;
            double dz = this.flyingUnit.getZ() - this.targetPoint.z;
            arrived = (dx * dx + dz * dz) <= FOLLOW_STOP_DISTANCE * FOLLOW_STOP_DISTANCE
                    && Math.abs(this.flyingUnit.getY() - this.targetPoint.y) <= 0.75;
        } else {
            arrived = this.flyingUnit.position().distanceToSqr(this.targetPoint) <= ARRIVE_DISTANCE * ARRIVE_DISTANCE;
        }

        if (arrived) {
            this.flyingUnit.stopFlyingMovement();
            // The move order is reported as reached only while it is still active.
            if (commandMove) {
                this.flyingUnit.markMoveOrderPointReached();
            }
            // Only station mode marks the unit as at its formation slot; in follow mode the flag
            // stays false, as start set it.
            if (this.commandState.getMovement() == PlayerCommandState.MovementMode.STATION) {
                this.flyingUnit.setAtFormationSlot(true);
            }
        } else {
            this.flyingUnit.setAtFormationSlot(false);
            this.flyingUnit.moveTowardPoint(this.targetPoint);
        }
    }

    @Nullable
    private PlayerCommandState.SquadState currentCommandState() {
        UUID ownerUuid = this.flyingUnit.getCommanderUuid().orElse(null);
        // With no commander, or a commander with no stored state, this yields null and the goal
        // does not run.
        if (ownerUuid == null) return null;
        PlayerCommandState ownerState = PlayerArmyManager.getIfPresent(ownerUuid);
        return ownerState == null ? null : PlayerCommandState.stateForCommand(this.flyingUnit, ownerState);
    }

    private boolean applyCommandMoveOverride(PlayerCommandState.SquadState command) {
        boolean commandMove = command.isMoveOrderCommandActive(this.flyingUnit.level().getGameTime());
        // Clearing happens only the first time a given stamp is seen active; later calls just
        // report the active flag.
        if (commandMove && command.getMoveOrderStamp() != this.lastCommandMoveOverrideStamp) {
            this.lastCommandMoveOverrideStamp = command.getMoveOrderStamp();
            this.flyingUnit.cancelManualMoveOrder();
            this.flyingUnit.setTarget(null);
            this.flyingUnit.setLastHurtByMob(null);
            this.flyingUnit.clearPersonalHatred();
            this.flyingUnit.clearCommandedAttackTarget();
            this.flyingUnit.clearRoute();
            this.flyingUnit.clearMarchRoute();
            this.flyingUnit.clearReachProbeMemo();
            return true;
        }
        return commandMove;
    }

    @Nullable
    private Vec3 resolveTarget(PlayerCommandState.SquadState state) {
        PlayerCommandState.MovementMode movement = state.getMovement();
        // FREE and any mode not listed below resolve to no point, which keeps the goal from
        // starting or ends it.
        if (movement == PlayerCommandState.MovementMode.FREE) {
            return null;
        }
        if (movement == PlayerCommandState.MovementMode.FOLLOW || movement == PlayerCommandState.MovementMode.SOFT_FOLLOW) {
            return this.resolveFollowPoint(state.getFollowTargetUuid());
        }
        if (movement == PlayerCommandState.MovementMode.STATION) {
            Vec3 moveDest = state.getMoveOrderDest();
            Vec3 anchor = state.getFormationAnchor();
            // A station command without an anchor uses the move-order destination as its anchor.
            if (anchor == null && moveDest != null) {
                anchor = moveDest;
            }
            return anchor == null ? null : this.flyingUnit.getStationFormationPoint(anchor);
        }
        return null;
    }

    @Nullable
    private Vec3 resolveFollowPoint(@Nullable UUID followUuid) {
        // The entity lookup works only on the server; on the client no follow point is found.
        if (this.flyingUnit.level() instanceof ServerLevel level) {
            if (followUuid != null) {
                Entity entity = level.getEntities().get(followUuid);
                if (entity instanceof LivingEntity living && living.isAlive()) {
                    return this.flyingUnit.getPlayerFollowPoint(living, followUuid);
                }
            }
            // A missing, dead or unset follow target falls back to the owner, who must be online
            // and alive.
            ServerPlayer owner = this.playerOwner();
            return owner != null && owner.isAlive() ? this.flyingUnit.getPlayerFollowPoint(owner, owner.getUUID()) : null;
        }
        return null;
    }

    @Nullable
    private ServerPlayer playerOwner() {
        if (this.flyingUnit.level() instanceof ServerLevel level) {
            UUID ownerUuid = this.flyingUnit.getCommanderUuid().orElse(null);
            return ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
        }
        return null;
    }
}
