/*
 * Gives flying soldiers their own movement, formation, teleport and melee rules on top of the army
 * soldier base, with gravity and fall damage turned off. Callers pass a point to moveTowardPoint,
 * which steers straight when the body fits along the line, else reuses a remembered detour, else
 * keeps a navigator path and switches to a corner detour when that path stalls, else tries a side
 * detour, and otherwise retries the navigator under a throttle. Follow and station points come
 * from sorting same-commander flyers by UUID string into rings or travel ranks, cached per flyer
 * and rebuilt on change or every 20 ticks. The detour, path-stall and throttle fields are shared
 * by several methods, and stopFlyingMovement and issueAirPath reset them together. On the server,
 * each tick writes the synced combat flag and checks every 20 army-age ticks whether a following
 * flyer should teleport back to its follow target.
 */
package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.FlyingUnitMoveControl;
import com.sytedor.monster_conquest.ai.nav.FlyingUnitPathNavigation;
import com.sytedor.monster_conquest.ai.soldier.FlyingCommandGoal;
import com.sytedor.monster_conquest.ai.soldier.FlyingGroupFollowGoal;
import com.sytedor.monster_conquest.ai.soldier.FlyingMeleeAttackGoal;
import com.sytedor.monster_conquest.ai.soldier.FlyingWanderGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierManualMoveGoal;
import com.sytedor.monster_conquest.ai.target.AttackConfiguredEnemyGoal;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFlyingSoldier extends AbstractArmySoldier {
    /**
     * Synced flag for whether the flyer is chasing a live target; only tick writes it, on the
     * server, and isCombatCharging reads it on either side.
     */
    private static final EntityDataAccessor<Boolean> DATA_COMBAT_CHARGING =
            SynchedEntityData.defineId(AbstractFlyingSoldier.class, EntityDataSerializers.BOOLEAN);
    /**
     * Minimum gap in ticks between navigator path requests; issueAirPath and the last-resort
     * branch of moveTowardPoint both move navReissueTick forward by this much.
     */
    private static final int NAV_REISSUE_TICKS = 10;
    /**
     * The stall counter grows by 1 for each tick without progress toward the next path node and by
     * 2 more while colliding horizontally, so a flyer pressed against a wall gains 3 per tick and
     * reaches 6 after two ticks.
     */
    private static final int PATH_STALL_LIMIT_TICKS = 6;
    /**
     * Compared against armyAge modulo this value, so the follow-teleport check runs on one tick
     * out of every 20.
     */
    private static final int FOLLOW_TELEPORT_CHECK_TICKS = 20;
    private static final double FOLLOW_TELEPORT_MIN_DISTANCE = 3.0D;
    /**
     * First height tried above an anchor; the fallback heights in safeFollowPoint are derived from
     * it (1.5, 1.0 and 3.0 with the value 2.0).
     */
    private static final double PREFERRED_HOVER_HEIGHT = 2.0D;
    private static final double DEFAULT_ATTACK_REACH = 1.45D;
    /**
     * Converts the movement-speed attribute into blocks per step: an attribute of 0.3 gives 0.03
     * blocks per driveAirStep.
     */
    private static final double FLYING_INPUT_SCALE = 0.1D;
    /**
     * The combat ceiling is the higher of the flyer's and target's Y when combat began, plus this
     * value.
     */
    private static final double MAX_COMBAT_ALTITUDE_GAIN = 100.0D;
    private static final int FOLLOW_FORMATION_REFRESH_TICKS = 20;
    /**
     * Standing formations put 10 flyers on each ring; ring n has radius 3.4 + 2.1n and hovers 2.0
     * + 0.35n above the center.
     */
    private static final int FOLLOW_SLOTS_PER_RING = 10;
    private static final double FOLLOW_RING_RADIUS = 3.4D;
    private static final double FOLLOW_RING_SPACING = 2.1D;
    private static final double FOLLOW_RING_HEIGHT_STEP = 0.35D;
    /**
     * Travelling formations use at most 5 columns spaced 2.5 apart, with the first rank 2.8 behind
     * the commander and each further rank 2.4 farther back.
     */
    private static final int FOLLOW_TRAVEL_COLUMNS = 5;
    private static final double FOLLOW_TRAVEL_LATERAL_SPACING = 2.5D;
    private static final double FOLLOW_TRAVEL_FIRST_RANK = 2.8D;
    private static final double FOLLOW_TRAVEL_RANK_SPACING = 2.4D;
    /**
     * Same-commander flyers closer than 1.8 blocks horizontally push a follow point away, and the
     * summed push is capped at length 1.2.
     */
    private static final double FOLLOW_SEPARATION_RADIUS = 1.8D;
    private static final double FOLLOW_SEPARATION_MAX = 1.2D;

    /** Temporary air-navigation waypoint used when the direct line to the target is blocked. */
    @Nullable private Vec3 airDetourTarget;
    /**
     * The target the current detour was chosen for; the detour is dropped once a new target lies
     * more than 4 blocks (16 squared) from it.
     */
    @Nullable private Vec3 airDetourGoal;
    /**
     * Tick at which the detour expires: 60 ticks after a side detour is chosen and 80 after a
     * corner detour.
     */
    private int airDetourUntil;

    /** Air-path throttle: a new path is issued only after this tick, and only when the target moved enough. */
    private int navReissueTick;
    /**
     * Target of the last successful path request; a path is re-requested only when the current
     * target is more than 4 blocks away from it.
     */
    @Nullable private Vec3 queuedNavTarget;
    /**
     * Ticks without progress toward lastPathNode, reset when a new node appears, when distance
     * shrinks, or when a path or corner detour starts.
     */
    private int pathStallTicks;
    @Nullable private Vec3 lastPathNode;
    /**
     * Squared distance to the next node on the previous tick; -1 means there is no baseline yet,
     * so the next tick counts as progress.
     */
    private double lastPathNodeDistSq = -1.0D;
    /**
     * Altitude limits are fixed once per target UUID, so the ceiling stays put while the same
     * target is chased.
     */
    @Nullable private UUID combatAltitudeTargetId;
    private double combatAltitudeBaseY;
    private double combatAltitudeCeilingY;
    /**
     * Cached slot in the follow formation; index and size start at 0 and 1 and are rebuilt by
     * refreshFollowFormation.
     */
    private int followFormationIndex;
    private int followFormationSize = 1;
    private int followFormationRefreshTick;
    @Nullable private UUID followFormationOwnerId;
    @Nullable private UUID followFormationTargetId;
    /**
     * Smoothed unit horizontal heading of the follow target, or zero while it stands still; a
     * squared length of at least 0.5 is the travelling test used for follow points and for
     * pushing.
     */
    private Vec3 followTravelDirection = Vec3.ZERO;
    private int followTravelDirectionUntil;
    /**
     * Cached slot in the station formation, rebuilt by refreshStationFormation for the anchor
     * stored in stationFormationAnchor.
     */
    private int stationFormationIndex;
    private int stationFormationSize = 1;
    private int stationFormationRefreshTick;
    @Nullable private UUID stationFormationOwnerId;
    private Vec3 stationFormationAnchor = Vec3.ZERO;

    protected AbstractFlyingSoldier(EntityType<? extends PathfinderMob> type, Level worldIn) {
        super(type, worldIn);
        // The flying move control is installed here before any goal runs; gravity is also turned
        // off again on every tick.
        this.moveControl = new FlyingUnitMoveControl(this, 20);
        this.setNoGravity(true);
        this.setCanPickUpLoot(false);
        this.setSoldierType(SoldierType.FLYING);
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registered after the parent's data with a default of false, so a freshly spawned flyer
        // reads as not charging.
        builder.define(DATA_COMBAT_CHARGING, false);
    }

    @Override
    protected void registerGoals() {
        // Goals with lower numbers take precedence; super.registerGoals is not called here, and
        // AttackConfiguredEnemyGoal is the only target goal this method adds.
        this.goalSelector.addGoal(1, new SoldierManualMoveGoal(this));
        this.goalSelector.addGoal(2, new FlyingCommandGoal(this));
        this.goalSelector.addGoal(3, new FlyingMeleeAttackGoal(this));
        this.goalSelector.addGoal(6, new FlyingWanderGoal(this));
        this.goalSelector.addGoal(7, new FlyingGroupFollowGoal(this));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(0, new AttackConfiguredEnemyGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level worldIn) {
        // Doors can be passed but not opened, and floating is allowed on the flying navigator.
        FlyingUnitPathNavigation navigation = new FlyingUnitPathNavigation(this, worldIn);
        navigation.setCanOpenDoors(false);
        navigation.setCanPassDoors(true);
        navigation.setCanFloat(true);
        return navigation;
    }

    @Override
    public boolean isFlyingUnit() {
        return true;
    }

    protected float getFlyingSpeed() {
        // This method, getAppliedFlyingSpeed and driveAirStep all take their value from
        // getFlyingTravelSpeed.
        return (float) getFlyingTravelSpeed();
    }

    public double getAppliedFlyingSpeed() {
        return getFlyingTravelSpeed();
    }

    public double getFlyingTravelSpeed() {
        // Clamped at zero so a negative attribute value cannot turn the step backwards; e.g. an
        // attribute of -0.2 gives 0 rather than -0.02.
        return Math.max(0.0D, getAttributeValue(Attributes.MOVEMENT_SPEED) * FLYING_INPUT_SCALE);
    }

    protected int decreaseAirSupply(int currentAir) {
        // Returns the supply unchanged, so this step never lowers the flyer's air.
        return currentAir;
    }

    @Override
    public boolean canRide() {
        return false;
    }

    /**
     * Flyers use their own 3D goals instead of the ground army movement.
     */
    @Override
    protected boolean usesGroundArmyMovement() {
        return false;
    }

    @Override
    public void applyEquipment(EquipmentTier tier) {
        // When usesArmyEquipment is true the parent's result stands; otherwise the main hand gets
        // a copy of createFlyingMainHandItem, drop chance zero, before refreshDefaultGear runs.
        super.applyEquipment(tier);
        if (usesArmyEquipment()) {
            return;
        }
        ItemStack weapon = createFlyingMainHandItem();
        this.setItemSlot(EquipmentSlot.MAINHAND, weapon.isEmpty() ? ItemStack.EMPTY : weapon.copy());
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        refreshDefaultGear();
    }

    /**
     * Override this to give flyers their base main-hand weapon.
     */
    protected ItemStack createFlyingMainHandItem() {
        return ItemStack.EMPTY;
    }

    public boolean canPickUpLoot() {
        // Also set through setCanPickUpLoot in the constructor; this override returns false
        // regardless of that setting.
        return false;
    }

    public boolean canPassThroughWalls() {
        // Subclasses returning true skip every detour in moveTowardPoint and resolveAirDetour, get
        // 3.0 instead of 1.5 vertical melee leeway, and skip the melee line-of-sight check.
        return false;
    }

    public boolean isCombatCharging() {
        return this.entityData.get(DATA_COMBAT_CHARGING);
    }

    private void setCombatCharging(boolean combatCharging) {
        // Only the server writes synced data; a client call leaves the flag unchanged.
        if (!this.level().isClientSide) {
            this.entityData.set(DATA_COMBAT_CHARGING, combatCharging);
        }
    }

    /**
     * Clears every detour, queued-path and stall field together with the navigator, velocity and
     * input; navReissueTick is left alone, so a path request right after stopping still waits for
     * the throttle.
     */
    public void stopFlyingMovement() {
        this.airDetourTarget = null;
        this.airDetourGoal = null;
        this.queuedNavTarget = null;
        this.pathStallTicks = 0;
        this.lastPathNode = null;
        this.lastPathNodeDistSq = -1.0D;
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        AiNavUtil.stopMovementInput(this);
    }

    /**
     * Called with the wanted point on each step; each branch either steers the move control,
     * drives one detour step, keeps a running path, or requests a new one, and a null point does
     * nothing.
     */
    public void moveTowardPoint(Vec3 targetPos) {
        if (targetPos == null) {
            return;
        }
        // The point is lifted out of blocks, fluids or danger first, so every later check and
        // steer uses the lifted point.
        targetPos = resolveOpenAirTarget(targetPos);
        if (canPassThroughWalls()) {
            this.airDetourTarget = null;
            this.airDetourGoal = null;
            this.queuedNavTarget = null;
            this.getNavigation().stop();
            this.getMoveControl().setWantedPosition(targetPos.x, targetPos.y, targetPos.z, 1.0D);
            return;
        }

        // The line starts at the body's mid-height, and the clearance is half the body width plus
        // 0.12 so the whole body, not just its center, fits along it.
        boolean directClear = AiNavUtil.hasClearLineForBody(this.level(),
                this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D), targetPos,
                this.getBbWidth() * 0.5D + 0.12D);
        // With a clear line the navigator and any detour are dropped and the move control steers
        // straight at the point with speed factor 1.
        if (directClear) {
            this.airDetourTarget = null;
            this.airDetourGoal = null;
            this.queuedNavTarget = null;
            this.getNavigation().stop();
            this.getMoveControl().setWantedPosition(targetPos.x, targetPos.y, targetPos.z, 1.0D);
            return;
        }

        // A still-valid detour is preferred to the navigator so the flyer does not swing between
        // two routes.
        Vec3 reusableDetour = reusableAirDetour(targetPos);
        if (reusableDetour != null) {
            this.getNavigation().stop();
            driveAirStep(reusableDetour);
            return;
        }

        PathNavigation navigation = this.getNavigation();
        // A path exists and is not finished: it is kept and watched rather than rebuilt every
        // tick.
        boolean hasPath = navigation.getPath() != null && !navigation.isDone();
        if (hasPath) {
            Vec3 nextNode = navigation.getPath().getNextEntityPos(this);
            boolean nextClear = AiNavUtil.hasClearLineForBody(this.level(),
                    this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D), nextNode,
                    this.getBbWidth() * 0.5D + 0.12D);
            // If the next node itself is out of clear line, a corner detour around the blocking
            // edge replaces the path.
            if (!nextClear) {
                Vec3 corner = resolveAirCornerDetour(targetPos, nextNode);
                if (corner != null) {
                    navigation.stop();
                    this.queuedNavTarget = null;
                    this.pathStallTicks = 0;
                    driveAirStep(corner);
                    return;
                }
            }

            // A next node more than 1 block (1.0 squared) from the remembered one is a new node,
            // so the distance baseline and stall count start over.
            if (this.lastPathNode == null || this.lastPathNode.distanceToSqr(nextNode) > 1.0D) {
                this.lastPathNode = nextNode;
                this.lastPathNodeDistSq = this.position().distanceToSqr(nextNode);
                this.pathStallTicks = 0;
            }
            double nodeDistSq = this.position().distanceToSqr(nextNode);
            // Progress needs the squared distance to shrink by more than 0.0025: going from 4.0 to
            // 3.99 counts, 4.0 to 3.999 does not.
            if (this.lastPathNodeDistSq < 0.0D || nodeDistSq < this.lastPathNodeDistSq - 0.0025D) {
                this.pathStallTicks = 0;
            } else {
                this.pathStallTicks++;
            }
            this.lastPathNodeDistSq = nodeDistSq;
            // Horizontal collision adds 2 more, so being blocked reaches the stall limit faster
            // than just hovering in place.
            if (this.horizontalCollision) {
                this.pathStallTicks += 2;
            }
            // Only a stalled path that has a corner detour is abandoned; if none is found the path
            // keeps running.
            if (this.pathStallTicks >= PATH_STALL_LIMIT_TICKS) {
                Vec3 corner = resolveAirCornerDetour(targetPos, nextNode);
                if (corner != null) {
                    navigation.stop();
                    this.queuedNavTarget = null;
                    this.pathStallTicks = 0;
                    driveAirStep(corner);
                    return;
                }
            }

            // Do not destroy a usable path just because the target jittered a few blocks.
            // Only re-route when the remembered target is meaningfully different and throttle allows it.
            if (this.queuedNavTarget != null && this.queuedNavTarget.distanceToSqr(targetPos) > 16.0D && this.tickCount >= this.navReissueTick) {
                issueAirPath(targetPos);
            }
            // Returns with the path intact even when the target moved by 4 blocks or less.
            return;
        }

        // With no running path, a new request is tried first; it fails while the throttle is still
        // active.
        if (issueAirPath(targetPos)) {
            return;
        }

        // A side detour is the fallback when the navigator could not start a path.
        Vec3 detour = resolveAirDetour(targetPos);
        if (detour != null) {
            this.getNavigation().stop();
            driveAirStep(detour);
            return;
        }

        // Last resort: hold position and retry the navigator only occasionally.
        if (this.tickCount < this.navReissueTick) {
            return;
        }
        this.navReissueTick = this.tickCount + NAV_REISSUE_TICKS;
        // Holds the flyer at its own position while the navigator retries; unlike issueAirPath
        // this does not record queuedNavTarget or reset stall tracking.
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 1.0D);
        navigation.moveTo(targetPos.x, targetPos.y, targetPos.z, 1.0D);
    }

    /**
     * Returns false without touching the navigator while throttled; on success it records the
     * target, restarts the throttle and clears stall tracking and detours, while a failed request
     * leaves the throttle unchanged so it can be retried next tick.
     */
    private boolean issueAirPath(Vec3 targetPos) {
        if (this.tickCount < this.navReissueTick) {
            return false;
        }
        PathNavigation navigation = this.getNavigation();
        navigation.stop();
        boolean started = navigation.moveTo(targetPos.x, targetPos.y, targetPos.z, 1.0D);
        if (started && navigation.getPath() != null) {
            this.queuedNavTarget = targetPos;
            this.navReissueTick = this.tickCount + NAV_REISSUE_TICKS;
            this.pathStallTicks = 0;
            this.lastPathNode = null;
            this.lastPathNodeDistSq = -1.0D;
            this.airDetourTarget = null;
            this.airDetourGoal = null;
            return true;
        }
        return false;
    }

    /**
     * Moves toward the target's center height, kept above the ground below and under the combat altitude ceiling.
     */
    public void moveTowardCombatTarget(LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return;
        }
        ensureCombatAltitude(target);
        double desiredY = target.getY() + target.getBbHeight() * 0.5D;
        // The ground is probed at both the flyer's and the target's columns, starting one block
        // above the higher of the two, and the higher surface found sets the lower limit.
        double targetSupportY = Math.max(supportYBelow(getX(), getZ(), Math.max(getY(), target.getY()) + 1.0D),
                supportYBelow(target.getX(), target.getZ(), Math.max(getY(), target.getY()) + 1.0D));
        double minimumY = targetSupportY + 0.08D;
        // If the ground lies above the ceiling the ground wins, so the clamp never asks for a
        // point inside terrain.
        double maximumY = Math.max(this.combatAltitudeCeilingY, minimumY);
        desiredY = Math.max(minimumY, Math.min(desiredY, maximumY));
        Vec3 combatPoint = new Vec3(target.getX(), desiredY, target.getZ());
        moveTowardPoint(combatPoint);
    }

    /**
     * Clearing the remembered UUID forces the altitude limits to be recomputed from the current
     * heights, even for the same target.
     */
    public void beginCombatWith(LivingEntity target) {
        this.combatAltitudeTargetId = null;
        ensureCombatAltitude(target);
    }

    public void clearCombatAltitude() {
        this.combatAltitudeTargetId = null;
        this.combatAltitudeBaseY = 0.0D;
        this.combatAltitudeCeilingY = 0.0D;
    }

    /**
     * Runs only when the target UUID differs from the remembered one, so repeated calls while
     * chasing one target keep the first base and ceiling.
     */
    private void ensureCombatAltitude(LivingEntity target) {
        if (target == null || target.getUUID().equals(this.combatAltitudeTargetId)) {
            return;
        }
        this.combatAltitudeTargetId = target.getUUID();
        // Base the combat altitude on whichever of the flyer and the target is higher.
        this.combatAltitudeBaseY = Math.max(this.getY(), target.getY());
        this.combatAltitudeCeilingY = this.combatAltitudeBaseY + MAX_COMBAT_ALTITUDE_GAIN;
    }

    /**
     * Casts down against block colliders, ignoring fluids, to the world's minimum build height; a
     * miss returns that minimum.
     */
    private double supportYBelow(double x, double z, double fromY) {
        Vec3 from = new Vec3(x, fromY, z);
        Vec3 to = new Vec3(x, this.level().getMinBuildHeight(), z);
        BlockHitResult hit = this.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? this.level().getMinBuildHeight() : hit.getLocation().y;
    }

    /**
     * Moves a target point that would put the body inside blocks, fluids or danger up to the nearest free block
     * center above it, checking at most 12 blocks.
     */
    private Vec3 resolveOpenAirTarget(Vec3 target) {
        if (isSafeTargetPoint(target)) {
            return target;
        }
        // Candidates snap to the block center in x and z and to whole blocks in y: an unsafe
        // target (10.2, 64.7, -3.4) is first retried as (10.5, 64.0, -3.5), then 65.0, and so on
        // for 13 heights.
        int baseX = (int) Math.floor(target.x);
        int baseY = (int) Math.floor(target.y);
        int baseZ = (int) Math.floor(target.z);
        for (int dy = 0; dy <= 12; dy++) {
            Vec3 candidate = new Vec3(baseX + 0.5D, baseY + dy, baseZ + 0.5D);
            if (isSafeTargetPoint(candidate)) {
                return candidate;
            }
        }
        // No open point nearby: keep the original target.
        return target;
    }

    /**
     * Hover point above an anchor, trying a few heights before falling back to the preferred one.
     */
    public Vec3 getHoverPointAbove(Vec3 anchor) {
        // Heights are tried in the order 2.0, 1.5, 2.5, 1.0, 3.0; the final fallback at 2.0 is
        // returned without any safety check.
        for (double height : new double[]{PREFERRED_HOVER_HEIGHT, 1.5D, 2.5D, 1.0D, 3.0D}) {
            Vec3 candidate = anchor.add(0.0D, height, 0.0D);
            if (isSafeTargetPoint(candidate)) {
                return candidate;
            }
        }
        return anchor.add(0.0D, PREFERRED_HOVER_HEIGHT, 0.0D);
    }

    /**
     * Follow point for this flyer in its commander's formation.
     *
     * Flyers following the same target are re-sorted when the command changes and otherwise at most every 20 ticks.
     * While the target travels they line up in ranks behind it; while it stands still they hover in rings around it.
     */
    public Vec3 getPlayerFollowPoint(LivingEntity commander, @Nullable UUID commanderUuid) {
        // A given commanderUuid replaces the commander's own UUID as the formation key, so flyers
        // following a non-player target group by that target.
        UUID ownerUuid = this.getCommanderUuid().orElse(null);
        UUID targetUuid = commanderUuid != null ? commanderUuid : commander.getUUID();
        refreshFollowFormation(commander, ownerUuid, targetUuid);
        Vec3 travelDirection = updateFollowTravelDirection(commander);
        // A lone flyer hovers above a standing commander, or while it travels trails it by the
        // first-rank distance plus separation.
        if (this.followFormationSize <= 1) {
            if (travelDirection.lengthSqr() < 0.5D) {
                return getHoverPointAbove(commander.position());
            }
            Vec3 center = commander.position()
                    .subtract(travelDirection.scale(FOLLOW_TRAVEL_FIRST_RANK))
                    .add(followSeparation(travelDirection));
            Vec3 safeCenter = safeFollowPoint(center, PREFERRED_HOVER_HEIGHT);
            return safeCenter != null ? safeCenter : center.add(0.0D, PREFERRED_HOVER_HEIGHT, 0.0D);
        }
        // Example with 7 flyers, index 6: 5 columns, rank 1, column 1, 2 units in that rank,
        // lateral offset (1 - 0.5) * 2.5 = 1.25, rear offset 2.8 + 2.4 = 5.2 and height 2.0 + 0.12
        // = 2.12.
        if (travelDirection.lengthSqr() >= 0.5D) {
            int columns = Math.min(FOLLOW_TRAVEL_COLUMNS, this.followFormationSize);
            int rank = this.followFormationIndex / columns;
            int column = this.followFormationIndex % columns;
            int firstIndexInRank = rank * columns;
            int unitsInRank = Math.min(columns, this.followFormationSize - firstIndexInRank);
            // The side vector is the travel direction turned 90 degrees in the horizontal plane,
            // so lateral offsets spread the rank across the path.
            Vec3 side = new Vec3(-travelDirection.z, 0.0D, travelDirection.x);
            double lateralOffset = (column - (unitsInRank - 1) * 0.5D) * FOLLOW_TRAVEL_LATERAL_SPACING;
            double rearOffset = FOLLOW_TRAVEL_FIRST_RANK + rank * FOLLOW_TRAVEL_RANK_SPACING;
            Vec3 travelCenter = commander.position()
                    .add(side.scale(lateralOffset))
                    .subtract(travelDirection.scale(rearOffset))
                    .add(followSeparation(travelDirection));
            double rankHeight = PREFERRED_HOVER_HEIGHT + Math.min(1.0D, rank * 0.12D);
            return safeFollowPoint(travelCenter, rankHeight);
        }
        // Example with 13 flyers, index 12: ring 1, slot 2 of 3, angle pi/2 + 4pi/3, radius 5.5,
        // height 2.35; index 0 always sits on the commander's +z side at radius 3.4.
        int ring = this.followFormationIndex / FOLLOW_SLOTS_PER_RING;
        int ringSlot = this.followFormationIndex % FOLLOW_SLOTS_PER_RING;
        int slotsInRing = Math.min(FOLLOW_SLOTS_PER_RING, this.followFormationSize - ring * FOLLOW_SLOTS_PER_RING);
        double angle = Math.PI / 2.0D + (Math.PI * 2.0D * ringSlot / slotsInRing);
        double radius = FOLLOW_RING_RADIUS + ring * FOLLOW_RING_SPACING;
        double height = PREFERRED_HOVER_HEIGHT + ring * FOLLOW_RING_HEIGHT_STEP;
        Vec3 commanderPosition = commander.position();
        Vec3 slotCenter = new Vec3(commanderPosition.x + Math.cos(angle) * radius, commanderPosition.y,
                commanderPosition.z + Math.sin(angle) * radius);
        Vec3 slot = safeFollowPoint(slotCenter, height);
        if (slot != null) {
            return slot;
        }
        // No safe height found: use the unchecked ring slot.
        return new Vec3(commanderPosition.x + Math.cos(angle) * radius,
                commanderPosition.y + height,
                commanderPosition.z + Math.sin(angle) * radius);
    }

    public int getFollowFormationIndex() {
        return this.followFormationIndex;
    }

    public int getFollowFormationSize() {
        return this.followFormationSize;
    }

    /**
     * A zero vector here means the followed target is standing still.
     */
    public Vec3 getFollowTravelDirection() {
        return this.followTravelDirection;
    }

    /**
     * Station point: flyers stationed at the same anchor share the formation rings around it.
     */
    public Vec3 getStationFormationPoint(Vec3 commandAnchor) {
        UUID ownerUuid = this.getCommanderUuid().orElse(null);
        refreshStationFormation(commandAnchor, ownerUuid);
        if (this.stationFormationSize <= 1) {
            Vec3 safeCenter = safeFollowPoint(commandAnchor, 0.0D);
            return safeCenter != null ? safeCenter : commandAnchor;
        }
        int ring = this.stationFormationIndex / FOLLOW_SLOTS_PER_RING;
        int ringSlot = this.stationFormationIndex % FOLLOW_SLOTS_PER_RING;
        int slotsInRing = Math.min(FOLLOW_SLOTS_PER_RING,
                this.stationFormationSize - ring * FOLLOW_SLOTS_PER_RING);
        double angle = Math.PI / 2.0D + (Math.PI * 2.0D * ringSlot / slotsInRing);
        double radius = FOLLOW_RING_RADIUS + ring * FOLLOW_RING_SPACING;
        double height = PREFERRED_HOVER_HEIGHT + ring * FOLLOW_RING_HEIGHT_STEP;
        Vec3 slotCenter = new Vec3(commandAnchor.x + Math.cos(angle) * radius, commandAnchor.y,
                commandAnchor.z + Math.sin(angle) * radius);
        Vec3 safeSlot = safeFollowPoint(slotCenter, height);
        return safeSlot != null ? safeSlot : slotCenter.add(0.0D, height, 0.0D);
    }

    /**
     * Rebuilds only when the owner changes, the anchor moves more than 4 blocks, or 20 ticks have
     * passed; index 0 of size 1 is set first so a missing owner or command state leaves the flyer
     * alone.
     */
    private void refreshStationFormation(Vec3 commandAnchor, @Nullable UUID commanderUuid) {
        boolean ownerChanged = (commanderUuid == null) != (this.stationFormationOwnerId == null)
                || (commanderUuid != null && !commanderUuid.equals(this.stationFormationOwnerId));
        boolean anchorChanged = this.stationFormationAnchor.distanceToSqr(commandAnchor) > 16.0D;
        if (!ownerChanged && !anchorChanged && this.tickCount < this.stationFormationRefreshTick) {
            return;
        }

        this.stationFormationOwnerId = commanderUuid;
        this.stationFormationAnchor = commandAnchor;
        this.stationFormationRefreshTick = this.tickCount + FOLLOW_FORMATION_REFRESH_TICKS;
        this.stationFormationIndex = 0;
        this.stationFormationSize = 1;
        if (commanderUuid == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        PlayerCommandState state = PlayerArmyManager.getIfPresent(commanderUuid);
        if (state == null) {
            return;
        }
        // Scans at least 64 blocks, or twice the follow range if larger; e.g. a range of 48 scans
        // 96 blocks around both the anchor (with a 32-block vertical limit) and this flyer.
        double radius = Math.max(64.0D, GeneralConfig.armyFollowRange * 2.0D);
        List<AbstractFlyingSoldier> members = new ArrayList<>();
        collectStationFormationMembers(serverLevel,
                new AABB(commandAnchor.x - radius, commandAnchor.y - 32.0D, commandAnchor.z - radius,
                        commandAnchor.x + radius, commandAnchor.y + 32.0D, commandAnchor.z + radius),
                commanderUuid, commandAnchor, state, members);
        collectStationFormationMembers(serverLevel, this.getBoundingBox().inflate(radius), commanderUuid,
                commandAnchor, state, members);
        if (!members.contains(this)) {
            members.add(this);
        }
        // Sorting by UUID string gives every member that sees the same set the same order, so each
        // takes a different slot without any coordination.
        members.sort(Comparator.comparing(member -> member.getUUID().toString()));
        this.stationFormationSize = members.size();
        int resolvedIndex = members.indexOf(this);
        this.stationFormationIndex = resolvedIndex >= 0 ? resolvedIndex : 0;
    }

    /**
     * Adds matches from the scan box to members, skipping any already present, so the two
     * overlapping scans never count a flyer twice.
     */
    private static void collectStationFormationMembers(ServerLevel serverLevel, AABB scanBox,
            UUID commanderUuid, Vec3 commandAnchor, PlayerCommandState commanderState,
            List<AbstractFlyingSoldier> members) {
        for (AbstractFlyingSoldier candidate : serverLevel.getEntitiesOfClass(AbstractFlyingSoldier.class,
                scanBox, member -> isStationedWith(member, commanderUuid, commandAnchor, commanderState))) {
            if (!members.contains(candidate)) {
                members.add(candidate);
            }
        }
    }

    /**
     * A member counts when it is alive, shares the commander, is in STATION mode, and its anchor
     * lies within 4 blocks of this anchor.
     */
    private static boolean isStationedWith(AbstractFlyingSoldier member, UUID commanderUuid, Vec3 commandAnchor,
            PlayerCommandState commanderState) {
        if (!member.isAlive() || member.isRemoved() || !commanderUuid.equals(member.getCommanderUuid().orElse(null))) {
            return false;
        }
        PlayerCommandState.SquadState squad = PlayerCommandState.stateForCommand(member, commanderState);
        return squad.getMovement() == PlayerCommandState.MovementMode.STATION
                && squad.getFormationAnchor() != null
                && squad.getFormationAnchor().distanceToSqr(commandAnchor) <= 16.0D;
    }

    /**
     * Movement over 0.02 blocks (0.0004 squared) updates the heading; a reversal or a missing
     * heading snaps to it, otherwise it blends 80/20, so heading (1,0,0) with movement (0,0,1)
     * becomes about (0.970, 0, 0.243).
     */
    private Vec3 updateFollowTravelDirection(LivingEntity commander) {
        Vec3 observedMovement = AiNavUtil.observedHorizontalMovement(commander);
        if (observedMovement.lengthSqr() > 0.0004D) {
            Vec3 observedDirection = observedMovement.normalize();
            double dot = followTravelDirection.x * observedDirection.x
                    + followTravelDirection.z * observedDirection.z;
            if (followTravelDirection.lengthSqr() < 0.5D || dot < 0.0D) {
                followTravelDirection = observedDirection;
            } else {
                followTravelDirection = followTravelDirection.scale(0.80D)
                        .add(observedDirection.scale(0.20D)).normalize();
            }
            // The heading survives two ticks without observed movement before dropping to zero, so
            // a one-tick pause does not collapse a travelling formation.
            this.followTravelDirectionUntil = this.tickCount + 2;
        } else if (this.tickCount > this.followTravelDirectionUntil) {
            followTravelDirection = Vec3.ZERO;
        }
        return followTravelDirection;
    }

    /**
     * Sums a horizontal push away from each nearby same-commander flyer with strength falling
     * linearly to zero at 1.8 blocks; a neighbour 0.9 away adds a push of length 0.5.
     */
    private Vec3 followSeparation(Vec3 travelDirection) {
        UUID commanderUuid = this.getCommanderUuid().orElse(null);
        if (commanderUuid == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return Vec3.ZERO;
        }
        Vec3 separation = Vec3.ZERO;
        double radiusSq = FOLLOW_SEPARATION_RADIUS * FOLLOW_SEPARATION_RADIUS;
        List<AbstractFlyingSoldier> nearby = serverLevel.getEntitiesOfClass(AbstractFlyingSoldier.class,
                this.getBoundingBox().inflate(FOLLOW_SEPARATION_RADIUS),
                member -> member != this && member.isAlive() && !member.isRemoved()
                        && commanderUuid.equals(member.getCommanderUuid().orElse(null)));
        for (AbstractFlyingSoldier other : nearby) {
            Vec3 away = this.position().subtract(other.position());
            away = new Vec3(away.x, 0.0D, away.z);
            double distanceSq = away.lengthSqr();
            if (distanceSq >= radiusSq) {
                continue;
            }
            // Exactly stacked flyers use the sideways vector, with the sign chosen by entity id so
            // the two push toward opposite sides.
            if (distanceSq < 1.0E-6D) {
                Vec3 side = new Vec3(-travelDirection.z, 0.0D, travelDirection.x);
                away = side.scale(this.getId() > other.getId() ? 1.0D : -1.0D);
                distanceSq = away.lengthSqr();
            }
            double distance = Math.sqrt(distanceSq);
            double strength = (FOLLOW_SEPARATION_RADIUS - distance) / FOLLOW_SEPARATION_RADIUS;
            separation = separation.add(away.scale(strength / distance));
        }
        if (separation.lengthSqr() > FOLLOW_SEPARATION_MAX * FOLLOW_SEPARATION_MAX) {
            separation = separation.normalize().scale(FOLLOW_SEPARATION_MAX);
        }
        return separation;
    }

    /**
     * Tries the preferred height, then 1.5, 1.0, preferred plus 0.5, then 3.0 above the center,
     * and returns null when none is safe.
     */
    @Nullable
    private Vec3 safeFollowPoint(Vec3 desiredCenter, double preferredHeight) {
        for (double height : new double[]{preferredHeight, PREFERRED_HOVER_HEIGHT - 0.5D,
                PREFERRED_HOVER_HEIGHT - 1.0D, preferredHeight + 0.5D,
                PREFERRED_HOVER_HEIGHT + 1.0D}) {
            Vec3 candidate = new Vec3(desiredCenter.x, desiredCenter.y + height, desiredCenter.z);
            if (isSafeTargetPoint(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Rebuilds when the follow target or owner changes, or every 20 ticks; a new target or owner
     * also clears the heading so the old direction is not carried over.
     */
    private void refreshFollowFormation(LivingEntity commander, @Nullable UUID commanderUuid, UUID targetUuid) {
        boolean targetChanged = !targetUuid.equals(this.followFormationTargetId);
        boolean ownerChanged = (commanderUuid == null) != (this.followFormationOwnerId == null)
                || (commanderUuid != null && !commanderUuid.equals(this.followFormationOwnerId));
        if (!targetChanged && !ownerChanged && this.tickCount < this.followFormationRefreshTick) {
            return;
        }
        if (targetChanged || ownerChanged) {
            this.followTravelDirection = Vec3.ZERO;
            this.followTravelDirectionUntil = 0;
        }

        this.followFormationOwnerId = commanderUuid;
        this.followFormationTargetId = targetUuid;
        this.followFormationRefreshTick = this.tickCount + FOLLOW_FORMATION_REFRESH_TICKS;
        this.followFormationIndex = 0;
        this.followFormationSize = 1;
        if (commanderUuid == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        PlayerCommandState state = PlayerArmyManager.getIfPresent(commanderUuid);
        if (state == null) {
            return;
        }
        double radius = Math.max(64.0D, GeneralConfig.armyFollowRange * 2.0D);
        AABB scanBox = commander.getBoundingBox().inflate(radius);
        List<AbstractFlyingSoldier> members = new ArrayList<>();
        collectFollowFormationMembers(serverLevel, scanBox, commanderUuid, targetUuid, state, members);
        collectFollowFormationMembers(serverLevel, this.getBoundingBox().inflate(radius), commanderUuid,
                targetUuid, state, members);
        if (!members.contains(this)) {
            members.add(this);
        }
        members.sort(Comparator.comparing(unit -> unit.getUUID().toString()));
        this.followFormationSize = members.size();
        int resolvedIndex = members.indexOf(this);
        this.followFormationIndex = resolvedIndex >= 0 ? resolvedIndex : 0;
    }

    /**
     * Adds matches from the scan box to members without duplicates, so scanning around both the
     * commander and this flyer is harmless.
     */
    private void collectFollowFormationMembers(ServerLevel serverLevel, AABB scanBox, UUID commanderUuid,
            UUID targetUuid, PlayerCommandState state, List<AbstractFlyingSoldier> members) {
        for (AbstractFlyingSoldier candidate : serverLevel.getEntitiesOfClass(AbstractFlyingSoldier.class,
                scanBox, member -> isFollowingSameTarget(member, commanderUuid, targetUuid, state))) {
            if (!members.contains(candidate)) {
                members.add(candidate);
            }
        }
    }

    /**
     * A squad with no follow target follows the commander itself, so it groups with flyers whose
     * explicit target is the commander's UUID.
     */
    private static boolean isFollowingSameTarget(AbstractFlyingSoldier member, UUID commanderUuid, UUID targetUuid,
            PlayerCommandState state) {
        if (!member.isAlive() || member.isRemoved()
                || !commanderUuid.equals(member.getCommanderUuid().orElse(null))) {
            return false;
        }
        PlayerCommandState.SquadState squad = PlayerCommandState.stateForCommand(member, state);
        PlayerCommandState.MovementMode movement = squad.getMovement();
        if (movement != PlayerCommandState.MovementMode.FOLLOW
                && movement != PlayerCommandState.MovementMode.SOFT_FOLLOW) {
            return false;
        }
        UUID commandTarget = squad.getFollowTargetUuid();
        return targetUuid.equals(commandTarget != null ? commandTarget : commanderUuid);
    }

    /**
     * Subclasses may increase this for larger air units, but it should remain close to their actual hitbox range.
     */
    public double getFlyingAttackReach() {
        return DEFAULT_ATTACK_REACH;
    }

    public double getFlyingAttackStopDistance() {
        // The default gives 1.45 * 0.7 = 1.015 blocks.
        return getFlyingAttackReach() * 0.7D;
    }

    /**
     * The bounding box is shifted so its position lands on the point; the point fails if its block
     * is unloaded, the box collides, or any block in it has fluid or counts as dangerous.
     */
    private boolean isSafeTargetPoint(Vec3 targetPos) {
        BlockPos pos = BlockPos.containing(targetPos);
        if (!this.level().isLoaded(pos)) {
            return false;
        }
        AABB movedBox = this.getBoundingBox().move(targetPos.x - this.getX(), targetPos.y - this.getY(), targetPos.z - this.getZ());
        if (!this.level().noCollision(this, movedBox)) {
            return false;
        }
        return this.level().getBlockStates(movedBox).noneMatch(state -> !state.getFluidState().isEmpty() || AiNavUtil.isDangerousBlock(state));
    }

    @Nullable
    private Vec3 resolveAirDetour(Vec3 targetPos) {
        if (this.canPassThroughWalls()) {
            return null;
        }
        Vec3 toTarget = targetPos.subtract(this.position());
        double horizontalLength = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontalLength < 0.5D) {
            return null;
        }
        Vec3 reusable = reusableAirDetour(targetPos);
        if (reusable != null) {
            return reusable;
        }

        double dx = toTarget.x / horizontalLength;
        double dz = toTarget.z / horizontalLength;
        // Try points to either side of the direct line, each at a few heights.
        double perpX = -dz;
        double perpZ = dx;
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        for (double side : new double[]{3.0D, 5.0D, 7.0D, -3.0D, -5.0D, -7.0D}) {
            double candidateX = this.getX() + perpX * side;
            double candidateZ = this.getZ() + perpZ * side;
            for (double yOffset : new double[]{0.0D, 2.0D, 3.5D, 5.0D, -1.5D, 7.0D}) {
                Vec3 candidate = new Vec3(candidateX, this.getY() + yOffset, candidateZ);
                BlockPos pos = BlockPos.containing(candidate);
                // The candidate's own block must be empty, a stricter test than the box collision
                // check below.
                if (!this.level().isLoaded(pos) || !this.level().isEmptyBlock(pos)) {
                    continue;
                }
                AABB movedBox = this.getBoundingBox().move(candidate.x - this.getX(), candidate.y - this.getY(),
                        candidate.z - this.getZ());
                if (!this.level().noCollision(this, movedBox)) {
                    continue;
                }
                if (!AiNavUtil.hasClearLineForBody(this.level(),
                        this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D),
                        candidate, this.getBbWidth() * 0.5D + 0.12D)) {
                    continue;
                }
                // Prefer points close to the target with small sideways offsets.
                double score = candidate.distanceToSqr(targetPos) + Math.abs(side) * 0.5D;
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        // The winning detour is stored for 60 ticks so later calls can reuse it through
        // reusableAirDetour.
        if (best != null) {
            this.airDetourTarget = best;
            this.airDetourGoal = targetPos;
            this.airDetourUntil = this.tickCount + 60;
        }
        return best;
    }

    @Nullable
    private Vec3 reusableAirDetour(Vec3 targetPos) {
        if (this.airDetourTarget == null) {
            return null;
        }
        boolean expired = this.tickCount >= this.airDetourUntil;
        boolean goalChanged = this.airDetourGoal == null || this.airDetourGoal.distanceToSqr(targetPos) > 16.0D;
        boolean reached = this.position().distanceToSqr(this.airDetourTarget) <= 0.25D;
        boolean blocked = !AiNavUtil.hasClearLineForBody(this.level(),
                this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D),
                this.airDetourTarget, this.getBbWidth() * 0.5D + 0.12D);
        if (expired || goalChanged || reached || blocked) {
            this.airDetourTarget = null;
            this.airDetourGoal = null;
            return null;
        }
        return this.airDetourTarget;
    }

    @Nullable
    private Vec3 resolveAirCornerDetour(Vec3 targetPos, Vec3 blockedPathNode) {
        Vec3 from = this.position();
        Vec3 bodyFrom = from.add(0.0D, this.getBbHeight() * 0.5D, 0.0D);
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        double[] yOffsets = {0.0D, 0.8D, -0.8D, 1.5D, -1.5D, 2.5D, 4.0D};
        double[] radii = {2.0D, 3.0D, 4.5D, 6.0D};
        int[][] directions = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };
        for (double radius : radii) {
            for (int[] direction : directions) {
                double px = this.getX() + direction[0] * radius;
                double pz = this.getZ() + direction[1] * radius;
                for (double yOffset : yOffsets) {
                    Vec3 candidate = new Vec3(px, blockedPathNode.y + yOffset, pz);
                    if (!this.isSafeTargetPoint(candidate)) {
                        continue;
                    }
                    if (!AiNavUtil.hasClearLineForBody(this.level(), bodyFrom, candidate,
                            this.getBbWidth() * 0.5D + 0.12D)) {
                        continue;
                    }
                    // Closeness to the blocked node weighs fully, closeness to the final target at
                    // 0.15, and each block of vertical offset adds 0.5.
                    double score = candidate.distanceToSqr(blockedPathNode)
                            + candidate.distanceToSqr(targetPos) * 0.15D
                            + Math.abs(yOffset) * 0.5D;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }
        // The chosen corner is stored for 80 ticks, longer than a side detour, and is reused
        // through reusableAirDetour.
        if (best != null) {
            this.airDetourTarget = best;
            this.airDetourGoal = targetPos;
            this.airDetourUntil = this.tickCount + 80;
        }
        return best;
    }

    /**
     * Takes the step itself rather than through the move control; velocity is zeroed before and
     * after so no momentum carries over.
     */
    private void driveAirStep(Vec3 targetPos) {
        Vec3 delta = targetPos.subtract(this.position());
        double distance = delta.length();
        if (distance < 0.0001D) {
            return;
        }
        // Move at most one tick of flying speed toward the point, directly instead of through the move control.
        double speed = this.getFlyingTravelSpeed();
        Vec3 movement = delta.scale(Math.min(speed, distance) / distance);
        AiNavUtil.stopMovementInput(this);
        // Yaw follows the game's convention where zero faces +z: a step of (0,0,1) gives 0 degrees
        // and (1,0,0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-movement.x, movement.z));
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.setYHeadRot(yaw);
        this.setDeltaMovement(Vec3.ZERO);
        this.move(MoverType.SELF, movement);
        this.setDeltaMovement(Vec3.ZERO);
        this.hasImpulse = true;
    }

    @Nullable
    public Vec3 chooseWanderPoint(Vec3 center) {
        for (int attempt = 0; attempt < 28; attempt++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = 2.0D + this.getRandom().nextDouble() * 4.0D;
            double px = center.x + Math.cos(angle) * distance;
            double pz = center.z + Math.sin(angle) * distance;
            double py = center.y + 0.15D + this.getRandom().nextDouble() * 2.85D;
            py = Math.max(py, this.level().getMinBuildHeight() + 1.0D);
            py = Math.max(py, this.getY() - 1.5D);
            BlockPos pos = BlockPos.containing(px, py, pz);
            if (!this.level().isLoaded(pos) || !this.level().isEmptyBlock(pos)) {
                continue;
            }
            AABB movedBox = this.getBoundingBox().move(px - this.getX(), py - this.getY(), pz - this.getZ());
            if (this.level().noCollision(this, movedBox)) {
                return new Vec3(px, py, pz);
            }
        }
        return null;
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            // The synced flag is true only while the current target is alive.
            setCombatCharging(this.getTarget() != null && this.getTarget().isAlive());
            // Unsummoned flyers take their current position as roam anchor the first time it is missing.
            if (!isSummoned() && !hasSummonRoamAnchor()) {
                setSummonRoamAnchor(this.position());
            }
        }
        this.setNoGravity(true);
        super.tick();
        // Gravity is set off again after super.tick, and fall distance is zeroed every tick so no
        // fall damage builds up.
        this.setNoGravity(true);
        this.fallDistance = 0.0F;
        if (!this.level().isClientSide) {
            tickPlayerFollowTeleport();
        }
    }

    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        this.fallDistance = 0.0F;
        return false;
    }

    @Override
    protected void pushEntities() {
        if (this.level().isClientSide) {
            super.pushEntities();
            return;
        }
        // During formation movement, flyers of the same commander are kept slightly apart so follow slots
        // do not end up overlapping.
        if (isMovingFormationActive()) {
            // Formation neighbours within 1.4 blocks horizontally and 1.5 vertically are spread
            // apart before the normal pushes.
            double radius = 1.4D;
            AABB pushBox = new AABB(this.getX() - radius, this.getY() - 1.5D, this.getZ() - radius,
                    this.getX() + radius, this.getY() + 1.5D, this.getZ() + radius);
            for (AbstractFlyingSoldier other : this.level().getEntitiesOfClass(AbstractFlyingSoldier.class,
                    pushBox, candidate -> candidate != this && candidate.isAlive() && !candidate.isRemoved()
                            && isSameFlyingCommander(candidate))) {
                pushFlyingApart(other);
            }
        }

        // Afterwards every pushable entity overlapping the bounding box is pushed, as in normal
        // entity pushing.
        for (Entity entity : this.level().getEntities(this, this.getBoundingBox(), EntitySelector.pushableBy(this))) {
            doPush(entity);
        }
    }

    @Override
    public void push(Entity entity) {
        if (entity instanceof AbstractFlyingSoldier other && isMovingFormationActive()
                && isSameFlyingCommander(other)) {
            pushFlyingApart(other);
            return;
        }
        super.push(entity);
    }

    private boolean isMovingFormationActive() {
        return this.followTravelDirection.lengthSqr() >= 0.5D;
    }

    /**
     * A flyer with no commander never matches, so uncommanded flyers are not spread apart this
     * way.
     */
    private boolean isSameFlyingCommander(AbstractFlyingSoldier other) {
        UUID owner = this.getCommanderUuid().orElse(null);
        return owner != null && owner.equals(other.getCommanderUuid().orElse(null));
    }

    /**
     * Both flyers get an opposite horizontal impulse of 0.06; those closer than 0.9 are also moved
     * directly, e.g. at 0.5 apart each moves min(0.12, 0.12) * 0.5 = 0.06 and at 0.8 apart each
     * moves 0.015.
     */
    private void pushFlyingApart(AbstractFlyingSoldier other) {
        if (this.isPassengerOfSameVehicle(other)) {
            return;
        }
        double dx = other.getX() - this.getX();
        double dz = other.getZ() - this.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.01D) {
            // Stacked flyers split along the x axis, in directions chosen by entity id.
            double sign = this.getId() > other.getId() ? 1.0D : -1.0D;
            dx = sign;
            dz = 0.0D;
            distance = 1.0D;
        }
        double nx = dx / distance;
        double nz = dz / distance;
        // Riders are not given an impulse, but the overlap move below still applies to them.
        if (!this.isVehicle()) {
            this.push(-nx * 0.06D, 0.0D, -nz * 0.06D);
        }
        if (!other.isVehicle()) {
            other.push(nx * 0.06D, 0.0D, nz * 0.06D);
        }

        double minimumDistance = 0.9D;
        if (distance >= minimumDistance) {
            return;
        }
        double overlap = Math.min(0.12D, (minimumDistance - distance) * 0.3D) * 0.5D;
        this.move(MoverType.SELF, new Vec3(-nx * overlap, 0.0D, -nz * overlap));
        other.move(MoverType.SELF, new Vec3(nx * overlap, 0.0D, nz * overlap));
    }

    /**
     * Only player-army flyers under player command, in FOLLOW or SOFT_FOLLOW and in the same level
     * as their follow target, are checked.
     */
    private void tickPlayerFollowTeleport() {
        if (!this.isPlayerArmy() || !this.isPlayerCommanded() || this.armyAge % FOLLOW_TELEPORT_CHECK_TICKS != 0) {
            return;
        }
        UUID ownerUuid = this.getCommanderUuid().orElse(null);
        if (ownerUuid == null) {
            return;
        }
        PlayerCommandState state = PlayerArmyManager.getIfPresent(ownerUuid);
        if (state == null) {
            return;
        }
        PlayerCommandState.SquadState squad = PlayerCommandState.stateForCommand(this, state);
        PlayerCommandState.MovementMode movement = squad.getMovement();
        if (movement != PlayerCommandState.MovementMode.FOLLOW && movement != PlayerCommandState.MovementMode.SOFT_FOLLOW) {
            return;
        }
        LivingEntity follow = resolveCommandFollowTarget(squad);
        if (follow == null || follow.level() != this.level()) {
            return;
        }

        if (movement == PlayerCommandState.MovementMode.SOFT_FOLLOW) {
            boolean combat = this.getTarget() != null && this.getTarget().isAlive();
            // Soft follow advances the commander's shared hatred state first, so stale entries are
            // cleared before emptiness is tested.
            state.tickSharedHatred(this.level().getGameTime());
            state.tickSharedHatredEntities(this.level().getGameTime());
            boolean hasSharedHatred = !state.getSharedHatredArmies().isEmpty()
                    || !state.getSharedHatredEntities().isEmpty();
            if (combat || hasSharedHatred) {
                return;
            }
            // Out of combat, soft follow still rejoins a follow target that got too far away.
            if (this.distanceToSqr(follow) > PlayerConfig.playerSoldierTeleportDistance * PlayerConfig.playerSoldierTeleportDistance) {
                this.teleportNearSafelyInAir(follow, 3.0D, this.getPlayerFollowPoint(follow, follow.getUUID()));
            }
            return;
        }

        boolean combat = this.getTarget() != null && this.getTarget().isAlive();
        // In combat, a separate distance applies and the flyer must also report itself stuck
        // before it teleports.
        double safeDistance = combat ? PlayerConfig.playerSoldierCombatTeleportDistance : PlayerConfig.playerSoldierTeleportDistance;
        if (this.distanceToSqr(follow) <= safeDistance * safeDistance) {
            return;
        }
        if (combat && !this.isStuckEnoughToTeleport()) {
            return;
        }
        this.teleportNearSafelyInAir(follow, FOLLOW_TELEPORT_MIN_DISTANCE, this.getPlayerFollowPoint(follow, follow.getUUID()));
    }

    @Nullable
    private LivingEntity resolveCommandFollowTarget(PlayerCommandState.SquadState squad) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        UUID followUuid = squad.getFollowTargetUuid();
        if (followUuid != null) {
            var entity = serverLevel.getEntities().get(followUuid);
            if (entity instanceof LivingEntity living && living != this && living.isAlive()) {
                return living;
            }
        }
        UUID ownerUuid = this.getCommanderUuid().orElse(null);
        return ownerUuid == null ? null : serverLevel.getServer().getPlayerList().getPlayer(ownerUuid);
    }

    /**
     * Returns false and leaves the flyer in place when no safe spot with a clear line to the
     * commander is found.
     */
    private boolean teleportNearSafelyInAir(LivingEntity commander, double minimumDistance, Vec3 hoverPoint) {
        Vec3 safePoint = findSafeAirSpotNear(commander, minimumDistance, hoverPoint);
        if (safePoint == null) {
            return false;
        }
        this.teleportWithMount(safePoint.x, safePoint.y, safePoint.z, false);
        return true;
    }

    @Nullable
    private Vec3 findSafeAirSpotNear(LivingEntity commander, double minimumDistance, @Nullable Vec3 hoverPoint) {
        int baseX = (int) Math.floor(commander.getX());
        int baseY = (int) Math.floor(commander.getY());
        int baseZ = (int) Math.floor(commander.getZ());
        Vec3 commanderCenter = commander.position().add(0.0D, commander.getBbHeight() * 0.5D, 0.0D);
        double minimumDistanceSq = minimumDistance * minimumDistance;

        if (hoverPoint != null && isSafeAirSpot(hoverPoint)
                && AiNavUtil.hasClearLineForBody(this.level(), hoverPoint.add(0.0D, this.getBbHeight() * 0.5D, 0.0D),
                commanderCenter, this.getBbWidth() * 0.5D + 0.12D)) {
            return hoverPoint;
        }

        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int radius = 2; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    double horizontalDistanceSq = dx * (double) dx + dz * (double) dz;
                    // Cells within the minimum distance are skipped; with 3 all of radius 2 (at
                    // most 8 squared) and (3,0) at 9 are skipped, while (3,1) at 10 is kept.
                    if (horizontalDistanceSq <= minimumDistanceSq) {
                        continue;
                    }
                    for (int dy : new int[]{2, 3, 1, 4, 0, -1}) {
                        Vec3 candidate = new Vec3(baseX + dx + 0.5D, baseY + dy, baseZ + dz + 0.5D);
                        if (!isSafeAirSpot(candidate)) {
                            continue;
                        }
                        Vec3 candidateCenter = candidate.add(0.0D, this.getBbHeight() * 0.5D, 0.0D);
                        if (!AiNavUtil.hasClearLineForBody(this.level(), candidateCenter, commanderCenter,
                                this.getBbWidth() * 0.5D + 0.12D)) {
                            continue;
                        }
                        // The whole search runs to the end and keeps the lowest score, measured
                        // against the hover point when there is one, else against the commander's
                        // position.
                        double score = hoverPoint != null ? candidate.distanceToSqr(hoverPoint) : candidate.distanceToSqr(commander.position());
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Same tests as isSafeTargetPoint, plus the whole body must lie strictly between the minimum
     * and maximum build heights.
     */
    private boolean isSafeAirSpot(Vec3 candidate) {
        BlockPos pos = BlockPos.containing(candidate);
        if (!this.level().isLoaded(pos)) {
            return false;
        }
        if (candidate.y <= this.level().getMinBuildHeight() || candidate.y + this.getBbHeight() >= this.level().getMaxBuildHeight()) {
            return false;
        }
        AABB movedBox = this.getBoundingBox().move(candidate.x - this.getX(), candidate.y - this.getY(), candidate.z - this.getZ());
        if (!this.level().noCollision(this, movedBox)) {
            return false;
        }
        return this.level().getBlockStates(movedBox).noneMatch(state -> !state.getFluidState().isEmpty() || AiNavUtil.isDangerousBlock(state));
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        if (this.isAttackStopped() || !(entity instanceof LivingEntity living)) {
            return false;
        }
        double reach = this.getFlyingAttackReach();
        if (this.distanceToSqr(living) > reach * reach) {
            return false;
        }
        // Limit the vertical gap; wall-passing units get more leeway.
        double maximumVerticalDelta = this.canPassThroughWalls() ? 3.0D : 1.5D;
        if (Math.abs(this.getY() - living.getY()) > maximumVerticalDelta) {
            return false;
        }
        // Only wall-passing units may hit without line of sight.
        if (!this.canPassThroughWalls() && !hasMeleeLineOfSight(living)) {
            return false;
        }

        DamageSource source = meleeDamageSource();
        // Damage is the attack-damage attribute; a rejected hurt returns false before any success
        // marking, last-hurt update, effects or threat spread.
        boolean hurt = living.hurt(source, (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (!hurt) {
            return false;
        }
        markAttackSuccess();
        this.setLastHurtMob(living);
        applyMeleeEffects(living);
        if (!this.level().isClientSide) {
            ThreatDispatcher.propagate(living, this);
        }
        return true;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        if (!usesArmyEquipment()) {
            applyEquipment(getTier());
        }
    }
}
