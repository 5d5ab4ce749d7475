/*
 * Base mob for army soldiers: a pathfinding mob that keeps its commander, tier, soldier type,
 * faction and squad in synced entity data and writes them, with gear and order state, to NBT. Each
 * server tick first applies the owning player's move orders and the summon binding, then runs
 * climbing, door, mount and stuck handling, route following, hatred upkeep and auto-teleports in a
 * fixed order inside tick(). Every target choice passes through canAttack, which combines peaceful
 * mode, patrol and station leashes, faction alliances and army relations. Movement escalates from
 * plain navigation to planned waypoint routes and march routes, then to side-steps and safe-spot
 * teleports.
 */
package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.BallisticAim;
import com.sytedor.monster_conquest.ai.nav.ClimbMoveControl;
import com.sytedor.monster_conquest.ai.nav.GunAim;
import com.sytedor.monster_conquest.ai.nav.LancePierce;
import com.sytedor.monster_conquest.ai.nav.MarchRouteFollower;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.ai.nav.PathProbe;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.ai.soldier.EvokerSpellGoal;
import com.sytedor.monster_conquest.ai.soldier.FollowCommanderGoal;
import com.sytedor.monster_conquest.ai.soldier.FormationGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierManualMoveGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierMeleeAttackGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierRangedAttackGoal;
import com.sytedor.monster_conquest.ai.soldier.SummonMinionGoal;
import com.sytedor.monster_conquest.ai.soldier.WitchSupportGoal;
import com.sytedor.monster_conquest.ai.target.AttackConfiguredEnemyGoal;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.FactionShield;
import com.sytedor.monster_conquest.army.GuardAttributes;
import com.sytedor.monster_conquest.army.GuardStance;
import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.entity.projectile.ArmyGunProjectile;
import com.sytedor.monster_conquest.entity.soldiers.EvokerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VillagerPriestSoldier;
import com.sytedor.monster_conquest.gun.GunSpec;
import com.sytedor.monster_conquest.item.LanceItem;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.PeacefulUtil;
import com.sytedor.monster_conquest.util.UnitGearRules;
import com.sytedor.monster_conquest.world.ArmyChunkLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 军队士兵的抽象基类。
 */
