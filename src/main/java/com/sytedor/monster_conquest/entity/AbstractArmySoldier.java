package com.sytedor.monster_conquest.entity;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MarchRouteFollower;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob
        implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    protected static final EntityDataAccessor<Optional<UUID>> DATA_COMMANDER = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.OPTIONAL_UUID);
    protected static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> DATA_SOLDIER_TYPE = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    protected static final EntityDataAccessor<String> DATA_FACTION = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.STRING);
    protected static final EntityDataAccessor<Integer> DATA_SQUAD_ID = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Byte> DATA_MANUAL_GEAR = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_MELEE_ATTACK_TICK = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_STANCE = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_ATTACK_LOCK = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    private int clientMeleeAttackSyncTick = -1;
    private int clientMeleeAttackStartTick = -1;
    private final ArmyAnchor anchor = new ArmyAnchor();
    private int anchorLeashCooldown = 0;

    @Override
    public ArmyAnchor getAnchor() {
        return anchor;
    }

    protected int armyAge = 0;
    protected int formCheckCooldown = 0;
    protected int lastHurtTick = -10000;
    private int shieldGuardBraceTicks;
    private int shieldGuardRecoveryTicks;
    private int shieldGuardAttackLockTicks;
    protected double lastChargeSpeed = 0.0;
    private int stuckCheckTimer = 0;
    private double lastStuckX;
    private double lastStuckY;
    private double lastStuckZ;
    private int stuckAccumTicks = 0;
    private int wanderAccumTicks = 0;
    private int noPathAccumTicks = 0;
    private int lastPathProbeTick = -10000;
    @Nullable
    private UUID unreachableTargetId = null;
    private int unreachableTargetUntil = 0;
    @Nullable
    private UUID reachProbeMemoId = null;
    private int reachProbeMemoUntil = 0;
    @Nullable
    private UUID lastReplanTargetId = null;
    private int lastReplanTick = -10000;
    private int replanRetryTicks = 8;
    @Nullable
    private UUID lastLeashRouteTargetId = null;
    private int lastLeashRouteTick = -10000;
    private double traveledSinceCheck = 0.0;
    private double lastTravelX;
    private double lastTravelZ;
    private int terrainDismountCooldown = 0;

    private static final double STUCK_TRAVEL_EPSILON = 2.0;
    private static final int WANDER_TELEPORT_TICKS = 1200;
    private static final int NO_PATH_TELEPORT_TICKS = 200;
    private static final int STUCK_TELEPORT_MIN_TICKS = 200;
    private static final int PATH_PROBE_INTERVAL_TICKS = 80;
    private static final int UNREACHABLE_BLACKLIST_TICKS = 600;
    private static final int REACH_PROBE_MEMO_TICKS = 200;
    private static final int REPLAN_MIN_RETRY_TICKS = 8;
    private static final int REPLAN_MAX_RETRY_TICKS = 120;

    private static final double MAX_ENEMY_TELEPORT_Y_DIFF = 2.0;

    private int lastAttackSuccessTick = -10000;
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    @Nullable
    private UUID routeTargetId = null;
    private int routeExpireTick = 0;
    private int routeIssueTick = 0;
    private int lastRoutePlanTick = -10000;
    private int routeWaypointTicks = 0;
    private int routeStallTicks = 0;
    private double routeLastDistSq = -1.0;
    private List<BlockPos> lastRoutePoints = List.of();
    private boolean routeReachesGoal = false;
    private final MarchRouteFollower marchRoute = new MarchRouteFollower();
    private boolean combatMarchRoute = false;
    private int combatRouteRefreshTick = 0;
    @Nullable
    private UUID combatRouteTargetId;
    @Nullable
    private Vec3 combatRouteApproach;
    private double lastTargetDistSq = -1.0;
    private int lastCombatTick = -10000;
    private static final int COMBAT_GRACE_TICKS = 100;
    private long lastHatredResetStamp = 0L;
    private static final int PERSONAL_HATRED_MIN_TTL_TICKS = 1200;
    private static final int PERSONAL_HATRED_MAX_ENTRIES = 32;
    private final Map<UUID, PersonalHatredEntry> personalHatred = new HashMap<>();
    @Nullable
    private UUID commandedAttackTargetId = null;
    private int commandedAttackTargetUntil = 0;
    private static final int COMMANDED_ATTACK_TICKS = 36000;

    private static final class PersonalHatredEntry {
        final LivingEntity entity;
        int expiryTick;

        PersonalHatredEntry(LivingEntity entity, int expiryTick) {
            this.entity = entity;
            this.expiryTick = expiryTick;
        }
    }

    private final Map<UUID, Integer> lanceHitCd = new HashMap<>();
    private final Set<UUID> summonedUnitIds = new LinkedHashSet<>();
    private final SummonedUnitState summonedUnitState = new SummonedUnitState();
    private static final float CAVALRY_MAX_TURN_PER_TICK = 12.0F;
    private ItemStack dualBowStack = ItemStack.EMPTY;
    private ItemStack dualMeleeSwordStack = ItemStack.EMPTY;
    private ItemStack dualMeleeLanceStack = ItemStack.EMPTY;
    private boolean atFormationSlot = false;
    private boolean cachedOpenTerrain = false;
    private int openTerrainCacheTick = -1000;
    private static final int OPEN_TERRAIN_CACHE_TICKS = 100;
    @Nullable
    private Vec3 manualMoveTarget;
    @Nullable
    private Vec3 manualFacingAnchor;
    private int lastRideModeOrdinal = -1;
    @Nullable
    private transient Player cachedPlayer = null;
    private int cachedPlayerTick = -1;
    private long spawnGameTime = -1L;
    private int lastThreatBroadcastTick = -10000;
    private static final int THREAT_BROADCAST_INTERVAL_TICKS = 100;
    private long lastProcessedOrderGen = -1L;
    private boolean playerOrderAccepted = false;
    private boolean playerEverOrdered = false;

    protected AbstractArmySoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = getXpReward();
        applyAttributesForTier(getTier());
    }

    public abstract SoldierType getDefaultSoldierType();

    public abstract int getRenderIndex();

    public boolean isFlyingUnit() {
        return false;
    }

    public boolean hasFixedTier() {
        return false;
    }

    public boolean canRide() {
        return true;
    }

    protected boolean usesGroundArmyMovement() {
        return true;
    }

    protected boolean usesArmyEquipment() {
        return true;
    }

    public boolean acceptsManualEquipment() {
        return usesArmyEquipment();
    }

    public SoldierRole getRole() {
        return getSoldierType().getRole();
    }

    public boolean isDualWeapon() {
        return getRole() == SoldierRole.DUAL;
    }

    public void playMeleeAttackAnimation() {
        if (getRole().isGunner()) {
            return;
        }
        if (!level().isClientSide) {
            this.entityData.set(DATA_MELEE_ATTACK_TICK, Math.max(1, tickCount + 1));
        }
        swing(InteractionHand.MAIN_HAND, true);
    }

    public float getMeleeAttackAnimationProgress(float partialTicks) {
        if (getRole().isGunner()) {
            return 0.0F;
        }
        int syncedTick = this.entityData.get(DATA_MELEE_ATTACK_TICK);
        if (syncedTick <= 0) {
            return 0.0F;
        }
        if (syncedTick != clientMeleeAttackSyncTick) {
            clientMeleeAttackSyncTick = syncedTick;
            clientMeleeAttackStartTick = tickCount;
        }
        int duration = Math.max(1, getCurrentSwingDuration());
        float elapsed = (tickCount - clientMeleeAttackStartTick) + partialTicks;
        if (elapsed < 0.0F || elapsed >= duration) {
            return 0.0F;
        }
        return Mth.clamp(elapsed / duration, 0.0F, 1.0F);
    }

    public boolean isDrowned() {
        return getType() == ModEntities.DROWNED_SOLDIER.get();
    }

    protected void applyArrowEffects(ArmyArrow arrow) {
    }

    protected void applyMeleeEffects(LivingEntity victim) {
    }

    protected boolean usesTridentForDual() {
        return false;
    }

    public Item getMeleeWeaponForTier(EquipmentTier tier) {
        return tier.getWeapon();
    }

    public boolean usesLanceInCavalry() {
        return true;
    }

    protected DamageSource meleeDamageSource() {
        return this.damageSources().mobAttack(this);
    }

    @Nullable
    protected Projectile createProjectile() {
        ArmyArrow arrow = new ArmyArrow(level(), this, new ItemStack(Items.ARROW), null);
        applyArrowEffects(arrow);
        return arrow;
    }

    protected double getProjectileSpeed() {
        return CombatConfig.arrowSpeed;
    }

    protected net.minecraft.sounds.SoundEvent getShootSound() {
        return net.minecraft.sounds.SoundEvents.SKELETON_SHOOT;
    }

    protected boolean usesDirectFire() {
        return false;
    }

    protected double getProjectileGravity() {
        return 0.05;
    }

    public int getRangedAttackCooldownTicks() {
        return 25;
    }

    public int getMeleeAttackIntervalTicks() {
        return 10;
    }

    public boolean prefersShieldGuardBeforeAttack() {
        return false;
    }

    public double getMinAttackRange(boolean mounted) {
        return mounted ? 18.0 : 14.0;
    }

    public double getMaxAttackRange(boolean mounted) {
        if (getRole().isArcher() || getRole().isDual()) {
            return getFollowRange();
        }
        return mounted ? 40.0 : 32.0;
    }

    public double getPreferredAttackRange(boolean mounted) {
        return getMaxAttackRange(mounted);
    }

    protected int getProjectilesPerShot() {
        return 1;
    }

    protected double getShotSpreadDegrees() {
        return 0.0;
    }

    protected double getShotInaccuracy() {
        return CombatConfig.arrowInaccuracy;
    }

    protected float getShootSoundPitch() {
        return 1.0F;
    }

    @Nullable
    public net.minecraft.world.item.Item getGunItem() {
        return null;
    }

    @Nullable
    public com.sytedor.monster_conquest.gun.GunSpec getGunSpec() {
        return null;
    }

    public double getMaxHealthForTier(EquipmentTier tier) {
        return tier.getMaxHealth();
    }

    public double getMeleeDamageForTier(EquipmentTier tier) {
        return tier.getAttackDamage();
    }

    public float getRangedDamageForTier(EquipmentTier tier) {
        return (float) CombatConfig.arrowBaseDamage;
    }

    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 2.0;
            case TIER_1 -> 4.0;
            case TIER_2 -> 6.0;
            case TIER_3 -> 8.0;
            case TIER_4 -> 10.0;
        };
    }

    public double getMovementSpeed() {
        return 0.33;
    }

    public double getCavalryHorseSpeed() {
        return 0.40;
    }

    public double getCavalryChargeSpeed() {
        return 0.50;
    }

    public double getMountedRideSpeed() {
        return getCavalryHorseSpeed();
    }

    public double getMountedMeleeReach() {
        return usesLanceInCavalry() ? 2.4 : 3.4;
    }

    public double getCavalryHorseMaxHealth() {
        return getMaxHealth();
    }

    public Item getCavalryHorseArmor() {
        return getTier().getHorseArmor();
    }

    public double getCavalryHorseArmorBonus() {
        return 0.0;
    }

    public double getFollowRange() {
        double base = switch (getRole()) {
            case MELEE -> 32.0;
            case THROWER -> 40.0;
            case DUAL, ARCHER -> 96.0;
            case GUNNER -> 64.0;
            case MAGE -> 40.0;
            case FLYING -> 48.0;
        };
        return Math.min(base, com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange);
    }

    public int getXpReward() {
        return 5;
    }

    @Nullable
    public Vec3 getManualMoveTarget() {
        return manualMoveTarget;
    }

    public void setManualMoveTarget(@Nullable Vec3 target) {
        this.manualMoveTarget = target;
    }

    /** 移动命令下发时的导航点。 */
    @Nullable
    private Vec3 pathIssuedPoint = null;

    @Nullable
    public Vec3 getPathIssuedPoint() {
        return pathIssuedPoint;
    }

    public void setPathIssuedPoint(@Nullable Vec3 point) {
        this.pathIssuedPoint = point;
    }

    /** 最近一次已处理的移动命令序号。 */
    private int obeyedMoveOrderStamp = Integer.MIN_VALUE;

    /** 最近观察到的集体移动命令代数。 */
    private int lastSquadMoveOrderStamp = Integer.MIN_VALUE;

    /** 当前移动命令下目标点是否已经完成；未完成前保持移动优先。 */
    private boolean moveOrderPointReached = false;

    /** Patrol Zone 拉回边界临时放宽的截止时间。 */
    private long patrolLeashBypassUntil = 0L;

    public static final int GEAR_SLOTS = 6;
    public static final int TACTICAL_SLOTS = 18;

    /** 取消手动移动命令：清理手动移动意图，并清除进行中或规划中的行军路线。 */
    public void cancelManualMoveOrder() {
        this.manualMoveTarget = null;
        this.manualFacingAnchor = null;
        if (isFollowingMarchRoute() || isMarchRoutePlanning()) {
            clearMarchRoute();
        }
    }

    /**
     * 单兵直达移动命令：目标点是调用者给定的位置，
     * 清除当前目标、仇恨与路线状态并停止当前导航。
     */
    public void issueDirectMoveOrder(net.minecraft.world.phys.Vec3 target) {
        if (target == null) return;
        this.manualMoveTarget = target;
        this.manualFacingAnchor = position();
        this.pathIssuedPoint = null;
        // 清除当前反应式目标。
        setTarget(null);
        setLastHurtByMob(null);
        // A full direct move command supersedes prior player/personal locks.
        clearPersonalHatred();
        clearCommandedAttackTarget();
        clearRoute();
        clearMarchRoute();
        clearReachProbeMemo();
        resetStuckTracking();
        Mob mover = getVehicle() instanceof Mob mount ? mount : this;
        AiNavUtil.stopMovementInput(mover);
        mover.getNavigation().stop();
        if (mover != this) AiNavUtil.stopMovementInput(this);
    }

    public boolean isMoveOrderPriorityActive() {
        if (manualMoveTarget != null && !isPlayerArmy()) {
            LivingEntity manualTarget = getTarget();
            if (manualTarget != null && manualTarget.isAlive()) {
                return false;
            }
            if (isUnderRecentAttack()) {
                return false;
            }
            return true;
        }
        if (!isPlayerArmy()) {
            return false;
        }
        LivingEntity current = getTarget();
        if (current != null && current.isAlive()) {
            return false;
        }
        if (isUnderRecentAttack()) {
            return false;
        }
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        if (!ss.isMoveOrderCommandActive(level().getGameTime())) {
            return false;
        }
        return !moveOrderPointReached && !isAtFormationSlot();
    }

    public boolean isUnderRecentAttack() {
        LivingEntity attacker = getLastHurtByMob();
        return attacker != null && attacker.isAlive()
                && tickCount - getLastHurtByMobTimestamp() <= 100;
    }

    public boolean isPlayerMoveOrderUnderway() {
        if (!isPlayerArmy() || isAtFormationSlot()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).isMoveOrderCommandActive(level().getGameTime());
    }

    public void markMoveOrderPointReached() {
        this.moveOrderPointReached = true;
    }

    public boolean hasMoveOrderPointReached() {
        return moveOrderPointReached;
    }

    public boolean hasPlayerOrderedTarget() {
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        if (ss.getForcedTarget() != null) return true;
        return st.getPreciseStrikeTarget(level().getGameTime()) != null
                && st.isSquadInPreciseStrike(getSquadId());
    }

    public boolean isPlayerOrderedTarget(@Nullable LivingEntity target) {
        if (target == null) return false;
        if (isCommandedAttackTarget(target)) return true;
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        UUID id = target.getUUID();
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        if (ss.isForcedTarget(id)) return true;
        UUID precise = st.getPreciseStrikeTarget(level().getGameTime());
        return precise != null && precise.equals(id);
    }

}
