package com.sytedor.monster_conquest.entity;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MarchRouteFollower;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.ai.nav.PathProbe;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.world.ArmyChunkLoader;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    private int stuckCheckTimer = 0;

    private int stuckAccumTicks = 0;

    private int wanderAccumTicks = 0;

    private int noPathAccumTicks = 0;
    private int lastPathProbeTick = -10000;

    private double lastStuckX;
    private double lastStuckY;
    private double lastStuckZ;

    @Nullable
    private UUID unreachableTargetId = null;
    private int unreachableTargetUntil = 0;

    @Nullable
    private UUID reachProbeMemoId = null;
    private int reachProbeMemoUntil = 0;

    @Nullable
    private UUID lastReplanTargetId = null;
    private int lastReplanTick = -10_000;
    private int replanRetryTicks = 8;

    private double lastTravelX;
    private double lastTravelZ;
    private double traveledSinceCheck = 0.0;
    private int terrainDismountCooldown = 0;
    private int lastAttackSuccessTick = -10_000;
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    @Nullable
    private UUID routeTargetId = null;
    private int routeExpireTick = 0;
    private int lastRoutePlanTick = -10_000;
    private List<BlockPos> lastRoutePoints = List.of();
    private boolean routeReachesGoal = false;
    private final MarchRouteFollower marchRoute = new MarchRouteFollower();

    private double lastTargetDistSq = -1.0;

    private boolean atFormationSlot = false;

    @Nullable private Vec3 manualMoveTarget = null;

    private void resetStuckTracking() {
        stuckAccumTicks = 0;
        wanderAccumTicks = 0;
        noPathAccumTicks = 0;
        traveledSinceCheck = 0.0;
        lastStuckX = getX();
        lastStuckY = getY();
        lastStuckZ = getZ();
        lastTravelX = getX();
        lastTravelZ = getZ();
        lastTargetDistSq = -1.0;
    }

    private void tickKeepLoaded() {
        if (tickCount % 10 != 0) return;
        if (!ArmyChunkLoader.isEnabled()) return;
        if (!isPlayerArmy() || !isPlayerCommanded()) return;
        Player owner = getCommanderPlayer();
        if (owner == null || !owner.isAlive() || owner.level() != level()) return;
        int simBlocks = owner.getServer().getPlayerList().getSimulationDistance() * 16;
        double range = simBlocks + 48.0;
        if (owner.distanceToSqr(this) > range * range) return;
        ArmyChunkLoader.keepLoaded((ServerLevel) level(), chunkPosition());
    }

    private void tickStuckCheck() {
        Entity traveller = (getVehicle() != null) ? getVehicle() : this;
        double stepX = traveller.getX() - lastTravelX;
        double stepZ = traveller.getZ() - lastTravelZ;
        double stepDist = Math.sqrt(stepX * stepX + stepZ * stepZ);
        if (stepDist < 4.0) {
            traveledSinceCheck += stepDist;
        }
        lastTravelX = traveller.getX();
        lastTravelZ = traveller.getZ();

        if (++stuckCheckTimer < 40) return;
        stuckCheckTimer = 0;

        if (isVolleyActiveNow()) {
            resetStuckTracking();
            return;
        }

        if (atFormationSlot) {
            resetStuckTracking();
            return;
        }

        if (isFreeRoaming()) {
            resetStuckTracking();
            return;
        }

        if (isHardStationed() && (getRole().isArcher() || getRole().isDual() || getRole().isGunner())) {
            resetStuckTracking();
            return;
        }

        boolean suff = suffocating(this) || (getVehicle() instanceof LivingEntity mount && suffocating(mount));
        if (suff) {
            teleportToSafety();
            resetStuckTracking();
            return;
        }

        LivingEntity combatTarget = getTarget();
        if (combatTarget != null && combatTarget.isAlive() && canCurrentlyAttack(combatTarget)) {
            resetStuckTracking();
            return;
        }
        Vec3 goal = resolveCurrentGoal();
        double currentDistSq = -1.0;
        boolean shouldMove = false;
        if (goal != null) {
            double gx = getX() - goal.x;
            double gz = getZ() - goal.z;
            currentDistSq = gx * gx + gz * gz;
            shouldMove = currentDistSq > 4.0;
        } else {
            LivingEntity leader = getLeaderEntity();
            if (leader != null) {
                double lx = getX() - leader.getX();
                double lz = getZ() - leader.getZ();
                currentDistSq = lx * lx + lz * lz;
                shouldMove = currentDistSq > 25.0;
            }
        }

        boolean pathActive;
        if (getVehicle() instanceof Mob mount1) {
            pathActive = !mount1.getNavigation().isDone();
        } else {
            pathActive = !getNavigation().isDone();
        }

        if (!pathActive && !shouldMove) {
            resetStuckTracking();
            return;
        }

        double rdx = getX() - lastStuckX;
        double rdy = getY() - lastStuckY;
        double rdz = getZ() - lastStuckZ;
        double riderMovedSq = rdx * rdx + rdy * rdy + rdz * rdz;

        double mountMovedSq = 0;
        if (getVehicle() != null) {
            Entity m = getVehicle();
            double mdx = m.getX() - lastStuckX;
            double mdy = m.getY() - lastStuckY;
            double mdz = m.getZ() - lastStuckZ;
            mountMovedSq = mdx * mdx + mdy * mdy + mdz * mdz;
        }
        double movedSq = Math.max(riderMovedSq, mountMovedSq);
        boolean stuck = false;

        if (currentDistSq > 0 && lastTargetDistSq > 0) {
            double lastDist = Math.sqrt(lastTargetDistSq);
            double curDist = Math.sqrt(currentDistSq);
            double progress = lastDist - curDist;
            if (progress < 1.0) {
                stuck = true;
            }
        } else if (lastTargetDistSq > 0 && movedSq < 0.16) {
            stuck = true;
        }

        boolean reallyStuck = traveledSinceCheck < 2.0;

        boolean slowProgress = !stuck && currentDistSq > 0 && lastTargetDistSq > 0
                && (Math.sqrt(lastTargetDistSq) - Math.sqrt(currentDistSq)) < 1.0;
        if (!reallyStuck) {
            noPathAccumTicks = 0;
        } else if ((stuck || slowProgress)
                && (tickCount - lastPathProbeTick) >= 80) {
            lastPathProbeTick = tickCount;
            LivingEntity pathTarget = getTarget();
            boolean pathKnown = false;
            boolean pathExists = false;
            if (pathTarget != null && pathTarget.isAlive()) {
                pathExists = hasPathToTarget(pathTarget);
                pathKnown = true;
            } else if (goal != null) {
                pathExists = hasReachablePathTo(goal);
                pathKnown = true;
            } else {
                LivingEntity leaderForPath = getLeaderEntity();
                if (leaderForPath != null) {
                    pathExists = hasReachablePathTo(leaderForPath.position());
                    pathKnown = true;
                }
            }
            if (isFollowingMarchRoute()) {
                noPathAccumTicks = 0;
            } else if (pathKnown && !pathExists) {
                noPathAccumTicks += 80;
                if (noPathAccumTicks >= 200) {
                    if (pathTarget != null && pathTarget.isAlive()) {
                        markTargetUnreachable(pathTarget);
                        setTarget(null);
                    }
                    teleportToSafety();
                    resetStuckTracking();
                    return;
                }
            } else {
                noPathAccumTicks = 0;
            }
        }

        if (stuck) {
            AiNavUtil.tryOpenNearbyDoors(this);
            if (getVehicle() instanceof WarHorseEntity) {
                Vec3 ref = resolveCurrentGoal();
                if (ref == null) {
                    LivingEntity leader = getLeaderEntity();
                    if (leader != null) ref = leader.position();
                }
                if (tryDismountForMountTerrain(ref)) return;
                if (stuckAccumTicks >= 120 && !atFormationSlot && !isFollowingMarchRoute() && !isMarchRoutePlanning()) {
                    dismountForTerrain();
                    resetStuckTracking();
                    return;
                }
            }
            if (reallyStuck) stuckAccumTicks += 40;
            else wanderAccumTicks += 40;

            if (stuckAccumTicks >= 60 && stuckAccumTicks < 300) {
                trySideStep();
            }
            LivingEntity combat = getTarget();
            if (stuckAccumTicks >= 200 && combat != null && combat.isAlive()) {
                if (noPathAccumTicks >= 200) {
                    if (hasPathToTarget(combat)) {
                        resetStuckTracking();
                        return;
                    }
                    markTargetUnreachable(combat);
                    setTarget(null);
                    teleportToSafety();
                    resetStuckTracking();
                    return;
                }
            }
            if (stuckAccumTicks >= 400) {
                teleportToSafety();
                resetStuckTracking();
                return;
            }
            if (wanderAccumTicks >= 1200) {
                clearRoute();
                wanderAccumTicks = 0;
            }
        } else if (currentDistSq > 0 && lastTargetDistSq > 0) {
            double lastDist = Math.sqrt(lastTargetDistSq);
            double curDist = Math.sqrt(currentDistSq);
            if ((lastDist - curDist) >= 1.0) {
                stuckAccumTicks = 0;
                wanderAccumTicks = 0;
            }
        } else if (movedSq > 1.0) {
            stuckAccumTicks = 0;
            wanderAccumTicks = 0;
        }

        lastStuckX = getX();
        lastStuckY = getY();
        lastStuckZ = getZ();
        lastTargetDistSq = currentDistSq;
        traveledSinceCheck = 0.0;
    }

    public boolean canCurrentlyAttack(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (tickCount - lastAttackSuccessTick <= 100) {
            return true;
        }
        return canAttackSpatially(target);
    }

    private boolean canAttackSpatially(LivingEntity target) {
        double distSq = this.distanceToSqr(target);
        boolean mounted = this.getSoldierType().isCavalry();
        SoldierRole role = this.getRole();

        if (role.isMelee() || role.isDual()) {
            double reach = this.isPassenger() ? this.getMountedMeleeReach() : 2.4;
            double withMargin = reach + 1.5;
            if (distSq <= withMargin * withMargin
                    && MeleeReach.canReachVertically(this, target, 1.5)
                    && hasMeleeLineOfSight(target)) {
                return true;
            }
            if (role.isMelee()) return false;
        }
        if (role.isArcher() || role.isGunner() || role.isDual()) {
            double max = this.getMaxAttackRange(mounted) + 4.0;
            return distSq <= max * max && hasClearShot(target);
        }
        if (role.isThrower()) {
            double max = 30.0;
            return distSq <= max * max;
        }
        if (role.isMage()) {
            double max = 23.0;
            return distSq <= max * max && hasBodyLineOfSight(target);
        }
        return false;
    }

    public void markAttackSuccess() {
        this.lastAttackSuccessTick = this.tickCount;
    }

    public boolean replanRouteTo(LivingEntity target) {
        return this.replanRouteTo(target, false);
    }

    public boolean replanRouteTo(LivingEntity target, boolean onlyIfReachable) {
        if (target == null || !target.isAlive()) return false;

        if (this.marchRoute.isFollowing() || this.marchRoute.isPlanning()) return true;

        if (!this.routePoints.isEmpty()
                && this.routeTargetId != null
                && this.routeTargetId.equals(target.getUUID())
                && this.tickCount <= this.routeExpireTick) {
            return true;
        }

        if (!onlyIfReachable) {
            boolean sameTarget = target.getUUID().equals(this.lastReplanTargetId);
            if (sameTarget && (this.tickCount - this.lastReplanTick) < this.replanRetryTicks) {
                return false;
            }
            if (!sameTarget) {
                this.replanRetryTicks = 8;
            }
            boolean ok = tryReplanRouteTo(target, onlyIfReachable);
            boolean deferred = AiNavUtil.wasLastHeavyAttemptDeferred();
            this.lastReplanTargetId = target.getUUID();
            this.lastReplanTick = this.tickCount;
            if (ok) this.replanRetryTicks = 8;
            else if (!deferred) this.replanRetryTicks = Math.min(120, Math.max(8, this.replanRetryTicks * 2));
            return ok;
        }
        return tryReplanRouteTo(target, onlyIfReachable);
    }

    private boolean tryReplanRouteTo(LivingEntity target, boolean onlyIfReachable) {
        if (target == null || !target.isAlive()) return false;
        Mob mover = (this.getVehicle() instanceof Mob mount) ? mount : this;
        PathNavigation nav = mover.getNavigation();
        if (!AiNavUtil.acquireQuickRouteAttempt(this.level().getGameTime())) {
            AiNavUtil.markHeavyAttemptDeferred(true);
            return false;
        }
        AiNavUtil.markHeavyAttemptDeferred(false);
        nav.stop();
        double speed = 1.0;
        if (nav.moveTo(target, speed) && pathReaches(nav)) {
            return true;
        }

        if (!AiNavUtil.acquireHeavyRouteAttempt(this.level().getGameTime())) {
            AiNavUtil.markHeavyAttemptDeferred(true);
            return false;
        }
        AiNavUtil.markHeavyAttemptDeferred(false);

        AttributeInstance followAttr = mover.getAttribute(Attributes.FOLLOW_RANGE);
        double originalFollow = followAttr != null ? followAttr.getBaseValue() : 0.0;
        try {
            if (followAttr != null) {
                followAttr.setBaseValue(Math.max(originalFollow, GeneralConfig.armyFollowRange));
            }
            if (nav.moveTo(target, speed) && pathReaches(nav)) {
                return true;
            }

            boolean meleePursuit = this.getRole().isMelee();
            if (!onlyIfReachable && meleePursuit && this.startCombatMarchRouteAround(target)) {
                return true;
            }

            int candidateAttempts = 0;
            for (int i = 0; i < 8; i++) {
                double angle = (Math.PI * 2.0 * i) / 8.0;
                double x = target.getX() + Math.cos(angle) * 1.5;
                double z = target.getZ() + Math.sin(angle) * 1.5;
                double y = AiNavUtil.groundNear(this.level(), x, target.getY(), z);
                if (Double.isNaN(y)) continue;
                candidateAttempts++;
                if (candidateAttempts > 2) break;
                if (nav.moveTo(x, y, z, speed) && pathReaches(nav)) {
                    return true;
                }
            }
            if (onlyIfReachable || !meleePursuit) {
                this.lastRoutePlanTick = this.tickCount;
                double goalRadius = routeGoalRadius();
                double planRadius = Math.min(96.0, Math.sqrt(this.distanceToSqr(target)) + 24.0);
                boolean mounted = this.getVehicle() instanceof WarHorseEntity;
                double extraHeight = mounted ? 0.8 : 0.0;
                List<BlockPos> favored = (this.routeTargetId != null && this.routeTargetId.equals(target.getUUID()))
                        ? this.lastRoutePoints : null;
                RoutePlanner.Result planned = RoutePlanner.plan(this.level(), mover, target.position(),
                        goalRadius, planRadius, 4_200, extraHeight, favored);

                if (mounted && !this.isForcedCavalry()
                        && (planned == null || !planned.reachedGoal())) {
                    RoutePlanner.Result onFoot = RoutePlanner.plan(this.level(), this, target.position(),
                            goalRadius, planRadius, 4_200, 0.0, favored);
                    if (onFoot != null && onFoot.points().size() >= 2
                            && (planned == null
                                || onFoot.reachedGoal()
                                || routeEndDistance(onFoot, target) < routeEndDistance(planned, target) - 1.0)) {
                        this.switchToInfantry();
                        this.terrainDismountCooldown = 120;
                        planned = onFoot;
                        mover = this;
                        nav = this.getNavigation();
                    }
                }

                if (planned != null && planned.points().size() >= 2 && (!onlyIfReachable || planned.reachedGoal())) {
                    this.startRoute(planned.points(), target, planned.reachedGoal());
                    return true;
                }
            }
            if (onlyIfReachable) return false;
            return nav.moveTo(target, speed);
        } finally {
            if (followAttr != null) {
                followAttr.setBaseValue(originalFollow);
            }
            nav.resetMaxVisitedNodesMultiplier();
        }
    }

    private static double routeEndDistance(RoutePlanner.Result route, LivingEntity target) {
        if (route == null || route.points().isEmpty()) return Double.MAX_VALUE;
        BlockPos end = route.points().get(route.points().size() - 1);
        return Math.sqrt(end.distToCenterSqr(target.getX(), target.getY(), target.getZ()));
    }

    private double routeGoalRadius() {
        SoldierRole role = this.getRole();
        if (role.isMelee() || role.isDual()) {
            double reach = this.isPassenger() ? this.getMountedMeleeReach() : 2.4;
            return reach + 0.5;
        }
        if (role.isMage()) return 6.0;
        return 10.0;
    }

    public boolean isFollowingRoute() {
        return !this.routePoints.isEmpty();
    }

    public boolean hasReachingRoute(LivingEntity target) {
        return target != null
                && !this.routePoints.isEmpty()
                && this.routeReachesGoal
                && this.routeTargetId != null
                && this.routeTargetId.equals(target.getUUID())
                && this.tickCount <= this.routeExpireTick;
    }

    public boolean hasReachablePathTo(@Nullable Vec3 target) {
        if (target == null) return false;
        Mob mover = (this.getVehicle() instanceof Mob mount) ? mount : this;
        return PathProbe.canReach(mover, BlockPos.containing(target), 128);
    }

    public boolean hasPathToTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (hasReachingRoute(target)) {
            clearReachProbeMemo();
            return true;
        }
        if (this.isTargetBlacklisted(target)) return false;
        if (this.reachProbeMemoId != null
                && this.reachProbeMemoId.equals(target.getUUID())
                && this.tickCount < this.reachProbeMemoUntil) {
            return false;
        }
        if (hasReachablePathTo(target.position())) {
            clearReachProbeMemo();
            return true;
        }
        boolean planned = replanRouteTo(target, true);
        if (!planned
                && !this.marchRoute.isStartDeferred()
                && !RoutePlanner.wasLastCallDeferred()
                && !AiNavUtil.wasLastHeavyAttemptDeferred()) {
            this.reachProbeMemoId = target.getUUID();
            this.reachProbeMemoUntil = this.tickCount + 200;
        }
        return planned;
    }

    public boolean canDefinitivelyNotReachTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (this.isTargetBlacklisted(target)) return true;
        if (hasReachingRoute(target)) return false;
        if (hasReachablePathTo(target.position())) return false;

        boolean planned = replanRouteTo(target, true);
        if (!planned && !this.marchRoute.isFollowing() && !this.marchRoute.isPlanning()) {
            return !this.marchRoute.isStartDeferred()
                    && !RoutePlanner.wasLastCallDeferred()
                    && !AiNavUtil.wasLastHeavyAttemptDeferred();
        }
        return false;
    }

    public void clearReachProbeMemo() {
        this.reachProbeMemoId = null;
        this.reachProbeMemoUntil = 0;
    }

    public boolean isTargetBlacklisted(@Nullable LivingEntity target) {
        return target != null
                && this.unreachableTargetId != null
                && this.unreachableTargetId.equals(target.getUUID())
                && this.tickCount < this.unreachableTargetUntil;
    }

    public boolean isFollowingMarchTowards(Vec3 target) {
        return this.marchRoute.isFollowingTowards(target);
    }

    private Vec3 resolveClimbGoal() {
        LivingEntity t = this.getTarget();
        if (t != null && t.isAlive()) return t.position();
        if (this.manualMoveTarget != null) return this.manualMoveTarget;
        if (isPlayerArmy()) {
            Player owner = getCommanderPlayer();
            PlayerCommandState state = owner != null ? PlayerArmyManager.getIfPresent(owner.getUUID()) : null;
            if (state != null) {
                PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, state);
                if (ss.hasMoveOrder()) {
                    Vec3 order = ss.getMoveOrderDest();
                    if (order != null) return order;
                }
                if (ss.getMovement() == PlayerCommandState.MovementMode.STATION
                        && ss.getFormationAnchor() != null) {
                    Vec3 slot = ss.getFormationSlots().get(this.getUUID());
                    return slot != null ? slot : ss.getFormationAnchor();
                }
                if (ss.getMovement() == PlayerCommandState.MovementMode.FREE) {
                    return this.position();
                }
                LivingEntity follow = getLeaderEntity();
                if (follow != null && follow.isAlive()) return follow.position();
            }
        }
        LivingEntity leader = getLeaderEntity();
        if (leader != null && leader.isAlive()) return leader.position();
        return this.position();
    }
}