public abstract class AbstractArmySoldier extends PathfinderMob
        implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    /**
     * Commander UUID, resolved either to an AbstractArmyCommander entity by getCommander or to an
     * online player by getCommanderPlayer; empty means no commander, and isPlayerArmy then falls
     * back to the faction id.
     */
    protected static final EntityDataAccessor<Optional<UUID>> DATA_COMMANDER = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Stores an EquipmentTier ordinal; getTier clamps it into the enum's range, so an out-of-range
     * value reads as the nearest valid tier.
     */
    protected static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    /** 子类型；存档缺失时以 {@link #getDefaultSoldierType()} 兜底。 */
    protected static final EntityDataAccessor<Integer> DATA_SOLDIER_TYPE =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    /** 所属势力 id（resource string）；空串时不写入存档。 */
    protected static final EntityDataAccessor<String> DATA_FACTION =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.STRING);
    /**
     * Squad number, clamped to zero or more by setSquadId; zero means no squad, and hasGroup and
     * syncSquadPositionalOrder treat it that way.
     */
    protected static final EntityDataAccessor<Integer> DATA_SQUAD_ID = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    /**
     * Bit mask with bit i set while manualGear[i] holds an item, rebuilt by refreshManualGearMask
     * so clients can answer hasManualGear without the stacks themselves.
     */
    protected static final EntityDataAccessor<Byte> DATA_MANUAL_GEAR = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.BYTE);
    /**
     * Server writes tickCount + 1 (at least 1) on each melee swing; clients notice the change and
     * restart the swing animation from their own tick count, while 0 means no swing has happened
     * yet.
     */
    private static final EntityDataAccessor<Integer> DATA_MELEE_ATTACK_TICK = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    /**
     * Shield guard stance as a GuardStance id, synced so clients read the same stance the server
     * set.
     */
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_STANCE = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    /**
     * Mirror of shieldGuardAttackLockTicks for clients; getShieldGuardAttackLockTicks reads this
     * value on the client and the plain field on the server.
     */
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_ATTACK_LOCK = SynchedEntityData.defineId(AbstractArmySoldier.class,
            EntityDataSerializers.INT);
    /**
     * Last synced swing tick seen on this client; a different synced value marks a new swing.
     */
    private int clientMeleeAttackSyncTick = -1;
    /**
     * Client tick count at which the current swing was first seen, the zero point for the
     * animation progress.
     */
    private int clientMeleeAttackStartTick = -1;
    private final ArmyAnchor anchor = new ArmyAnchor();
    /**
     * Counts down while the unit is outside its anchor radius, so the walk-back or teleport is
     * issued at most once every 20 ticks.
     */
    private int anchorLeashCooldown = 0;

    // ===== 数据存取字段 =====

    protected int armyAge = 0;
    /**
     * Decremented each tick for ground units; when it reaches zero evaluateFormSwitch runs and it
     * is reset to GeneralConfig.formSwitchCooldown, and a ride-mode change zeroes it for an
     * immediate check.
     */
    protected int formCheckCooldown = 0;
    /**
     * Tick of the last damage that got through; tickRegen waits CombatConfig.outOfCombatRegenDelay
     * ticks after it before healing.
     */
    protected int lastHurtTick = -10000;
    /**
     * Shield guard timers held for ShieldGuardController; the setters clamp them to zero or more.
     */
    private int shieldGuardBraceTicks;
    private int shieldGuardRecoveryTicks;
    private int shieldGuardAttackLockTicks;
    /**
     * Peak horizontal speed of the mount, decaying by 0.92 per tick once the mount slows; lance
     * charge damage and lance piercing scale with it.
     */
    protected double lastChargeSpeed = 0.0;
    /**
     * Counts ticks up to 40; tickStuckCheck only evaluates progress when it wraps.
     */
    private int stuckCheckTimer = 0;
    private double lastStuckX;
    private double lastStuckY;
    private double lastStuckZ;
    /**
     * Grows by 40 per stuck check in which the unit also travelled under 2 blocks; 60 triggers
     * side-steps, 200 allows teleports via isStuckEnoughToTeleport, 400 forces teleportToSafety.
     */
    private int stuckAccumTicks = 0;
    /**
     * Grows by 40 per stuck check in which the unit did travel but made no progress; at 1200 the
     * waypoint route is dropped.
     */
    private int wanderAccumTicks = 0;
    /**
     * Grows by 80 for each path probe that finds no path; at 200, reached on the third failing
     * probe, the target is blacklisted and the unit teleports.
     */
    private int noPathAccumTicks = 0;
    /**
     * Path probes in tickStuckCheck are spaced at least 80 ticks apart from this tick.
     */
    private int lastPathProbeTick = -10000;
    /**
     * Single blacklist slot: one target UUID that tickStuckCheck or teleportToSafety found
     * unreachable, valid until unreachableTargetUntil.
     */
    @Nullable
    private UUID unreachableTargetId = null;
    private int unreachableTargetUntil = 0;
    /**
     * Negative cache for hasPathToTarget: a conclusive failed probe for this UUID is remembered
     * for 200 ticks so the expensive probe is not repeated.
     */
    @Nullable
    private UUID reachProbeMemoId = null;
    private int reachProbeMemoUntil = 0;
    /**
     * Backoff state for replanRouteTo: the last target and tick of a throttled replan, with
     * replanRetryTicks doubling from 8 up to 120 after each failure.
     */
    @Nullable
    private UUID lastReplanTargetId = null;
    private int lastReplanTick = -10000;
    private int replanRetryTicks = 8;

    /**
     * 回主人路由去重：对同一目标 40 tick 内不重复规划路由。
     */
    @Nullable
    private UUID lastLeashRouteTargetId = null;
    /**
     * Tick of the last planned route back to the commander, used with lastLeashRouteTargetId to
     * space replans 40 ticks apart.
     */
    private int lastLeashRouteTick = -10000;
    /**
     * Horizontal distance covered since the last stuck check, summed per tick from lastTravelX and
     * lastTravelZ; jumps of 4 blocks or more, such as teleports, are not counted.
     */
    private double traveledSinceCheck = 0.0;
    private double lastTravelX;
    private double lastTravelZ;

    /** 地形下马冷却 */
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

    /**
     * Tick of the last landed hit or fired shot; canCurrentlyAttack treats the unit as attacking
     * for 100 ticks after it.
     */
    private int lastAttackSuccessTick = -10000;

    /* ================= live waypoint marcher =================
     * 라이브 웨이포인트 행군. routePoints 큐를 따라 waypoint 단위로 nav.moveTo 를 발행한다.
     * 다음 waypoint 전환 조건: waypoint 2블록 이내 도달 또는 80틱 초과.
     * 중단 조건: target 소멸/변경/만료, 공격 가능 위치 진입, 정체 → clearRoute(). */
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    /**
     * Target the waypoint route was planned for; tickRoute drops the route when the live target
     * differs.
     */
    @Nullable
    private UUID routeTargetId = null;
    /**
     * Route lifetime: startRoute sets it 200 ticks ahead, and the route is dropped when tickCount
     * passes it.
     */
    private int routeExpireTick = 0;
    /* 다음 nav.moveTo 재발행 틱. */
    private int routeIssueTick = 0;
    /**
     * Tick of the last RoutePlanner call; switchToInfantry pushes it far into the past.
     */
    private int lastRoutePlanTick = -10000;
    /* 현재 waypoint 를 추종한 틱 수. */
    private int routeWaypointTicks = 0;
    /* 현재 waypoint 까지 거리가 줄지 않은 틱 수. */
    private int routeStallTicks = 0;
    /**
     * Squared distance to the current waypoint on the previous tick; -1 means no sample yet, which
     * skips the stall test.
     */
    private double routeLastDistSq = -1.0;
    /**
     * Full planned point list including the start point, passed back to RoutePlanner as the
     * favoured path while the route for the same target is still active.
     */
    private List<BlockPos> lastRoutePoints = List.of();
    /**
     * Whether RoutePlanner reported the route as reaching the goal; hasReachingRoute needs it
     * true.
     */
    private boolean routeReachesGoal = false;

    // ===== 行军定点路由 =====
    private final MarchRouteFollower marchRoute = new MarchRouteFollower();
    /**
     * True while the march route was started by startCombatMarchRouteAround, which makes
     * tickMarchRoute end it once the target dies or comes into attack reach.
     */
    private boolean combatMarchRoute = false;
    /**
     * Tick of the last approach refresh for a combat march route; refreshed every 20 ticks.
     */
    private int combatRouteRefreshTick = 0;
    /**
     * Cached melee approach point and its target; recomputed when the target changes or moves more
     * than 4 blocks from the cached point.
     */
    @Nullable
    private UUID combatRouteTargetId;
    @Nullable
    private Vec3 combatRouteApproach;
    /**
     * Squared distance to the current goal at the previous stuck check; -1 means no baseline, so
     * the first check after a reset cannot count as stuck by progress.
     */
    private double lastTargetDistSq = -1.0;
    /**
     * Last tick a live target was held; isInCombatGrace compares against it.
     */
    private int lastCombatTick = -10000;
    private static final int COMBAT_GRACE_TICKS = 100;
    /**
     * Last ThreatDispatcher hatred reset stamp this unit applied; a new stamp wipes its targets,
     * routes and hatred.
     */
    private long lastHatredResetStamp = 0L;
    private static final int PERSONAL_HATRED_MIN_TTL_TICKS = 1200;
    private static final int PERSONAL_HATRED_MAX_ENTRIES = 32;

    /** 个人仇恨：攻击者 UUID → 条目 */
    private final Map<UUID, PersonalHatredEntry> personalHatred = new HashMap<>();
    /**
     * Explicit attack order from commandAttackTarget, valid while tickCount is at or below
     * commandedAttackTargetUntil.
     */
    @Nullable
    private UUID commandedAttackTargetId = null;
    private int commandedAttackTargetUntil = 0;
    private static final int COMMANDED_ATTACK_TICKS = 36000;

    /**
     * 个人仇恨条目：实体句柄 + 过期 tick。
     */
    private static final class PersonalHatredEntry {
        /**
         * Holds the attacker entity itself, so liveness and removal can be checked without a
         * lookup; entries are dropped when the entity dies, turns friendly or expires.
         */
        final LivingEntity entity;
        int expiryTick;
        PersonalHatredEntry(LivingEntity entity, int expiryTick) {
            this.entity = entity;
            this.expiryTick = expiryTick;
        }
    }

    /**
     * Per-target map keyed by UUID, handed to LancePierce.tick every tick together with armyAge.
     */
    private final Map<UUID, Integer> lanceHitCd = new HashMap<>();
    /**
     * Insertion-ordered set of summon UUIDs; entries stay while the summon is unloaded and are
     * only pruned once the entity is found removed or dead.
     */
    private final Set<UUID> summonedUnitIds = new LinkedHashSet<>();
    private final SummonedUnitState summonedUnitState = new SummonedUnitState();
    private static final float CAVALRY_MAX_TURN_PER_TICK = 12.0F;

    // ── 装备装配：Tier + 附魔 ──────────────────────────────────

    /** 双持兵的备用装备栈（弓/剑/长矛）。 */
    private ItemStack dualBowStack = ItemStack.EMPTY;
    /**
     * Dual-role alternates: the bow, sword and lance stacks that tickDualWeapon swaps into the
     * main hand; for trident users all three point to one trident.
     */
    private ItemStack dualMeleeSwordStack = ItemStack.EMPTY;
    private ItemStack dualMeleeLanceStack = ItemStack.EMPTY;
    /**
     * Set by formation logic while the unit stands on its slot; tickStuckCheck resets its tracking
     * and skips stuck handling while true.
     */
    private boolean atFormationSlot = false;
    /**
     * Result of isOpenTerrain, reused for 100 ticks after openTerrainCacheTick.
     */
    private boolean cachedOpenTerrain = false;
    private int openTerrainCacheTick = -1000;
    private static final int OPEN_TERRAIN_CACHE_TICKS = 100;
    /**
     * Point of an individual move order; it outranks formation and leader goals in
     * resolveCurrentGoal and resolveClimbGoal, but not a live target.
     */
    @Nullable
    private Vec3 manualMoveTarget = null;

    /**
     * Position the unit stood at when issueDirectMoveOrder ran; cleared together with the move
     * target.
     */
    @Nullable
    private Vec3 manualFacingAnchor = null;
    private int lastRideModeOrdinal = -1;                        // 上次已处理的 rideMode
    /**
     * Player lookup cached for one tick only; a null lookup is not reused, so an offline owner is
     * looked up again on each call.
     */
    @Nullable
    private transient Player cachedPlayer = null;
    private int cachedPlayerTick = -1;
    /** 出生时的游戏时间（ticks）；-1 = 未设置。 */
    private long spawnGameTime = -1L;
    /**
     * Non-player armies propagate threats to ThreatDispatcher at most once every 100 ticks from
     * this tick.
     */
    private int lastThreatBroadcastTick = -10000;                // 上次广播战情的 tick
    private static final int THREAT_BROADCAST_INTERVAL_TICKS = 100;
    /**
     * Command generation last seen from the owner's PlayerCommandState; refreshPlayerOrder only
     * recomputes acceptance when it changes.
     */
    private long lastProcessedOrderGen = -1L;
    private boolean playerOrderAccepted = false;
    private boolean playerEverOrdered = false;

    /** 移动命令下发时的导航点。 */
    @Nullable
    private Vec3 pathIssuedPoint = null;

    /** 最近一次已处理的移动命令序号。 */
    private int obeyedMoveOrderStamp = Integer.MIN_VALUE;

    /** 最近观察到的集体移动命令代数。 */
    private int lastSquadMoveOrderStamp = Integer.MIN_VALUE;

    /** 当前移动命令下目标点是否已经完成；未完成前保持移动优先。 */
    private boolean moveOrderPointReached = false;

    /** Patrol Zone 拉回边界临时放宽的截止时间。 */
    private long patrolLeashBypassUntil = 0L;

    /**
     * Sizes of the gear and tactical arrays, six equipment slots and eighteen tactical slots.
     */
    public static final int GEAR_SLOTS = 6;
    public static final int TACTICAL_SLOTS = 18;

    /** 玩家手动指定的装备 */
    private final ItemStack[] manualGear = emptyStacks(6);
    /** 层级系统的默认装备快照 */
    private final ItemStack[] defaultGear = emptyStacks(6);
    /** 手动战术槽。 */
    private final ItemStack[] manualTactical = emptyStacks(18);
    /** 个体覆盖（null = 无覆盖） */
    private PlayerCommandState.MovementMode  movementOverride;
    /**
     * Per-unit strategy overrides; null means the squad setting applies. All four are saved by
     * numeric id when set.
     */
    private com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode attackOverride;
    private com.sytedor.monster_conquest.player.PlayerCommandState.RideMode rideOverride;
    private com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode formationOverride;
    /** 单体指令状态，按需创建；与小队状态同类型。 */
    @Nullable private PlayerCommandState.SquadState loneState = null;

    /**
     * True while a freshly recruited unit waits at a standby anchor; tickRecruitStandby releases
     * it once its orders change.
     */
    private boolean recruitStandby = false;

    /**
     * Anchor where recruit standby began; a formation anchor that moves more than 2 blocks from it
     * ends the standby.
     */
    @Nullable
    private Vec3 recruitStandbyAnchor = null;

    /** true = 野兵 */
    private boolean wild;
    /* 모서리 끼임 해소 상태. 이동하려는데 수평 충돌 중 12틱 넘게 거의 움직이지 않으면 옆 방향으로 밀어낸다. */
    private int cornerWedgeTicks = 0;
    /**
     * Earliest tick of the next corner unstick attempt, set 15 ticks after each attempt.
     */
    private int cornerWedgeNextTick = 0;
    /**
     * Mover position on the previous tick; NaN means no sample, which reads as movement of 1 block
     * so the first tick never counts as wedged.
     */
    private double cornerWedgeLastX = Double.NaN;
    private double cornerWedgeLastZ = Double.NaN;
    /* 같은 자리(1.5블록, 160틱 이내)에서 반복된 시도 횟수. 첫번째는 측면 속도만 주고, 두번째부터는 18틱 동안 옆으로 미끄러지듯 이동한다. */
    private int cornerWedgeAttempts = 0;
    /**
     * Tick and position of the previous unstick attempt; a new attempt within 1.5 blocks and 160
     * ticks counts as the same spot and escalates.
     */
    private int cornerWedgeAttemptTick = Integer.MIN_VALUE;
    private double cornerWedgeAttemptX = Double.NaN;
    private double cornerWedgeAttemptZ = Double.NaN;
    /**
     * While tickCount is below this, the mover is steered sideways along cornerSlideX and
     * cornerSlideZ instead of following its path.
     */
    private int cornerSlideUntil = 0;
    private double cornerSlideX = 0;
    private double cornerSlideZ = 0;
    /** 드라운드 수면 탐색 상한(블록). */
    private static final int DROWNED_SURFACE_SCAN_LIMIT = 8;
    /** 드라운드 climb 판정 스캔 상한(블록). */
    private static final int DROWNED_CLIMB_SCAN_LIMIT = 8;
    /**
     * Set to 24 when a drowned soldier starts climbing an underwater wall; while positive,
     * travelDrowned keeps control even after the feet leave the water.
     */
    private int drownedClimbTicks = 0;
    /**
     * Ticks of level swimming after a climb, so the soldier clears the wall top before rising or
     * sinking again.
     */
    private int drownedHoverTicks = 0;
    @Nullable
    private Vec3 drownedWanderGoal = null;
    /** 도달하지 못한 육지 목표. 다음 탐색에서 이 지점 3블록 이내 후보는 제외한다. */
    @Nullable
    private Vec3 drownedWanderFail = null;
    /**
     * Ticks left to reach drownedWanderGoal, starting at 240; at zero the goal becomes
     * drownedWanderFail.
     */
    private int drownedWanderTicks = 0;
    /**
     * Ticks before the next land search, reset to 160 to 319 after each search.
     */
    private int drownedWanderCooldown = 0;
    /**
     * Drowned stuck counters: ticks without at least 1 block of progress since
     * drownedStuckLastDist, and their running total; -1 distance means no baseline.
     */
    private int drownedStuckTicks = 0;
    private int drownedStuckTotalTicks = 0;
    private double drownedStuckLastDist = -1.0;

    /**
     * Subclass overrides of getXpReward and the tier hooks run here, before subclass fields are
     * initialised; getTier reads the synced default, so construction always applies TIER_0
     * attributes.
     */
    protected AbstractArmySoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Tier attributes are reapplied whenever the tier changes, so this only sets the starting
        // values.
        this.xpReward = getXpReward();
        applyAttributesForTier(getTier());
    }

    @Override
    public ArmyAnchor getAnchor() {
        return anchor;
    }

    /**
     * Used as the synced default and whenever a save lacks SoldierType; it is called from
     * defineSynchedData during construction, so it cannot depend on instance fields.
     */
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

    /**
     * False turns off climbing, door handling, separation, form switching, stuck checks, route
     * following and player-follow teleports in tick.
     */
    protected boolean usesGroundArmyMovement() {
        return true;
    }

    /**
     * False makes applyEquipment empty every slot and wipe manual and default gear;
     * acceptsManualEquipment follows it unless overridden.
     */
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

    /**
     * Gunners skip both the synced tick and the arm swing. The server writes tickCount + 1, at
     * least 1, because 0 is the synced no-swing value.
     */
    public void playMeleeAttackAnimation() {
        if (getRole().isGunner()) {
            return;
        }
        if (!level().isClientSide) {
            this.entityData.set(DATA_MELEE_ATTACK_TICK, Math.max(1, tickCount + 1));
        }
        swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Returns 0 to 1 through the current swing, measured from the client tick when the new synced
     * value arrived. With a swing duration of 6, three ticks after arrival plus a partial tick of
     * 0.5 gives 3.5 / 6 ≈ 0.58; at 6 or more it returns 0.
     */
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
        // Guards against a zero duration, which would divide by zero.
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

    /**
     * Subclasses may return null; the firing loops skip null projectiles without counting a shot.
     */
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

    /**
     * Only GunAim, the direct-fire solver, receives this gravity; arcing shots use BallisticAim
     * without it.
     */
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

    /**
     * Mounted units keep a larger minimum range, 18 blocks against 14 on foot.
     */
    public double getMinAttackRange(boolean mounted) {
        return mounted ? 18.0 : 14.0;
    }

    /**
     * Archers and dual units shoot out to their follow range (up to 96 blocks, capped by config);
     * every other role is limited to 32 blocks on foot or 40 mounted.
     */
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
        // The switch covers every tier with no default branch, so adding a tier to EquipmentTier
        // stops this from compiling until a case is added.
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
        // A lance user's mounted reach is 2.4 blocks; other mounted units get 3.4.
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
        // Exhaustive over SoldierRole; the result is the smaller of the role base and
        // GeneralConfig.armyFollowRange, so an archer's 96 with a configured 64 gives 64.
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

    @Nullable
    public Vec3 getPathIssuedPoint() {
        return pathIssuedPoint;
    }

    public void setPathIssuedPoint(@Nullable Vec3 point) {
        this.pathIssuedPoint = point;
    }

    /** 取消手动移动命令：清理手动移动意图，并清除进行中或规划中的行军路线。 */
    public void cancelManualMoveOrder() {
        // Only the march route is cleared, and only when one is active or planning; waypoint
        // routes, targets and hatred are left alone.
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
        // Null targets are ignored, so the current order stays in force.
        if (target == null) return;
        this.manualMoveTarget = target;
        // Remembers where the order was given.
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
        // When mounted, the horse is the entity that actually moves, so its input and navigation
        // are stopped first and the rider's own input afterwards.
        Mob mover = getVehicle() instanceof Mob mount ? mount : this;
        AiNavUtil.stopMovementInput(mover);
        mover.getNavigation().stop();
        if (mover != this) AiNavUtil.stopMovementInput(this);
    }

    public boolean isMoveOrderPriorityActive() {
        // Non-player units with a manual target give the move priority unless a live target or an
        // attack within the last 100 ticks pulls them into combat.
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
        // Without a manual target only player armies can have move priority.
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
        // Player units need an active squad move order, must not have reached the point yet and
        // must not already stand on their formation slot.
        if (!ss.isMoveOrderCommandActive(level().getGameTime())) {
            return false;
        }
        return !moveOrderPointReached && !isAtFormationSlot();
    }

    /**
     * Counts as recent when the last attacker is alive and hit within the last 100 ticks.
     */
    public boolean isUnderRecentAttack() {
        LivingEntity attacker = getLastHurtByMob();
        return attacker != null && attacker.isAlive()
                && tickCount - getLastHurtByMobTimestamp() <= 100;
    }

    public boolean isPlayerMoveOrderUnderway() {
        // Unlike isMoveOrderPriorityActive, this ignores combat and whether the point was reached;
        // it only asks whether the order is still active.
        if (!isPlayerArmy() || isAtFormationSlot()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).isMoveOrderCommandActive(level().getGameTime());
    }

    public void markMoveOrderPointReached() {
        // Cleared again when a new move-order stamp arrives in syncPlayerMoveOrder or when
        // clearLoneState runs.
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
        // A forced squad target counts, and so does an active precise strike target when this
        // unit's squad is part of the strike.
        if (ss.getForcedTarget() != null) return true;
        return st.getPreciseStrikeTarget(level().getGameTime()) != null
                && st.isSquadInPreciseStrike(getSquadId());
    }

    public boolean isPlayerOrderedTarget(@Nullable LivingEntity target) {
        if (target == null) return false;
        // The commanded target is checked before isPlayerArmy, so it also counts for units that
        // belong to commanders.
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

    /**
     * Runs first in every server tick. It copies squad positional orders into per-unit state, then
     * detects a new move order by its stamp and resets the unit's move progress so the new order
     * starts fresh.
     */
    private void syncPlayerMoveOrder() {
        if (!this.isPlayerArmy()) return;
        net.minecraft.world.entity.player.Player owner = this.getCommanderPlayer();
        if (owner == null) return;
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss =
                com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(this, st);
        // Done before the stamp check so a lone or overridden state picks up the squad's order
        // before its own stamp is read.
        syncSquadPositionalOrder(st, ss);
        int stamp = ss.getMoveOrderStamp();
        long nowGT = this.level().getGameTime();
        // First observation: adopt the current stamp and continue only if that order is still
        // active, so a unit loaded mid-game does not replay an old order.
        if (this.obeyedMoveOrderStamp == Integer.MIN_VALUE) {
            this.obeyedMoveOrderStamp = stamp;
            if (!ss.isMoveOrderCommandActive(nowGT)) return;
        } else {
            // Same stamp means the order was already handled.
            if (stamp == this.obeyedMoveOrderStamp) return;
            this.obeyedMoveOrderStamp = stamp;
        }
        this.moveOrderPointReached = false;
        this.setAtFormationSlot(false);
        this.setManualMoveTarget(null);
        this.setManualFacingAnchor(null);

        // Combat is wiped only when the squad state asks for it; otherwise a fighting unit keeps
        // its target.
        boolean clearCombat = ss.shouldClearCombatOnMoveOrder();
        if (clearCombat) {
            this.setTarget(null);
            this.setLastHurtByMob(null);
            this.clearPersonalHatred();
            this.clearCommandedAttackTarget();
        }
        // Routes are dropped when combat was cleared or no live target remains, so a unit still
        // chasing a target keeps its chase route.
        if (clearCombat || (this.getTarget() == null || !this.getTarget().isAlive())) {
            this.clearRoute();
            this.clearMarchRoute();
        }
        this.clearReachProbeMemo();
        if (com.sytedor.monster_conquest.config.GeneralConfig.debugMovementLog) {
            com.sytedor.monster_conquest.Monster_conquest.LOGGER.info(
                    "[MOVE-ORDER] t={} unit={} stamp={} active={} dest={} yaw={} combatClear={}",
                    this.tickCount,
                    this.getUUID().toString().substring(0, 8),
                    stamp,
                    ss.isMoveOrderCommandActive(nowGT),
                    ss.getMoveOrderDest() == null ? "-" : ss.getMoveOrderDest(),
                    String.format(java.util.Locale.ROOT, "%.1f", ss.getFormationAnchorYaw()),
                    clearCombat);
        }
    }

    /**
     * Applies only when the unit's effective state is not its squad's own state, such as a lone
     * state or an override; then squad positional orders are copied whenever the squad's stamp
     * changes.
     */
    private void syncSquadPositionalOrder(
            com.sytedor.monster_conquest.player.PlayerCommandState st,
            com.sytedor.monster_conquest.player.PlayerCommandState.SquadState effective) {
        int squadId = this.getSquadId();
        // Units without a squad have nothing to copy from.
        if (squadId <= 0) return;
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState squad = st.stateForSoldier(squadId);
        if (squad == effective) return;
        int squadStamp = squad.getMoveOrderStamp();
        // On first sight, copy only an order that is still active, matching syncPlayerMoveOrder's
        // first-observation rule.
        if (this.lastSquadMoveOrderStamp == Integer.MIN_VALUE) {
            this.lastSquadMoveOrderStamp = squadStamp;
            if (squad.isMoveOrderCommandActive(this.level().getGameTime())) {
                effective.adoptPositionalOrderFrom(squad);
            }
            return;
        }
        if (squadStamp == this.lastSquadMoveOrderStamp) return;
        this.lastSquadMoveOrderStamp = squadStamp;
        effective.adoptPositionalOrderFrom(squad);
    }

    public int getSquadId() {
        return this.entityData.get(DATA_SQUAD_ID);
    }

    public void setSquadId(int id) {
        // Negative ids are stored as 0, meaning no squad.
        this.entityData.set(DATA_SQUAD_ID, Math.max(0, id));
    }

    public boolean isSummoned() {
        return this.summonedUnitState.isSummoned();
    }

    public void setSummoner(@Nullable java.util.UUID uuid) {
        this.summonedUnitState.setSummoner(uuid);
    }

    @Nullable
    public java.util.UUID getSummonerUuid() {
        return this.summonedUnitState.getSummonerUuid();
    }

    @Nullable
    public AbstractArmySoldier getSummoner() {
        java.util.UUID uuid = this.summonedUnitState.getSummonerUuid();
        // Summoner lookup only works on the server and only finds a living, loaded soldier;
        // anything else returns null.
        if (uuid == null || !(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.getEntities().get(uuid);
        return entity instanceof AbstractArmySoldier soldier && soldier.isAlive() ? soldier : null;
    }

    public boolean isSummonerGone() {
        return this.summonedUnitState.isSummonerGone();
    }

    public boolean hasGroup() {
        // Player units count as grouped by squad id, commander units by having a commander UUID.
        if (this.isPlayerArmy()) {
            return this.getSquadId() > 0;
        }
        return this.getCommanderUuid().isPresent();
    }

    public void setSummonRoamAnchor(@Nullable Vec3 anchor) {
        this.summonedUnitState.setRoamAnchor(anchor);
    }

    public boolean hasSummonRoamAnchor() {
        return this.summonedUnitState.hasRoamAnchor();
    }

    public Vec3 getSummonRoamAnchor() {
        return this.summonedUnitState.getRoamAnchor(this.position());
    }

    /**
     * Reports whether the summoner is present to summonedUnitState, then lets an idle summon take
     * over its summoner's target if canAttack allows it.
     */
    private void tickSummonBinding() {
        if (!this.isSummoned()) {
            return;
        }
        AbstractArmySoldier summoner = this.getSummoner();
        this.summonedUnitState.tickSummonerPresence(summoner != null, this.position());
        if (summoner == null) {
            return;
        }
        net.minecraft.world.entity.LivingEntity current = this.getTarget();
        // A summon that already has a live target keeps it.
        if (current != null && current.isAlive()) {
            return;
        }
        net.minecraft.world.entity.LivingEntity summonerTarget = summoner.getTarget();
        if (summonerTarget != null && summonerTarget.isAlive() && this.canAttack(summonerTarget)) {
            this.setTarget(summonerTarget);
        }
    }

    public void registerSummonedUnit(java.util.UUID summonId) {
        // Client-side calls are ignored, and a duplicate id is absorbed by the set.
        if (summonId == null || this.level().isClientSide) {
            return;
        }
        this.summonedUnitIds.add(summonId);
    }

    public void unregisterSummonedUnit(java.util.UUID summonId) {
        if (summonId != null) {
            this.summonedUnitIds.remove(summonId);
        }
    }

    public int countLivingSummons(net.minecraft.server.level.ServerLevel level) {
        // Summons that are not loaded stay tracked; only removed or dead ones are dropped.
        this.summonedUnitIds.removeIf(id -> {
            Entity entity = level.getEntities().get(id);
            return entity != null && (entity.isRemoved() || !entity.isAlive());
        });
        return this.summonedUnitIds.size();
    }

    /**
     * Prunes dead and removed entries like countLivingSummons, but returns only summons that are
     * loaded and alive, so the list can be shorter than that count.
     */
    public java.util.List<AbstractArmySoldier> getLivingSummonedSoldiers(net.minecraft.server.level.ServerLevel level) {
        this.summonedUnitIds.removeIf(id -> {
            Entity entity = level.getEntities().get(id);
            return entity != null && (entity.isRemoved() || !entity.isAlive());
        });
        java.util.List<AbstractArmySoldier> result = new java.util.ArrayList<>(this.summonedUnitIds.size());
        for (java.util.UUID id : this.summonedUnitIds) {
            Entity entity = level.getEntities().get(id);
            if (entity instanceof AbstractArmySoldier soldier && soldier.isAlive() && !soldier.isRemoved()) {
                result.add(soldier);
            }
        }
        return result;
    }

    /**
     * Counts each loaded living soldier it passes to discardSummonedInstance.
     */
    public int clearSummonedUnits(net.minecraft.server.level.ServerLevel level) {
        int cleared = 0;
        for (AbstractArmySoldier summoned : this.getLivingSummonedSoldiers(level)) {
            if (summoned.isRemoved()) {
                continue;
            }
            summoned.discardSummonedInstance();
            cleared++;
        }
        return cleared;
    }

    public void discardSummonedInstance() {
        // Only summoned units are discarded this way.
        if (!this.isSummoned()) {
            return;
        }
        // The vehicle is captured before stopRiding, which clears it, so a war horse mount can
        // still be discarded afterwards.
        Entity mount = this.getVehicle();
        this.stopRiding();
        this.discard();
        if (mount instanceof WarHorseEntity horse && !horse.isRemoved()) {
            horse.discard();
        }
    }

    /**
     * True while the unit has a live target, was hit within the last 100 ticks, or still holds
     * valid personal hatred.
     */
    public boolean hasActiveCombatOrHatred() {
        net.minecraft.world.entity.LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            return true;
        }
        return this.isUnderRecentAttack() || !this.getPersonalHatredList().isEmpty();
    }

    public boolean hasRunningSummonGoal() {
        return this.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.isRunning() && goal.getGoal() instanceof com.sytedor.monster_conquest.ai.soldier.SummonMinionGoal);
    }

    /**
     * Each UUID is saved as a compound with an "Id" entry; loadSummonedUnits skips compounds
     * without one.
     */
    private net.minecraft.nbt.ListTag saveSummonedUnits() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (java.util.UUID id : this.summonedUnitIds) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        return list;
    }

    private void loadSummonedUnits(net.minecraft.nbt.ListTag list) {
        // Replaces the set rather than merging into it.
        this.summonedUnitIds.clear();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Id")) {
                this.summonedUnitIds.add(entry.getUUID("Id"));
            }
        }
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode getMovementOverride() {
        return this.movementOverride;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode getAttackOverride() {
        return this.attackOverride;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.RideMode getRideOverride() {
        return this.rideOverride;
    }

    public void setMovementOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode mode) {
        this.movementOverride = mode;
    }

    public void setAttackOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode mode) {
        this.attackOverride = mode;
    }

    public void setRideOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.RideMode mode) {
        this.rideOverride = mode;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode getFormationOverride() {
        return this.formationOverride;
    }

    public void setFormationOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode mode) {
        this.formationOverride = mode;
    }

    /**
     * True when any one of the four overrides is set.
     */
    public boolean hasStrategyOverride() {
        return this.movementOverride != null
                || this.attackOverride != null
                || this.rideOverride != null
                || this.formationOverride != null;
    }

    public void adoptStrategyFrom(com.sytedor.monster_conquest.player.PlayerCommandState.SquadState from) {
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState mine = this.loneState();
        // The lone state is cleared first unless it is the source itself, since clearing the
        // source would erase the values about to be copied.
        if (mine != from) {
            mine.clear();
        }
        mine.setMovement(from.getMovement());
        mine.setAttackMode(from.getAttack());
        mine.setFormation(from.getFormation());
        mine.setRideMode(from.getRideMode());
        // Positional orders are copied as well as the four modes.
        mine.adoptPositionalOrderFrom(from);
    }

    public void clearStrategyOverrides() {
        this.movementOverride = null;
        this.attackOverride = null;
        this.rideOverride = null;
        this.formationOverride = null;
    }

    private static net.minecraft.world.item.ItemStack[] emptyStacks(int count) {
        net.minecraft.world.item.ItemStack[] arr = new net.minecraft.world.item.ItemStack[count];
        for (int i = 0; i < count; i++) {
            arr[i] = net.minecraft.world.item.ItemStack.EMPTY;
        }
        return arr;
    }

    public static EquipmentSlot gearSlot(int index) {
        return ManagedUnit.gearSlot(index);
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public net.minecraft.world.item.ItemStack getManualGear(int index) {
        return this.manualGear[index];
    }

    /**
     * Stores a copy of the stack, then decides what the slot actually wears: the manual item (with
     * borrowed enchantments), else the default snapshot, else the currently worn item if it
     * differs from the manual item being removed, else nothing. Units that refuse manual gear
     * store an empty slot and leave the worn item untouched.
     */
    @Override
    public void setManualGear(int index, net.minecraft.world.item.ItemStack stack) {
        if (!this.acceptsManualEquipment()) {
            this.manualGear[index] = net.minecraft.world.item.ItemStack.EMPTY;
            return;
        }
        net.minecraft.world.item.ItemStack previous = this.manualGear[index];
        // Copying keeps the caller's stack and the stored one independent.
        this.manualGear[index] = stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack.copy();
        net.minecraft.world.item.ItemStack worn = this.getItemBySlot(gearSlot(index));
        net.minecraft.world.item.ItemStack want;

        if (!this.manualGear[index].isEmpty()) {
            want = wornManualStack(index);
        } else if (!this.defaultGear[index].isEmpty()) {
            want = this.defaultGear[index];
        } else if (!previous.isEmpty() && !net.minecraft.world.item.ItemStack.isSameItem(worn, previous)) {
            want = worn;
        } else {
            want = net.minecraft.world.item.ItemStack.EMPTY;
        }
        this.setItemSlot(gearSlot(index), want.copy());
        // Removing a manual item from slot 5 on a bow-and-blade dual unit that still holds it in
        // the main hand puts the default slot-4 item back into the main hand.
        if (index == 5 && !previous.isEmpty() && this.isDualWeapon()
                && !this.usesTridentForDual()
                && net.minecraft.world.item.ItemStack.isSameItem(this.getMainHandItem(), previous)) {
            this.setItemSlot(EquipmentSlot.MAINHAND, this.defaultGear[4].copy());
        }
        this.refreshManualGearMask();
    }

    /**
     * Returns a copy of the manual item; an unenchanted weapon or bow takes the enchantment
     * component of the matching default or dual stack, so manual gear keeps the tier's
     * enchantments. Already enchanted items and non-weapon items in slots 4 and 5 are left as they
     * are.
     */
    private net.minecraft.world.item.ItemStack wornManualStack(int index) {
        net.minecraft.world.item.ItemStack worn = this.manualGear[index].copy();
        if (worn.isEmpty()) {
            return worn;
        }
        if (worn.isEnchanted()) {
            return worn;
        }

        // Slots 4 and 5 only borrow enchantments for melee weapons and bows.
        if (index >= 4 && !UnitGearRules.isMeleeWeapon(worn) && !UnitGearRules.isBow(worn)) {
            return worn;
        }
        net.minecraft.world.item.ItemStack def = this.enchantSourceFor(index);
        if (def.isEmpty()) return worn;
        // Copying an empty enchantment set would add nothing, so only non-empty sets are copied.
        if (!def.getEnchantments().isEmpty()) {
            worn.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                    def.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS));
        }
        return worn;
    }

    private net.minecraft.world.item.ItemStack enchantSourceFor(int index) {
        // Bow-and-blade dual units draw their slot 4 and 5 enchantments from the sword and bow
        // alternates rather than the default snapshot.
        if (this.isDualWeapon() && !this.usesTridentForDual()) {
            if (index == 4) return this.dualMeleeSwordStack;
            if (index == 5) return this.dualBowStack;
        }
        return this.defaultGear[index];
    }

    @Override
    public boolean hasManualGear(int index) {
        // Reads the synced mask, so it works on clients too.
        return ((this.entityData.get(DATA_MANUAL_GEAR) & 1 << index) != 0);
    }

    /**
     * Six bits fit in the synced byte; bit i mirrors manualGear[i].
     */
    private void refreshManualGearMask() {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (!this.manualGear[i].isEmpty()) mask |= 1 << i;
        }
        this.entityData.set(DATA_MANUAL_GEAR, (byte) mask);
    }

    /**
     * Slots with neither a default nor a manual item snapshot what is currently worn; slots with
     * manual gear are skipped because the worn item there is the manual one.
     */
    @Override
    public void ensureDefaultGear() {
        for (int i = 0; i < 6; i++) {
            if (this.defaultGear[i].isEmpty() && this.manualGear[i].isEmpty()) {
                this.defaultGear[i] = this.getItemBySlot(gearSlot(i)).copy();
            }
        }
    }

    /**
     * Index 4 is the main-hand entry of the manual gear array.
     */
    public boolean hasManualMainHand() {
        return !this.manualGear[4].isEmpty();
    }

    public boolean allowsCustomWeapons() {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack getManualTactical(int index) {
        return this.manualTactical[index];
    }

    @Override
    public void setManualTactical(int index, net.minecraft.world.item.ItemStack stack) {
        if (!this.acceptsManualEquipment()) {
            this.manualTactical[index] = net.minecraft.world.item.ItemStack.EMPTY;
            return;
        }
        this.manualTactical[index] = stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack.copy();
    }

    @Override
    public boolean hasTactical(java.util.function.Predicate<net.minecraft.world.item.ItemStack> test) {
        for (net.minecraft.world.item.ItemStack stack : this.manualTactical) {
            if (test.test(stack)) return true;
        }
        return false;
    }

    @Override
    public int findTactical(java.util.function.Predicate<net.minecraft.world.item.ItemStack> test) {
        // Scans in slot order and returns the first match, or -1 when none matches.
        for (int i = 0; i < 18; i++) {
            if (test.test(this.manualTactical[i])) return i;
        }
        return -1;
    }

    @Override
    public void clearTactical(int index) {
        // Out-of-range indices are ignored.
        if (index >= 0 && index < 18) {
            this.manualTactical[index] = net.minecraft.world.item.ItemStack.EMPTY;
        }
    }

    /**
     * Defaults are snapshotted first so each setManualGear call below has something to put back in
     * the slot.
     */
    @Override
    public void clearManualEquipment() {
        this.ensureDefaultGear();
        for (int i = 0; i < 6; i++) {
            this.setManualGear(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
        for (int i = 0; i < 18; i++) {
            this.manualTactical[i] = net.minecraft.world.item.ItemStack.EMPTY;
        }
        this.refreshManualGearMask();
    }

    /**
     * Snapshots the worn items as the new defaults, then puts manual items back on top; it must
     * run after applyEquipment, because taking the snapshot after re-equipping would record the
     * manual items as defaults.
     */
    public void refreshDefaultGear() {
        for (int i = 0; i < 6; i++) {
            EquipmentSlot slot = gearSlot(i);
            this.defaultGear[i] = this.getItemBySlot(slot).copy();
            if (!this.manualGear[i].isEmpty()) {
                this.setItemSlot(slot, this.wornManualStack(i));
            }
        }
        this.refreshManualGearMask();
    }

    public void writeGearTag(net.minecraft.nbt.CompoundTag tag) {
        // Units that refuse manual gear still write empty lists, so both keys are always present.
        if (!this.acceptsManualEquipment()) {
            tag.put("ManualGear", new net.minecraft.nbt.ListTag());
            tag.put("ManualTactical", new net.minecraft.nbt.ListTag());
            return;
        }
        tag.put("ManualGear", stackListTag(this.manualGear));
        tag.put("ManualTactical", stackListTag(this.manualTactical));
    }

    public void readGearTag(net.minecraft.nbt.CompoundTag tag) {
        // Reading for such a unit clears any manual gear instead of loading it.
        if (!this.acceptsManualEquipment()) {
            this.clearManualEquipment();
            return;
        }
        readStackList(tag.getList("ManualGear", net.minecraft.nbt.Tag.TAG_COMPOUND), this.manualGear);
        readStackList(tag.getList("ManualTactical", net.minecraft.nbt.Tag.TAG_COMPOUND), this.manualTactical);
        // Each slot is re-equipped from its manual item or, if none, the default snapshot.
        for (int i = 0; i < 6; i++) {
            net.minecraft.world.item.ItemStack want = this.manualGear[i].isEmpty()
                    ? this.defaultGear[i] : this.wornManualStack(i);
            this.setItemSlot(gearSlot(i), want.copy());
        }
        this.refreshManualGearMask();
    }

    /**
     * Empty stacks are encoded too, and an encoding failure becomes an empty compound, so list
     * positions stay aligned with array indices.
     */
    private static net.minecraft.nbt.ListTag stackListTag(net.minecraft.world.item.ItemStack[] stacks) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.item.ItemStack stack : stacks) {
            list.add(net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
                    .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, stack).result()
                    .orElseGet(net.minecraft.nbt.CompoundTag::new));
        }
        return list;
    }

    /**
     * Missing trailing entries and entries that fail to parse become empty stacks, so a short or
     * damaged list still fills the whole array.
     */
    private static void readStackList(net.minecraft.nbt.ListTag list, net.minecraft.world.item.ItemStack[] out) {
        for (int i = 0; i < out.length; i++) {
            if (i >= list.size()) {
                out[i] = net.minecraft.world.item.ItemStack.EMPTY;
                continue;
            }
            out[i] = net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
                    .parse(net.minecraft.nbt.NbtOps.INSTANCE, list.get(i)).result()
                    .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    /**
     * Created on first use with FREE movement; units outside any squad use it as their command
     * state.
     */
    public com.sytedor.monster_conquest.player.PlayerCommandState.SquadState loneState() {
        if (this.loneState == null) {
            this.loneState = new com.sytedor.monster_conquest.player.PlayerCommandState.SquadState();

            this.loneState.setMovement(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FREE);
        }
        return this.loneState;
    }

    public void clearLoneState() {
        if (this.loneState == null) return;
        this.loneState.clear();
        this.loneState.setMovement(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FREE);
        // Resetting the squad stamp makes the next syncSquadPositionalOrder treat the squad's
        // order as newly seen.
        this.lastSquadMoveOrderStamp = Integer.MIN_VALUE;
        this.moveOrderPointReached = false;
    }

    public void markRecruitStandby(Vec3 anchor) {
        this.recruitStandby = true;
        this.recruitStandbyAnchor = anchor;
    }

    public boolean isRecruitStandby() {
        return this.recruitStandby;
    }

    /**
     * Checked every 10 ticks. Standby ends when the unit joins a squad, gets a manual move or a
     * target, or its lone state stops being forced-infantry STATION at the standby anchor.
     */
    private void tickRecruitStandby() {
        if (!this.recruitStandby) return;
        if (this.tickCount % 10 != 0) return;
        if (this.getSquadId() > 0
                || this.getManualMoveTarget() != null
                || this.getTarget() != null) {
            this.releaseRecruitStandby();
            return;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss = this.loneState;
        if (ss == null) {
            this.releaseRecruitStandby();
            return;
        }
        if (ss.getRideMode() != com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.FORCED_INFANTRY
                || ss.getMovement() != com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.STATION
                || ss.getFormationAnchor() == null
                || (this.recruitStandbyAnchor != null
                    && ss.getFormationAnchor().distanceToSqr(this.recruitStandbyAnchor) > 4.0)) {
            this.releaseRecruitStandby();
        }
    }

    private void releaseRecruitStandby() {
        this.recruitStandby = false;
        this.recruitStandbyAnchor = null;
        // Forced infantry is relaxed to AUTO only if the lone state still holds it, so a ride mode
        // set since then is kept.
        if (this.loneState != null
                && this.loneState.getRideMode()
                        == com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.FORCED_INFANTRY) {
            this.loneState.setRideMode(
                    com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.AUTO);
        }
    }

    @Nullable
    public Vec3 getManualFacingAnchor() {
        return this.manualFacingAnchor;
    }

    public void setManualFacingAnchor(@Nullable Vec3 v) {
        this.manualFacingAnchor = v;
    }

    public boolean isAttackStopped() {
        if (!this.isPlayerArmy()) {
            return false;
        }
        net.minecraft.world.entity.player.Player p = this.getCommanderPlayer();
        if (p == null) {
            return false;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) {
            return false;
        }
        return com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(this, st).getAttack()
                == com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode.STOP;
    }

    public boolean isFreeAggressiveStance() {
        if (!this.isPlayerArmy()) {
            return false;
        }
        net.minecraft.world.entity.player.Player p = this.getCommanderPlayer();
        if (p == null) {
            return false;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) {
            return false;
        }
        return com.sytedor.monster_conquest.player.PlayerCommandState
                .stateForCommand(this, st).getAttack()
                == com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode.FREE_AGGRESSIVE;
    }

    /**
     * An explicit synced faction wins; otherwise the faction comes from the commander entity, then
     * an online owner, then an offline owner whose profile the server knows. Clients cannot
     * resolve commanders or players here, so they see only the synced string.
     */
    @Override
    @Nullable
    public ResourceLocation getFactionId() {
        String s = this.entityData.get(DATA_FACTION);
        // An empty or unparsable string falls through to the commander lookup.
        if (s != null && !s.isEmpty()) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) return rl;
        }
        UUID cmdUuid = getCommanderUuid().orElse(null);
        if (cmdUuid == null) return null;
        AbstractArmyCommander cmd = getCommander();
        if (cmd != null) return cmd.getFactionId();
        Player p = getCommanderPlayer();
        if (p != null) return FactionIds.player(p.getUUID());
        // Offline owner: still a player faction if the server knows the profile
        if (this.level() instanceof ServerLevel sl) {
            GameProfileCache cache = sl.getServer().getProfileCache();
            if (cache != null && cache.get(cmdUuid).isPresent()) return FactionIds.player(cmdUuid);
        }
        return null;
    }

    public void setFactionId(@Nullable ResourceLocation id) {
        // Null is stored as an empty string, which addAdditionalSaveData omits.
        this.entityData.set(DATA_FACTION, id == null ? "" : id.toString());
        // Player factions get their registry entry created as soon as they are assigned.
        if (id != null && FactionIds.isPlayer(id)) {
            UUID owner = FactionIds.parsePlayer(id);
            FactionRegistry.getOrCreatePlayer(owner);
        }
        refreshFactionShield();
    }

    /**
     * Recolours an off-hand shield for the current faction, on the server only and only when slot
     * 5 holds no manual item.
     */
    private void refreshFactionShield() {
        if (this.level().isClientSide) return;
        if (hasManualGear(5)) return;
        ItemStack off = getOffhandItem();
        if (!off.is(Items.SHIELD)) return;
        FactionShield.apply(off, this.level(), getFactionId());
    }

    @Nullable
    public AbstractArmyCommander getCommander() {
        Optional<UUID> uuid = this.entityData.get(DATA_COMMANDER);
        // Returns null on clients and when the UUID belongs to something other than a commander,
        // such as a player.
        if (uuid.isEmpty()) return null;
        if (this.level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntities().get(uuid.get());
            return entity instanceof AbstractArmyCommander c ? c : null;
        }
        return null;
    }

    @Nullable
    public Player getCommanderPlayer() {
        UUID uuid = getCommanderUuid().orElse(null);
        if (uuid == null) return null;
        if (this.level() instanceof ServerLevel sl) {
            // Cache the lookup for the current tick only
            if (this.cachedPlayerTick == this.tickCount && this.cachedPlayer != null) return this.cachedPlayer;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(uuid);
            this.cachedPlayer = p;
            this.cachedPlayerTick = this.tickCount;
            return p;
        }
        return null;
    }

    @Nullable
    public LivingEntity getLeaderEntity() {
        // A living commander entity wins over a living player owner.
        AbstractArmyCommander cmd = getCommander();
        if (cmd != null && cmd.isAlive()) return cmd;
        Player p = getCommanderPlayer();
        if (p != null && p.isAlive()) return p;
        return null;
    }

    // An order counts only for units that already existed when it was issued
    private void refreshPlayerOrder() {
        // The first call stamps the spawn time and decides whether the owner's standing order
        // applies; later calls recompute only when the owner's command generation changes. An
        // order applies when none was ever issued or when this unit existed before it: spawned at
        // 1000 with the last order at 1500 it is accepted, with the last order at 800 it is not.
        if (this.spawnGameTime < 0L) {
            this.spawnGameTime = this.level().getGameTime();
            if (!isPlayerArmy()) {
                this.playerOrderAccepted = false;
                return;
            }
            Player owner = getCommanderPlayer();
            if (owner == null) {
                this.playerOrderAccepted = false;
                return;
            }
            PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
            if (state == null) {
                this.playerOrderAccepted = false;
                return;
            }
            long lastIssued = state.getLastOrderIssuedGT();
            this.playerOrderAccepted = lastIssued < 0L || this.spawnGameTime < lastIssued;
            this.lastProcessedOrderGen = state.getCommandGen();
            return;
        }
        if (!isPlayerArmy()) {
            this.playerOrderAccepted = false;
            return;
        }
        Player owner = getCommanderPlayer();
        // With the owner offline the previous acceptance is kept.
        if (owner == null) return;
        PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (state == null) {
            this.playerOrderAccepted = false;
            return;
        }
        long gen = state.getCommandGen();
        if (gen == this.lastProcessedOrderGen) return;
        this.lastProcessedOrderGen = gen;
        long lastIssued = state.getLastOrderIssuedGT();
        this.playerOrderAccepted = lastIssued < 0L || this.spawnGameTime < lastIssued;
    }

    public boolean isPlayerOrderAccepted() {
        return this.playerOrderAccepted;
    }

    public void markPlayerCommanded() {
        // A direct command marks the unit as commanded and accepted regardless of spawn time.
        this.playerEverOrdered = true;
        this.playerOrderAccepted = true;
    }

    public boolean isPlayerCommanded() {
        if (!isPlayerArmy()) return false;
        // Squad membership or any direct command makes a player unit commanded.
        return getSquadId() > 0 || this.playerEverOrdered;
    }

    public boolean isVolleyActiveNow() {
        if (!isPlayerArmy()) return false;
        Player p = getCommanderPlayer();
        if (p == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).isVolleyActive(this.level().getGameTime());
    }

    public boolean isPlayerArmy() {
        UUID cmdUuid = getCommanderUuid().orElse(null);
        // Without a commander UUID, only a player faction makes this a player army.
        if (cmdUuid == null) {
            ResourceLocation f = getFactionId();
            return f != null && FactionIds.isPlayer(f);
        }
        // A commander UUID that resolves to a commander entity means a commander army, even if the
        // faction id is a player one.
        if (getCommander() != null) return false;
        return getCommanderPlayer() != null || getFactionId() != null && FactionIds.isPlayer(getFactionId());
    }

    public boolean isHardStationed() {
        if (!isPlayerArmy()) return false;
        Player p = getCommanderPlayer();
        if (p == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) return false;
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        // Soft stations do not count as hard stationed.
        return ss.getMovement() == PlayerCommandState.MovementMode.STATION && !ss.isSoftStation();
    }

    public boolean isFreeRoaming() {
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (state == null) return false;
        return PlayerCommandState.stateForCommand(this, state).getMovement() == PlayerCommandState.MovementMode.FREE;
    }

    public Optional<UUID> getCommanderUuid() {
        return this.entityData.get(DATA_COMMANDER);
    }

    public void setCommanderUuid(UUID uuid) {
        this.entityData.set(DATA_COMMANDER, Optional.of(uuid));
        // The cached player lookup is dropped so the next call resolves the new commander.
        this.cachedPlayer = null; this.cachedPlayerTick = -1;
    }

    public void clearCommanderUuid() {
        this.entityData.set(DATA_COMMANDER, Optional.empty());
        this.cachedPlayer = null; this.cachedPlayerTick = -1;
    }

    /**
     * Army identity: a commander's own UUID; for a soldier, its commander's UUID or its own when
     * it has none; a player's UUID; for a war horse, its owner's army, resolved on the server and
     * only while the owner is loaded. A soldier under commander C therefore resolves to C, a lone
     * soldier S to S.
     */
    @Nullable
    public static UUID resolveArmyUuid(Entity entity, Level level) {
        if (entity instanceof AbstractArmyCommander commander) return commander.getUUID();
        if (entity instanceof AbstractArmySoldier soldier) {
            Optional<UUID> cmd = soldier.getCommanderUuid();
            if (cmd.isPresent()) return cmd.get();
            return soldier.getUUID();
        }
        if (entity instanceof Player player) return player.getUUID();
        if (entity instanceof WarHorseEntity horse) {
            UUID ownerUuid = horse.getOwnerUuid();
            if (ownerUuid == null) return null;
            if (level instanceof ServerLevel serverLevel) {
                Entity owner = serverLevel.getEntities().get(ownerUuid);
                if (owner == null) return null;
                return resolveArmyUuid(owner, level);
            }
            return null;
        }
        return null;
    }

    /**
     * Starting attribute values; applyAttributesForTier overwrites health, damage, speed, armour
     * and the three shield guard values from the tier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.ARMOR, 2.0)
                .add(GuardAttributes.SHIELD_GUARD_CHANCE, 0.80)
                .add(GuardAttributes.SHIELD_GUARD_REDUCTION, 1.0)
                .add(GuardAttributes.SHIELD_GUARD_LIMIT, 20.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMMANDER, Optional.empty());
        builder.define(DATA_TIER, 0);
        // Calls the subclass hook during construction, before subclass fields exist.
        builder.define(DATA_SOLDIER_TYPE, getDefaultSoldierType().ordinal());
        builder.define(DATA_FACTION, "");
        builder.define(DATA_SQUAD_ID, 0);
        builder.define(DATA_MANUAL_GEAR, (byte) 0);
        builder.define(DATA_MELEE_ATTACK_TICK, 0);
        builder.define(DATA_SHIELD_GUARD_STANCE, GuardStance.LOWERED.id());
        builder.define(DATA_SHIELD_GUARD_ATTACK_LOCK, 0);
    }

    public boolean isWild() { return wild; }

    public void setWild(boolean wild) { this.wild = wild; }

    /**
     * Only wild soldiers despawn when no player is near.
     */
    @Override
    public boolean removeWhenFarAway(double dist) {
        return wild;
    }

    @Override
    public void remove(RemovalReason reason) {
        // On kill or discard a summon removes itself from its summoner's set so the summon count
        // drops at once.
        if ((reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) && !level().isClientSide) {
            if (isSummoned() && level() instanceof ServerLevel serverLevel) {
                Entity owner = serverLevel.getEntities().get(getSummonerUuid());
                if (owner instanceof AbstractArmySoldier soldier) {
                    soldier.unregisterSummonedUnit(getUUID());
                }
            }
        }
        // A discarded wild soldier also discards its own war horse, whether ridden or standing
        // within 16 blocks with this soldier as owner.
        if (wild && reason == RemovalReason.DISCARDED && level() instanceof ServerLevel sl) {
            if (getVehicle() instanceof WarHorseEntity mount && !mount.isRemoved()) {
                mount.discard();
            } else {
                for (WarHorseEntity mount : sl.getEntitiesOfClass(WarHorseEntity.class,
                        getBoundingBox().inflate(16.0),
                        h -> getUUID().equals(h.getOwnerUuid()))) {
                    mount.discard();
                }
            }
        }
        super.remove(reason);
    }

    /**
     * Empty override: soldiers drop no death loot.
     */
    @Override
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
    }

    @Override
    public boolean shouldDropExperience() { return false; }

    /**
     * Tiers from TIER_3 up are fire immune.
     */
    @Override
    public boolean fireImmune() { return getTier().ordinal() >= EquipmentTier.TIER_3.ordinal() || super.fireImmune(); }

    @Override
    protected void registerGoals() {
        // Lower numbers run first: floating, manual moves, melee, ranged, casting and summons,
        // support, formation, following the commander, strolling and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SoldierManualMoveGoal(this));
        this.goalSelector.addGoal(2, new SoldierMeleeAttackGoal(this));
        this.goalSelector.addGoal(3, new SoldierRangedAttackGoal(this));
        if (this instanceof EvokerSoldier evoker) {
            this.goalSelector.addGoal(4, new EvokerSpellGoal(evoker));
            this.goalSelector.addGoal(5, new SummonMinionGoal(
                    evoker, ModEntities.VEX_FLYING, evoker.getMaxSummonedUnits(), evoker.getSummonIntervalTicks()));
        }
        if (this instanceof VillagerPriestSoldier priest) {
            this.goalSelector.addGoal(5, new SummonMinionGoal(
                    priest, ModEntities.ALLAY_FLYING, priest.getMaxSummonedUnits(), priest.getSummonIntervalTicks()));
        }
        // Shares priority 5 with the summon goal added above for evokers and priests.
        this.goalSelector.addGoal(5, new WitchSupportGoal(this));
        this.goalSelector.addGoal(6, new FormationGoal(this));
        this.goalSelector.addGoal(7, new FollowCommanderGoal(this, 1.0, 4.0F, 24.0F));
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(0, new AttackConfiguredEnemyGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new com.sytedor.monster_conquest.ai.nav.ClimbPathNavigation(this, level);
    }

    /**
     * While riding a mob, navigation calls go to the mount, so anything that paths through
     * getNavigation steers the horse.
     */
    @Override public PathNavigation getNavigation() {
        if (getVehicle() instanceof net.minecraft.world.entity.Mob mount) return mount.getNavigation();
        return super.getNavigation();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return com.sytedor.monster_conquest.config.GeneralConfig.peacefulRemovesUnits;
    }

    @Override
    @Nullable public LivingEntity getTarget() {
        // Peaceful mode hides any stored target; tick uses super.getTarget to find and clear it.
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return null;
        return super.getTarget();
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Null is always accepted, so targets can be cleared even in peaceful mode or outside the
        // patrol leash.
        if (target != null
            && (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)
                || !isPatrolTargetAllowed(target))) {
            return;
        }
        super.setTarget(target);
    }

    /**
     * A target is allowed during a bypass window, when the player ordered it, or when it lies
     * within the leash of this unit's patrol route; with no route, or on clients, everything is
     * allowed.
     */
    public boolean isPatrolTargetAllowed(@Nullable LivingEntity target) {
        if (target == null) return true;
        if (this.tickCount < this.patrolLeashBypassUntil) return true;
        if (isPlayerOrderedTarget(target)) return true;
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            com.sytedor.monster_conquest.path.PathRoutes routes = com.sytedor.monster_conquest.path.PathRoutes.get(sl);
            com.sytedor.monster_conquest.path.PathRoute route =
                    routes.route(routes.effectiveKey(this));
            return route == null || route.size() == 0
                    || com.sytedor.monster_conquest.path.PathRoutes.isWithinLeash(route, target.position());
        }
        return true;
    }

    public void allowPatrolLeashBypass(int ticks) {
        if (ticks <= 0) return;
        // Keeps the later deadline, so a short bypass never shortens a longer one.
        this.patrolLeashBypassUntil = Math.max(this.patrolLeashBypassUntil, this.tickCount + ticks);
    }

    /**
     * Checks run in a fixed order: peaceful mode, patrol leash, hard station, anchor bounds, stop
     * orders, creative players, self, native peace, own commander, war horses. Mobs that are not
     * soldiers, commanders or players go to vanilla rules; army targets are then filtered by
     * friendliness, alliance and same army, and otherwise need retaliation, army hostility,
     * player-army auto-hostility or faction hostility. Unrelated armies are not attacked by
     * default.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return false;
        if (!isPatrolTargetAllowed(target)) return false;
        if (!allowsHardStationAttack(target)) return false;
        if (!com.sytedor.monster_conquest.army.ArmyAnchor.targetAllowed(this, target)) return false;
        if (isAttackStopped()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (target == this) return false;
        if (com.sytedor.monster_conquest.army.relation.NativePeace.isPeacefulPair(this, target)) return false;
        Player commanderPlayer = getCommanderPlayer();
        if (commanderPlayer != null && target == commanderPlayer) return false;
        if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity) return false;
        if (!(target instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier)
                && !(target instanceof AbstractArmyCommander)
                && !(target instanceof Player)) {
            return super.canAttack(target);
        }
        // Also clears a recorded hostility between two same-faction armies as a side effect.
        if (isFactionOrArmyFriendly(target)) return false;

        UUID myArmy = resolveArmyUuid(this, level());
        UUID targetArmy = resolveArmyUuid(target, level());
        ResourceLocation myFac = getFactionId();
        ResourceLocation targetFac = factionOf(target);

        if (myFac != null && targetFac != null
                && com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(myFac, targetFac)) return false;
        if (myArmy != null && myArmy.equals(targetArmy)) return false;
        // Retaliation against the last attacker is allowed unless both share a faction.
        if (getLastHurtByMob() == target)
            { ResourceLocation myF = getFactionId(); ResourceLocation theirF = factionOf(target); if (myF == null || theirF == null || !myF.equals(theirF)) return true; }
        if (myArmy != null && targetArmy != null
            && com.sytedor.monster_conquest.army.relation.ArmyRelations.isHostile(myArmy, targetArmy))
            return true;
        ResourceLocation myFaction = getFactionId();
        ResourceLocation targetFaction = factionOf(target);
        if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
            && com.sytedor.monster_conquest.army.FactionIds.isPlayer(myFaction)
            && com.sytedor.monster_conquest.army.FactionIds.isPlayer(targetFaction)) {
            // Two different player factions fight only when the config enables automatic hostility
            // between player armies.
            return com.sytedor.monster_conquest.config.PlayerConfig.autoHostilityBetweenPlayerArmies;
        }
        if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
            && com.sytedor.monster_conquest.army.relation.FactionHostility.isHostile(myFaction, targetFaction))
            return true;
        return false;
    }

    /**
     * 阵营 id 解析：士兵/指挥官读自身 {@code factionId}；玩家用其 UUID 对应的阵营 id；
     * 战马无 factionId，读其主人（服务端解析，无主人则 null）。
     */
    @Nullable
    private static ResourceLocation factionOf(LivingEntity e) {
        // War horses have no faction of their own, so this recurses into the owner; it returns
        // null on clients or when the owner is not loaded.
        if (e instanceof AbstractArmyCommander c) return c.getFactionId();
        if (e instanceof AbstractArmySoldier s) return s.getFactionId();
        if (e instanceof Player p) return FactionIds.player(p.getUUID());
        if (e instanceof WarHorseEntity h) {
            UUID o = h.getOwnerUuid();
            if (o == null || !(h.level() instanceof ServerLevel sl)) return null;
            Entity owner = sl.getEntities().get(o);
            if (owner instanceof LivingEntity le) return factionOf(le);
            return null;
        }
        return null;
    }

    public boolean isSameArmy(LivingEntity other) {
        UUID mine = resolveArmyUuid(this, level());
        // Units with no resolvable army are never the same army as anything.
        if (mine == null) return false;
        UUID otherArmy = resolveArmyUuid(other, level());
        return mine.equals(otherArmy);
    }

    /**
     * 敌我判定：阵营 id 相同，或同属一支军队，则为友方。
     * 同阵营但两军之间登记了敌对关系时，清除该敌对关系。
     *
     * @return true → 友方；false → 敌方 / 野怪
     */
    private boolean isFactionOrArmyFriendly(LivingEntity other) {
        if (other == null) return false;
        ResourceLocation mine = getFactionId();
        ResourceLocation theirs = factionOf(other);
        UUID myArmy = resolveArmyUuid(this, level());
        UUID theirArmy = resolveArmyUuid(other, level());
        // A shared faction id makes both sides friendly even across different armies, and on the
        // server any hostility recorded between those two armies is erased.
        if (mine != null && mine.equals(theirs)) {
            if (!level().isClientSide && myArmy != null && theirArmy != null
                    && !myArmy.equals(theirArmy)
                    && ArmyRelations.isHostile(myArmy, theirArmy)) {
                ArmyRelations.clearHostile(myArmy, theirArmy);
            }
            return true;
        }
        return myArmy != null && myArmy.equals(theirArmy);
    }

    // ── 阵营友方推挤 ───────────────────────────────────────────────

    /**
     * 同阵营的生物之间不互相推挤。
     */
    @Override
    public void push(Entity entity) {
        // Same-faction pairs skip vanilla pushing entirely.
        if (entity instanceof LivingEntity living && isSameFactionForPush(living)) return;
        super.push(entity);
    }

    private boolean isSameFactionForPush(LivingEntity other) {
        ResourceLocation mine = getFactionId();
        ResourceLocation theirs = factionOf(other);
        return mine != null && mine.equals(theirs);
    }

    // ── 传送 ──

    /**
     * 连同坐骑一起传送到指定坐标，并清空移动与导航状态。
     */
    public void teleportWithMount(double x, double y, double z, boolean playSound) {
        // Navigation is stopped on both rider and mount before moving, so neither keeps walking an
        // old path from the new spot.
        getNavigation().stop();
        Entity vehicle = getVehicle();
        if (vehicle instanceof Mob mobVehicle) {
            mobVehicle.getNavigation().stop();
        }
        if (vehicle != null) {
            vehicle.setPos(x, y, z);
            vehicle.setDeltaMovement(Vec3.ZERO);
            vehicle.fallDistance = 0;
            vehicle.hurtMarked = true;
        }
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        hurtMarked = true;
        // 搬家后重置卡死追踪，避免新位置被立刻判卡死
        lastStuckX = x; lastStuckY = y; lastStuckZ = z;
        traveledSinceCheck = 0;
        lastTravelX = x; lastTravelZ = z; // 航程基线同样从新位置起算
        lastTargetDistSq = -1; // 目标追击进度基线一并重置
        // 清除寻路/编队导航状态: 否则旧路下一 tick 立刻把人拽回去, 瞬移白搬
        clearRoute();
        clearMarchRoute();
        AiNavUtil.stopMovementInput(this);
        if (vehicle instanceof Mob mobVehicle) {
            AiNavUtil.stopMovementInput(mobVehicle);
        }
        if (playSound && level() instanceof ServerLevel sl) {
            sl.playSound(null, x, y, z, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 1.0f,
                    1.0f + (getRandom().nextFloat() - 0.5f) * 0.3f);
        }
    }

    /**
     * Teleports to a safe spot near a reference entity.
     *
     * @param minDistance minimum distance from the reference entity (avoid
     *                    converging onto its exact pos)
     * @return true if teleported
     */
    public boolean teleportNearSafely(LivingEntity around, double minDistance) {
        // A positive minDistance widens the ring search to radius 12 and skips columns within that
        // distance; null means no spot was found and the unit stays put.
        Vec3 safe = findSafeSpotNear(around.getX(), around.getY(), around.getZ(), minDistance);
        if (safe == null) return false;
        teleportWithMount(safe.x, safe.y, safe.z, false);
        return true;
    }

    // ── Tick ───────────────────────────────────────────────

    @Override
    public void tick() {
        // Orders and summon binding are applied before super.tick so goals running this tick
        // already see the new state.
        if (!level().isClientSide) {
            syncPlayerMoveOrder();
            tickSummonBinding();
        }
        // Runs on both sides, before the vanilla tick.
        ShieldGuardController.tick(this);
        super.tick();
        // 骑乘战马时，把自身的 yRot / yRotO / 身体朝向统一对齐战马的锁定朝向（无锁定则用战马当前朝向），避免插值抖动。
        if (getVehicle() instanceof WarHorseEntity horse) {
            Float locked = horse.getLockedYaw();
            float yaw = locked != null ? locked : horse.getYRot();
            this.setYRot(yaw);
            this.yRotO = yaw;
            this.yBodyRot = yaw;
            this.yBodyRotO = yaw;
        }
        // Everything below runs on the server only, for living units.
        if (level().isClientSide) return;
        if (!isAlive()) return;

        boolean groundArmy = usesGroundArmyMovement();

        // 地面单位：攀爬接近目标，并确保使用攀爬移动控制器。
        if (groundArmy) {
            // The climb target follows resolveClimbGoal's priority of target, manual point, order
            // point, slot, then leader.
            Vec3 climbGoal = resolveClimbGoal();
            AiNavUtil.tickClimbApproach(this, climbGoal.y, climbGoal);
            // The climbing move control is installed lazily and again if anything replaced it.
            if (!(getMoveControl() instanceof ClimbMoveControl)) {
                this.moveControl = new ClimbMoveControl(this);
            }
        }
        // 移动诊断日志
        logMovementDiag();

        if (getVehicle() instanceof Mob mount) {
            // wanted 落点分别跟骑乘体 / 骑手自身比，只在某一边偏离超过 6 格时单边刹停。
            final double maxErr = 36.0;
            double wx = mount.getMoveControl().getWantedX() - mount.getX();
            double wz = mount.getMoveControl().getWantedZ() - mount.getZ();
            if (wx * wx + wz * wz > maxErr) {
                AiNavUtil.stopMovementInput(mount);
            }
            double rx = getMoveControl().getWantedX() - this.getX();
            double rz = getMoveControl().getWantedZ() - this.getZ();
            if (rx * rx + rz * rz > maxErr) {
                AiNavUtil.stopMovementInput(this);
            }
        }
        if (groundArmy) {
            // 抑制门口的跳跃
            AiNavUtil.suppressDoorJump(this);
            // 不在攀爬物上时尝试上台阶跳；攀梯时不跳
            if (!AiNavUtil.isOnClimbable(this)) AiNavUtil.tryStepUpJump(this);
            // 卡角脱困
            tickCornerUnstick();
            // Door opening runs every 5 ticks.
            if (this.tickCount % 5 == 0) {
                AiNavUtil.tryOpenNearbyDoors(this);
            }
        }
        // 和平：清掉目标、路线与仇恨；仇恨重置戳变化时同样全部清除。
        if (PeacefulUtil.isPeaceful(this)) {
            // super.getTarget is used because the overridden getter already returns null in
            // peaceful mode.
            if (super.getTarget() != null) super.setTarget(null);
            if (isFollowingRoute()) clearRoute();
            if (isFollowingMarchRoute()) clearMarchRoute();
            clearPersonalHatred();
            clearCommandedAttackTarget();
        }
        long resetStamp = ThreatDispatcher.hatredResetStamp();
        // A changed global reset stamp wipes target, routes, last attacker, hatred and commanded
        // target once per change.
        if (resetStamp != lastHatredResetStamp) {
            lastHatredResetStamp = resetStamp;
            if (super.getTarget() != null) super.setTarget(null);
            if (isFollowingRoute()) clearRoute();
            if (isFollowingMarchRoute()) clearMarchRoute();
            setLastHurtByMob(null);
            clearPersonalHatred();
            clearCommandedAttackTarget();
        }
        // 每 20 tick 刷新个人仇恨与指令攻击目标
        if (armyAge % 20 == 0) {
            tickPersonalHatred();
            tickCommandedAttackTarget();
        }
        refreshPlayerOrder();
        tickKeepLoaded();

        // Catches targets kept from before a stop order.
        if (isAttackStopped() && getTarget() != null) {
            setTarget(null);
        }

        // 硬站桩：目标不在允许范围内就放弃追击、返回岗位。
        enforceHardStationAnchor();
        enforceAnchorLeash();
        // Door opening is re-enabled each tick on the active navigation, which may be the mount's.
        if (groundArmy && getNavigation() instanceof GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
        }

        if (groundArmy) {
            applyWaterFloat();
            // 友方推挤节流 4tick
            if (armyAge % 4 == 0) applySeparation();
        }

        // Drowned soldiers never run out of air, and when they or their mount touch water they
        // dismount.
        if (isDrowned()) setAirSupply(getMaxAirSupply());
        if (isDrowned() && isPassenger()) {
            net.minecraft.world.entity.Entity v = getVehicle();
            if (isInWater() || (v != null && v.isInWater())) switchToInfantry();
        }

        SoldierType type = getSoldierType();
        armyAge++;
        updateChargeSpeed();
        // 骑兵没有坐骑时转为步兵
        if (canRide() && type.isCavalry() && !isPassenger()) {
            switchToInfantry();
        }
        // 玩家改 rideMode 时立即放行一次形态评估
        if (isPlayerArmy()) {
            Player rideOwner = getCommanderPlayer();
            if (rideOwner != null) {
                PlayerCommandState rideState = PlayerArmyManager.getIfPresent(rideOwner.getUUID());
                if (rideState != null) {
                    // A ride-mode change zeroes formCheckCooldown so the unit mounts or dismounts
                    // on this tick instead of waiting out the cooldown.
                    int curRide = PlayerCommandState.stateForCommand(this, rideState).getRideMode().ordinal();
                    if (curRide != lastRideModeOrdinal) {
                        lastRideModeOrdinal = curRide;
                        formCheckCooldown = 0;      // rideMode 变了立即放行一次形态评估
                    }
                }
            }
        }
        tickRecruitStandby();

        if (groundArmy && --formCheckCooldown <= 0) {
            formCheckCooldown = GeneralConfig.formSwitchCooldown;
            evaluateFormSwitch();
        }
        if (terrainDismountCooldown > 0) terrainDismountCooldown--;
        // Mount control runs before route ticks, so charging decisions see this tick's target
        // before routes move the horse.
        if (groundArmy) {
            controlMount();
            tickDualWeapon();
            tickLanceModel();
            tickLancePierce();
            tickStuckCheck();
            tickRoute();
            tickMarchRoute();
            tickTerrainDismountCheck();
        }

        // 目标是创造/旁观玩家或友方时撤销目标；否则记下交战时刻。
        LivingEntity curTarget = getTarget();
        // A target that became creative, spectator or friendly is dropped here; otherwise a live
        // target refreshes lastCombatTick.
        if (curTarget instanceof Player cp && (cp.isCreative() || cp.isSpectator())) {
            setTarget(null);
        } else if (curTarget != null && isFactionOrArmyFriendly(curTarget)) {
            setTarget(null);
            setLastHurtByMob(null);
            curTarget = null;
        } else if (curTarget != null && curTarget.isAlive()) {
            lastCombatTick = tickCount;
        }

        if (armyAge % 20 == 0) {
            LivingEntity myTarget = getTarget();
            // 玩家军不广播战情；非玩家军至多每 100 tick 广播一次。
            if (myTarget != null && myTarget.isAlive() && !isPlayerArmy() && !isSameArmy(myTarget)
                    && tickCount - lastThreatBroadcastTick >= 100) {
                lastThreatBroadcastTick = tickCount;
                ThreatDispatcher.propagate(this, myTarget);
            }

            AbstractArmyCommander commander = getCommander();
            if (commander != null) {
                // Reports presence to the commander and adds the current target to its hatred
                // list; an idle soldier then takes a target from that list.
                commander.noteSoldierPresence(this);
                // 自己当前目标记入指挥官的仇恨列表
                if (myTarget != null && myTarget.isAlive() && !isSameArmy(myTarget)) {
                    commander.markAsHatred(myTarget);
                }
                // 目标丢了就从仇恨列表找一个设上
                LivingEntity cur = getTarget();
                if (cur == null || !cur.isAlive()) {
                    LivingEntity pick = pickHatredTarget(commander);
                    if (pick != null && canAttack(pick)) setTarget(pick);
                }
            }
        }

        // 玩家军按移动模式离玩家/岗位过远时自动传送。
        if (usesGroundArmyMovement() && isPlayerArmy() && armyAge % 20 == 0) {
            Player owner = getCommanderPlayer();
            if (owner != null && owner.isAlive() && isPlayerCommanded()) {
                PlayerCommandState cmdState = PlayerArmyManager.getIfPresent(owner.getUUID());
                PlayerCommandState.SquadState ss = cmdState != null
                        ? PlayerCommandState.stateForCommand(this, cmdState) : null;
                // SOFT_FOLLOW applies only to units that accepted the current order; FOLLOW
                // applies to explicit FOLLOW orders and also to units with no accepted order.
                final boolean accepted = this.playerOrderAccepted && ss != null;
                boolean isStation    = ss != null && ss.getMovement() == PlayerCommandState.MovementMode.STATION;
                boolean isSoftFollow = ss != null && accepted && ss.getMovement() == PlayerCommandState.MovementMode.SOFT_FOLLOW;
                boolean isFollow     = !isStation && !isSoftFollow
                        && (ss == null || !accepted || ss.getMovement() == PlayerCommandState.MovementMode.FOLLOW);
                boolean volleyActive = ss != null && ss.isVolleyActive(level().getGameTime());
                boolean inCombat = curTarget != null && curTarget.isAlive();

                // No follow teleports happen during a volley.
                if (!volleyActive) {
                    if (isSoftFollow) {
                        // 刷新共享仇恨；无交战且无共享仇恨时才按距离传送。
                        long nowGT = level().getGameTime();
                        if (cmdState != null) {
                            cmdState.tickSharedHatred(nowGT);
                            cmdState.tickSharedHatredEntities(nowGT);
                        }
                        boolean hasSharedHatred = cmdState != null
                                && (!cmdState.getSharedHatredArmies().isEmpty()
                                    || !cmdState.getSharedHatredEntities().isEmpty());
                        // Soft followers teleport only when out of combat and when the owner's
                        // army shares no hatred at all.
                        if (!inCombat && !hasSharedHatred) {
                            double distSq = this.distanceToSqr(owner);
                            double teleportDist = PlayerConfig.playerSoldierTeleportDistance;
                            if (distSq > teleportDist * teleportDist) {
                                teleportNearSafely(owner, 3.0);
                            }
                        }
                    } else if (isFollow) {
                        double distSq = this.distanceToSqr(owner);
                        // 交战中用交战传送距离，且只有卡死才传送。
                        boolean combatNow = inCombat;
                        double teleportDist = combatNow
                                ? PlayerConfig.playerSoldierCombatTeleportDistance
                                : PlayerConfig.playerSoldierTeleportDistance;
                        // Out of combat the plain teleport distance applies; in combat the combat
                        // distance applies and the unit must also be stuck.
                        if (distSq > teleportDist * teleportDist && (!combatNow || isStuckEnoughToTeleport())) {
                            teleportNearSafely(owner, 3.0);
                        }
                    } else if (isStation && !ss.isSoftStation() && ss.getFormationAnchor() != null && !inCombat) {
                        // 硬站桩：锚点近期未变、无移动指令且卡死，离锚点超过 128 格时传回锚点附近。
                        long changedGT = ss.getAnchorChangedGameTime();
                        long nowGT = level().getGameTime();
                        // An anchor changed within the last 100 ticks, or never recorded, counts
                        // as recent and blocks the teleport.
                        boolean recentChange = changedGT < 0 || (nowGT - changedGT) < 100L;
                        if (!recentChange && !ss.hasMoveOrder() && isStuckEnoughToTeleport()) {
                            Vec3 anchor = ss.getFormationAnchor();
                            double distSq = this.position().distanceToSqr(anchor);
                            final double maxD = 128.0;
                            // Only units stuck more than 128 blocks from their anchor are
                            // teleported back.
                            if (distSq > maxD * maxD) {
                                Vec3 safe = findSafeSpotNear(anchor.x, anchor.y, anchor.z);
                                teleportWithMount(safe.x, safe.y, safe.z, true);
                            }
                        }
                    }
                }
            }
        }

        if (usesGroundArmyMovement() && armyAge % 20 == 0) {
            LivingEntity tgt = getTarget();
            if (tgt != null && tgt.isAlive()) {
                AbstractArmyCommander cmd = getCommander();
                if (cmd != null && cmd.isAlive()) {
                    double maxD = CombatConfig.maxCombatDistance;
                    // Beyond CombatConfig.maxCombatDistance from a living commander, the unit
                    // first tries routeBackTo and teleports only if that fails and it is stuck
                    // enough.
                    if (distanceToSqr(cmd) > maxD * maxD && !routeBackTo(cmd)
                            && isStuckEnoughToTeleport()) {
                        // 最后兜底：离指挥官过远又回不去且卡死，传送到指挥官附近 2~5 格
                        double angle = getRandom().nextDouble() * Math.PI * 2;
                        // Lands 2 to 5 blocks from the commander at a random angle, at the
                        // commander's height.
                        double offset = 2.0 + getRandom().nextDouble() * 3.0;
                        teleportWithMount(
                                cmd.getX() + Math.cos(angle) * offset, cmd.getY(),
                                cmd.getZ() + Math.sin(angle) * offset, true);
                    }
                }
            }
        }

        EquipmentTier next = getTier().getNext();
        // A tier is reached at GeneralConfig.tierUpgradeBaseTicks times its ordinal; with a base
        // of 1000, TIER_2 comes at armyAge 2000. canAutoUpgrade rules out fixed-tier units and, by
        // config, player units.
        if (next != null && armyAge >= tierUpgradeTicks(next) && canAutoUpgrade()) {
            upgradeTo(next);
        }

        tickRegen();
    }

    // ── Hatred helpers ────────────────────────────────────────────────────

    /** 仇恨列表里选"距自己近 + 少许抖动"的一个，避免全军同时打最近那只。 */
    @Nullable
    private LivingEntity pickHatredTarget(AbstractArmyCommander commander) {
        // Each living, attackable entry's squared distance is scaled by a random 0.9 to 1.1, so
        // entries at 100 and 105 can swap order and nearby soldiers spread over several targets.
        java.util.List<LivingEntity> hatred = commander.getHatredList();
        if (hatred.isEmpty()) return null;
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : hatred) {
            if (e == this || !e.isAlive() || !canAttack(e)) continue;
            double d = e.distanceToSqr(this);
            d *= 0.9 + getRandom().nextDouble() * 0.2;
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // ── Hard station ───────────────────────────────────────────

    /**
     * 硬站桩：当前目标不被岗位允许攻击时，放弃追击并返回岗位。
     */
    private void enforceHardStationAnchor() {
        // Only acts on a live target that the hard-station rule forbids.
        LivingEntity t = getTarget();
        if (t == null || !t.isAlive()) {
            return;
        }
        if (!allowsHardStationAttack(t)) {
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info(
                        "[HARD-STATION] t={} unit={} target={} action=return_to_station",
                        tickCount,
                        getUUID().toString().substring(0, 8),
                        t.getUUID().toString().substring(0, 8));
            }
            abandonHardStationChase();
        }
    }

    private boolean allowsHardStationAttack(LivingEntity target) {
        // Attacks are unrestricted unless the unit is hard stationed and its owner's state can be
        // found.
        if (target == null || !isHardStationed()) {
            return true;
        }
        Player owner = getCommanderPlayer();
        if (owner == null) {
            return true;
        }
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) {
            return true;
        }
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        return PlayerCommandState.allowsHardStationTarget(this, ss.getFormationAnchor(), target.position());
    }

    /**
     * Drops target, attacker, routes and probe memo, leaves the slot flag false so formation logic
     * walks back, and halts the mover and the rider.
     */
    private void abandonHardStationChase() {
        setTarget(null);
        setLastHurtByMob(null);
        clearRoute();
        clearMarchRoute();
        clearReachProbeMemo();
        setAtFormationSlot(false);
        resetStuckTracking();
        Mob mover = getVehicle() instanceof Mob mount ? mount : this;
        AiNavUtil.haltMovement(mover);
        if (mover != this) {
            AiNavUtil.stopMovementInput(this);
        }
    }

    // ── 锚点牵引：越出锚点范围时放弃域外目标并返回锚点 ──
    private void enforceAnchorLeash() {
        // Unbound anchors impose nothing.
        if (!anchor.isBound()) return;
        // 袭击锚点：每 100 tick 检查一次，袭击已不存在则移除自身。
        if (anchor.isRaid() && tickCount % 100 == 0
                && level() instanceof ServerLevel sl
                && sl.getRaidAt(anchor.getPos()) == null) {
            discard();
            return;
        }
        // 和平期不做牵引
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return;
        // 锚点范围外的目标视作无效
        LivingEntity t = getTarget();
        // Targets outside the anchor are dropped even while the unit itself is inside.
        if (t != null && !anchor.contains(t.position())) setTarget(null);
        double r  = anchor.radius();
        double d2 = anchor.distanceSqr(this);
        if (d2 <= r * r) return;                  // 范围内

        if (isFollowingRoute()) clearRoute();
        if (isFollowingMarchRoute()) clearMarchRoute();
        // Out of range, routes are dropped every tick, but a return move is issued only every 20
        // ticks.
        if (--anchorLeashCooldown > 0) return;
        anchorLeashCooldown = 20;

        double hard = r + 16.0;                    // 超出范围 16 格以上
        // More than 16 blocks beyond the radius and stuck: random teleport close to the anchor;
        // otherwise walk to a random point within the anchor.
        if (d2 > hard * hard && isStuckEnoughToTeleport()) {
            // 远且卡死：随机传送回锚点附近
            Vec3 back = anchor.randomPointNear(getRandom(), 0.4);
            randomTeleport(back.x, back.y, back.z, false);
            AiNavUtil.stopMovementInput(this);
        } else {
            // 否则寻路走回锚点范围内的随机点
            Vec3 back = anchor.randomPointNear(getRandom(), 0.7);
            getNavigation().moveTo(back.x, back.y, back.z, 1.0);
        }
    }

    // ── Separation ────────────────────────────────────────────────────────

    /**
     * Push apart from same-army infantry within 1.0 block horizontally.
     * Strength ramps 0 → 1 as the gap shrinks.
     */
    private void applySeparation() {
        // Riders and units in narrow passages are skipped, since pushing there would block the
        // passage.
        if (isPassenger()) return;
        // 窄道内不做分离推挤
        if (AiNavUtil.isNarrowPassage(level(), blockPosition())) return;
        final double RADIUS = 1.0;
        AABB box = getBoundingBox().inflate(RADIUS, 0.5, RADIUS);
        // Only same-army infantry within 1 block horizontally and half a block vertically count.
        java.util.List<AbstractArmySoldier> nearby = level().getEntitiesOfClass(
                AbstractArmySoldier.class, box,
                s -> s != this && s.isAlive() && isSameArmy(s) && !s.isPassenger());
        if (nearby.isEmpty()) return;

        double pushX = 0, pushZ = 0;
        int count = 0;
        for (AbstractArmySoldier other : nearby) {
            double dx = getX() - other.getX();
            double dz = getZ() - other.getZ();
            double dSqr = dx * dx + dz * dz;
            // Units standing exactly on each other get a random tiny offset so the push has a
            // direction.
            if (dSqr < 1e-6) {
                // Random scatter if exactly on top of one another
                double a = getRandom().nextDouble() * Math.PI * 2;
                dx = Math.cos(a) * 0.01; dz = Math.sin(a) * 0.01;
                dSqr = 1e-4;
            }
            if (dSqr >= RADIUS * RADIUS) continue;
            double d = Math.sqrt(dSqr);
            // Strength falls off linearly: a neighbour 0.5 blocks away gives 0.5, and after
            // averaging over neighbours the push adds 0.06 times that, here 0.03 blocks per tick.
            double strength = (RADIUS - d) / RADIUS;   // 0 at edge, 1 at overlap
            pushX += (dx / d) * strength;
            pushZ += (dz / d) * strength;
            count++;
        }
        if (count == 0) return;
        pushX /= count; pushZ /= count;

        final double speed = 0.06;
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x + pushX * speed, dm.y, dm.z + pushZ * speed);
        this.hasImpulse = true;
    }

    // ── Tier auto-upgrade ─────────────────────────────────────────────────

    private boolean canAutoUpgrade() {
        // Fixed-tier units never upgrade; player units only when the config allows it.
        if (hasFixedTier()) return false;
        if (isPlayerArmy()) return GeneralConfig.playerSoldierTierUpgrade;
        return true;
    }

    // ── Teleport helpers ──────────────────────────────────────────────────

    /**
     * 脚下、身体中部或头部任一格的方块会造成窒息时返回 true。
     */
    private boolean suffocating(LivingEntity e) {
        // Samples the blocks at the feet, at half height and at eye height.
        BlockPos feet = e.blockPosition();
        BlockPos middle = BlockPos.containing(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        BlockPos head = BlockPos.containing(e.getX(), e.getEyeY(), e.getZ());

        return level().getBlockState(feet).isSuffocating(level(), feet)
                || level().getBlockState(middle).isSuffocating(level(), middle)
                || level().getBlockState(head).isSuffocating(level(), head);
    }

    /**
     * Clears all stuck counters and moves every baseline to the current position, so the next
     * check starts fresh.
     */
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

    /**
     * Every 10 ticks a commanded player unit near its owner in the same level keeps its chunk
     * loaded; near means within simulation distance times 16 plus 48 blocks, so 208 blocks at a
     * simulation distance of 10.
     */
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

    /**
     * Sums travel every tick, but evaluates only every 40 ticks. After exemptions it measures
     * progress toward the current goal (or the leader), probes for a path when stalled, and
     * escalates from door opening and side-steps to dismounting, giving up the target and
     * teleporting.
     */
    private void tickStuckCheck() {
        Entity traveller = (getVehicle() != null) ? getVehicle() : this;
        double stepX = traveller.getX() - lastTravelX;
        double stepZ = traveller.getZ() - lastTravelZ;
        double stepDist = Math.sqrt(stepX * stepX + stepZ * stepZ);
        // Steps of 4 blocks or more are teleports, not walking, and are left out of the travel
        // sum.
        if (stepDist < 4.0) {
            traveledSinceCheck += stepDist;
        }
        lastTravelX = traveller.getX();
        lastTravelZ = traveller.getZ();

        if (++stuckCheckTimer < 40) return;
        stuckCheckTimer = 0;

        // Volleys, formation slots, free roaming and hard-stationed ranged units are never treated
        // as stuck.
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

        // Suffocation in the rider or its mount teleports to safety at once.
        boolean suff = suffocating(this) || (getVehicle() instanceof LivingEntity mount && suffocating(mount));
        if (suff) {
            teleportToSafety();
            resetStuckTracking();
            return;
        }

        LivingEntity combatTarget = getTarget();
        // A unit that can hit its target from where it stands is not stuck.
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
            // Goals within 2 blocks (squared 4) and leaders within 5 blocks (squared 25) need no
            // movement.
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

        // Standing still is fine when there is no path and no reason to move.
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
        // Uses the larger of rider and mount displacement, since the rider's own position can lag
        // the horse.
        double movedSq = Math.max(riderMovedSq, mountMovedSq);
        boolean stuck = false;

        // With a goal, less than 1 block of progress over 40 ticks is stuck; without one, moving
        // less than 0.4 blocks (squared 0.16) is.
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

        // Under 2 blocks travelled in 40 ticks means the unit is physically blocked rather than
        // walking in circles.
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
            // March routes handle their own pathing, so probe failures do not count while one is
            // followed.
            if (isFollowingMarchRoute()) {
                noPathAccumTicks = 0;
            } else if (pathKnown && !pathExists) {
                noPathAccumTicks += 80;
                // Three failed probes (80, 160, 240) pass 200: the target is blacklisted and the
                // unit teleports.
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
            // A stuck rider first tries a terrain dismount, then dismounts outright after 120
            // stuck ticks unless on a slot or on a march route.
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

            // Side-steps are tried between 60 and 300 stuck ticks.
            if (stuckAccumTicks >= 60 && stuckAccumTicks < 300) {
                trySideStep();
            }
            LivingEntity combat = getTarget();
            // After 200 stuck ticks with no path found in recent probes, a target still without a
            // path is blacklisted and the unit teleports.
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
            // 400 stuck ticks teleports regardless of target.
            if (stuckAccumTicks >= 400) {
                teleportToSafety();
                resetStuckTracking();
                return;
            }
            // Long wandering without progress drops the waypoint route so a fresh one is planned.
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

        // New baselines for the next 40-tick window.
        lastStuckX = getX();
        lastStuckY = getY();
        lastStuckZ = getZ();
        lastTargetDistSq = currentDistSq;
        traveledSinceCheck = 0.0;
    }

    public boolean canCurrentlyAttack(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        // A hit or shot within the last 100 ticks counts as able to attack without a spatial
        // check.
        if (tickCount - lastAttackSuccessTick <= 100) {
            return true;
        }
        return canAttackSpatially(target);
    }

    /**
     * Melee and dual roles need distance within reach plus 1.5 blocks, vertical reach and a melee
     * line of sight; on foot that is 3.9 blocks, squared 15.21. Dual units that fail it fall
     * through to the ranged check, archers and gunners need range plus 4 and a clear shot,
     * throwers 30 blocks, mages 23 blocks with body line of sight.
     */
    private boolean canAttackSpatially(LivingEntity target) {
        double distSq = this.distanceToSqr(target);
        // Range uses the soldier type's cavalry flag, while melee reach uses whether the unit is
        // actually riding.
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

        // An active or planning march route, or a cached unexpired route for the same target,
        // counts as success without replanning.
        if (this.marchRoute.isFollowing() || this.marchRoute.isPlanning()) return true;

        if (!this.routePoints.isEmpty()
                && this.routeTargetId != null
                && this.routeTargetId.equals(target.getUUID())
                && this.tickCount <= this.routeExpireTick) {
            return true;
        }

        // Throttled mode backs off per target: the delay starts at 8 ticks and doubles after each
        // real failure up to 120 (8, 16, 32, 64, 120), resets on success or a new target, and is
        // not raised when the attempt was deferred for budget.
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
        // Reachability checks bypass the throttle.
        return tryReplanRouteTo(target, onlyIfReachable);
    }

    /**
     * Tries progressively heavier plans, each behind a shared budget: direct navigation,
     * navigation with a raised follow range, a combat march route for melee, up to two ring points
     * around the target, and finally RoutePlanner for reachability checks or non-melee roles. The
     * follow range and the node multiplier are always restored.
     */
    private boolean tryReplanRouteTo(LivingEntity target, boolean onlyIfReachable) {
        if (target == null || !target.isAlive()) return false;
        Mob mover = (this.getVehicle() instanceof Mob mount) ? mount : this;
        PathNavigation nav = mover.getNavigation();
        // A missing budget slot marks the attempt as deferred, which callers read to avoid
        // treating it as a real failure.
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
                // The follow range is raised to at least the army follow range for the longer
                // searches only.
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
            // Eight points 1.5 blocks around the target, but only the first two with ground are
            // tried.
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
                // Search radius is the distance plus 24 blocks, capped at 96: a target 40 blocks
                // away gives 64.
                double planRadius = Math.min(96.0, Math.sqrt(this.distanceToSqr(target)) + 24.0);
                boolean mounted = this.getVehicle() instanceof WarHorseEntity;
                double extraHeight = mounted ? 0.8 : 0.0;
                List<BlockPos> favored = (this.routeTargetId != null && this.routeTargetId.equals(target.getUUID()))
                        ? this.lastRoutePoints : null;
                RoutePlanner.Result planned = RoutePlanner.plan(this.level(), mover, target.position(),
                        goalRadius, planRadius, 4_200, extraHeight, favored);

                // When a mounted plan fails, a foot plan is tried; if it reaches the goal or ends
                // over a block closer, the rider dismounts and the foot plan is used.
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

                // Routes need at least two points; reachability checks also need the planner to
                // report reaching the goal.
                if (planned != null && planned.points().size() >= 2 && (!onlyIfReachable || planned.reachedGoal())) {
                    this.startRoute(planned.points(), target, planned.reachedGoal());
                    return true;
                }
            }
            if (onlyIfReachable) return false;
            // Plain navigation is the last resort and counts as success whenever a path object was
            // made.
            return nav.moveTo(target, speed);
        } finally {
            if (followAttr != null) {
                followAttr.setBaseValue(originalFollow);
            }
            nav.resetMaxVisitedNodesMultiplier();
        }
    }

    private static double routeEndDistance(RoutePlanner.Result route, LivingEntity target) {
        // An empty or missing route ranks as infinitely far, so any real route beats it.
        if (route == null || route.points().isEmpty()) return Double.MAX_VALUE;
        BlockPos end = route.points().get(route.points().size() - 1);
        return Math.sqrt(end.distToCenterSqr(target.getX(), target.getY(), target.getZ()));
    }

    /**
     * Melee and dual units aim to stop just inside reach plus 0.5 (2.9 blocks on foot); mages
     * within 6 blocks; others within 10.
     */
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
        // Probes a path up to 128 for the block containing the point, using the mount when riding.
        return PathProbe.canReach(mover, BlockPos.containing(target), 128);
    }

    /**
     * Cheapest answers first: an active reaching route, the blacklist, the negative memo, a direct
     * probe, and finally a reachability replan. A failed replan is memoised for 200 ticks only
     * when nothing in it was deferred, so budget misses are retried.
     */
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

    /**
     * True only for a conclusive answer: blacklisted, or a replan that failed without any deferral
     * and without starting a march route.
     */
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
        // A blacklist entry expires 600 ticks after it is set.
        return target != null
                && this.unreachableTargetId != null
                && this.unreachableTargetId.equals(target.getUUID())
                && this.tickCount < this.unreachableTargetUntil;
    }

    public boolean isFollowingMarchTowards(Vec3 target) {
        return this.marchRoute.isFollowingTowards(target);
    }

    /**
     * Target, manual point, active order point, formation slot or anchor when stationed, own
     * position when free, then leader; the unit's own position is the fallback.
     */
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

    /**
     * 移动诊断日志：仅在 {@link GeneralConfig#debugMovementLog} 开启时每 20 tick 输出一次。
     */
    private void logMovementDiag() {
        // Skipped when a formation goal is running, so only units moving on their own are logged.
        if (!GeneralConfig.debugMovementLog) {
            return;
        }
        if (tickCount % 20 != 0) {
            return;
        }
        // 只记录玩家军队或有手动移动目标的单位
        if (!isPlayerArmy() && getManualMoveTarget() == null) {
            return;
        }
        // FormationGoal 运行时不输出
        boolean formationLogged = goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.isRunning() && g.getGoal() instanceof com.sytedor.monster_conquest.ai.soldier.FormationGoal);
        if (formationLogged) {
            return;
        }

        net.minecraft.world.entity.Mob mover = getVehicle() instanceof net.minecraft.world.entity.Mob m ? m : this;
        net.minecraft.world.entity.ai.navigation.PathNavigation nav = mover.getNavigation();
        net.minecraft.world.phys.Vec3 dm = mover.getDeltaMovement();
        String pathTarget = nav.getPath() == null ? "null" : nav.getPath().getTarget().toString();
        String nextNode = nav.getPath() == null || nav.getPath().isDone()
                ? "-"
                : nav.getPath().getNextNodePos().toString();
        String locked = getVehicle() instanceof WarHorseEntity horse && horse.getLockedYaw() != null
                ? String.format(java.util.Locale.ROOT, "%.1f", horse.getLockedYaw())
                : "-";
        LivingEntity combat = getTarget();
        Vec3 manual = getManualMoveTarget();
        String goals = goalSelector.getAvailableGoals().stream()
                .filter(g -> g.isRunning())
                .map(g -> g.getGoal().getClass().getSimpleName())
                .collect(java.util.stream.Collectors.joining(","));
        String squadMove = "-";
        net.minecraft.world.entity.player.Player owner = getCommanderPlayer();
        if (owner != null) {
            com.sytedor.monster_conquest.player.PlayerCommandState ownerState = com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(owner.getUUID());
            if (ownerState != null) {
                squadMove = com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(this, ownerState).getMovement().name();
            }
        }
        Monster_conquest.LOGGER.info(
                "[MOVE-DIAG] t={} unit={} id={} pos=({},{},{}) rot={} mounted={} commanded={} free={} atSlot={} "
                        + "combatTarget={} manual={} route={} navDone={} path={} next={} "
                        + "wanted=({},{},{}) riderWanted=({},{},{}) delta=({},{},{}) lockedYaw={} ground={} noAi={} squadMove={} goals=[{}]",
                tickCount,
                getType().toShortString(),
                getUUID().toString().substring(0, 8),
                fmtDiag(getX()), fmtDiag(getY()), fmtDiag(getZ()), fmtDiag(getYRot()),
                isPassenger(), isPlayerCommanded(), isFreeRoaming(), isAtFormationSlot(),
                combat == null ? "-" : combat.getType().toShortString(),
                manual == null ? "-" : "(" + fmtDiag(manual.x) + "," + fmtDiag(manual.y) + "," + fmtDiag(manual.z) + ")",
                isFollowingMarchRoute(), nav.isDone(), pathTarget, nextNode,
                fmtDiag(mover.getMoveControl().getWantedX()),
                fmtDiag(mover.getMoveControl().getWantedY()),
                fmtDiag(mover.getMoveControl().getWantedZ()),
                fmtDiag(getMoveControl().getWantedX()),
                fmtDiag(getMoveControl().getWantedY()),
                fmtDiag(getMoveControl().getWantedZ()),
                fmtDiag(dm.x), fmtDiag(dm.y), fmtDiag(dm.z),
                locked, mover.onGround(), mover.isNoAi(), squadMove, goals
        );
    }

    /** 格式化 {@code [MOVE-DIAG]} 数值，保留两位小数。 */
    private static String fmtDiag(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Record a target that our chosen route cannot physically reach.
     * The target is blacklisted for 600 ticks.
     */
    public void markTargetUnreachable(LivingEntity target) {
        // One slot only: marking a second target overwrites the first.
        if (target == null) return;
        unreachableTargetId = target.getUUID();
        unreachableTargetUntil = this.tickCount + 600; // 30 seconds
    }

    /**
     * Samples random nearby columns (up to radius 10, up to 16 blocks above) for a safe standing spot
     * with 5 blocks of open air above and a clear line from the unit's mid-height.
     * Returns null when nothing qualifies or the level is not a server level.
     */
    @Nullable
    private Vec3 findEscapeSpot() {
        // Each of 24 samples scans its column from 16 blocks above down to just above the current
        // height, so the highest qualifying spot in a column is taken first.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        int baseX = (int) Math.floor(getX());
        int baseY = (int) Math.floor(getY());
        int baseZ = (int) Math.floor(getZ());
        net.minecraft.util.RandomSource random = getRandom();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 1.0 + random.nextDouble() * 9.0;
            int x = baseX + (int) Math.round(Math.cos(angle) * dist);
            int z = baseZ + (int) Math.round(Math.sin(angle) * dist);
            for (int y = baseY + 16; y > baseY; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!isSafeStandingSpot(pos)) continue;
                boolean sky = true;
                for (int i = 1; i <= 5; i++) {
                    if (!level().isEmptyBlock(pos.above(i))) { sky = false; break; }
                }
                if (!sky) continue;
                Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                if (!com.sytedor.monster_conquest.ai.nav.AiNavUtil.hasClearLine(level(),
                        position().add(0.0, getBbHeight() * 0.5, 0.0), candidate)) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * 返回指挥官身边：可直接寻路时直接移动；否则规划路由，
     * 规划被延后时也返回 true。
     */
    private boolean routeBackTo(AbstractArmyCommander commander) {
        // Returns true when it moved directly, planned a route, or planning was deferred; false
        // only when a route was refused or was planned toward the same commander less than 40
        // ticks ago.
        if (commander == null) {
            return false;
        }
        // 先清除旧路由
        if (isFollowingRoute()) {
            clearRoute();
        }
        if (isFollowingMarchRoute()) {
            // The march route is released rather than cleared.
            releaseMarchRoute();
        }

        if (hasReachablePathTo(commander.position())) {
            net.minecraft.world.entity.Mob mover = getVehicle() instanceof net.minecraft.world.entity.Mob mount ? mount : this;
            mover.getNavigation().moveTo(commander, 1.0);
            return true;
        }

        // 同一指挥官 40 tick 内不重复规划
        boolean sameLeader = commander.getUUID().equals(lastLeashRouteTargetId);
        if (sameLeader && tickCount - lastLeashRouteTick < 40) {
            return false;
        }
        lastLeashRouteTargetId = commander.getUUID();
        lastLeashRouteTick = tickCount;

        boolean planned = replanRouteTo(commander, true);
        if (!planned && (marchRoute.isStartDeferred()
                || RoutePlanner.wasLastCallDeferred()
                || AiNavUtil.wasLastHeavyAttemptDeferred())) {
            return true;
        }
        return planned;
    }

    /**
     * Teleport readiness check: true after 200 accumulated stuck ticks.
     */
    protected boolean isStuckEnoughToTeleport() {
        // 200 stuck ticks is five consecutive stuck checks.
        return stuckAccumTicks >= 200;
    }

    // ===== 仇恨 =====


    /**
     * 通过 ThreatDispatcher 传播对目标的仇恨，并通知存活的指挥官。
     */
    public void refreshHatredOf(LivingEntity target) {
        // Friendly targets are ignored, and the commander is told only if it is alive.
        if (target == null || !target.isAlive() || level().isClientSide) return;
        // 友方不记仇恨
        if (isFactionOrArmyFriendly(target)) return;
        com.sytedor.monster_conquest.army.threat.ThreatDispatcher.propagate(this, target);
        AbstractArmyCommander po = getCommander();
        if (po != null && po.isAlive()) po.markAsHatred(target);
    }

    /**
     * 指挥攻击：在 durationTicks 内将指定实体作为攻击目标。
     */
    public void commandAttackTarget(LivingEntity target, int durationTicks) {
        if (target == null || !target.isAlive()) {
            clearCommandedAttackTarget();
            return;
        }
        commandedAttackTargetId = target.getUUID();
        // Lasts at least one tick; the patrol leash is bypassed for the same time so setTarget
        // accepts a target outside the route.
        commandedAttackTargetUntil = this.tickCount + Math.max(1, durationTicks);
        allowPatrolLeashBypass(Math.max(1, durationTicks));
        setTarget(target);
    }

    @Nullable
    public UUID getCommandedAttackTargetId() {
        // Returns null once the order has expired, even before tickCommandedAttackTarget clears
        // it.
        return commandedAttackTargetUntil >= this.tickCount ? commandedAttackTargetId : null;
    }

    public boolean isCommandedAttackTarget(@Nullable LivingEntity target) {
        if (target == null || commandedAttackTargetId == null) return false;
        return commandedAttackTargetUntil >= this.tickCount
                && commandedAttackTargetId.equals(target.getUUID())
                && target.isAlive()
                && !target.isRemoved();
    }

    public void clearCommandedAttackTarget() {
        commandedAttackTargetId = null;
        commandedAttackTargetUntil = 0;
    }

    /**
     * Expired orders are cleared every 20 army ticks.
     */
    private void tickCommandedAttackTarget() {
        if (commandedAttackTargetId != null && commandedAttackTargetUntil < this.tickCount) {
            clearCommandedAttackTarget();
        }
    }

    /**
     * 被攻击时记录个人仇恨：战马的攻击记在骑手身上，
     * 目标经 ThreatDispatcher 扩展后逐个记录。
     */
    public void markPersonalHatred(LivingEntity attacker) {
        // A horse attacker is replaced by its rider, and a riderless horse is ignored. Each entity
        // from expandSummonThreatTargets gets its own entry, which runs only on server levels.
        if (attacker == null || attacker == this || level().isClientSide) return;
        // 和平模式不记仇恨
        if (PeacefulUtil.isPeaceful(this)) return;

        // 战马：改记骑手，无骑手则忽略
        if (attacker instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof LivingEntity livingRider) {
                attacker = livingRider;
            } else {
                return;
            }
        }
        // 友方不记仇恨
        if (isFactionOrArmyFriendly(attacker)) {
            return;
        }
        if (!attacker.isAlive() || attacker.isRemoved()) return;
        if (attacker instanceof net.minecraft.world.entity.player.Player p
                && (p.isCreative() || p.isSpectator())) {
            return;
        }
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            java.util.List<LivingEntity> threats =
                    com.sytedor.monster_conquest.army.threat.ThreatDispatcher.expandSummonThreatTargets(attacker, sl);
            for (LivingEntity enemy : threats) {
                markPersonalHatredEntry(enemy);
            }
        }
    }

    /** 记录单个个人仇恨条目。 */
    private void markPersonalHatredEntry(LivingEntity attacker) {
        // At 32 entries, a new attacker evicts the entry with the earliest expiry; an existing
        // attacker just gets a fresh entry.
        if (attacker == null || attacker == this
                || !attacker.isAlive() || attacker.isRemoved()) return;
        if (isFactionOrArmyFriendly(attacker)) return;
        if (attacker instanceof net.minecraft.world.entity.player.Player p
                && (p.isCreative() || p.isSpectator())) {
            return;
        }
        java.util.UUID id = attacker.getUUID();
        // 已满 32 条时移除最早过期的条目
        if (!personalHatred.containsKey(id) && personalHatred.size() >= 32) {
            java.util.UUID oldest = null;
            int earliestExpiry = Integer.MAX_VALUE;
            for (java.util.Map.Entry<java.util.UUID, PersonalHatredEntry> e : personalHatred.entrySet()) {
                if (e.getValue().expiryTick < earliestExpiry) {
                    earliestExpiry = e.getValue().expiryTick;
                    oldest = e.getKey();
                }
            }
            if (oldest != null) personalHatred.remove(oldest);
        }
        // Hatred lasts at least 1200 ticks even if the configured threat duration is shorter.
        int ttl = Math.max(GeneralConfig.threatDuration, 1200);
        PersonalHatredEntry entry = new PersonalHatredEntry(attacker, tickCount + ttl);
        personalHatred.put(id, entry);
    }

    public void clearPersonalHatred() {
        personalHatred.clear();
    }

    /** 清除失效、友方、创造/旁观玩家或已过期的条目。 */
    private void tickPersonalHatred() {
        // Runs every 20 army ticks and removes dead, removed, friendly, creative or spectator and
        // expired entries.
        if (personalHatred.isEmpty()) return;
        personalHatred.entrySet().removeIf(e -> {
            PersonalHatredEntry h = e.getValue();
            if (h.entity == null || !h.entity.isAlive() || h.entity.isRemoved()) return true;
            if (isFactionOrArmyFriendly(h.entity)) return true;
            if (h.entity instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator())) return true;
            return h.expiryTick < tickCount;
        });
    }

    /** 返回当前仍有效的个人仇恨实体列表。 */
    public java.util.List<LivingEntity> getPersonalHatredList() {
        // Applies the same filters on the fly, so results are valid between cleanups.
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        for (PersonalHatredEntry h : personalHatred.values()) {
            if (h.entity == null || !h.entity.isAlive() || h.entity.isRemoved()) continue;
            if (h.expiryTick < tickCount) continue;
            if (isFactionOrArmyFriendly(h.entity)) continue;
            out.add(h.entity);
        }
        return out;
    }

    /** 判断目标是否为有效的个人仇恨目标。 */
    public boolean isPersonalHatredTarget(@Nullable LivingEntity target) {
        if (target == null) return false;
        PersonalHatredEntry h = personalHatred.get(target.getUUID());
        return h != null
                && h.expiryTick >= tickCount
                && h.entity != null
                && h.entity.isAlive()
                && !h.entity.isRemoved()
                && !isFactionOrArmyFriendly(h.entity);
    }

    /**
     * 在 range 范围内选取最近的、未被拉黑且可攻击的个人仇恨目标。
     */
    @Nullable
    public LivingEntity pickPersonalHatredTarget(double range) {
        LivingEntity best = null;
        // Starts the best distance at range squared and uses less-or-equal, so an entry exactly at
        // range counts and ties go to the later entry.
        double bestD = range * range;
        for (PersonalHatredEntry h : personalHatred.values()) {
            LivingEntity e = h.entity;
            if (e == null || !e.isAlive() || e.isRemoved()) continue;
            if (h.expiryTick < tickCount) continue;
            if (isTargetBlacklisted(e)) continue;
            if (!canAttack(e)) continue;
            double d = distanceToSqr(e);
            if (d <= bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * 骑乘战马时每 10 tick 检查一次：马的寻路结束、卡住或无法到达目标附近时尝试因地形下马。
     */
    private void tickTerrainDismountCheck() {
        // Every 10 army ticks, while on a horse and not on a march route, checks whether the
        // horse's path has ended, the unit is stuck, or the path fails near the goal.
        if (!GeneralConfig.enableFormSwitch) return;
        if (!(getVehicle() instanceof WarHorseEntity horse)) return;
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return;
        if ((armyAge % 10) != 0) return;

        if (isForcedCavalry()) return;
        Vec3 ref = resolveCurrentGoal();
        if (ref == null) {
            // 无当前目标时以领队位置为参考
            LivingEntity leader = getLeaderEntity();
            if (leader == null) return;
            ref = leader.position();
        }

        PathNavigation horseNav = horse.getNavigation();
        // 576 is 24 blocks squared.
        boolean nearGoal = this.position().distanceToSqr(ref) <= 576.0; // ≤ 24 格
        // An active horse path with no stuck time is fine, unless the goal is near and the path
        // does not reach it.
        if (!horseNav.isDone() && stuckAccumTicks <= 0 && (!nearGoal || pathReaches(horseNav))) {
            return;
        }

        tryDismountForMountTerrain(ref);
    }

    // ===== 路由方法 =====

    private void startRoute(List<BlockPos> points, LivingEntity target, boolean reachesGoal) {
        // Replaces any previous route; the planner's first point is the start and is skipped, and
        // the rest are aimed at block centres.
        routePoints.clear();
        // 跳过第一个点（起点）
        for (int i = 1; i < points.size(); i++) {
            BlockPos p = points.get(i);
            routePoints.add(new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
        }
        lastRoutePoints = List.copyOf(points);
        routeReachesGoal = reachesGoal;
        routeTargetId = target.getUUID();
        // Routes expire 200 ticks after starting, and a zero issue tick makes tickRoute send the
        // first move at once.
        routeExpireTick = tickCount + 200;
        routeIssueTick = 0;
        routeWaypointTicks = 0;
        routeStallTicks = 0;
        routeLastDistSq = -1.0;
    }

    /**
     * lastRoutePoints and lastRoutePlanTick are left untouched.
     */
    public void clearRoute() {
        routePoints.clear();
        routeReachesGoal = false;
        routeTargetId = null;
        routeExpireTick = 0;
        routeIssueTick = 0;
        routeWaypointTicks = 0;
        routeStallTicks = 0;
        routeLastDistSq = -1.0;
    }

    // ===== 行军定点路由 =====

    /** 正在沿行军定点路由航行。 */
    public boolean isFollowingMarchRoute() {
        return marchRoute.isFollowing();
    }
    /** 正在规划行军定点路由。 */
    public boolean isMarchRoutePlanning() {
        return marchRoute.isPlanning();
    }
    /** 清空行军定点路由。 */
    public void clearMarchRoute() {
        marchRoute.clear();
    }

    /** 释放行军定点路由。 */
    public void releaseMarchRoute() {
        marchRoute.release();
    }

    /** 行军路由的启动是否被延后。 */
    public boolean isMarchRoutePlanDeferred() {
        return marchRoute.isStartDeferred();
    }

    /**
     * 启动通往目标点的行军路由（非战斗），并清除战斗路由缓存。
     */
    public boolean startMarchRouteAround(Vec3 target) {
        // The public entry clears the combat approach cache and starts a non-combat route.
        clearCombatRouteCache();
        return startMarchRouteAround(target, false);
    }

    /**
     * Uses the commander's march trail as favoured points, lets a war-horse rider dismount
     * mid-route unless cavalry is forced, and lets player units accept a partial route when over 3
     * blocks from the point or in a narrow passage. The combat flag is dropped again when nothing
     * started and nothing is planning.
     */
    private boolean startMarchRouteAround(Vec3 target, boolean combat) {
        if (target == null || level().isClientSide) return false;
        net.minecraft.world.entity.Mob mount = getVehicle() instanceof net.minecraft.world.entity.Mob m ? m : null;
        // A mount needs 0.8 blocks of extra headroom along the route.
        double extraHeight = (mount != null) ? 0.8 : 0.0;
        // 骑战马且非强制骑兵时允许路由中下马
        boolean allowDismount = (mount instanceof WarHorseEntity) && !isForcedCavalry();

        // 以指挥官的行军轨迹作为优先路径点
        List<BlockPos> favored = null;
        AbstractArmyCommander commander = getCommander();
        if (commander != null) {
            List<Vec3> trail = commander.getMarchTrail();
            if (!trail.isEmpty()) {
                List<BlockPos> list = new java.util.ArrayList<>(trail.size());
                for (Vec3 p : trail) {
                    list.add(BlockPos.containing(p));
                }
                favored = list;
            }
        }

        // 玩家军队在距离超过 3 格或处于狭窄通道时允许部分路径
        boolean allowPartial = isPlayerArmy() && (position().distanceToSqr(target) > 9.0
                || com.sytedor.monster_conquest.ai.nav.AiNavUtil.isNarrowPassage(level(), blockPosition()));
        combatMarchRoute = combat;
        boolean started = marchRoute.start(this, mount, target,
            tickCount, extraHeight, favored,
            allowDismount
                ? () -> { switchToInfantry(); terrainDismountCooldown = 120; }
                : null,
            allowPartial);
        if (!started && !marchRoute.isPlanning()) {
            combatMarchRoute = false;
        }
        return started;
    }

    /**
     * 战斗路由：朝目标的近战接近点行军。
     */
    public boolean startCombatMarchRouteAround(LivingEntity target) {
        // Caches a melee approach point, recomputed when the target changes or moves more than 4
        // blocks (squared 16) from it; with no approach spot, the target's own position is used.
        if (target == null || !target.isAlive()) return false;
        // 目标变化或移动超过 4 格时重新计算接近点
        if (combatRouteApproach == null
                || combatRouteTargetId == null
                || !combatRouteTargetId.equals(target.getUUID())
                || combatRouteApproach.distanceToSqr(target.position()) > 16.0) {
            combatRouteApproach = findMeleeApproachSpot(target);
            if (combatRouteApproach == null) {
                combatRouteApproach = target.position();
            }
            combatRouteTargetId = target.getUUID();
        }
        Vec3 approach = combatRouteApproach;
        // Planning is left to finish, and a route already heading for the approach is kept; a
        // route heading elsewhere is released and restarted.
        if (marchRoute.isPlanning()) return true;
        if (marchRoute.isFollowing()) {
            if (marchRoute.isFollowingTowards(approach)) {
                return true;
            }
            releaseMarchRoute();
        }
        boolean started = startMarchRouteAround(approach, true);
        if (!started && !marchRoute.isPlanning()) {
            return false;
        }
        combatRouteRefreshTick = this.tickCount;
        return true;
    }

    private void clearCombatRouteCache() {
        combatRouteTargetId = null;
        combatRouteApproach = null;
    }

    /** 每 tick 推进行军定点路由。 */
    private void tickMarchRoute() {
        // With no march route active, any combat flag and cache are cleared.
        if (!marchRoute.isFollowing() && !marchRoute.isPlanning()) {
            combatMarchRoute = false;
            clearCombatRouteCache();
            return;
        }
        net.minecraft.world.entity.Mob mover = getVehicle() instanceof net.minecraft.world.entity.Mob m ? m : this;
        net.minecraft.world.entity.LivingEntity target = getTarget();
        // Combat routes stop when the target dies or comes into attack reach, and refresh their
        // approach every 20 ticks.
        if (combatMarchRoute) {
            if (target == null || !target.isAlive()) {
                com.sytedor.monster_conquest.ai.nav.AiNavUtil.haltMovement(mover);
                if (mover != this) {
                    com.sytedor.monster_conquest.ai.nav.AiNavUtil.stopMovementInput(this);
                }
                releaseMarchRoute();
                combatMarchRoute = false;
                clearCombatRouteCache();
                return;
            }
            if (canAttackSpatially(target)) {
                mover.getNavigation().stop();
                if (mover != this) {
                    com.sytedor.monster_conquest.ai.nav.AiNavUtil.stopMovementInput(this);
                }
                releaseMarchRoute();
                combatMarchRoute = false;
                clearCombatRouteCache();
                return;
            }
            if (tickCount - combatRouteRefreshTick >= 20) {
                combatRouteRefreshTick = tickCount;
                startCombatMarchRouteAround(target);
            }
            marchRoute.tick(mover, tickCount, false);
            if (!marchRoute.isFollowing() && !marchRoute.isPlanning()) {
                combatMarchRoute = false;
                clearCombatRouteCache();
            }
            return;
        }
        // Non-combat routes also get told whether a live target exists.
        marchRoute.tick(mover, tickCount, target != null && target.isAlive());
    }

    /**
     * route waypoint 추종 처리 - 적 위치가 아니라 route waypoint 를 따라 이동한다.
     * 탈것(Mob)에 타고 있으면 그쪽의 navigation 을 사용한다.
     * 1) target 소멸/변경/만료 -> 라우트 종료
     * 2) 공격 가능 위치 진입 -> 라우트 종료
     * 3) waypoint 도달/타임아웃 -> 다음 waypoint 전환 */
    private void tickRoute() {
        if (routePoints.isEmpty()) {
            return;
        }
        LivingEntity target = this.getTarget();
        // The route ends when the target dies or changes, or the route expires.
        if (target == null || !target.isAlive() || routeTargetId == null || !routeTargetId.equals(target.getUUID()) || this.tickCount > routeExpireTick) {
            clearRoute();
            return;
        }
        // Once the unit can attack from where it stands, the route is no longer needed.
        if (canAttackSpatially(target)) {
            clearRoute();
            return;
        }
        Mob mover = this.getVehicle() instanceof Mob m ? m : this;
        PathNavigation nav = mover.getNavigation();
        /* 남은 waypoint 가 없으면 라우트 종료. */
        Vec3 wp = routePoints.peekFirst();
        if (wp == null) {
            clearRoute();
            return;
        }
        double dsq = mover.position().distanceToSqr(wp);
        // Reaching within 2 blocks (squared 4) or spending more than 80 ticks on a waypoint moves
        // on to the next one.
        if (dsq < 4.0 || ++routeWaypointTicks > 80) {
            routePoints.pollFirst();
            routeWaypointTicks = 0;
            /* 다음 waypoint 로 넘어가면 정체 추적도 리셋. */
            routeStallTicks = 0;
            routeLastDistSq = -1.0;
            wp = routePoints.peekFirst();
            if (wp == null) {
                clearRoute();
                return;
            }
            dsq = mover.position().distanceToSqr(wp);
        }
        /* 정체 감지: waypoint 까지 거리가 60틱 넘게 줄지 않으면 라우트를 포기한다. */
        if (routeLastDistSq > 0 && dsq > routeLastDistSq - 0.05) {
            if (++routeStallTicks > 60) {
                clearRoute();
                return;
            }
        } else {
            routeStallTicks = 0;
        }
        routeLastDistSq = dsq;
        /* nav 가 멈춰 있으면 5틱, 진행 중이면 20틱마다 moveTo 재발행. */
        if (this.tickCount >= routeIssueTick) {
            routeIssueTick = this.tickCount + (nav.isDone() ? 5 : 20);
            nav.moveTo(wp.x, wp.y, wp.z, 1.0D);
        }
    }

    /** nav 의 현재 경로가 목표에 도달 가능한지 여부. */
    private static boolean pathReaches(PathNavigation nav) {
        // True only when a path exists and reports it can reach its target.
        Path p = nav.getPath();
        return p != null && p.canReach();
    }

    /** 현재 이동 목표.
     *  우선 순위: 살아 있는 타겟 > 수동 이동 지점 > STATION 모드의 포메이션 앵커. 모두 없으면 null. */
    @Nullable
    private Vec3 resolveCurrentGoal() {
        // Target, manual point, then the anchor for stationed player units; null otherwise, and
        // callers then fall back to the leader.
        LivingEntity tgt = this.getTarget();
        if (tgt != null && tgt.isAlive()) {
            return tgt.position();
        }
        if (manualMoveTarget != null) {
            return manualMoveTarget;
        }
        if (this.isPlayerArmy()) {
            Player owner = this.getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
                    if (ss.getMovement() == PlayerCommandState.MovementMode.STATION && ss.getFormationAnchor() != null) {
                        return ss.getFormationAnchor();
                    }
                }
            }
        }
        return null;
    }
    /**
     * Only on the ground and only on ticks divisible by 80; the horizontal velocity is replaced by
     * 0.18 blocks per tick in a random direction.
     */
    private void trySideStep() {
        if (!this.onGround()) return;
        if (this.tickCount % 80 != 0)
            return; // 4초에 1번.
        // 임의의 수평 방향으로 살짝 밀어낸다. Y 속도는 그대로 둔다.
        double angle = this.getRandom().nextDouble() * Math.PI * 2;
        double vx = Math.cos(angle) * 0.18;
        double vz = Math.sin(angle) * 0.18;
        Vec3 dm = this.getDeltaMovement();
        this.setDeltaMovement(vx, dm.y, vz);
        this.hasImpulse = true;
    }
    /**
     * Detects a mover pressing into a wall without moving (under 0.012 blocks for 12 ticks) and
     * nudges it sideways toward the goal. A repeat at the same spot within 160 ticks escalates to
     * an 18-tick slide, or for a horse on a march route whose next point cannot hold it, drops the
     * route.
     */
    private void tickCornerUnstick() {
        Mob mover = this.getVehicle() instanceof Mob m ? m : this;
        // During a slide, navigation is stopped every tick and the slide steering replaces it.
        if (tickCount < cornerSlideUntil) {
            mover.getNavigation().stop();
            steerCornerSlide(mover);
            return;
        }
        boolean wantsToMove = !mover.getNavigation().isDone() || isFollowingMarchRoute() || getManualMoveTarget() != null;
        double hDelta = Double.isNaN(cornerWedgeLastX) ? 1.0
                : Math.sqrt((mover.getX() - cornerWedgeLastX) * (mover.getX() - cornerWedgeLastX)
                + (mover.getZ() - cornerWedgeLastZ) * (mover.getZ() - cornerWedgeLastZ));
        cornerWedgeLastX = mover.getX();
        cornerWedgeLastZ = mover.getZ();
        // Climbing, not wanting to move, or no wall contact all reset the counter.
        if (!wantsToMove || AiNavUtil.isOnClimbable(mover) || !mover.horizontalCollision) {
            cornerWedgeTicks = 0;
            return;
        }
        /* 이동 판정은 블록 좌표가 아니라 실제 좌표의 수평 변화량으로 한다. */
        if (hDelta > 0.012) {
            cornerWedgeTicks = 0;
            return;
        }
        if (++cornerWedgeTicks < 12) {
            return;
        }
        if (tickCount < cornerWedgeNextTick) {
            return;
        }
        // Attempts are at least 15 ticks apart.
        cornerWedgeNextTick = tickCount + 15;
        cornerWedgeTicks = 0;
        BlockPos goalPos = cornerGoalPos(mover);
        double goalX = goalPos == null ? 0 : goalPos.getX() + 0.5 - mover.getX();
        double goalZ = goalPos == null ? 0 : goalPos.getZ() + 0.5 - mover.getZ();
        /* 이동 방향의 좌/우 중 막히지 않았고 목표 쪽에 더 가까운 쪽을 고른다. 이동 방향을 알 수 없으면 바라보는 방향을 쓴다. */
        double fx = mover.getMoveControl().getWantedX() - mover.getX();
        double fz = mover.getMoveControl().getWantedZ() - mover.getZ();
        double flen = Math.sqrt(fx * fx + fz * fz);
        // Without a usable wanted point, the facing yaw supplies the forward direction.
        if (flen < 0.05) {
            float yawRad = mover.getYRot() * Mth.DEG_TO_RAD;
            fx = -Mth.sin(yawRad);
            fz = Mth.cos(yawRad);
            flen = 1.0;
        }
        fx /= flen;
        fz /= flen;
        int pick = -1;
        double bestDot = -Double.MAX_VALUE;
        // The two perpendiculars of the forward direction are tested 0.8 blocks out at feet and
        // head height; the open side with the larger dot product toward the goal wins.
        for (int p = 0; p < 2; p++) {
            double lx = p == 0 ? fz : -fz;
            double lz = p == 0 ? -fx : fx;
            BlockPos side = BlockPos.containing(mover.getX() + lx * 0.80, mover.getY(), mover.getZ() + lz * 0.80);
            if (mover.level().getBlockState(side).isSolid() || mover.level().getBlockState(side.above()).isSolid()) {
                continue;
            }
            double dot = lx * goalX + lz * goalZ;
            if (dot > bestDot) {
                bestDot = dot;
                pick = p;
            }
        }
        // Both sides blocked means no nudge.
        if (pick < 0) {
            return;
        }
        double lx = pick == 0 ? fz : -fz;
        double lz = pick == 0 ? -fx : fx;
        boolean sameSpot = !Double.isNaN(cornerWedgeAttemptX) && (Math.sqrt((mover.getX() - cornerWedgeAttemptX) * (mover.getX() - cornerWedgeAttemptX) + (mover.getZ() - cornerWedgeAttemptZ) * (mover.getZ() - cornerWedgeAttemptZ)) < 1.5 && tickCount - cornerWedgeAttemptTick < 160);
        cornerWedgeAttempts = sameSpot ? cornerWedgeAttempts + 1 : 1;
        cornerWedgeAttemptTick = tickCount;
        cornerWedgeAttemptX = mover.getX();
        cornerWedgeAttemptZ = mover.getZ();
        if (GeneralConfig.debugMovementLog) {
            Monster_conquest.LOGGER.info("[MOVE-UNSTICK] t={} pos=({},{},{}) side=({},{}) attempts={} escalate={}", tickCount, fmtDiag(getX()), fmtDiag(getY()), fmtDiag(getZ()), fmtDiag(lx), fmtDiag(lz), cornerWedgeAttempts, cornerWedgeAttempts >= 2);
        }
        /* 같은 자리에서 2회 이상이면 강화 수단을 쓴다. 행군 중인 말이 목표 지점에 설 수 없으면 라우트를 놓는다. */
        if (cornerWedgeAttempts >= 2) {
            if (mover instanceof WarHorseEntity && isFollowingMarchRoute() && !moveTargetFitsMount(mover)) {
                if (GeneralConfig.debugMovementLog) {
                    Monster_conquest.LOGGER.info("[MOVE-UNSTICK] t={} pos=({},{},{}) drop-route target=({},{},{})",
                            tickCount, fmtDiag(getX()), fmtDiag(getY()), fmtDiag(getZ()),
                            fmtDiag(mover.getMoveControl().getWantedX()),
                            fmtDiag(mover.getMoveControl().getWantedY()),
                            fmtDiag(mover.getMoveControl().getWantedZ()));
                }
                releaseMarchRoute();
                AiNavUtil.stopMovementInput(mover);
                resetStuckTracking();
                return;
            }
            /* nav 와 이동 입력을 멈추고 고른 측면 방향으로 18틱 동안 미끄러진다. */
            mover.getNavigation().stop();
            AiNavUtil.stopMovementInput(mover);
            cornerSlideX = lx;
            cornerSlideZ = lz;
            cornerSlideUntil = tickCount + 18;
            steerCornerSlide(mover);
        } else {
            // First attempt: a 0.2 blocks-per-tick sideways push, applied to the rider as well
            // when mounted.
            Vec3 dm = mover.getDeltaMovement();
            mover.setDeltaMovement(lx * 0.20, dm.y, lz * 0.20);
            mover.hasImpulse = true;
            if (mover != this) {
                Vec3 dm2 = this.getDeltaMovement();
                this.setDeltaMovement(lx * 0.20, dm2.y, lz * 0.20);
                this.hasImpulse = true;
            }
        }
        // The nudge restarts stuck tracking so it is not counted as lack of progress.
        resetStuckTracking();
    }

    /** 탈것의 moveControl 목표 지점에 말이 설 수 있는지 여부. */
    private boolean moveTargetFitsMount(Mob mover) {
        return AiNavUtil.mountStandFits(level(), this, mover.getMoveControl().getWantedX(), mover.getMoveControl().getWantedY(), mover.getMoveControl().getWantedZ());
    }
    private void steerCornerSlide(Mob mover) {
        // Keeps the wanted position 1.6 blocks ahead along the slide direction, for the rider too
        // when mounted.
        double tx = mover.getX() + cornerSlideX * 1.6;
        double tz = mover.getZ() + cornerSlideZ * 1.6;
        mover.getMoveControl().setWantedPosition(tx, mover.getY(), tz, 1.0);
        if (mover != this) {
            getMoveControl().setWantedPosition(tx, mover.getY(), tz, 1.0);
        }
    }

    /** 끼임 해소용 목표 위치. 진행 중인 nav 경로가 있으면 그 목표를, 없으면 resolveCurrentGoal() 을 쓴다. */
    @Nullable
    private BlockPos cornerGoalPos(Mob mover) {
        // An unfinished navigation path supplies the goal; otherwise resolveCurrentGoal, or null
        // when there is none.
        Path p = mover.getNavigation().getPath();
        if (p != null && !p.isDone()) {
            return p.getTarget();
        }
        Vec3 g = resolveCurrentGoal();
        return g == null ? null : BlockPos.containing(g);
    }

    /**
     * Non-drowned, unmounted units with their feet in water get 0.05 upward velocity whenever they
     * rise slower than 0.03, which keeps them at the surface.
     */
    protected void applyWaterFloat() {
        if (!isInWater()) return;
        if (this.isPassenger()) return;
        if (this.isDrowned()) return;
        BlockPos footPos = this.blockPosition();
        if (!this.level().getBlockState(footPos).getFluidState().is(FluidTags.WATER)) return;
        Vec3 dm = this.getDeltaMovement();
        if (dm.y < 0.03) {
            this.setDeltaMovement(dm.x, dm.y + 0.05, dm.z);
            this.hasImpulse = true;
            this.fallDistance = 0;
        }
    }

    /* ================= 드라운드 수중 이동 =================
     * 서버에서 탈것에 타지 않은 드라운드가 발 위치의 물에 있거나 climb 중이면 travelDrowned() 로 처리한다. */
    @Override
    public void travel(Vec3 input) {
        // Server-side drowned soldiers on foot swim with custom steering while their feet are in
        // water or a climb is running; everything else uses vanilla travel.
        if (!this.level().isClientSide && this.isDrowned() && !this.isPassenger()) {
            BlockPos footPos = this.blockPosition();
            boolean footInWater = this.level().getBlockState(footPos).getFluidState().is(FluidTags.WATER);
            if (footInWater || drownedClimbTicks > 0) {
                travelDrowned();
                return;
            }
        }
        super.travel(input);
    }

    /** 수면 위 첫 공기층의 Y. 발 위치 또는 그 아래 최대 4블록에서 물을 찾고, 위로 최대 8블록 올라가며 수면을 찾는다. 찾지 못하면 현재 Y + 3. */
    private double drownedSurfaceAirY() {
        // With water at the feet at y 60 reaching up to y 62, the loop stops at up = 3 and the
        // surface air is at 63. No water within 4 blocks below, or water deeper than 8 blocks
        // above, gives the current height plus 3.
        BlockPos feet = this.blockPosition();
        BlockPos waterTop = this.level().getBlockState(feet).getFluidState().is(FluidTags.WATER) ? feet : null;
        if (waterTop == null) {
            for (int down = 1; down <= 4; down++) {
                BlockPos p = feet.below(down);
                if (this.level().getBlockState(p).getFluidState().is(FluidTags.WATER)) {
                    waterTop = p;
                    break;
                }
            }
        }
        if (waterTop == null) {
            return this.getY() + 3.0;
        }
        int up;
        for (up = 1; up <= 8 && this.level().getBlockState(waterTop.above(up)).getFluidState().is(FluidTags.WATER); up++) {
        }
        if (up > 8) {
            return this.getY() + 3.0;
        }
        return waterTop.getY() + up;
    }
    /** 순항 높이 - 눈이 수면보다 0.4 아래에 오는 Y. */
    private double drownedCruiseY() {
        // Cruising keeps the eyes 0.4 blocks below the surface; floating keeps them at the
        // surface.
        return drownedSurfaceAirY() - (this.getEyeHeight() + 0.4);
    }

    /** 부유 높이 - 눈이 수면 높이에 오는 Y. */
    private double drownedFloatY() {
        return drownedSurfaceAirY() - this.getEyeHeight();
    }

    /** moveControl 의 현재 목표. 설정되지 않았거나 수평 거리가 0.8 미만 또는 48 초과면 null. */
    @Nullable
    private Vec3 liveMoveControlTarget() {
        // An all-zero wanted point is treated as unset, and targets closer than 0.8 blocks
        // (squared 0.64) or beyond 48 blocks are ignored.
        double wx = this.getMoveControl().getWantedX();
        double wy = this.getMoveControl().getWantedY();
        double wz = this.getMoveControl().getWantedZ();
        if (wx == 0 && wy == 0 && wz == 0) {
            return null;
        }
        double dx = wx - this.getX();
        double dz = wz - this.getZ();
        double d2 = dx * dx + dz * dz;
        if (d2 < 0.64 || d2 > 48.0 * 48.0) {
            return null;
        }
        return new Vec3(wx, wy, wz);
    }

    /** 대기 기준점. 지휘관이 있으면 포메이션 슬롯, 플레이어 군대면 따라갈 대상 또는 리더의 위치.
     *  FREE 모드이거나 앵커 없는 STATION 모드면 null. */
    @Nullable
    private Vec3 drownedStationPoint() {
        // A commander's formation slot comes first; player units in FREE mode or stationed without
        // an anchor have no station point.
        AbstractArmyCommander cmd = this.getCommander();
        if (cmd != null) {
            return cmd.getFormationSlot(this);
        }
        if (this.isPlayerArmy()) {
            Player owner = this.getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
                    PlayerCommandState.MovementMode movement = ss.getMovement();
                    if (movement == PlayerCommandState.MovementMode.FREE
                            || (movement == PlayerCommandState.MovementMode.STATION
                            && ss.getFormationAnchor() == null)) {
                        return null;
                    }
                }
            }
            LivingEntity ref = drownedFollowRef();
            if (ref != null) {
                return ref.position();
            }
            LivingEntity leader = this.getLeaderEntity();
            return leader == null ? null : leader.position();
        }
        return null;
    }

    /** FOLLOW/SOFT_FOLLOW 모드에서 따라갈 대상. 지정 대상이 없거나 owner 자신이면 owner, 지정 대상이 없어졌거나 죽었으면 null. */
    @Nullable
    private LivingEntity drownedFollowRef() {
        // Only FOLLOW and SOFT_FOLLOW have a follow reference; no named target, or the owner's own
        // UUID, means the owner.
        if (!this.isPlayerArmy()) {
            return null;
        }
        Player owner = this.getCommanderPlayer();
        if (owner == null) {
            return null;
        }
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) {
            return null;
        }
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        PlayerCommandState.MovementMode movement = ss.getMovement();
        if (movement != PlayerCommandState.MovementMode.FOLLOW
                && movement != PlayerCommandState.MovementMode.SOFT_FOLLOW) {
            return null;
        }
        UUID uuid = ss.getFollowTargetUuid();
        if (uuid == null || uuid.equals(owner.getUUID())) {
            return owner;
        }
        if (this.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(uuid);
            if (e instanceof LivingEntity le && le.isAlive()) {
                return le;
            }
        }
        return null;
    }

    /** 해당 지점(0.1 위)이 물 안인지 여부. */
    private boolean drownedPointWet(Vec3 point) {
        return this.level().getFluidState(BlockPos.containing(point.x, point.y + 0.1, point.z)).is(FluidTags.WATER);
    }

    /** 주변에서 올라설 수 있는 마른 땅을 찾아 육지 목표로 돌려준다. 없으면 null.
     *  목표는 최대 240틱 유지하고, 도달하지 못하면 실패 지점으로 기록한다. 새 탐색은 160~319틱 쿨다운. */
    @Nullable
    private Vec3 drownedIdleLandGoal() {
        // A land goal stays for 240 ticks; reaching it within 2 blocks on dry ground clears it,
        // timing out records it as a failure. New searches wait 160 to 319 ticks and skip spots
        // within 3 blocks of the last failure.
        if (drownedWanderGoal != null) {
            double dx = drownedWanderGoal.x - this.getX();
            double dz = drownedWanderGoal.z - this.getZ();
            if (dx * dx + dz * dz < 4.0 && !this.isInWater()) {
                /* 목표 도달. */
                drownedWanderGoal = null;
                drownedWanderFail = null;
            } else if (--drownedWanderTicks > 0) {
                return drownedWanderGoal;
            } else {
                /* 제한 시간 안에 도달하지 못함 - 실패 지점으로 기록. */
                drownedWanderFail = drownedWanderGoal;
                drownedWanderGoal = null;
            }
        }
        if (--drownedWanderCooldown > 0) {
            return null;
        }
        drownedWanderCooldown = 160 + this.getRandom().nextInt(160);
        BlockPos origin = this.blockPosition();
        double surfaceAirY = drownedSurfaceAirY();
        // At most 2000 block checks per search.
        int budget = 2000;
        /* 반경 1~14 의 사각 테두리를 안쪽부터, 높이는 +3~-2 를 탐색한다. 검사 횟수는 budget 으로 제한. */
        for (int radius = 1; radius <= 14; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the ring's border is tested, so each radius adds new columns.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = 3; dy >= -2; dy--) {
                        if (--budget <= 0) {
                            return null;
                        }
                        BlockPos p = origin.offset(dx, dy, dz);
                        if (drownedWanderFail != null && drownedWanderFail.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < 9.0) {
                            continue;
                        }
                        /* 수면보다 1블록 넘게 높은 지점은 제외. */
                        if (p.getY() > surfaceAirY + 1.0) {
                            continue;
                        }
                        // A dry two-block-high air pocket on a solid, dry floor counts as land.
                        if (this.level().getBlockState(p).isAir()
                                && this.level().getBlockState(p.above()).isAir()
                                && this.level().getBlockState(p.below()).isSolid()
                                && this.level().getFluidState(p).isEmpty()
                                && this.level().getFluidState(p.below()).isEmpty()) {
                            drownedWanderGoal = new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                            drownedWanderTicks = 240;
                            return drownedWanderGoal;
                        }
                    }
                }
            }
        }
        return null;
    }
    /** nav 경로의 다음 노드 위치. 수평 1.2블록 이내의 노드는 (최대 16개) 건너뛴다. 경로가 없거나 끝났으면 null. */
    @Nullable
    private Vec3 drownedRoutePoint() {
        // Advances the path past up to 16 nodes within 1.2 blocks horizontally, changing the
        // navigation's path as a side effect, and returns the next node's centre.
        PathNavigation nav = this.getNavigation();
        Path path = nav.getPath();
        if (path == null || nav.isDone()) {
            return null;
        }
        for (int guard = 0; guard < 16 && !path.isDone(); guard++) {
            Vec3i node = path.getNextNodePos();
            double dx = node.getX() + 0.5 - this.getX();
            double dz = node.getZ() + 0.5 - this.getZ();
            if (dx * dx + dz * dz <= 1.44) {
                path.advance();
            } else {
                break;
            }
        }
        if (path.isDone()) {
            return null;
        }
        Vec3i node = path.getNextNodePos();
        return new Vec3(node.getX() + 0.5, node.getY(), node.getZ() + 0.5);
    }

    /**
     * Chooses a steering point by priority (live target, manual point, path node, live move
     * target, current goal, station point, leader, idle land goal), detects lack of progress
     * toward dry goals, climbs submerged walls, and picks a depth; then moves the soldier directly
     * and clears fall distance.
     */
    private void travelDrowned() {
        if (drownedClimbTicks > 0) {
            drownedClimbTicks--;
        }
        double speed = getMovementSpeed();
        LivingEntity followRef = drownedFollowRef();
        Vec3 steer = null;
        boolean combatSteer = false;
        boolean routeSteer = false;
        boolean manualSteer = false;
        boolean orderSteer = false;
        boolean idleSteer = false;
        boolean holdPosition = false;
        boolean steerInWater = false;
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            steer = target.position();
            combatSteer = true;
            steerInWater = target.isInWater();
        } else {
            Vec3 manual = getManualMoveTarget();
            if (manual != null) {
                steer = manual;
                manualSteer = true;
            } else {
                steer = drownedRoutePoint();
                if (steer != null) {
                    routeSteer = true;
                } else {
                    steer = liveMoveControlTarget();
                    if (steer != null) {
                        orderSteer = true;
                    } else {
                        steer = resolveCurrentGoal();
                        if (steer != null) {
                            orderSteer = true;
                        } else if (isAtFormationSlot() && !isFreeRoaming()) {
                            Vec3 station = drownedStationPoint();
                            if (station == null) {
                                holdPosition = true;
                            } else if (drownedPointWet(station)) {
                                if (station.y < getY() - 1.5) {
                                    steer = station;
                                    orderSteer = true;
                                    steerInWater = true;
                                } else {
                                    holdPosition = true;
                                }
                            } else {
                                steer = station;
                                orderSteer = true;
                            }
                        }
                    }
                }
                if (steer == null && !holdPosition) {
                    LivingEntity leader = getLeaderEntity();
                    // Free-roaming or uncommanded player units wander to land instead of tracking
                    // the leader.
                    boolean freeRoam = isFreeRoaming() || (isPlayerArmy() && !isPlayerCommanded());
                    if (leader != null && !freeRoam) {
                        steer = leader.position();
                        steerInWater = leader.isInWater();
                    } else {
                        steer = drownedIdleLandGoal();
                        idleSteer = steer != null;
                    }
                }
            }
        }
        double vx = 0.0;
        double vy = 0.0;
        double vz = 0.0;
        if (steer != null) {
            if (!steerInWater && drownedPointWet(steer)) {
                steerInWater = true;
            }
            double dx = steer.x - getX();
            double dz = steer.z - getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            double goalDist;
            if (target != null && target.isAlive()) {
                goalDist = Math.sqrt(target.distanceToSqr(this));
            } else if (manualSteer || orderSteer) {
                goalDist = steer != null ? Math.sqrt(steer.distanceToSqr(getX(), getY(), getZ())) : horiz;
            } else {
                LivingEntity leader = getLeaderEntity();
                goalDist = leader != null ? Math.sqrt(leader.distanceToSqr(this)) : horiz;
            }
            // Stuck detection: no progress towards a dry goal first backs off and heads for shore,
            // and after a longer time teleports out.
            if (steerInWater || goalDist <= 3.0) {
                drownedStuckTicks = 0;
                drownedStuckTotalTicks = 0;
                drownedStuckLastDist = -1.0;
            } else if (drownedStuckLastDist < 0.0 || goalDist < drownedStuckLastDist - 1.0) {
                drownedStuckLastDist = goalDist;
                drownedStuckTicks = 0;
                drownedStuckTotalTicks = 0;
            } else {
                // Over 40 ticks without a block of progress: step back 0.45 blocks if there is
                // room and head for shore.
                if (++drownedStuckTicks > 40) {
                    drownedStuckTicks = 0;
                    double backX = getX() - (horiz > 0.01 ? dx / horiz : 0.0) * 0.45;
                    double backZ = getZ() - (horiz > 0.01 ? dz / horiz : 0.0) * 0.45;
                    AABB backBox = getBoundingBox().move(backX - getX(), 0.0, backZ - getZ());
                    if (level().noCollision(this, backBox)) {
                        setPos(backX, getY(), backZ);
                    }
                    drownedWanderCooldown = 0;
                    Vec3 shore = drownedIdleLandGoal();
                    if (shore != null) {
                        steer = shore;
                        combatSteer = false;
                        routeSteer = false;
                        idleSteer = true;
                        steerInWater = false;
                        dx = steer.x - getX();
                        dz = steer.z - getZ();
                        horiz = Math.sqrt(dx * dx + dz * dz);
                    }
                }
                // Over 180 ticks in total: teleport to the shore goal, or to safety when none
                // exists.
                if (++drownedStuckTotalTicks > 180) {
                    drownedStuckTotalTicks = 0;
                    drownedStuckLastDist = -1.0;
                    drownedStuckTicks = 0;
                    Vec3 shore = drownedIdleLandGoal();
                    if (shore != null) {
                        teleportWithMount(shore.x, shore.y, shore.z, true);
                    } else {
                        teleportToSafety();
                    }
                }
            }
            // Dead zones: 0.5 blocks when chasing a target, 0.3 for routes, orders and land goals,
            // 2 blocks otherwise.
            boolean moving = combatSteer ? horiz > 0.5
                : (routeSteer || idleSteer || manualSteer || orderSteer) ? horiz > 0.3
                : horiz > 2.0;
            double dirX = 0.0;
            double dirZ = 0.0;
            if (horiz > 0.01) {
                dirX = dx / horiz;
                dirZ = dz / horiz;
            }
            boolean wallAhead = false;
            boolean wallClimbable = false;
            int wallTopBlockY = -1;
            double wallSurfaceAirY = 0.0;
            if (horiz > 0.01) {
                double surfaceAirY = drownedSurfaceAirY();
                wallSurfaceAirY = surfaceAirY;
                // Probe ahead (and in all four directions when blocked) for a wall whose top lies below the water surface.
                List<double[]> probes = new ArrayList<>();
                probes.add(new double[] { dirX, dirZ });
                // When blocked, all four axis directions are probed as well as the heading.
                if (horizontalCollision) {
                    probes.add(new double[] { 0.0, 1.0 });
                    probes.add(new double[] { 0.0, -1.0 });
                    probes.add(new double[] { 1.0, 0.0 });
                    probes.add(new double[] { -1.0, 0.0 });
                }
                int scanLowY = Mth.floor(getY());
                int scanHighY = Mth.floor(getEyeY()) + 1;
                scan:
                for (double[] probe : probes) {
                    double px = probe[0];
                    double pz = probe[1];
                    if (Math.abs(px) + Math.abs(pz) < 0.01) {
                        continue;
                    }
                    for (double step = 0.4; step <= 1.0; step += 0.3) {
                        int wallX = Mth.floor(getX() + px * step);
                        int wallZ = Mth.floor(getZ() + pz * step);
                        for (int y = scanLowY; y <= scanHighY; y++) {
                            if (!level().getBlockState(new BlockPos(wallX, y, wallZ)).isSolid()) {
                                continue;
                            }
                            int baseY = Mth.floor(getY());
                            int topBlockY = -1;
                            for (int dy = 0; dy <= 8; dy++) {
                                if (level().getBlockState(new BlockPos(wallX, baseY + dy, wallZ)).isSolid()) {
                                    topBlockY = baseY + dy;
                                }
                            }
                            // A wall whose top lies at or below the surface air height can be
                            // climbed, and the climb takes the probe's direction.
                            if (topBlockY >= 0 && topBlockY <= surfaceAirY) {
                                wallAhead = true;
                                wallClimbable = true;
                                wallTopBlockY = topBlockY;
                                dirX = px;
                                dirZ = pz;
                                break scan;
                            }
                            if (!wallAhead) {
                                wallAhead = true;
                                wallTopBlockY = topBlockY;
                            }
                            break;
                        }
                    }
                }
            }
            if (GeneralConfig.debugMovementLog && tickCount % 20 == 0) {
                Monster_conquest.LOGGER.info(
                        "[SWIM-DIAG] t={} pos=({},{},{}) steer=({},{},{}) combat={} route={} manual={} idle={} horiz={} goalDist={} stuck={} stuckTotal={} wallAhead={} climbable={} wallTopBlockY={} surfaceAirY={} climbTicks={} hover={} atSlot={} hold={} feetBlock={} inWater={} navPath={}",
                        tickCount, fmtDiag(getX()), fmtDiag(getY()), fmtDiag(getZ()),
                        fmtDiag(steer.x), fmtDiag(steer.y), fmtDiag(steer.z),
                        combatSteer, routeSteer, manualSteer, idleSteer, fmtDiag(horiz), fmtDiag(goalDist),
                        drownedStuckTicks, drownedStuckTotalTicks,
                        wallAhead, wallClimbable, wallTopBlockY, fmtDiag(wallSurfaceAirY),
                        drownedClimbTicks, drownedHoverTicks, isAtFormationSlot(), holdPosition,
                        level().getBlockState(blockPosition()).getBlock().getName().getString(), isInWater(),
                        getNavigation().getPath() == null ? "null" : getNavigation().getPath().getTarget().toString());
            }
            // Climbing rises at full speed for 24 ticks, followed by 6 ticks of level swimming.
            if (wallAhead && wallClimbable) {
                vx = dirX * speed;
                vz = dirZ * speed;
                vy = speed;
                drownedClimbTicks = 24;
                drownedHoverTicks = 6;
            } else if (drownedHoverTicks > 0) {
                drownedHoverTicks--;
                vx = dirX * speed;
                vz = dirZ * speed;
                vy = 0.0;
                // Landing on solid ground out of the water ends climb and hover early.
                if (!isInWater() && level().getBlockState(blockPosition().below()).isSolid()) {
                    drownedClimbTicks = 0;
                    drownedHoverTicks = 0;
                }
            } else {
                if (moving) {
                    vx = dirX * speed;
                    vz = dirZ * speed;
                }
                boolean followDive = followRef != null && followRef.isInWater();
                // Moving, wet goals or a diving follow reference cruise below the surface; idle
                // soldiers float with eyes at the surface.
                double aimY = (moving || steerInWater || followDive) ? drownedCruiseY() : drownedFloatY();
                if (steerInWater || followDive) {
                    double refY = steer.y;
                    if (followDive) {
                        refY = Math.min(refY, followRef.getY());
                    }
                    // Wet goals pull the aim down to within 0.5 blocks above the goal (or the
                    // diving reference).
                    aimY = Math.min(aimY, refY + 0.5);
                }
                // Vertical speed is limited to the walking speed either way.
                vy = Mth.clamp(aimY - getY(), -speed, speed);
            }
            if (horiz > 0.01) {
                float yaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
                setYRot(yaw);
                this.yBodyRot = yaw;
                setYHeadRot(yaw);
            }
        } else {
            vy = Mth.clamp(drownedFloatY() - getY(), -speed, speed);
        }
        // Downward motion onto a solid block below is cancelled.
        if (vy < 0.0) {
            BlockPos below = blockPosition().below();
            if (level().getBlockState(below).isSolid()) {
                vy = 0.0;
            }
        }
        setDeltaMovement(vx, vy, vz);
        move(MoverType.SELF, getDeltaMovement());
        this.fallDistance = 0.0F;
    }

    /**
     * First drops a target that cannot be pathed to or is over 2 blocks off in height.
     * Soft-stationed player units stay put; stationed units hop out within 2.5 blocks under a move
     * order or return to their anchor; idle player units go to the owner or a nearby spot. Others
     * teleport near the enemy when allowed and inside the anchor, otherwise near the leader, or to
     * an escape spot.
     */
    private void teleportToSafety() {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()
                && (!hasPathToTarget(target) || Math.abs(target.getY() - getY()) > 2.0)) {
            markTargetUnreachable(target);
            setTarget(null);
            target = null;
        }
        LivingEntity leader = getLeaderEntity();
        boolean inCombat = target != null && target.isAlive();
        if (isPlayerArmy()) {
            Player owner = getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState ps = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (ps != null) {
                    PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, ps);
                    if (ss.isSoftStation()) {
                        lastTargetDistSq = -1.0;
                        return;
                    }
                    if (ss.getMovement() == PlayerCommandState.MovementMode.STATION) {
                        if (ss.getFormationAnchor() != null) {
                            if (ss.hasMoveOrder()) {
                                Vec3 escape = findEscapeSpot();
                                if (escape == null) {
                                    escape = findSafeSpotNear(getX(), getY(), getZ());
                                }
                                // Under a move order the escape hop is capped at 2.5 blocks
                                // (squared 6.25).
                                if (escape != null && escape.distanceToSqr(position()) <= 6.25) {
                                    teleportWithMount(escape.x, escape.y, escape.z, true);
                                }
                            } else {
                                Vec3 anchor = ss.getFormationAnchor();
                                Vec3 safe = findSafeSpotNear(anchor.x, anchor.y, anchor.z);
                                teleportWithMount(safe.x, safe.y, safe.z, true);
                            }
                        }
                        lastTargetDistSq = -1.0;
                        return;
                    }
                    if (!inCombat) {
                        if (isPlayerCommanded()) {
                            teleportNearSafely(owner, 3.0);
                        } else {
                            Vec3 safe = findSafeSpotNear(getX(), getY(), getZ());
                            teleportWithMount(safe.x, safe.y, safe.z, false);
                        }
                        lastTargetDistSq = -1.0;
                        return;
                    }
                }
            }
        }
        double cx;
        double cy;
        double cz;
        boolean nearEnemy = target != null && target.isAlive() && CombatConfig.enableStuckTeleportNearEnemy
                && getAnchor().contains(target.position());
        if (nearEnemy) {
            cx = target.getX();
            cy = target.getY();
            cz = target.getZ();
        } else if (leader == null) {
            Vec3 escape = findEscapeSpot();
            if (escape != null) {
                teleportWithMount(escape.x, escape.y, escape.z, true);
            } else {
                Vec3 local = findSafeSpotNear(getX(), getY(), getZ());
                teleportWithMount(local.x, local.y, local.z, true);
            }
            lastTargetDistSq = -1.0;
            return;
        } else {
            cx = leader.getX();
            cy = leader.getY();
            cz = leader.getZ();
        }
        Vec3 safe = findSafeSpotNear(cx, cy, cz);
        teleportWithMount(safe.x, safe.y, safe.z, true);
        lastTargetDistSq = -1.0;
    }

    /**
     * Never returns null: it tries around the centre, then around the unit, and finally returns
     * the unit's own position.
     */
    private Vec3 findSafeSpotNear(double cx, double cy, double cz) {
        Vec3 safe = findSafeSpotNear(cx, cy, cz, 0.0);
        if (safe != null) {
            return safe;
        }
        Vec3 local = findSafeSpotNear(getX(), getY(), getZ(), 0.0);
        return local != null ? local : this.position();
    }

    // Searches square rings of growing radius around the centre for a standing spot in clear line of sight.
    @Nullable
    private Vec3 findSafeSpotNear(double cx, double cy, double cz, double minDistance) {
        // Searches square rings outward (up to radius 8, or 12 with a minimum distance), heights
        // from +3 down to -3, and returns the first standing spot with a clear line from half body
        // height above the centre.
        int baseX = (int) Math.floor(cx);
        int baseY = (int) Math.floor(cy);
        int baseZ = (int) Math.floor(cz);
        double minSq = minDistance * minDistance;
        int maxRadius = minDistance > 0.0 ? 12 : 8;
        for (int radius = 1; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    if ((double) dx * dx + (double) dz * dz <= minSq) {
                        continue;
                    }
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    for (int y = baseY + 3; y >= baseY - 3; y--) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!isSafeStandingSpot(pos)) {
                            continue;
                        }
                        Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                        if (AiNavUtil.hasClearLine(level(), new Vec3(cx, cy + getBbHeight() * 0.5, cz), candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a solid, safe floor, air at the spot and two blocks above that are neither solid,
     * liquid nor dangerous.
     */
    private boolean isSafeStandingSpot(BlockPos pos) {
        BlockState below = level().getBlockState(pos.below());
        if (!below.isSolid()) {
            return false;
        }
        if (AiNavUtil.isDangerousBlock(below)) {
            return false;
        }
        BlockState here = level().getBlockState(pos);
        if (!here.isAir()) {
            return false;
        }
        if (!here.getFluidState().isEmpty()) {
            return false;
        }
        if (AiNavUtil.isDangerousBlock(here)) {
            return false;
        }
        for (int i = 1; i <= 2; i++) {
            BlockState s = level().getBlockState(pos.above(i));
            if (s.isSolid()) {
                return false;
            }
            if (!s.getFluidState().isEmpty()) {
                return false;
            }
            if (AiNavUtil.isDangerousBlock(s)) {
                return false;
            }
        }
        return true;
    }

    private void tickLancePierce() {
        if (!usesLanceInCavalry()) {
            return;
        }
        // Any hit counted by LancePierce.tick marks an attack success.
        if (LancePierce.tick(this, getTarget(), lastChargeSpeed, armyAge, lanceHitCd, this::canAttack) > 0) {
            markAttackSuccess();
        }
    }

    private void tickLanceModel() {
        ItemStack held = getMainHandItem();
        if (!(held.getItem() instanceof LanceItem)) {
            return;
        }
        // The lance shows its charging model while the horse charges or passes through, and a
        // copied stack with the flag flipped is equipped only when the model differs.
        boolean charging = getVehicle() instanceof WarHorseEntity horse
            && (horse.isCharging() || horse.isPassingThrough());
        if (LanceItem.hasChargingModel(held) == charging) {
            return;
        }
        ItemStack visual = held.copy();
        LanceItem.setChargingModel(visual, charging);
        setItemSlot(EquipmentSlot.MAINHAND, visual);
    }

    private void tickDualWeapon() {
        if (!isDualWeapon()) {
            return;
        }
        if (usesTridentForDual()) {
            return;
        }
        LivingEntity t = getTarget();
        // Below half health the dual unit keeps its bow; otherwise within 5 blocks of a live
        // target it takes the lance when mounted or the sword on foot.
        boolean lowHp = getHealth() < getMaxHealth() * 0.5F;
        boolean nearTarget = !lowHp && t != null && t.isAlive()
            && this.distanceTo(t) <= 5.0;
        ItemStack desired;
        if (nearTarget) {
            desired = isPassenger() ? dualMeleeLanceStack : dualMeleeSwordStack;
        } else {
            desired = dualBowStack;
        }
        // Empty alternates are never equipped.
        if (desired.isEmpty()) {
            return;
        }
        ItemStack current = getMainHandItem();
        if (!ItemStack.isSameItem(current, desired)) {
            setItemSlot(EquipmentSlot.MAINHAND, desired.copy());
        }
    }

    /**
     * A mount speed of 0.4 rises straight to 0.4; if it then slows, lastChargeSpeed decays 0.4 ×
     * 0.92 ≈ 0.368 per tick, and below 0.05 it snaps to 0. On foot it is always 0.
     */
    private void updateChargeSpeed() {
        if (isPassenger() && getVehicle() != null) {
            Vec3 m = getVehicle().getDeltaMovement();
            double s = Math.sqrt(m.x * m.x + m.z * m.z);
            if (s > lastChargeSpeed) {
                lastChargeSpeed = s;
            } else {
                lastChargeSpeed *= 0.92;
            }
            if (lastChargeSpeed < 0.05) {
                lastChargeSpeed = 0.0;
            }
        } else {
            lastChargeSpeed = 0.0;
        }
    }

    /**
     * Heals once per regen interval, out of combat and after the regen delay, by 5% of max health
     * with a minimum of 1: 30 max health heals 1.5.
     */
    private void tickRegen() {
        if (!CombatConfig.enableOutOfCombatRegen) {
            return;
        }
        if (getHealth() >= getMaxHealth()) {
            return;
        }
        if (this.tickCount - lastHurtTick < CombatConfig.outOfCombatRegenDelay) {
            return;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            return;
        }
        AbstractArmyCommander commander = getCommander();
        // A commander with a current threat keeps its soldiers from regenerating.
        if (commander != null && commander.getCurrentThreat() != null) {
            return;
        }
        if (this.tickCount % CombatConfig.outOfCombatRegenInterval == 0) {
            heal(Math.max(1.0F, getMaxHealth() * 0.05F));
        }
    }

    private int tierUpgradeTicks(EquipmentTier tier) {
        int idx = tier.ordinal();
        // TIER_0 needs no age; each later tier needs the base ticks times its ordinal.
        return idx <= 0 ? 0 : GeneralConfig.tierUpgradeBaseTicks * idx;
    }

    /**
     * Re-equips and fully heals; a war horse being ridden gets the new tier's armour and health
     * too.
     */
    private void upgradeTo(EquipmentTier tier) {
        setTier(tier);
        applyEquipment(tier);
        heal(getMaxHealth());
        if (getVehicle() instanceof WarHorseEntity horse) {
            horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(getCavalryHorseArmor()));
            AttributeInstance hp = horse.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                double hm = getCavalryHorseMaxHealth();
                hp.setBaseValue(hm);
                horse.setHealth((float) hm);
            }
        }
    }

    private boolean mountFitsAt(double x, double y, double z) {
        return AiNavUtil.mountFitsAt(level(), this, x, y, z);
    }

    /**
     * Dismounts when the horse does not fit 1.5 or 2.5 blocks toward the reference point; not for
     * forced cavalry, during march routes, or when the reference is within half a block.
     */
    public boolean tryDismountForMountTerrain(Vec3 reference) {
        if (!(getVehicle() instanceof WarHorseEntity)) return false;
        if (isForcedCavalry()) return false;
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return false;
        if (reference == null) return false;
        double dx = reference.x - getX();
        double dz = reference.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return false;
        double nx = dx / len;
        double nz = dz / len;
        boolean fitNear = mountFitsAt(getX() + nx * 1.5, getY(), getZ() + nz * 1.5);
        boolean fitFar = mountFitsAt(getX() + nx * 2.5, getY(), getZ() + nz * 2.5);
        // Both probes must fit for the unit to stay mounted.
        if (fitNear && fitFar) return false;
        switchToInfantry();
        terrainDismountCooldown = 120;
        resetStuckTracking();
        return true;
    }

    private boolean isForcedCavalry() {
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).getRideMode()
                == PlayerCommandState.RideMode.FORCED_CAVALRY;
    }

    /**
     * Only player units in AUTO ride mode mount, and only where a horse fits; drowned units in
     * water never mount.
     */
    public void tryMountForOpenTravel() {
        if (!canRide()) return;
        if (!GeneralConfig.enableFormSwitch || isPassenger()) return;
        if (isDrowned() && isInWater()) return;
        if (!isPlayerArmy()) return;
        Player owner = getCommanderPlayer();
        if (owner == null) return;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        var ride = PlayerCommandState.stateForCommand(this, st).getRideMode();
        if (ride != PlayerCommandState.RideMode.AUTO) return;
        if (!mountFitsAt(getX(), getY(), getZ())) return;
        terrainDismountCooldown = 0;
        switchToCavalry();
    }

    /**
     * Forced ride modes decide first. Planning blocks any switch, and following a march route only
     * allows remounting when the rest of the route suits a horse. Otherwise open ground mounts and
     * closed ground dismounts with a 120-tick cooldown; the target check gives the same outcome
     * either way.
     */
    private void evaluateFormSwitch() {
        // Units that cannot ride get off any mount.
        if (!canRide()) {
            if (isPassenger()) {
                switchToInfantry();
            }
            return;
        }
        // No switches while climbing.
        if (AiNavUtil.isOnClimbable(this)) return;

        // ================================================================
        //  Forced ride modes set by the commander take priority.
        // ================================================================
        if (isPlayerArmy()) {
            Player owner = getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    var ss = PlayerCommandState.stateForCommand(this, st);
                    var ride = ss.getRideMode();
                    if (ride == PlayerCommandState.RideMode.FORCED_CAVALRY) {
                        if (isDrowned() && isInWater()) return; // don't mount in water
                        terrainDismountCooldown = 0;
                        if (!isPassenger()) switchToCavalry();
                        return;
                    }
                    if (ride == PlayerCommandState.RideMode.FORCED_INFANTRY) {
                        if (isPassenger()) switchToInfantry();
                        return;
                    }
                }
            }
        }

        // ================================================================
        //  Planning a march route blocks all form switches; while
        //  following one, only remounting is considered.
        // ================================================================
        if (isMarchRoutePlanning()) return;

        if (isFollowingMarchRoute()) {
            // Remount mid-route only when the rest of the route suits a horse.
            if (isPassenger()) return;
            if (!GeneralConfig.enableFormSwitch) return;
            if (isDrowned() && isInWater()) return;
            if (!allowsAutoMount()) return;
            if (!marchRoute.canMountRemaining(this)) return;
            terrainDismountCooldown = 0;
            if (switchToCavalryPreservingMarchRoute()) {
                marchRoute.rebindMounted(this);
            }
            return;
        }

        if (!GeneralConfig.enableFormSwitch) return;
        if (isDrowned() && isInWater()) return;

        // Open ground also cancels any dismount cooldown.
        boolean open = mountFitsAt(getX(), getY(), getZ());
        if (open) {
            terrainDismountCooldown = 0;
        }
        if (terrainDismountCooldown > 0) return;
        boolean mounted = isPassenger();
        LivingEntity target = getTarget();
        boolean hasTarget = target != null && target.isAlive();

        if (!hasTarget) {
            if (open && !mounted) {
                switchToCavalry();
            } else if (!open && mounted) {
                switchToInfantry();
                terrainDismountCooldown = 120;
            }
            return;
        }

        if (!mounted && open) {
            switchToCavalry();
        } else if (mounted && !open) {
            switchToInfantry();
            terrainDismountCooldown = 120;
        }
    }

    /**
     * Commander units may mount freely; player units only in AUTO ride mode.
     */
    private boolean allowsAutoMount() {
        if (!isPlayerArmy()) return true;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        var ride = PlayerCommandState.stateForCommand(this, st).getRideMode();
        return ride == PlayerCommandState.RideMode.AUTO;
    }

    public boolean isOpenTerrainCached() {
        // Recomputed at most every 100 ticks.
        if (tickCount - openTerrainCacheTick > 100) {
            cachedOpenTerrain = isOpenTerrain();
            openTerrainCacheTick = tickCount;
        }
        return cachedOpenTerrain;
    }

    public int getTerrainDismountCooldown() {
        return terrainDismountCooldown;
    }

    /**
     * Open when fewer than 6 of the 24 surrounding blocks at foot level are solid and no solid
     * block lies within 3 blocks above.
     */
    public boolean isOpenTerrain() {
        BlockPos center = blockPosition();
        int solidCount = 0;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos check = center.offset(dx, 0, dz);
                BlockState state = level().getBlockState(check);
                if (state.isSolid()) {
                    solidCount++;
                }
            }
        }

        boolean hasCeiling = false;
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos above = center.above(dy);
            if (level().getBlockState(above).isSolid()) {
                hasCeiling = true;
                break;
            }
        }

        return !hasCeiling && solidCount < 6;
    }

    public void switchToCavalry() {
        switchToCavalryInternal(false);
    }

    public boolean switchToCavalryPreservingMarchRoute() {
        return switchToCavalryInternal(true);
    }

    /**
     * Spawns a fresh war horse at the height from resolveMountY with saddle, tier armour and the
     * rider's stats, then mounts it; a failed mount discards the horse. The soldier type gains its
     * cavalry variant and the equipment is rebuilt so a lance can be equipped.
     */
    private boolean switchToCavalryInternal(boolean preserveMarchRoute) {
        if (!canRide() || !isAlive() || isPassenger()) return false;
        // Outside preserve mode, any march route blocks mounting.
        if (!preserveMarchRoute && (marchRoute.isPlanning() || marchRoute.isFollowing())) return false;
        if (recruitStandby) return false;
        if (isDrowned() && isInWater()) return false;

        if (level() instanceof ServerLevel sl) {
            // The dismount cooldown blocks mounting only on the server path.
            if (terrainDismountCooldown > 0) return false;

            // Compute mount Y before spawning
            double mountY = AiNavUtil.resolveMountY(level(), this, getX(), getY(), getZ());
            if (Double.isNaN(mountY)) return false;

            EntityType<WarHorseEntity> type =
                    (EntityType<WarHorseEntity>) ModEntities.WAR_HORSE.get();
            WarHorseEntity horse = type.create(sl);
            if (horse == null) return false;

            horse.moveTo(getX(), mountY, getZ(), getYRot(), 0.0F);
            horse.setOwner(this);
            horse.getInventory().setItem(0, new ItemStack(Items.SADDLE));
            horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(getCavalryHorseArmor()));

            AttributeInstance spd = horse.getAttribute(Attributes.MOVEMENT_SPEED);
            if (spd != null) spd.setBaseValue(getMountedRideSpeed());
            double horseMaxHp = getCavalryHorseMaxHealth();
            AttributeInstance hp = horse.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                hp.setBaseValue(horseMaxHp);
                horse.setHealth((float) horseMaxHp);
            }
            AttributeInstance horseArmor = horse.getAttribute(Attributes.ARMOR);
            if (horseArmor != null) {
                horseArmor.setBaseValue(getCavalryHorseArmorBonus());
            }

            sl.addFreshEntity(horse);
            if (!startRiding(horse, true)) {
                horse.discard();
                return false;
            }

            if (!getSoldierType().isCavalry()) {
                setSoldierType(getSoldierType().toggleMounted());
            }
            applyEquipment(getTier());
            logFormSwitch(true);
            if (!preserveMarchRoute) {
                clearMarchRoute();
            }
            return true;
        }
        return false;
    }

    /**
     * Dismounting for a climb always sets at least 120 ticks of cooldown, even when not mounted.
     */
    public void dismountForClimb() {
        if (getVehicle() instanceof WarHorseEntity) {
            switchToInfantry();
            resetStuckTracking();
        }
        terrainDismountCooldown = Math.max(terrainDismountCooldown, 120);
    }

    public void dismountForTerrain() {
        if (isForcedCavalry()) return;
        if (getVehicle() instanceof WarHorseEntity) {
            switchToInfantry();
            terrainDismountCooldown = Math.max(terrainDismountCooldown, 120);
        }
    }

    /**
     * The horse is discarded, not left behind; the type returns to infantry, equipment is rebuilt,
     * and all motion, routes and stuck tracking are reset.
     */
    public void switchToInfantry() {
        boolean wasMounted = isPassenger();
        Entity vehicle = getVehicle();

        if (wasMounted) {
            stopRiding();
            if (vehicle != null) {
                vehicle.discard();
            }
        }

        if (getSoldierType().isCavalry()) {
            setSoldierType(getSoldierType().toggleMounted());
        }
        applyEquipment(getTier());
        clearMarchRoute();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0F;
        lastChargeSpeed = 0.0;
        hasImpulse = true;
        clearRoute();
        clearMarchRoute();
        lastRoutePlanTick = -10000;
        resetStuckTracking();
        if (wasMounted) {
            logFormSwitch(false);
        }
    }

    private void logFormSwitch(boolean mounted) {
        if (!GeneralConfig.debugMovementLog) {
            return;
        }
        Monster_conquest.LOGGER.info("[FORM-SWITCH] id={} mounted={} planning={} route={} dimension={}",
                getUUID().toString().substring(0, 8), mounted,
                isMarchRoutePlanning(), isFollowingMarchRoute(), level().dimension().location());
    }

    /**
     * Ranged roles, dual units without a lance, units on routes and units without a live target do
     * not charge. Non-lance units only set a pursuit direction; lance units charge, passing
     * through inside 2.5 blocks and otherwise charging with a turn rate of 12 degrees per tick.
     */
    private void controlMount() {
        if (!(getVehicle() instanceof WarHorseEntity horse)) return;
        if (horse.isPassingThrough()) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (isMarchRoutePlanning() || isFollowingMarchRoute() || isFollowingRoute()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        SoldierRole role = getRole();
        if (role.isRanged() && !role.isDual()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (role.isDual() && !(getMainHandItem().getItem() instanceof LanceItem)) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (!usesLanceInCavalry()) {
            horse.setCharging(false);
            guideNonLanceMountPursuit(horse, target);
            return;
        }
        horse.clearPursuitDirection();

        Vec3 toTarget = target.position().subtract(horse.position());
        double horizDist = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        double dirX, dirZ;
        if (horizDist < 0.1) {
            float yaw = horse.getYRot() * (float) Math.PI / 180f;
            dirX = -Math.sin(yaw);
            dirZ = Math.cos(yaw);
        } else {
            dirX = toTarget.x / horizDist;
            dirZ = toTarget.z / horizDist;
        }
        // Without a clear charge line the horse paths normally instead.
        if (!AiNavUtil.hasClearChargeLine(level(), horse, target)) {
            horse.setCharging(false);
            horse.getNavigation().moveTo(target, 1.0);
            return;
        }

        if (horizDist < 2.5) {
            // Close range: pass through target
            horse.startPassThrough(new Vec3(dirX, 0, dirZ));
            horse.setCharging(true);
            // Pass-through speed is at least 0.6 blocks per tick.
            double charge = Math.max(getCavalryChargeSpeed(), 0.6);
            Vec3 dm = horse.getDeltaMovement();
            horse.setDeltaMovement(dirX * charge, dm.y, dirZ * charge);
            horse.hasImpulse = true;
            return;
        }

        // Long range: charge nose-first, limited turn rate
        double charge = getCavalryChargeSpeed();
        Vec3 current = horse.getDeltaMovement();
        horse.setDeltaMovement(dirX * charge, current.y, dirZ * charge);
        horse.hasImpulse = true;
        horse.setCharging(true);

        float desiredYaw = (float)(Math.toDegrees(Math.atan2(-dirX, dirZ)));
        applyLimitedYaw(horse, desiredYaw, 12.0F);
        setYRot(horse.getYRot());
        yBodyRot = horse.getYRot();
        setYHeadRot(horse.getYRot());
    }

    private void guideNonLanceMountPursuit(WarHorseEntity horse, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(horse.position());
        double horizontal = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontal < 0.1) {
            horse.clearPursuitDirection();
            return;
        }
        Vec3 targetMotion = AiNavUtil.observedHorizontalMovement(target);
        // The target counts as retreating when its observed motion points away along the line
        // between them.
        boolean retreating = (targetMotion.x * toTarget.x + targetMotion.z * toTarget.z) / horizontal > 0.01;

        // Close, non-retreating targets need no pursuit direction.
        if (horizontal <= 2.0 && !retreating) {
            horse.clearPursuitDirection();
            return;
        }
        if (!AiNavUtil.hasClearChargeLine(level(), horse, target)) {
            horse.clearPursuitDirection();
            return;
        }
        horse.setPursuitDirection(new Vec3(toTarget.x / horizontal, 0.0, toTarget.z / horizontal));
    }

    /**
     * Turns by at most maxDelta per call along the shortest arc: from 0 toward 90 with a limit of
     * 12 gives 12. Current and previous yaw are all set so the turn does not interpolate.
     */
    private static void applyLimitedYaw(WarHorseEntity horse, float desiredYaw, float maxDelta) {
        float current = horse.getYRot();
        float delta = net.minecraft.util.Mth.wrapDegrees(desiredYaw - current);
        if (delta > maxDelta) delta = maxDelta;
        if (delta < -maxDelta) delta = -maxDelta;
        float result = current + delta;
        horse.setYRot(result);
        horse.yBodyRot = result;
        horse.setYHeadRot(result);
        horse.yRotO = result;
        horse.yBodyRotO = result;
        horse.yHeadRotO = result;
    }

    // ================================================================
    //  Army equipment
    // ================================================================

    public void applyEquipment(EquipmentTier tier) {
        // Units without army equipment get every slot emptied and all gear arrays cleared, but
        // still get tier attributes.
        if (!usesArmyEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, ItemStack.EMPTY);
                setDropChance(slot, 0.0F);
            }
            for (int i = 0; i < manualGear.length; i++) {
                manualGear[i] = ItemStack.EMPTY;
                defaultGear[i] = ItemStack.EMPTY;
            }
            for (int i = 0; i < manualTactical.length; i++) manualTactical[i] = ItemStack.EMPTY;
            applyAttributesForTier(tier);
            refreshManualGearMask();
            return;
        }

        // Armour comes from the tier, and no slot ever drops.
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(tier.getHelmet()));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(tier.getChestplate()));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(tier.getLeggings()));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(tier.getBoots()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setDropChance(slot, 0.0F);
        }
        applyAttributesForTier(tier);

        if (level() instanceof ServerLevel sl) {
            var enchants = sl.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            var rand = getRandom();
            // Weapons are placed unenchanted first; enchanted versions replace them only when the
            // tier has enchantments.
            applyWeaponWithoutEnchant(tier);
            if (tier.getMinEnchant() > 0) {
                if (isDualWeapon()) {
                    if (usesTridentForDual()) {
                        ItemStack trident = new ItemStack(Items.TRIDENT);
                        int min = tier.getMinEnchant(), max = tier.getMaxEnchant();
                        if (min > 0) {
                            int sharpLvl = Math.min(min + rand.nextInt(Math.max(1, max - min + 1)), 5);
                            trident.enchant(enchants.getOrThrow(Enchantments.SHARPNESS), Math.max(1, sharpLvl));
                            if (tier.ordinal() >= 2) {
                                int impaling = Math.min(tier.ordinal(), 5);
                                trident.enchant(enchants.getOrThrow(Enchantments.IMPALING), impaling);
                            }
                        }
                        // Trident dual units share one enchanted trident as all three alternates.
                        dualBowStack = trident;
                        dualMeleeSwordStack = trident;
                        dualMeleeLanceStack = trident;
                        setItemSlot(EquipmentSlot.MAINHAND, trident.copy());
                    } else {
                        dualBowStack = buildEnchantedBow(tier, enchants, rand);
                        dualMeleeSwordStack = buildEnchantedMelee(new ItemStack(tier.getWeapon()), tier, enchants, rand);
                        dualMeleeLanceStack = buildEnchantedMelee(new ItemStack(tier.getLanceWeapon()), tier, enchants, rand);
                        setItemSlot(EquipmentSlot.MAINHAND, dualBowStack.copy());
                    }
                } else if (getRole().isThrower()) {
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                } else if (getRole().isMage()) {
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                } else if (getRole().isArcher()) {
                    setItemSlot(EquipmentSlot.MAINHAND, buildEnchantedBow(tier, enchants, rand));
                } else if (getRole().isGunner()) {
                    Item gun = getGunItem();
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(gun != null ? gun : Items.CROSSBOW));
                } else {
                    // Only cavalry actually riding gets a lance.
                    boolean useLance = getSoldierType().isCavalry() && isPassenger() && usesLanceInCavalry();
                    ItemStack base = new ItemStack(useLance ? tier.getLanceWeapon() : getMeleeWeaponForTier(tier));
                    setItemSlot(EquipmentSlot.MAINHAND, buildMeleeWeapon(base, tier, enchants, rand));
                }
                enchantArmorPiece(EquipmentSlot.HEAD, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.CHEST, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.LEGS, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.FEET, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                // Boots get both protection and feather falling.
                enchantArmorPiece(EquipmentSlot.FEET, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.FEATHER_FALLING, 4);
            }
            // Ends by snapshotting the result as default gear and reapplying manual items.
            refreshDefaultGear();
        } else {
            applyWeaponWithoutEnchant(tier);
            refreshDefaultGear();
        }
    }

    // ── 属性配置：把 Tier 参数应用到 Attribute ──────────────────

    /** 应用 Tier 相关属性（生命/攻击/移速/护甲）。 */
    private void applyAttributesForTier(EquipmentTier tier) {
        // Applies health, damage, speed and armour through the overridable tier hooks, then the
        // shield guard values.
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(getMaxHealthForTier(tier));
        AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(getMeleeDamageForTier(tier));
        AttributeInstance spd = getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(getMovementSpeed());
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(getArmorForTier(tier));

        // 盾卫格挡的三个专属属性
        applyShieldGuardAttributes(tier);
    }

    /** 写入盾卫格挡专属属性的 baseValue（上限按 Tier 加成）。 */
    private void applyShieldGuardAttributes(EquipmentTier tier) {
        AttributeInstance c = getAttribute(GuardAttributes.SHIELD_GUARD_CHANCE);
        if (c != null) c.setBaseValue(getShieldGuardChanceBase());
        AttributeInstance r = getAttribute(GuardAttributes.SHIELD_GUARD_REDUCTION);
        if (r != null) r.setBaseValue(getShieldGuardReductionBase());
        AttributeInstance l = getAttribute(GuardAttributes.SHIELD_GUARD_LIMIT);
        if (l != null) l.setBaseValue(getShieldGuardLimitBase(tier));
    }

    /** 初始格挡概率（Attribute base）。兵种可 override。 */
    protected double getShieldGuardChanceBase() {
        return CombatConfig.shieldBlockChance;
    }

    /** 初始格挡减伤（Attribute base）。兵种可 override。 */
    protected double getShieldGuardReductionBase() {
        return CombatConfig.shieldBlockDamageReduction;
    }

    /** 初始上限（Attribute base）；随 Tier 升级。 */
    protected double getShieldGuardLimitBase(EquipmentTier tier) {
        // The absorb limit grows by CombatConfig.shieldBlockMaxAbsorbPerTier for each tier ordinal
        // above TIER_0.
        return CombatConfig.shieldBlockMaxAbsorb + tier.ordinal() * CombatConfig.shieldBlockMaxAbsorbPerTier;
    }

    /**
     * 非附魔装备阶段：设置装备但不做附魔。
     */
    private void applyWeaponWithoutEnchant(EquipmentTier tier) {
        // Equips weapons by role without enchantments; dual units also get their three alternates,
        // and only plain melee units get a faction shield in the off hand.
        SoldierRole role = getRole();

        // 双持兵：准备备用装备栈，主手先拿默认武器
        if (isDualWeapon()) {
            if (usesTridentForDual()) {
                // 三叉戟双持：三个备用栈共用同一把三叉戟
                ItemStack trident = new ItemStack(Items.TRIDENT);
                dualBowStack = trident;
                dualMeleeSwordStack = trident;
                dualMeleeLanceStack = trident;
                setItemSlot(EquipmentSlot.MAINHAND, trident.copy());
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
            } else {
                // 普通双持兵：默认持弓
                dualBowStack = new ItemStack(Items.BOW);
                dualMeleeSwordStack = new ItemStack(tier.getWeapon());
                dualMeleeLanceStack = new ItemStack(tier.getLanceWeapon());
                setItemSlot(EquipmentSlot.MAINHAND, dualBowStack.copy());
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
            }
            return;
        }
        if (role.isThrower()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isMage()) {
            // 法师：持木棍作为施法道具，无护盾
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isGunner()) {
            // 枪手：主手枪械（无枪械物品时用弩代替）、副手空
            Item gun = getGunItem();
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(gun != null ? gun : Items.CROSSBOW));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isArcher()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else {
            // 骑兵仅在骑乘时持长矛
            boolean useLance = getSoldierType().isCavalry() && isPassenger() && usesLanceInCavalry();
            Item weaponItem = useLance ? tier.getLanceWeapon() : getMeleeWeaponForTier(tier);
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weaponItem));
            // Cavalry on foot uses the tier's melee weapon.
            setItemSlot(EquipmentSlot.OFFHAND, FactionShield.create(this.level(), getFactionId()));
        }
    }

    /**
     * 为近战武器加附魔；子类可 override。
     */
    protected ItemStack buildMeleeWeapon(ItemStack base, EquipmentTier tier,
                                                   HolderLookup.RegistryLookup<Enchantment> enchants,
                                                   RandomSource rand) {
        // 默认：直接附魔基础武器
        return buildEnchantedMelee(base, tier, enchants, rand);
    }

    private ItemStack buildEnchantedBow(EquipmentTier tier,
                                                      HolderLookup.RegistryLookup<Enchantment> enchants,
                                                      RandomSource rand) {
        ItemStack bow = new ItemStack(Items.BOW);
        int minE = tier.getMinEnchant();
        tier.getMaxEnchant();
        int idx  = tier.ordinal();

        // Tiers without enchantments get a plain bow.
        if (minE <= 0) return bow;

        // 力量至少 I 级
        int power = Math.max(1, minE + idx);
        power = Math.min(power, 5);   // 上限 V
        bow.enchant(enchants.getOrThrow(Enchantments.POWER), power);

        // 火矢：序号 ≥3 必带，序号 2 时 50% 概率
        if (idx >= 3) {
            bow.enchant(enchants.getOrThrow(Enchantments.FLAME), 1);
        } else if (idx >= 2 && rand.nextFloat() < 0.5f) {
            bow.enchant(enchants.getOrThrow(Enchantments.FLAME), 1);
        }
        // 序号 ≥2 时 50% 概率带冲击
        if (idx >= 2 && rand.nextFloat() < 0.5f) {
            bow.enchant(enchants.getOrThrow(Enchantments.PUNCH), 1 + rand.nextInt(2));
        }
        return bow;
    }

    /**
     * Enchants the given stack in place. Sharpness is random between the tier's minimum and
     * maximum, capped at V; fire aspect and knockback each roll with 20% and 15% per ordinal, so
     * ordinal 3 gives 60% and 45%.
     */
    private ItemStack buildEnchantedMelee(ItemStack base, EquipmentTier tier,
                                                        HolderLookup.RegistryLookup<Enchantment> enchants,
                                                        RandomSource rand) {
        ItemStack sword = base;
        int minE = tier.getMinEnchant();
        int maxE = tier.getMaxEnchant();
        int idx  = tier.ordinal();

        if (minE <= 0) return sword; // 无附魔

        // 锋利：minE~maxE 随机
        int sharp = minE + rand.nextInt(Math.max(1, maxE - minE + 1));
        sharp = Math.min(sharp, 5);  // 上限 V
        sword.enchant(enchants.getOrThrow(Enchantments.SHARPNESS), Math.max(1, sharp));

        // 火焰附加：每级序号 20% 概率
        if (rand.nextFloat() < 0.2f * idx) {
            sword.enchant(enchants.getOrThrow(Enchantments.FIRE_ASPECT), 1 + rand.nextInt(2));
        }
        // 击退：每级序号 15% 概率
        if (rand.nextFloat() < 0.15f * idx) {
            sword.enchant(enchants.getOrThrow(Enchantments.KNOCKBACK), 1 + rand.nextInt(2));
        }
        return sword;
    }

    /** 给指定槽位的护甲加附魔，等级在 minE~maxE 间随机并截到 maxLevel。 */
    private void enchantArmorPiece(EquipmentSlot slot,
                                              HolderLookup.RegistryLookup<Enchantment> enchants,
                                              int minE,
                                              int maxE,
                                              RandomSource rand,
                                              ResourceKey<Enchantment> enchant,
                                              int maxLevel) {
        // Empty slots are skipped; the level is random between min and max and clamped to 1
        // through maxLevel.
        ItemStack item = getItemBySlot(slot);
        if (item.isEmpty()) return;
        int level = minE + rand.nextInt(Math.max(1, maxE - minE + 1));
        level = Math.max(1, Math.min(level, maxLevel));
        item.enchant(enchants.getOrThrow(enchant), level);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (isAttackStopped()) return false;
        // Every attack attempt locks shield guarding for 10 ticks, even one that then fails.
        setShieldGuardAttackLockTicks(10);  // 出招后锁定格挡 10 刻
        if (target instanceof LivingEntity living) {
            // Lances reach 2 blocks vertically, other weapons 1.5.
            double requiredHeight = this.getMainHandItem().getItem() instanceof LanceItem ? 2.0 : 1.5;
            if (!MeleeReach.canReachVertically(this, living, requiredHeight)) return false;
        }
        if (target instanceof LivingEntity living && !hasMeleeLineOfSight(living)) {
            return false;
        }
        ItemStack main = this.getMainHandItem();
        // A mounted lance hit at charge speed 0.05 or more does its own damage: at speed 0.45 the
        // multiplier is 1 + 0.4 × 5 = 3. A landed hit knocks the target back, makes the horse pass
        // through, and propagates threat.
        if (main.getItem() instanceof LanceItem lance && (this.isPassenger() && target instanceof LivingEntity livingTarget)) {
            double speed = this.lastChargeSpeed;
            if (speed >= 0.05) {
                // 冲锋突刺伤害：基础攻击 * (1 + (speed - 0.05) * 5)
                float multiplier = 1.0f + (float) ((speed - 0.05) * 5.0);
                float damage = lance.getBaseDamage() * multiplier;

                boolean flag = livingTarget.hurt(this.damageSources().mobAttack(this), damage);
                if (flag) {
                    this.markAttackSuccess();
                    // 击退效果
                    double dx = target.getX() - this.getX();
                    double dz = target.getZ() - this.getZ();
                    double magnitude = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    double knockbackStrength = 0.8;
                    livingTarget.knockback(knockbackStrength, -dx / magnitude, -dz / magnitude);

                    if (this.getVehicle() instanceof WarHorseEntity warhorse) {
                        warhorse.startPassThrough(new Vec3(dx / magnitude, 0, dz / magnitude));
                    }
                    if (!level().isClientSide()) {
                        ThreatDispatcher.propagate(livingTarget, this);
                    }
                }
                return flag;
            }
        }

        // Everything else uses the vanilla attack, then role-specific effects and threat
        // propagation.
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity livingTarget) {
            this.markAttackSuccess();
            applyMeleeEffects(livingTarget);
            // 传播威胁
            if (!level().isClientSide()) {
                ThreatDispatcher.propagate(livingTarget, this);
            }
        }
        return hit;
    }

    // ── 视线与近战站位 ────────────────────────────────────────

    public boolean hasBodyLineOfSight(LivingEntity target) {
        // Traces between the two half-height points, ignoring fluids.
        Vec3 from = position().add(0, getBbHeight() * 0.5, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    public boolean hasMeleeLineOfSight(LivingEntity target) {
        Vec3 eye = position().add(0, getBbHeight() * 0.5, 0);
        return hasMeleeLineFrom(eye, target);
    }

    /**
     * Tries 16 spots on a circle at 0.72 times reach around the target, starting on this unit's
     * side and alternating outward by 22.5 degrees (0, +22.5, -22.5, +45, …). The first pass also
     * needs a melee line of sight; if none qualifies, the second pass takes any safe spot within
     * vertical reach.
     */
    @Nullable
    public Vec3 findMeleeApproachSpot(LivingEntity target) {
        if (target == null || !target.isAlive()) return null;
        double ariaRadius = getVehicle() instanceof WarHorseEntity ? getMountedMeleeReach() : 2.4;
        double baseRadius = ariaRadius * 0.72;
        double baseAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
        double eyeLift = getBbHeight() * 0.5;

        for (int i = 0; i < 16; i++) {
            int ring = (i + 1) / 2;
            int sign = (i & 1) == 1 ? -1 : 1;
            double angle = baseAngle + sign * ring * (Math.PI / 8.0);
            double x = target.getX() + Math.cos(angle) * baseRadius;
            double z = target.getZ() + Math.sin(angle) * baseRadius;
            double y = AiNavUtil.groundNear(level(), x, target.getY(), z);
            if (Double.isNaN(y)) continue;
            if (!MeleeReach.canReachVertically(this, y, target, 1.5)) continue;
            if (!AiNavUtil.isSafeStandingSpot(level(), x, y, z)) continue;
            Vec3 eye = new Vec3(x, y + eyeLift, z);
            if (hasMeleeLineFrom(eye, target)) {
                return new Vec3(x, y, z);
            }
        }
        // 找不到有视线的站位时，退而接受任一安全站位
        for (int i = 0; i < 16; i++) {
            int ring = (i + 1) / 2;
            int sign = (i & 1) == 1 ? -1 : 1;
            double angle = baseAngle + sign * ring * (Math.PI / 8.0);
            double x = target.getX() + Math.cos(angle) * baseRadius;
            double z = target.getZ() + Math.sin(angle) * baseRadius;
            double y = AiNavUtil.groundNear(level(), x, target.getY(), z);
            if (Double.isNaN(y)) continue;
            if (!MeleeReach.canReachVertically(this, y, target, 1.5)) continue;
            if (AiNavUtil.isSafeStandingSpot(level(), x, y, z)) {
                return new Vec3(x, y, z);
            }
        }
        return null;
    }

    /**
     * Visible when a line reaches the body centre or four points inset 30% (at least 0.08 blocks)
     * from the box edges at mid height, or the centre at a quarter or three quarters of the
     * height.
     */
    public boolean hasMeleeLineFrom(Vec3 from, LivingEntity target) {
        AABB box = target.getBoundingBox();
        double midX = (box.minX + box.maxX) * 0.5;
        double midZ = (box.minZ + box.maxZ) * 0.5;
        double body = (box.minY + box.maxY) * 0.5;

        // 不只测身体中心；左右/前后偏移点任一可见即算可视
        double marginX = Math.max(0.08, box.getXsize() * 0.3);
        double marginZ = Math.max(0.08, box.getZsize() * 0.3);
        double[][] lateral = {
                {midX, midZ},
                {box.minX + marginX, midZ},
                {box.maxX - marginX, midZ},
                {midX, box.minZ + marginZ},
                {midX, box.maxZ - marginZ},
        };
        for (double[] point : lateral) {
            Vec3 to = new Vec3(point[0], body, point[1]);
            if (level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        double height = box.getYsize();
        for (double f : new double[] { 0.25, 0.75 }) {
            Vec3 to = new Vec3(midX, box.minY + height * f, midZ);
            if (level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * One ray from the eyes to the box centre, ignoring fluids.
     */
    public boolean hasClearShot(LivingEntity target) {
        Vec3 eye = getEyePosition();
        Vec3 center = target.getBoundingBox().getCenter();
        return level().clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ── 远程攻击 (RangedAttackMob) ─────────────────────────────

    public void performRangedAttack(LivingEntity target, float power) {
        tryPerformRangedAttack(target);
    }

    /**
     * 远程射击。
     *
     * @return 是否实际发射了弹体（超出射程、视线被挡、无弹道解或客户端侧时返回 false）
     */
    public boolean tryPerformRangedAttack(LivingEntity target) {
        // Direct-fire weapons refuse targets beyond range plus 2 or without a clear shot;
        // everything else relies on the aim solver.
        if (!(level() instanceof ServerLevel)) return false;

        // 直射武器：超出射程或视线被挡则不射
        if (usesDirectFire()) {
            double maxRange = getMaxAttackRange(getSoldierType().isCavalry());
            if (target.distanceTo(this) > maxRange + 2.0) return false;
            if (!hasClearShot(target)) return false;
        }

        // 初速 ±15% 随机扰动
        double baseSpeed = getProjectileSpeed();
        // Muzzle speed varies randomly between 85% and 115%.
        double scatter = 0.85 + getRandom().nextDouble() * 0.30;  // 85%~115%

        // 近距离直射武器直接瞄准，否则解算弹道
        Vec3 launchDir;
        double launchSpeed;
        double dist = target.distanceTo(this);
        // Within 3 blocks direct-fire weapons aim straight at 60% of the target's height instead
        // of solving a trajectory.
        boolean useCustomGunSniper = usesDirectFire() && dist <= 3.0;

        if (useCustomGunSniper) {
            Vec3 shooterEye = getEyePosition();
            Vec3 targetAim = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Vec3 diff = targetAim.subtract(shooterEye);
            if (diff.lengthSqr() < 1.0e-6) return false;
            launchDir = diff.normalize();
            launchSpeed = baseSpeed * scatter;
        } else if (usesDirectFire()) {
            GunAim.Solution sol = GunAim.solve(level(), this, target, baseSpeed * scatter, getProjectileGravity());
            if (sol == null) return false;
            launchDir = new Vec3(sol.dirX(), sol.dirY(), sol.dirZ());
            launchSpeed = sol.speed();
        } else {
            BallisticAim.Solution sol = BallisticAim.solve(level(), this, target, baseSpeed * scatter);
            if (sol == null) return false;
            launchDir = new Vec3(sol.dirX(), sol.dirY(), sol.dirZ());
            launchSpeed = sol.speed();
        }

        // 多弹模式：以 launchDir 为中心在锥角内随机散射
        int shots = Math.max(1, getProjectilesPerShot());
        double coneDeg = getShotSpreadDegrees();
        boolean fired = false;

        for (int i = 0; i < shots; i++) {
            Projectile proj = createProjectile();
            if (proj == null) continue;
            if (proj instanceof ArmyGunProjectile gun) {
                // 多发弹只有第 1 发播飞行音效，其余静音（防堆声）
                gun.setFlightSoundEnabled(i == 0);
            }

            Vec3 dir = launchDir;
            if (shots > 1 && coneDeg > 0) {
                dir = perturbDirection(launchDir, coneDeg, getRandom());
            }

            proj.shoot(dir.x, dir.y, dir.z, (float) launchSpeed, (float) getShotInaccuracy());
            applyProjectileDamage(proj);
            level().addFreshEntity(proj);
            fired = true;
        }

        // 只有实际出弹才记成功并播音效
        if (fired) {
            markAttackSuccess();
            SoundEvent shootSound = getShootSound();
            if (shootSound != null) {
                level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                        1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
            }
        }
        return fired;
    }

    /**
     * 齐射：向指定坐标发射。
     * 无视线检查；直射武器沿直线瞄准，其余武器按 solveVolleyPitch 解算仰角（无解时取 30°）。
     */
    public void performVolleyShot(Vec3 groundTarget) {
        // Fires at a fixed point without line-of-sight checks and with a near-exact speed of 99%
        // to 101%; it does not mark an attack success.
        if (!(level() instanceof ServerLevel)) return;

        double sx = this.getX(), sy = this.getEyeY() - 0.1, sz = this.getZ();
        double dx = groundTarget.x - sx;
        double dy = groundTarget.y - sy;
        double dz = groundTarget.z - sz;
        double distGround = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above or below gives no horizontal direction, so nothing is
        // fired.
        if (distGround < 0.01) return;

        double nx = dx / distGround, nz = dz / distGround;
        int shots = Math.max(1, getProjectilesPerShot());
        double coneDeg = getShotSpreadDegrees();
        boolean fired = false;

        if (usesDirectFire()) {
            double baseSpeed = getProjectileSpeed();
            double scatter = 0.99 + getRandom().nextDouble() * 0.02; // 99%~101% 极窄散射
            double launchSpeed = baseSpeed * scatter;
            
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            Vec3 launchDir = new Vec3(dx / distance, dy / distance, dz / distance);

            for (int i = 0; i < shots; i++) {
                Projectile proj = createProjectile();
                if (proj == null) continue;
                if (proj instanceof ArmyGunProjectile gun) {
                    gun.setFlightSoundEnabled(i == 0);
                }

                Vec3 dir = launchDir;
                if (shots > 1 && coneDeg > 0) {
                    dir = perturbDirection(launchDir, coneDeg, getRandom());
                }
                proj.shoot(dir.x, dir.y, dir.z, (float) launchSpeed, 0.1f);
                applyProjectileDamage(proj);
                level().addFreshEntity(proj);
                fired = true;
            }
            if (fired) {
                SoundEvent shootSound = getShootSound();
                if (shootSound != null) {
                    level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                            1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
                }
            }
            if (!getRole().isGunner()) this.swing(InteractionHand.MAIN_HAND, true);
            return;
        }

        double baseSpeed = getProjectileSpeed();
        double scatter = 0.99 + getRandom().nextDouble() * 0.02;
        double launchSpeed = baseSpeed * scatter;

        // 抛射弹：解算仰角，无解时退回 30°
        Double pitch = solveVolleyPitch(dy, distGround, launchSpeed);
        double pitchRad = pitch != null ? pitch.doubleValue() : Math.toRadians(30.0);
        double cosP = Math.cos(pitchRad);

        Projectile proj = createProjectile();
        if (proj != null) {
            proj.shoot(nx * cosP, Math.sin(pitchRad), nz * cosP, (float) launchSpeed, 0.1f);
            applyProjectileDamage(proj);
            level().addFreshEntity(proj);
            fired = true;
        }

        if (fired) {
            SoundEvent shootSound = getShootSound();
            if (shootSound != null) {
                level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                        1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
            }
        }

        if (!getRole().isGunner()) this.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * 给已生成的弹体应用伤害：有 GunSpec 时用其数值（枪弹另设穿甲/爆头/射程），否则按 Tier 远程伤害。
     */
    private void applyProjectileDamage(Projectile proj) {
        // Arrows and gun projectiles take the gun spec's damage when there is one, else the tier's
        // ranged damage; gun specs also set penetration, headshot multiplier and a range 20%
        // beyond the spec.
        GunSpec spec = getGunSpec();
        if (proj instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(spec != null ? spec.damage() : getRangedDamageForTier(getTier()));
        } else if (proj instanceof ArmyGunProjectile gun) {
            gun.setBaseDamage(spec != null ? spec.damage() : getRangedDamageForTier(getTier()));
            if (spec != null) {
                gun.setArmorPenetration(spec.armorPenetration());
                gun.setHeadshotMultiplier(spec.headshotMultiplier());
                gun.setMaxRange(spec.rangeBlocks() * 1.2D); // 射程留 20% 余量
            }
        }
    }

    /**
     * Taking the square root of the random value spreads directions evenly over the cone's area
     * instead of bunching them at the centre; u and v are perpendicular axes built from a
     * reference vector that cannot be parallel to the direction.
     */
    public static Vec3 perturbDirection(Vec3 dir, double maxDegrees, RandomSource random) {
        if (maxDegrees <= 0) return dir;
        double maxRad = Math.toRadians(maxDegrees);
        double angle  = maxRad * Math.sqrt(random.nextDouble());
        double around = random.nextDouble() * Math.PI * 2;
        Vec3 axis = dir.normalize();
        Vec3 ref  = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = axis.cross(ref).normalize();
        Vec3 v = axis.cross(u).normalize();
        double sinAngle = Math.sin(angle);
        return axis.scale(Math.cos(angle))
                .add(u.scale(sinAngle * Math.cos(around)))
                .add(v.scale(sinAngle * Math.sin(around)));
    }

    /**
     * Returns the lowest pitch from -20° to 75° whose simulated height at the target's horizontal
     * distance is within 0.2 blocks; if none is, the pitch with the smallest error; null only when
     * no pitch reaches the distance.
     */
    private static Double solveVolleyPitch(double dy, double horiz, double speed) {
        for (double deg = -20; deg <= 75; deg += 1) {
            double pitch = Math.toRadians(deg);
            double[] r = simulateY(pitch, horiz, speed);
            if (r != null && Math.abs(r[0] - dy) < 0.2) return pitch;
        }
        double best = Double.NaN, bestErr = Double.MAX_VALUE;
        for (double deg = -20; deg <= 75; deg += 1) {
            double pitch = Math.toRadians(deg);
            double[] r = simulateY(pitch, horiz, speed);
            if (r != null) {
                double err = Math.abs(r[0] - dy);
                if (err < bestErr) { bestErr = err; best = pitch; }
            }
        }
        return Double.isNaN(best) ? null : best;
    }

    /**
     * Steps the projectile per tick with 0.99 drag and 0.05 gravity, and interpolates the height
     * and tick where it crosses the horizontal distance; null when it never gets there within 600
     * ticks.
     */
    private static double[] simulateY(double pitch, double horiz, double speed) {
        double vh = Math.cos(pitch) * speed;
        double vy = Math.sin(pitch) * speed;
        if (vh <= 0.0001) return null;
        double x = 0, y = 0, prevX = 0, prevY = 0;
        for (int t = 0; t < 600; t++) {
            prevX = x; prevY = y;
            x += vh; y += vy;
            if (x >= horiz) {
                double frac = (x - prevX) < 0.0001 ? 0 : (horiz - prevX) / (x - prevX);
                double exactY = prevY + (y - prevY) * frac;
                double exactTicks = t + frac;
                return new double[]{exactY, exactTicks};
            }
            vh *= 0.99;
            vy = vy * 0.99 - 0.05;
        }
        return null;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Friendly fire is cancelled before any hatred is recorded.
        if (isFriendlyFire(source)) return false;
        if (!this.level().isClientSide) {
            Entity atk = source.getEntity();
            if (atk == null) atk = source.getDirectEntity();
            // Projectile damage is credited to the shooter, which gets personal hatred, becomes
            // the last attacker and is propagated as a threat.
            if (atk instanceof Projectile proj) atk = proj.getOwner();
            if (atk instanceof LivingEntity attacker && attacker != this) {
                markPersonalHatred(attacker);
                this.setLastHurtByMob(attacker);
                ThreatDispatcher.propagate(this, attacker);
            }
        }
        boolean hurt = super.hurt(source, amount);
        // lastHurtTick is only updated when damage actually landed.
        if (hurt) {
            this.lastHurtTick = this.tickCount;
        }
        return hurt;
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        return false;
    }

    @Override
    public LivingEntity shieldGuardEntity() {
        return this;
    }

    @Override
    public GuardStance getShieldGuardStance() {
        return GuardStance.byId(this.entityData.get(DATA_SHIELD_GUARD_STANCE));
    }

    @Override
    public void setShieldGuardStance(GuardStance stance) {
        this.entityData.set(DATA_SHIELD_GUARD_STANCE, stance.id());
    }

    @Override
    public int getShieldGuardBraceTicks() {
        return this.shieldGuardBraceTicks;
    }

    @Override
    public void setShieldGuardBraceTicks(int ticks) {
        this.shieldGuardBraceTicks = Math.max(0, ticks);
    }

    @Override
    public int getShieldGuardRecoveryTicks() {
        return this.shieldGuardRecoveryTicks;
    }

    @Override
    public void setShieldGuardRecoveryTicks(int ticks) {
        this.shieldGuardRecoveryTicks = Math.max(0, ticks);
    }

    @Override
    public int getShieldGuardAttackLockTicks() {
        // Clients read the synced copy; the server keeps the authoritative field.
        return this.level().isClientSide ? this.entityData.get(DATA_SHIELD_GUARD_ATTACK_LOCK) : this.shieldGuardAttackLockTicks;
    }

    @Override
    public void setShieldGuardAttackLockTicks(int ticks) {
        int value = Math.max(0, ticks);
        this.shieldGuardAttackLockTicks = value;
        if (!this.level().isClientSide) {
            this.entityData.set(DATA_SHIELD_GUARD_ATTACK_LOCK, value);
        }
    }

    @Override
    public boolean isShieldGuardRoleEligible() {
        return this.getRole().isMelee();
    }

    /**
     * Self-damage, same faction or army, allied factions and native peace pairs are all friendly;
     * projectiles are judged by their owner.
     */
    private boolean isFriendlyFire(net.minecraft.world.damagesource.DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker == null) attacker = source.getDirectEntity();
        if (attacker instanceof Projectile proj) {
            Entity owner = proj.getOwner();
            if (owner instanceof LivingEntity living) attacker = living;
        }
        if (attacker instanceof LivingEntity livingAttacker) {
            if (livingAttacker == this) return true;
            // 同势力或同军视为友方
            if (isFactionOrArmyFriendly(livingAttacker)) return true;
            // 同一 ArmyUUID 视为友军（不互伤）
            UUID myArmy = resolveArmyUuid(this, this.level());
            UUID theirArmy = resolveArmyUuid(livingAttacker, this.level());
            if (myArmy != null && myArmy.equals(theirArmy)) return true;
            // 攻击者势力与自身势力结盟 → 友方
            ResourceLocation myFac = getFactionId();
            ResourceLocation theirFac = factionOf(livingAttacker);
            if (myFac != null && theirFac != null && FactionAlly.isAlly(theirFac, myFac)) return true;
            // 双方处于和平关系 → 友方
            if (NativePeace.isPeacefulPair(this, livingAttacker)) return true;
        }
        return false;
    }

    public EquipmentTier getTier() {
        // Out-of-range ordinals are clamped instead of throwing.
        int idx = this.entityData.get(DATA_TIER);
        EquipmentTier[] all = EquipmentTier.values();
        return all[Math.max(0, Math.min(idx, all.length - 1))];
    }

    public void setTier(EquipmentTier tier) {
        this.entityData.set(DATA_TIER, tier.ordinal());
    }

    /** 取子类型（同步字段；越界时取最近的有效值）。 */
    public SoldierType getSoldierType() {
        // Clamped the same way as getTier.
        int idx = this.entityData.get(DATA_SOLDIER_TYPE);
        SoldierType[] all = SoldierType.values();
        return all[Math.max(0, Math.min(idx, all.length - 1))];
    }

    /** 设子类型并重算追踪范围。 */
    public void setSoldierType(SoldierType type) {
        // Follow range depends on role, so it is recalculated when the type changes.
        this.entityData.set(DATA_SOLDIER_TYPE, type.ordinal());
        applyFollowRange();
    }

    public int getArmyAge() {
        return this.armyAge;
    }

    public void setArmyAge(int age) {
        // Negative ages are stored as 0.
        this.armyAge = Math.max(0, age);
    }

    private void applyFollowRange() {
        AttributeInstance attr = this.getAttribute(Attributes.FOLLOW_RANGE);
        if (attr == null) return;
        attr.setBaseValue(this.getFollowRange());
    }

    public boolean isAtFormationSlot() { return atFormationSlot; }

    /** 有存活目标且距上次交战不足 100 tick 时处于交战宽限期。 */
    public boolean isInCombatGrace() {
        LivingEntity t = getTarget();
        // Only units with a live target can be in grace.
        if (t != null && t.isAlive()) return this.tickCount - lastCombatTick < 100;
        return false;
    }

    public void setAtFormationSlot(boolean v) { atFormationSlot = v; }

    // ── NBT ───────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Empty faction strings are not written; manual, default and tactical gear lists always
        // are. Health is stored separately as MC_Health.
        super.addAdditionalSaveData(tag);
        entityData.get(DATA_COMMANDER).ifPresent(uuid -> tag.putUUID("Commander", uuid));
        tag.putInt("Tier", getTier().ordinal());
        tag.putInt("SoldierType", getSoldierType().ordinal());
        tag.putInt("ArmyAge", armyAge);
        String faction = entityData.get(DATA_FACTION);
        if (faction != null && !faction.isEmpty()) tag.putString("Faction", faction);
        tag.putLong("SpawnGT",       spawnGameTime);
        tag.putLong("LastOrderGen",  lastProcessedOrderGen);
        tag.putBoolean("OrderAccepted", playerOrderAccepted);
        tag.putBoolean("EverOrdered",   playerEverOrdered);
        tag.putInt("SquadId", getSquadId());
        if (!summonedUnitIds.isEmpty()) {
            tag.put("SummonedUnits", saveSummonedUnits());
        }
        summonedUnitState.save(tag);
        if (this.wild) tag.putBoolean("MC_Wild", true);
        tag.put("ManualGear",   stackListTag(manualGear));
        tag.put("DefaultGear",  stackListTag(defaultGear));
        tag.put("ManualTactical", stackListTag(manualTactical));
        if (movementOverride != null) tag.putInt("MoveOverride",  movementOverride.getId());
        if (attackOverride != null)   tag.putInt("AttackOverride", attackOverride.getId());
        if (rideOverride != null)     tag.putInt("RideOverride",   rideOverride.getId());
        if (formationOverride != null) tag.putInt("FormationOverride", formationOverride.getId());
        tag.putBoolean("RecruitStandby", recruitStandby);
        if (recruitStandbyAnchor != null) {
            tag.putDouble("StandbyX", recruitStandbyAnchor.x);
            tag.putDouble("StandbyY", recruitStandbyAnchor.y);
            tag.putDouble("StandbyZ", recruitStandbyAnchor.z);
        }
        if (loneState != null) tag.put("LoneState", loneState.save());
        tag.putFloat("MC_Health", this.getHealth());
        anchor.save(tag, "Anchor");
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Attributes are applied before MC_Health is restored, because setHealth clamps to the
        // current max health.
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Commander")) setCommanderUuid(tag.getUUID("Commander"));
        // A missing Tier key defaults to TIER_0; a missing SoldierType uses the subclass default.
        setTier(tag.contains("Tier") ? EquipmentTier.values()[tag.getInt("Tier")] : EquipmentTier.TIER_0);
        entityData.set(DATA_SOLDIER_TYPE, tag.contains("SoldierType") ? tag.getInt("SoldierType") : getDefaultSoldierType().ordinal());
        armyAge = tag.getInt("ArmyAge");
        wild = tag.getBoolean("MC_Wild");
        readStackList(tag.getList("ManualGear",     10), manualGear);
        readStackList(tag.getList("DefaultGear",    10), defaultGear);
        readStackList(tag.getList("ManualTactical", 10), manualTactical);
        movementOverride  = tag.contains("MoveOverride")   ? PlayerCommandState.MovementMode.byId(tag.getInt("MoveOverride"))   : null;
        attackOverride    = tag.contains("AttackOverride") ? PlayerCommandState.AttackMode.byId(tag.getInt("AttackOverride")) : null;
        rideOverride      = tag.contains("RideOverride")   ? PlayerCommandState.RideMode.byId(tag.getInt("RideOverride"))   : null;
        formationOverride = tag.contains("FormationOverride")? PlayerCommandState.FormationMode.byId(tag.getInt("FormationOverride")) : null;
        // 补齐默认装备并刷新手动装备掩码
        ensureDefaultGear();
        refreshManualGearMask();
        // NBT 已恢复装备栏，applyEquipment 不会被走到；手动同步 Faction 与数值属性。
        entityData.set(DATA_FACTION, tag.getString("Faction"));
        applyAttributesForTier(getTier());
        applyFollowRange();
        // Stuck baselines start at the loaded position so the first check does not see a jump.
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        spawnGameTime      = tag.getLong("SpawnGT");
        lastProcessedOrderGen = tag.getLong("LastOrderGen");
        playerOrderAccepted = tag.getBoolean("OrderAccepted");
        playerEverOrdered    = tag.getBoolean("EverOrdered");
        setSquadId(tag.getInt("SquadId"));
        loadSummonedUnits(tag.getList("SummonedUnits", 10));
        summonedUnitState.load(tag);
        // The lone state is created if needed and filled from the save.
        if (tag.contains("LoneState")) loneState().load(tag.getCompound("LoneState"));
        if (tag.getBoolean("RecruitStandby")) {
            recruitStandby = true;
            recruitStandbyAnchor = new Vec3(tag.getDouble("StandbyX"), tag.getDouble("StandbyY"), tag.getDouble("StandbyZ"));
        }
        if (tag.contains("MC_Health")) this.setHealth(tag.getFloat("MC_Health"));
        // Shield guard state restarts after a load.
        ShieldGuardController.reset(this);
        anchor.load(tag, "Anchor");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // Fresh spawns get tier equipment and follow range, and stuck baselines start at the spawn
        // point.
        applyEquipment(getTier());
        applyFollowRange();
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        return result;
    }
}
