/*
 * Drives an abstract army-commander mob that leads soldier entities, fights, rides a war horse and
 * keeps itself unstuck. Almost all work happens in the server branch of tick. That branch upkeeps
 * hatred and targets, recruits or summons soldiers, controls the mount, follows planned routes,
 * checks for stuck movement and records a march trail that sets the formation facing. Soldiers
 * call getFormationSlot, which lazily lays out world positions around the commander for the
 * current formation and shifts or rebuilds them as it moves or turns. Hostility is settled by
 * canAttack and isFactionOrArmyFriendly from faction ids, army UUIDs and relation tables. Manual
 * gear overrides sit beside remembered default gear, a bitmask is synced for clients, and all of
 * it is saved in NBT.
 */
package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.BallisticAim;
import com.sytedor.monster_conquest.ai.nav.ClimbMoveControl;
import com.sytedor.monster_conquest.ai.nav.ClimbPathNavigation;
import com.sytedor.monster_conquest.ai.nav.LancePierce;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.ai.nav.PathProbe;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionBanner;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.FactionShield;
import com.sytedor.monster_conquest.army.GuardAttributes;
import com.sytedor.monster_conquest.army.GuardStance;
import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.gun.GunItem;
import com.sytedor.monster_conquest.item.CommanderBlade;
import com.sytedor.monster_conquest.item.LanceItem;
import com.sytedor.monster_conquest.util.PeacefulUtil;
import com.sytedor.monster_conquest.world.ArmySpawnUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmyCommander extends PathfinderMob
        implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    /**
     * Chooses which stored stack syncWeapon puts in the main hand during combat; LANCE is only
     * kept while riding, because tick and dismountHorse fall back to BLADE on foot.
     */
    public enum WeaponMode { BOW, LANCE, BLADE }

    /**
     * Picks the layout used by rebuildFormationSlots; evaluateFormation only ever chooses LINE,
     * WEDGE or SHIELD_WALL, so SKIRMISH appears only through an explicit setFormation call.
     */
    public enum Formation { LINE, WEDGE, SHIELD_WALL, SKIRMISH }

    /**
     * Synced faction id as a string; an empty string means "use getDefaultFactionId", which is
     * what getFactionId returns for it.
     */
    protected static final EntityDataAccessor<String> DATA_FACTION =
            SynchedEntityData.defineId(AbstractArmyCommander.class, EntityDataSerializers.STRING);

    /**
     * Bit i is set when manualGear[i] holds an item, so the client can answer hasManualGear
     * without the stacks themselves.
     */
    protected static final EntityDataAccessor<Byte> DATA_MANUAL_GEAR =
            SynchedEntityData.defineId(AbstractArmyCommander.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_STANCE =
            SynchedEntityData.defineId(AbstractArmyCommander.class, EntityDataSerializers.INT);
    /**
     * Mirrors shieldGuardAttackLockTicks to clients, because the client side reads the lock from
     * this value instead of the server-only field.
     */
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_ATTACK_LOCK =
            SynchedEntityData.defineId(AbstractArmyCommander.class, EntityDataSerializers.INT);
    /**
     * Optional binding to a place (village, raid and so on) that enforceAnchorLeash uses to keep
     * this commander and its target within a radius.
     */
    private final ArmyAnchor anchor = new ArmyAnchor();

    /**
     * Counts down only while the commander is outside the anchor radius, so the walk-back or
     * teleport decision runs at most once every 20 ticks.
     */
    private int anchorLeashCooldown = 0;
    /**
     * Stuck time needed, on top of being more than 16 blocks past the anchor radius, before the
     * leash teleports instead of walking back.
     */
    private static final int ANCHOR_LEASH_TELEPORT_TICKS = 200;
    /**
     * Largest yaw change in degrees per tick that applyLimitedYaw lets a charging horse make.
     */
    private static final float CAVALRY_MAX_TURN_PER_TICK = 12.0F;

    /**
     * Copied onto every soldier recruited or summoned by this commander, and written to NBT only
     * when true.
     */
    private boolean wild = false;
    public boolean isWild() { return wild; }
    public void setWild(boolean wild) { this.wild = wild; }

    @Override public ArmyAnchor getAnchor() { return anchor; }
    @Nullable public BlockPos getAnchorPos() { return anchor.getPos(); }
    public boolean isVillageBound() { return anchor.isVillage(); }
    /**
     * Remembered enemies keyed by UUID; re-marking the same entity replaces its entry and pushes
     * its expiry forward.
     */
    private final java.util.Map<java.util.UUID, HatredEntry> hatredMap = new HashMap<>();

    /**
     * Holds the enemy and the commander tickCount at which the entry expires; tickHatred removes
     * or renews it after that tick.
     */
    private static final class HatredEntry {
        final LivingEntity entity;
        final int expiryTick;
        HatredEntry(LivingEntity entity, int expiryTick) { this.entity = entity; this.expiryTick = expiryTick; }
    }

    private boolean equipmentInitialized = false;
    /**
     * Starts far in the past so the out-of-combat regen delay is already satisfied for a mob that
     * has never been hurt.
     */
    private int lastHurtTick = -10000;
    private int shieldGuardBraceTicks = 0;
    private int shieldGuardRecoveryTicks = 0;
    private int shieldGuardAttackLockTicks = 0;
    /**
     * Compared against tickCount in isPatrolTargetAllowed; while tickCount is below it, targets
     * outside the patrol leash are accepted.
     */
    private long patrolLeashBypassUntil = 0;

    /**
     * Result of isOpenTerrain and the tick it was taken, reused by isOpenTerrainCached for up to
     * OPEN_TERRAIN_CACHE_TICKS.
     */
    private boolean cachedOpenTerrain = false;
    private int openTerrainCacheTick = -1000;
    private static final int OPEN_TERRAIN_CACHE_TICKS = 100;
    /**
     * -1 means the summon timer has not been armed yet; the first trySummonIfFew call arms it and
     * returns.
     */
    private int summonTimer = -1;

    /**
     * Result of the last refreshSoldierCache; setting soldierCacheTick to -1 forces a refresh on
     * the next getSoldiers call, which recruit and summon code do after adding soldiers.
     */
    private java.util.List<AbstractArmySoldier> soldierCache = new java.util.ArrayList<>();
    private int soldierCacheTick = -1;
    private static final int SOLDIER_CACHE_REFRESH_TICKS = 20;

    /**
     * Soldier UUID mapped to the game time of its last noteSoldierPresence report, so soldiers
     * beyond the follow-range box can still be counted; entries older than
     * SOLDIER_ROSTER_STALE_TICKS are dropped at refresh.
     */
    private final java.util.Map<java.util.UUID, Long> soldierRoster = new HashMap<>();
    private static final long SOLDIER_ROSTER_STALE_TICKS = 300L;

    private WeaponMode weaponMode = WeaponMode.BLADE;
    /**
     * The weapon mode last written into the main hand; null makes syncWeapon equip the weapon
     * again on the next combat tick, for example after the banner was held.
     */
    private WeaponMode appliedMode = null;
    /**
     * Peak horizontal speed of the mount, decayed by updateChargeSpeed; scales lance damage and is
     * handed to LancePierce.
     */
    private double lastChargeSpeed = 0;
    /**
     * Set below 30% health and cleared above 50% by updateRetreatState, so it does not flicker
     * around one threshold.
     */
    private boolean retreating = false;

    /**
     * Per-target cooldown table owned here and mutated by LancePierce.tick.
     */
    private final java.util.Map<java.util.UUID, Integer> lanceHitCd = new HashMap<>();

    @Nullable private Vec3 manualMarchTarget = null;

    /**
     * Recent mover positions while marching, at least one block apart and at most 64 long; used
     * for formation facing and as favored blocks when starting a march route.
     */
    private final java.util.ArrayList<Vec3> marchTrail = new java.util.ArrayList<>();
    private static final int MARCH_TRAIL_MAX_POINTS = 64;
    private static final double MARCH_TRAIL_STEP_SQR = 1.0;
    /**
     * The trail survives this many ticks after marching stops, so a short pause does not lose the
     * facing direction.
     */
    private static final int MARCH_TRAIL_LINGER_TICKS = 400;
    private int marchTrailExpireTick = 0;
    private boolean marching = false;

    private Formation formation = Formation.LINE;
    private int formationEvalTimer = 0;
    /**
     * Yaw that formation slots are rotated by; it follows the trail or mount yaw while moving and
     * is otherwise left where it was.
     */
    private float formationFacingYaw = 0.0F;
    private boolean formationFacingInit = false;

    /**
     * Lazily seeds the facing from the body yaw, because before the first movement no facing has
     * been recorded.
     */
    public float getFormationFacing() {
        if (!formationFacingInit) {
            formationFacingYaw = getYRot();
            formationFacingInit = true;
        }
        return formationFacingYaw;
    }

    /**
     * Stuck detection state for tickStuckCheck: position and distance samples taken every 40 ticks
     * plus counters that grow in 40-tick steps.
     */
    private int stuckCheckTimer = 0;
    private double lastStuckX, lastStuckY, lastStuckZ;
    private int stuckAccumTicks = 0;
    private int wanderAccumTicks = 0;
    private int noPathAccumTicks = 0;
    private int lastPathProbeTick = -10000;
    /**
     * Only one target can be blacklisted at a time; marking another target replaces this one.
     */
    @Nullable private UUID unreachableTargetId = null;
    private int unreachableTargetUntil = 0;
    private static final int NO_PATH_TELEPORT_TICKS = 200;
    private static final int PATH_PROBE_INTERVAL_TICKS = 80;
    private static final int UNREACHABLE_BLACKLIST_TICKS = 600;
    /**
     * A target more than this many blocks above or below is dropped before a stuck teleport
     * instead of being chased.
     */
    private static final double MAX_ENEMY_TELEPORT_Y_DIFF = 2.0;
    /**
     * Squared distance to the target at the previous stuck check; -1 means no earlier sample,
     * which disables the slow-progress comparison.
     */
    private double lastTargetDistSq = -1;
    /**
     * Last seen value of ThreatDispatcher's global reset stamp; a change clears all hatred and
     * targets in tick.
     */
    private long lastHatredResetStamp = 0;

    private double lastMarchDistSq = -1;

    /**
     * Waypoints of a RoutePlanner route toward routeTargetId, consumed front-first by tickRoute;
     * the route is dropped after routeExpireTick.
     */
    private final java.util.ArrayDeque<Vec3> routePoints = new java.util.ArrayDeque<>();
    @Nullable private UUID routeTargetId = null;
    private int routeExpireTick = 0;
    private int routeIssueTick = 0;
    private int lastRoutePlanTick = -10000;
    private int routeWaypointTicks = 0;
    private int routeStallTicks = 0;
    private double routeLastDistSq = -1;
    private boolean routeReachesGoal = false;
    /**
     * Block points of the last planned route, offered back to RoutePlanner as favored points when
     * replanning toward the same target.
     */
    private java.util.List<net.minecraft.core.BlockPos> lastRoutePoints = java.util.List.of();
    private final com.sytedor.monster_conquest.ai.nav.MarchRouteFollower marchRoute =
            new com.sytedor.monster_conquest.ai.nav.MarchRouteFollower();
    /**
     * While above zero the commander will not remount; each dismount for terrain or climbing sets
     * it to at least 120 ticks.
     */
    private int terrainDismountCooldown = 0;

    private int roughTerrainChecks = 0;
    /**
     * Consecutive closed-terrain checks (taken every 40 ticks) needed before a dismount, so about
     * 120 ticks of rough ground.
     */
    private static final int ROUGH_TERRAIN_DISMOUNT_CHECKS = 3;

    /**
     * Weapon and banner stacks created by equipCommander; syncWeapon copies them into the main
     * hand, so these originals are never worn directly.
     */
    private ItemStack bowStack = ItemStack.EMPTY;
    private ItemStack lanceStack = ItemStack.EMPTY;
    private ItemStack bladeStack = ItemStack.EMPTY;
    private ItemStack bannerStack = ItemStack.EMPTY;

    /**
     * Cached world positions per soldier UUID, valid for formationSlotOrigin and
     * formationFacingAtBuild; getFormationSlot shifts or rebuilds them.
     */
    private final Map<java.util.UUID, Vec3> formationSlots = new HashMap<>();
    private int formationCacheTick = Integer.MIN_VALUE;
    private int lastFormationRebuildTick = Integer.MIN_VALUE;
    @Nullable private Vec3 formationSlotOrigin = null;
    private float formationFacingAtBuild = Float.NaN;

    /**
     * Six gear slots mapped to equipment by ManagedUnit.gearSlot; index 4 is treated as the main
     * hand by hasManualMainHand and index 5 as the off hand by refreshFactionShield.
     */
    private final ItemStack[] manualGear = emptyStacks(6);
    private final ItemStack[] defaultGear = emptyStacks(6);
    /**
     * Eighteen tactical slots that are stored and searched here but never worn.
     */
    private final ItemStack[] manualTactical = emptyStacks(18);

    /**
     * Buckets used by summonRandomSoldier to keep the army's mix of soldier kinds balanced.
     */
    private enum SummonCategory { MELEE, RANGED, DUAL, WITCH, MAGE }


    /**
     * The stat getters are called from here, before subclass fields are assigned, so overrides
     * must return values without relying on subclass instance state.
     */
    protected AbstractArmyCommander(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = this.getCommanderXpReward();
        this.applyCommanderAttributes();
        setHealth((float) getCommanderMaxHealth());
    }

    public abstract ResourceLocation getDefaultFactionId();


    /**
     * Default stat values; subclasses override these getters, and applyCommanderAttributes writes
     * them into attributes in the constructor, in finalizeSpawn and on load.
     */
    public double getCommanderMaxHealth() { return 100.0; }

    public double getCommanderAttackDamage() { return 8.0; }

    public double getCommanderArmor() { return 6.0; }

    public double getCommanderKnockbackResistance() { return 0.5; }

    public float getCommanderRangedDamage() { return (float) CombatConfig.arrowBaseDamage; }

    public double getCommanderMovementSpeed() { return 0.33; }

    public double getCommanderHorseSpeed() { return 0.4; }

    public double getCommanderChargeSpeed() { return 0.5; }

    public double getRetreatSpeedModifier() { return 1.0; }

    /**
     * Defaults to the commander's own max health, so the horse follows any override of
     * getCommanderMaxHealth.
     */
    public double getCommanderHorseMaxHealth() { return getCommanderMaxHealth(); }

    public Item getCommanderHorseArmor() { return Items.DIAMOND_HORSE_ARMOR; }

    public double getCommanderHorseArmorBonus() { return 0.0; }

    /**
     * Capped at 64 even when the configured army follow range is larger.
     */
    public double getCommanderFollowRange() {
        return Math.min(64.0, GeneralConfig.armyFollowRange);
    }

    public int getCommanderXpReward() { return 50; }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FACTION, "");
        builder.define(DATA_MANUAL_GEAR, (byte) 0);
        builder.define(DATA_SHIELD_GUARD_STANCE, GuardStance.LOWERED.id());
        builder.define(DATA_SHIELD_GUARD_ATTACK_LOCK, 0);
    }

    /**
     * Empty or unparsable synced strings fall back to the default faction, so this never returns
     * null for a well-behaved subclass.
     */
    @Override
    public final ResourceLocation getFactionId() {
        String s = this.entityData.get(DATA_FACTION);
        if (s == null || s.isEmpty()) return getDefaultFactionId();
        ResourceLocation rl = ResourceLocation.tryParse(s);
        return rl != null ? rl : getDefaultFactionId();
    }

    /**
     * A null id is stored as the empty string, which getFactionId reads back as the default
     * faction; the shield and banner are then rebuilt for the new faction.
     */
    public void setFactionId(@Nullable ResourceLocation id) {
        this.entityData.set(DATA_FACTION, id == null ? "" : id.toString());
        refreshFactionShield();
    }

    /**
     * Runs only on the server; a manually set off hand keeps its own look, and the main hand is
     * only swapped when it already holds a faction banner and no manual main hand is set.
     */
    private void refreshFactionShield() {
        if (!this.level().isClientSide) {
            ItemStack off = this.getOffhandItem();
            if (off.is(Items.SHIELD) && !this.hasManualGear(5)) {
                FactionShield.apply(off, this.level(), this.getFactionId());
            }
            bannerStack = FactionBanner.create(Monster_conquest.FACTION_BANNER.get(), this.getFactionId());
            if (!this.hasManualMainHand() && this.getMainHandItem().is(Monster_conquest.FACTION_BANNER.get())) {
                this.setItemSlot(EquipmentSlot.MAINHAND, bannerStack.copy());
            }
        }
    }


    /**
     * Base attributes registered for the type; applyCommanderAttributes later overwrites most of
     * them from the getters, so armor 3.0 here becomes 6.0 with the default getCommanderArmor.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(GuardAttributes.SHIELD_GUARD_CHANCE, 0.8)
                .add(GuardAttributes.SHIELD_GUARD_REDUCTION, 1.0)
                .add(GuardAttributes.SHIELD_GUARD_LIMIT, 20.0);
    }


    public void setWeaponMode(WeaponMode mode) { this.weaponMode = mode; }
    public WeaponMode getWeaponMode() { return weaponMode; }

    public Formation getFormation() { return formation; }
    /**
     * Invalidates the whole slot cache so the next getFormationSlot call rebuilds the layout
     * instead of shifting old slots.
     */
    public void setFormation(Formation f) {
        this.formation = f;
        this.formationCacheTick = Integer.MIN_VALUE;
        this.lastFormationRebuildTick = Integer.MIN_VALUE;
        this.formationSlotOrigin = null;
        this.formationFacingAtBuild = Float.NaN;
    }

    @Nullable public Vec3 getManualMarchTarget() { return manualMarchTarget; }
    public void setManualMarchTarget(@Nullable Vec3 target) { this.manualMarchTarget = target; }

    /**
     * Replaces any fight with a march: clears target, last attacker, both route kinds and stuck
     * progress, then halts whichever entity actually moves (the mount when riding, plus the
     * rider's own input).
     */
    public void issueDirectMarchOrder(Vec3 target) {
        if (target == null) return;
        this.manualMarchTarget = target;
        this.pathIssuedPoint = null;
        this.setTarget(null);
        this.setLastHurtByMob(null);
        this.clearRoute();
        this.clearMarchRoute();
        this.stuckAccumTicks = 0;
        this.lastMarchDistSq = -1;

        Entity mover = this.getVehicle() != null ? this.getVehicle() : this;
        if (mover instanceof Mob mob) {
            AiNavUtil.stopMovementInput(mob);
            mob.getNavigation().stop();
        }
        if (mover != this) {
            AiNavUtil.stopMovementInput(this);
        }
    }

    /**
     * Point that a path was last issued toward; it is cleared by issueDirectMarchOrder and
     * otherwise read and written by outside callers.
     */
    @Nullable private Vec3 pathIssuedPoint = null;
    /**
     * Widest formation row and its spacing in blocks, used by terrainColumnLimit when checking how
     * wide a row can stand.
     */
    private static final int MAX_FORMATION_COLS = 24;
    private static final double FORMATION_CELL = 1.5;

    @Nullable public Vec3 getPathIssuedPoint() { return pathIssuedPoint; }
    public void setPathIssuedPoint(@Nullable Vec3 point) { this.pathIssuedPoint = point; }

    public boolean isMarching() { return marching; }

    public List<Vec3> getMarchTrail() { return marchTrail; }

    /**
     * Combat (priority 2) outranks marching (7), and looking around (8) only runs when neither
     * holds the controls.
     */
    @Override protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new com.sytedor.monster_conquest.ai.commander.CommanderCombatGoal(this));
        this.goalSelector.addGoal(7, new com.sytedor.monster_conquest.ai.commander.CommanderMarchGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1,
                new com.sytedor.monster_conquest.ai.target.AttackConfiguredEnemyGoal(this));
    }

    /**
     * Checks run in order: peace, patrol leash, anchor, creative or spectator players, self,
     * horses and native peace. For army units and players, friendly factions, the same army and
     * allied factions are refused first. Retaliation against the last attacker is then allowed
     * unless both share a faction. Hostile armies come next, then two different player factions
     * (answered by the config flag) and hostile factions; anything else is refused. Other targets
     * go to the vanilla rule.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return false;
        if (!isPatrolTargetAllowed(target)) return false;
        if (!com.sytedor.monster_conquest.army.ArmyAnchor.targetAllowed(this, target)) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (target == this) return false;
        if (target instanceof WarHorseEntity) return false;
        if (NativePeace.isPeacefulPair(this, target)) return false;
        if ((target instanceof AbstractArmySoldier
                || target instanceof AbstractArmyCommander
                || target instanceof Player)) {
            if (isFactionOrArmyFriendly(target)) return false;
            java.util.UUID targetArmy =
                    com.sytedor.monster_conquest.entity.AbstractArmySoldier
                            .resolveArmyUuid(target, this.level());
            if (targetArmy != null && targetArmy.equals(getUUID())) return false;
            net.minecraft.resources.ResourceLocation myFac = getFactionId();
            net.minecraft.resources.ResourceLocation targetFac = factionOf(target);
            if (myFac != null && targetFac != null
                    && com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(myFac, targetFac)) {
                return false;
            }
            if (getLastHurtByMob() == target) {
                net.minecraft.resources.ResourceLocation myF = getFactionId();
                net.minecraft.resources.ResourceLocation theirF = factionOf(target);
                if (myF == null || theirF == null || !myF.equals(theirF)) return true;
            }
            if (targetArmy != null
                    && com.sytedor.monster_conquest.army.relation.ArmyRelations.isHostile(getUUID(), targetArmy)) return true;
            net.minecraft.resources.ResourceLocation myFaction = getFactionId();
            net.minecraft.resources.ResourceLocation targetFaction = factionOf(target);
            if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
                    && com.sytedor.monster_conquest.army.FactionIds.isPlayer(myFaction)
                    && com.sytedor.monster_conquest.army.FactionIds.isPlayer(targetFaction)) {
                return com.sytedor.monster_conquest.config.PlayerConfig.autoHostilityBetweenPlayerArmies;
            }
            if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
                    && com.sytedor.monster_conquest.army.relation.FactionHostility.isHostile(myFaction, targetFaction)) {
                return true;
            }
            return false;
        }
        return super.canAttack(target);
    }

    /**
     * Players map to their per-player faction id; a war horse takes the faction of its owner, but
     * only when the owner is loaded in a server level, otherwise null.
     */
    @Nullable
    private static net.minecraft.resources.ResourceLocation factionOf(LivingEntity e) {
        if (e instanceof AbstractArmyCommander c) return c.getFactionId();
        if (e instanceof AbstractArmySoldier s) return s.getFactionId();
        if (e instanceof Player p) {
            return com.sytedor.monster_conquest.army.FactionIds.player(p.getUUID());
        }
        if (e instanceof WarHorseEntity h) {
            java.util.UUID o = h.getOwnerUuid();
            if (o == null || !(h.level() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
            net.minecraft.world.entity.Entity owner = sl.getEntities().get(o);
            if (owner instanceof LivingEntity le) return factionOf(le);
        }
        return null;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new ClimbPathNavigation(this, level);
    }

    /**
     * While riding a Mob, every navigation call in this class steers the mount, because this
     * returns the mount's navigation.
     */
    @Override
    public PathNavigation getNavigation() {
        if (this.getVehicle() instanceof Mob horse) return horse.getNavigation();
        return super.getNavigation();
    }


    /**
     * Commanders drop no death loot and no experience orbs.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) { }

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return com.sytedor.monster_conquest.config.GeneralConfig.peacefulRemovesUnits;
    }

    @Override
    @Nullable
    public LivingEntity getTarget() {
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return null;
        return super.getTarget();
    }

    /**
     * Only non-null targets are filtered; setting null always goes through so callers can clear a
     * target in peaceful mode or outside the leash.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target != null
                && (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)
                || !isPatrolTargetAllowed(target))) return;
        super.setTarget(target);
    }

    /**
     * When this commander's effective patrol route exists and is non-empty, the target must stand
     * within its leash; an empty route, a client level or an active bypass window allow any
     * target.
     */
    public boolean isPatrolTargetAllowed(@Nullable LivingEntity target) {
        if (target == null) return true;
        if (tickCount < patrolLeashBypassUntil) return true;
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            com.sytedor.monster_conquest.path.PathRoutes rs =
                    com.sytedor.monster_conquest.path.PathRoutes.get(sl);
            com.sytedor.monster_conquest.path.PathRoute r = rs.route(rs.effectiveKey(this));
            return r == null || r.size() == 0
                    || com.sytedor.monster_conquest.path.PathRoutes.isWithinLeash(r, target.position());
        }
        return true;
    }

    /**
     * Only ever extends the bypass window; a shorter request leaves a later end tick in place.
     */
    public void allowPatrolLeashBypass(int ticks) {
        if (ticks > 0) patrolLeashBypassUntil = Math.max(patrolLeashBypassUntil, tickCount + ticks);
    }

    /**
     * True when a living attacker hurt this commander within the last 100 ticks.
     */
    public boolean isUnderRecentAttack() {
        LivingEntity attacker = this.getLastHurtByMob();
        return attacker != null && attacker.isAlive()
                && (this.tickCount - this.getLastHurtByMobTimestamp() <= 100);
    }

    @Override
    public void tick() {
        // Shield-guard logic runs on both sides and before the vanilla tick; everything after the
        // client return is server-only.
        ShieldGuardController.tick(this);
        super.tick();
        if (this.level().isClientSide) {
            return;
        }

        // Climb assistance aims at the combat target, then the march target, then the commander's
        // own position.
        Vec3 climbGoal = this.resolveClimbGoal();
        AiNavUtil.tickClimbApproach(this, climbGoal.y, climbGoal);
        // Reinstalls the climbing move control whenever another one is present.
        if (!(this.getMoveControl() instanceof ClimbMoveControl)) {
            this.moveControl = new ClimbMoveControl(this);
        }
        // While mounted, a wanted move point more than 6 blocks (36 squared) from the mount or the
        // rider is treated as stale and its movement input is cleared.
        if (this.getVehicle() instanceof Mob mount) {
            double wx = mount.getMoveControl().getWantedX() - mount.getX();
            double wz = mount.getMoveControl().getWantedZ() - mount.getZ();
            if (wx * wx + wz * wz > 36.0) {
                AiNavUtil.stopMovementInput(mount);
            }
            double rx = this.getMoveControl().getWantedX() - this.getX();
            double rz = this.getMoveControl().getWantedZ() - this.getZ();
            if (rx * rx + rz * rz > 36.0) {
                AiNavUtil.stopMovementInput(this);
            }
        }
        AiNavUtil.suppressDoorJump(this);
        if (!AiNavUtil.isOnClimbable(this)) {
            AiNavUtil.tryStepUpJump(this);
        }
        if (this.tickCount % 5 == 0) {
            AiNavUtil.tryOpenNearbyDoors(this);
        }

        // Peaceful mode wipes the vanilla target, all hatred and any route every tick.
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) {
            if (super.getTarget() != null) super.setTarget(null);
            if (!hatredMap.isEmpty()) hatredMap.clear();
            if (isFollowingRoute()) clearRoute();
        }

        // A new global reset stamp makes every commander drop its target, hatred, route and last
        // attacker once.
        long resetStamp = com.sytedor.monster_conquest.army.threat.ThreatDispatcher.hatredResetStamp();
        if (resetStamp != lastHatredResetStamp) {
            lastHatredResetStamp = resetStamp;
            if (super.getTarget() != null) super.setTarget(null);
            if (!hatredMap.isEmpty()) hatredMap.clear();
            if (isFollowingRoute()) clearRoute();
            this.setLastHurtByMob(null);
        }

        if (this.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
        }

        applyWaterFloat();

        // Equipment is applied on the first server tick instead of at construction, and the stuck
        // baseline is seeded from that first position.
        if (!equipmentInitialized) {
            equipCommander();
            equipmentInitialized = true;
            lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        }

        updateChargeSpeed();
        updateRetreatState();
        if (terrainDismountCooldown > 0) terrainDismountCooldown--;
        // A lance is useless on foot, so the mode falls back to BLADE whenever the commander is
        // not riding.
        if (weaponMode == WeaponMode.LANCE && !this.isPassenger()) {
            weaponMode = WeaponMode.BLADE;
        }

        tickHatred();

        if (getTarget() instanceof Player tp && (tp.isCreative() || tp.isSpectator())) {
            setTarget(null);
        }
        // A target that turns out to be friendly is dropped together with the last attacker, so
        // retaliation logic in canAttack cannot bring it back.
        if (getTarget() != null && isFactionOrArmyFriendly(getTarget())) {
            setTarget(null);
            setLastHurtByMob(null);
        }

        // Clamped to at least 1 so a zero or negative config value cannot cause a modulo by zero.
        int recruitInterval = Math.max(1, GeneralConfig.recruitInterval);
        if (tickCount % recruitInterval == 0) tryRecruit();
        if (tickCount % 40 == 0) tryRecruitStrays();
        trySummonIfFew();

        // Mount control runs before weapon sync and route ticks so they see the current riding
        // state and charge speed.
        controlMount();
        tickLancePierce();
        syncWeapon();
        tickLanceModel();
        tickStuckCheck();
        tickRoute();
        tickMarchRoute();
        tickTerrainDismountCheck();
        enforceAnchorLeash();

        // Every 20 ticks a commander without a live target takes the nearest attackable entry from
        // its hatred map.
        if (tickCount % 20 == 0 && (getTarget() == null || !getTarget().isAlive())) {
            LivingEntity pick = pickOwnThreat();
            if (pick != null) setTarget(pick);
        }

        formationEvalTimer++;
        if (formationEvalTimer >= 100) {
            formationEvalTimer = 0;
            evaluateFormation();
        }

        // Movement counts as happening when the mover still has a path or moved more than about
        // 0.03 blocks horizontally this tick.
        Mob moveVehicle = this.getVehicle() instanceof Mob m ? m : this;
        boolean moving = !moveVehicle.getNavigation().isDone()
                || moveVehicle.getDeltaMovement().horizontalDistanceSqr() > 0.001;
        tickMarchTrail(moveVehicle, moving);
        if (moving) {
            // Facing follows the trail's overall direction when one is available, otherwise the
            // mover's current yaw.
            Float routeYaw = trailFacingYaw();
            formationFacingYaw = routeYaw != null ? routeYaw : moveVehicle.getYRot();
            formationFacingInit = true;
        }

        tickRegen();
    }

    /**
     * Raid anchors end with their raid; otherwise a target outside the anchor is dropped, and
     * outside the radius marching and routes are cancelled. The return is then walked, or
     * teleported when more than 16 blocks past the radius and stuck long enough.
     */
    private void enforceAnchorLeash() {
        if (!anchor.isBound()) return;
        // Raid-bound commanders vanish once their raid is over
        if (anchor.isRaid() && tickCount % 100 == 0 && this.level() instanceof ServerLevel sl
                && sl.getRaidAt(anchor.getPos()) == null) {
            this.discard();
            return;
        }
        if (PeacefulUtil.isPeaceful(this)) return;
        LivingEntity t = getTarget();
        if (t != null && !anchor.contains(t.position())) setTarget(null);
        double r = anchor.radius();
        double d2 = anchor.distanceSqr(this);
        // Inside the radius nothing else happens, and the cooldown stays where it was until the
        // commander leaves it again.
        if (d2 <= r * r) return;
        if (isMarching()) setManualMarchTarget(null);
        if (isFollowingRoute()) clearRoute();
        if (--anchorLeashCooldown > 0) return;
        anchorLeashCooldown = 20;
        double hard = r + 16.0;
        if (d2 > hard * hard && stuckAccumTicks >= ANCHOR_LEASH_TELEPORT_TICKS) {
            // Teleport targets a point near the anchor (0.4 factor), while the walking fallback
            // uses a wider spread (0.7); both come from ArmyAnchor.randomPointNear.
            Vec3 back = anchor.randomPointNear(getRandom(), 0.4);
            this.randomTeleport(back.x, back.y, back.z, false);
        } else {
            Vec3 back = anchor.randomPointNear(getRandom(), 0.7);
            getNavigation().moveTo(back.x, back.y, back.z, 1.0);
        }
    }

    /**
     * The trail only grows while moving without a combat target and not retreating; otherwise it
     * is cleared once MARCH_TRAIL_LINGER_TICKS have passed since the last marching tick.
     */
    private void tickMarchTrail(Mob mover, boolean moving) {
        boolean marchNow = moving && !retreating && getCombatTarget() == null;
        if (marchNow) {
            Vec3 pos = mover.position();
            if (marchTrail.isEmpty()
                    || marchTrail.get(marchTrail.size() - 1).distanceToSqr(pos) > MARCH_TRAIL_STEP_SQR) {
                marchTrail.add(pos);
                while (marchTrail.size() > MARCH_TRAIL_MAX_POINTS) marchTrail.remove(0);
            }
            marchTrailExpireTick = tickCount + MARCH_TRAIL_LINGER_TICKS;
        } else if (!marchTrail.isEmpty() && tickCount > marchTrailExpireTick) {
            marchTrail.clear();
        }
        marching = marchNow;
    }

    /**
     * Measures from the newest point back to the most recent point at least 6 blocks away, or to
     * the oldest point if none is that far. Under 1 block of travel it returns null. Yaw is
     * atan2(-dx, dz) in degrees, so moving along +z gives 0 and moving along -x gives 90.
     */
    @Nullable
    private Float trailFacingYaw() {
        int n = marchTrail.size();
        if (n < 2) return null;
        Vec3 last = marchTrail.get(n - 1);
        Vec3 back = marchTrail.get(0);
        for (int i = n - 2; i >= 0; i--) {
            Vec3 p = marchTrail.get(i);
            if (p.distanceToSqr(last) >= 36.0) { back = p; break; }
        }
        double dx = last.x - back.x;
        double dz = last.z - back.z;
        if (dx * dx + dz * dz < 1.0) return null;
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }


    /**
     * Runs every 40 ticks. Suffocation teleports at once, and a reachable fight without a march
     * order counts as progress. Otherwise movement since the last sample is judged: under 0.2
     * blocks is stuck, while a march or target distance shrinking by less than 0.5 (squared) is
     * slow progress.
     */
    private void tickStuckCheck() {
        if (++stuckCheckTimer < 40) return;
        stuckCheckTimer = 0;

        Entity mover = this.getVehicle();
        if (mover == null) mover = this;

        double dx = mover.getX() - lastStuckX;
        double dy = mover.getY() - lastStuckY;
        double dz = mover.getZ() - lastStuckZ;
        double movedSq = dx * dx + dy * dy + dz * dz;
        // Feet, mid-body and eye blocks are all tested, so a mob buried only at head height is
        // still moved out.
        double eyeY = mover instanceof LivingEntity le ? le.getEyeY() : mover.getY() + 1.5;
        BlockPos feet = mover.blockPosition();
        BlockPos head = BlockPos.containing(mover.getX(), eyeY, mover.getZ());
        BlockPos middle = BlockPos.containing(mover.getX(), mover.getY() + mover.getBbHeight() * 0.5, mover.getZ());
        boolean suffocating = level().getBlockState(feet).isSuffocating(level(), feet)
                || level().getBlockState(middle).isSuffocating(level(), middle)
                || level().getBlockState(head).isSuffocating(level(), head);
        if (suffocating) {
            teleportToSafeSpot();
            stuckAccumTicks = 0;
            lastStuckX = mover.getX(); lastStuckY = mover.getY(); lastStuckZ = mover.getZ();
            lastTargetDistSq = -1;
            lastMarchDistSq = -1;
            return;
        }

        // While a target is in attack reach and no march order is active, standing still is
        // expected, so every counter is reset.
        LivingEntity engaged = getCombatTarget();
        if (engaged != null && engaged.isAlive()
                && canCurrentlyAttack(engaged)
                && getManualMarchTarget() == null) {
            stuckAccumTicks = 0;
            lastStuckX = mover.getX(); lastStuckY = mover.getY(); lastStuckZ = mover.getZ();
            lastTargetDistSq = -1;
            lastMarchDistSq = -1;
            return;
        }

        boolean pathActive;
        // For a mount, leftover horizontal motion also counts as an active path, because the horse
        // can keep sliding after its navigation finished.
        if (getVehicle() instanceof Mob mount) {
            pathActive = !mount.getNavigation().isDone();
            if (!pathActive && mount.getDeltaMovement().horizontalDistanceSqr() > 0.001) {
                pathActive = true;
            }
        } else {
            pathActive = !getNavigation().isDone();
        }
        LivingEntity target = getCombatTarget();
        double currentDistSq = -1;
        boolean shouldMoveToTarget = false;
        if (target != null && target.isAlive()) {
            currentDistSq = mover.distanceToSqr(target);
            shouldMoveToTarget = currentDistSq > 4.0;
        }
        Vec3 marchTarget = getManualMarchTarget();
        double marchDistSq = marchTarget == null ? -1 : mover.position().distanceToSqr(marchTarget);
        // Movement is only judged when something should be moving: an active path, a target
        // farther than 2 blocks, or a march target farther than 2 blocks.
        boolean shouldMove = pathActive || shouldMoveToTarget || marchDistSq > 4.0;

        boolean stuck = false;
        boolean slowProgress = false;
        if (shouldMove) {
            if (movedSq < 0.04) {
                stuck = true;
            } else if (marchDistSq > 0 && lastMarchDistSq > 0
                    && marchDistSq > lastMarchDistSq - 0.5) {
                slowProgress = true;
            } else if (currentDistSq > 0 && lastTargetDistSq > 0
                    && currentDistSq > lastTargetDistSq - 0.5) {
                slowProgress = true;
            }
        }

        // While stuck, a path probe runs at most every 80 ticks and adds 80 per failed probe; at
        // 200 the third failing probe (80, 160, 240) gives up the target and teleports. A running
        // march route suppresses this, because it handles its own pathing.
        boolean mayBeStuck = stuck;
        if (!mayBeStuck) {
            noPathAccumTicks = 0;
        } else if (tickCount - lastPathProbeTick >= PATH_PROBE_INTERVAL_TICKS) {
            lastPathProbeTick = tickCount;
            LivingEntity pathTarget = target != null && target.isAlive() ? target : null;
            Vec3 objective = pathTarget != null ? pathTarget.position() : marchTarget;
            if (objective != null) {
                boolean pathExists = pathTarget != null ? hasPathToTarget(pathTarget) : hasReachablePathTo(objective);
                if (!pathExists && !isFollowingMarchRoute()) {
                    noPathAccumTicks += PATH_PROBE_INTERVAL_TICKS;
                    if (noPathAccumTicks >= NO_PATH_TELEPORT_TICKS) {
                        if (pathTarget != null) {
                            markTargetUnreachable(pathTarget);
                            setTarget(null);
                        }
                        teleportToSafeSpot();
                        noPathAccumTicks = 0;
                        stuckAccumTicks = 0;
                        wanderAccumTicks = 0;
                        lastTargetDistSq = -1;
                        lastMarchDistSq = -1;
                        return;
                    }
                } else {
                    noPathAccumTicks = 0;
                }
            } else {
                noPathAccumTicks = 0;
            }
        }

        // Each stuck check adds 40, so the 100 threshold is hit on the third consecutive stuck
        // check and the 200 teleport on the fifth.
        if (stuck) {
            wanderAccumTicks = 0;
            stuckAccumTicks += 40;
            AiNavUtil.tryOpenNearbyDoors(this);

            // A horse blocked by a narrow gap or by space it cannot fit ahead is left behind; the
            // stuck count is kept so the teleport threshold is not reset by dismounting.
            if (stuckAccumTicks >= 100 && getVehicle() instanceof WarHorseEntity) {
                if (isHorseFacingNarrowGap() || mountCannotPassAhead()) {
                    int keep = stuckAccumTicks;
                    dismountHorseForTerrain();
                    stuckAccumTicks = keep;
                    return;
                }
            }

            // With a live combat target the counter is reset here, so the 200-tick teleport is
            // never reached while fighting; only an unreachable target combined with the no-path
            // count triggers a teleport.
            if (stuckAccumTicks >= 100) {
                LivingEntity combat = getCombatTarget();
                if (combat != null && combat.isAlive()) {
                    if (!hasPathToTarget(combat) && noPathAccumTicks >= NO_PATH_TELEPORT_TICKS) {
                        markTargetUnreachable(combat);
                        setTarget(null);
                        teleportToSafeSpot();
                    }
                    stuckAccumTicks = 0;
                    lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
                    lastTargetDistSq = -1;
                    lastMarchDistSq = -1;
                    return;
                }
                if (marchTarget != null) {
                    getNavigation().stop();
                    clearRoute();
                }
            }

            if (stuckAccumTicks >= 200) {
                teleportToSafeSpot();
                stuckAccumTicks = 0;
            }
        } else {
            stuckAccumTicks = 0;
            // Slow progress adds 40 per check, so 30 consecutive slow checks (1200 ticks) drop the
            // route and navigation to force fresh planning.
            if (slowProgress) {
                wanderAccumTicks += 40;
                if (wanderAccumTicks >= 1200) {
                    wanderAccumTicks = 0;
                    clearRoute();
                    getNavigation().stop();
                }
            } else {
                wanderAccumTicks = 0;
            }
        }
        lastStuckX = mover.getX(); lastStuckY = mover.getY(); lastStuckZ = mover.getZ();
        lastTargetDistSq = currentDistSq;
        lastMarchDistSq = marchDistSq;
    }

    /**
     * Probes mount fit 1.5 and 2.5 blocks toward the combat target; true when either spot fails,
     * false with no target or when standing on it.
     */
    private boolean mountCannotPassAhead() {
        LivingEntity target = getCombatTarget();
        if (target == null || !target.isAlive()) return false;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return false;
        double nx = dx / len;
        double nz = dz / len;
        return !AiNavUtil.mountFitsAt(level(), this, getX() + nx * 1.5, getY(), getZ() + nz * 1.5)
                || !AiNavUtil.mountFitsAt(level(), this, getX() + nx * 2.5, getY(), getZ() + nz * 2.5);
    }

    /**
     * On foot, a target within 4 blocks horizontally counts only if vertical reach and body line
     * of sight allow a melee hit. Otherwise the horizontal distance must lie strictly between 8
     * and 97 blocks with a ballistic arrow solution. Riders skip the melee test entirely.
     */
    public boolean canCurrentlyAttack(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        double horizSq = dx * dx + dz * dz;

        if (!this.isPassenger()) {
            double melee = 4.0;
            if (horizSq <= melee * melee) {
                return com.sytedor.monster_conquest.ai.nav.MeleeReach
                        .canReachVertically(this, target, 1.5)
                        && this.hasBodyLineOfSight(target);
            }
        }

        double rangedMin = 8.0;
        double rangedMax = 97.0;
        return horizSq > rangedMin * rangedMin && horizSq < rangedMax * rangedMax
                && BallisticAim.solve(this.level(), this, target,
                CombatConfig.arrowSpeed) != null;
    }

    /**
     * Adds 0.05 upward speed per tick only while sinking or rising slower than 0.03 and the feet
     * block is water, so it floats without launching; riders are left to their mount.
     */
    private void applyWaterFloat() {
        if (!this.isInWater()) return;
        if (this.isPassenger()) return;
        BlockPos footPos = this.blockPosition();
        if (!this.level().getBlockState(footPos).getFluidState().is(net.minecraft.tags.FluidTags.WATER)) return;
        Vec3 dm = this.getDeltaMovement();
        if (dm.y < 0.03) {
            this.setDeltaMovement(dm.x, dm.y + 0.05, dm.z);
            this.hasImpulse = true;
            this.fallDistance = 0.0f;
        }
    }

    /**
     * Looks 1 and 2 blocks ahead along the horse's yaw and 1 block to each side at two heights; a
     * step whose both sides are solid at both heights counts as a narrow gap.
     */
    private boolean isHorseFacingNarrowGap() {
        if (!(getVehicle() instanceof LivingEntity horse)) return false;
        float yaw = horse.getYRot() * (float)(Math.PI / 180.0);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = Math.cos(yaw);
        double rz = Math.sin(yaw);
        int baseY = (int) Math.floor(horse.getY());
        for (int step = 1; step <= 2; step++) {
            double cx = horse.getX() + fx * step;
            double cz = horse.getZ() + fz * step;
            boolean leftBlocked = true;
            boolean rightBlocked = true;
            for (int dy = 0; dy < 2; dy++) {
                BlockPos lp = BlockPos.containing(cx - rx * 1.0, baseY + dy, cz - rz * 1.0);
                BlockPos rp = BlockPos.containing(cx + rx * 1.0, baseY + dy, cz + rz * 1.0);
                if (!level().getBlockState(lp).isSolid()) leftBlocked = false;
                if (!level().getBlockState(rp).isSolid()) rightBlocked = false;
            }
            if (leftBlocked && rightBlocked) return true;
        }
        return false;
    }

    /**
     * Even when not riding, the cooldown is raised to at least 120 ticks so the commander will not
     * remount mid-climb.
     */
    public void dismountForClimb() {
        if (this.getVehicle() instanceof WarHorseEntity) {
            dismountHorse();
            clearRoute();
            this.stuckAccumTicks = 0;
            this.wanderAccumTicks = 0;
        }
        this.terrainDismountCooldown = Math.max(this.terrainDismountCooldown, 120);
    }

    /**
     * The horse is discarded rather than left behind; a new one is spawned by mountCommanderHorse
     * when remounting.
     */
    private void dismountHorse() {
        Entity vehicle = getVehicle();
        if (vehicle == null) return;
        stopRiding();
        vehicle.discard();
        if (weaponMode == WeaponMode.LANCE) {
            weaponMode = WeaponMode.BLADE;
        }
    }

    public boolean isFollowingRoute() { return !routePoints.isEmpty(); }

    public boolean isFollowingMarchRoute() { return marchRoute.isFollowing(); }

    public boolean isMarchRoutePlanning() { return marchRoute.isPlanning(); }

    public boolean isFollowingMarchTowards(net.minecraft.world.phys.Vec3 target) {
        return marchRoute.isFollowingTowards(target);
    }

    public void clearMarchRoute() { marchRoute.clear(); }

    /**
     * Clears both route kinds and halts the actual mover; a mounted rider's own movement input is
     * cleared as well.
     */
    public void releaseMovementRouteForRetreat() {
        clearRoute();
        clearMarchRoute();
        Mob mover = this.getVehicle() instanceof Mob mount ? mount : this;
        com.sytedor.monster_conquest.ai.nav.AiNavUtil.haltMovement(mover);
        if (mover != this) {
            com.sytedor.monster_conquest.ai.nav.AiNavUtil.stopMovementInput(this);
        }
    }

    /**
     * The march trail is passed as favored blocks, and a mounted start passes the mount with 0.8
     * extra height plus the terrain dismount as the callback the follower can invoke.
     */
    public boolean startMarchRouteAround(Vec3 target) {
        if (target == null || this.level().isClientSide) return false;
        final Mob mount = this.getVehicle() instanceof Mob m ? m : null;
        final boolean mounted = this.getVehicle() instanceof WarHorseEntity;
        final Mob mover = mounted && mount != null ? mount : this;
        final double extraHeight = mounted ? 0.8 : 0.0;
        List<BlockPos> favored = null;
        if (!marchTrail.isEmpty()) {
            List<BlockPos> list = new ArrayList<>(marchTrail.size());
            for (Vec3 p : marchTrail) list.add(BlockPos.containing(p));
            favored = list;
        }
        return marchRoute.start(this, mounted ? mount : null, target, this.tickCount, extraHeight, favored,
                this::dismountHorseForTerrain, false);
    }

    /**
     * Combat state is passed so the follower can react to an active fight.
     */
    private void tickMarchRoute() {
        if (!marchRoute.isFollowing() && !marchRoute.isPlanning()) return;
        Mob mover = this.getVehicle() instanceof Mob mount ? mount : this;
        LivingEntity combat = getCombatTarget();
        marchRoute.tick(mover, this.tickCount, combat != null && combat.isAlive());
    }

    /**
     * True only for an unexpired route that reached the goal and was planned for this exact
     * target.
     */
    public boolean hasReachingRoute(LivingEntity target) {
        return target != null
                && !routePoints.isEmpty()
                && routeReachesGoal
                && routeTargetId != null
                && routeTargetId.equals(target.getUUID())
                && tickCount <= routeExpireTick;
    }

    public boolean hasReachablePathTo(@Nullable Vec3 target) {
        if (target == null) return false;
        Mob mover = this.getVehicle() instanceof Mob mount ? mount : this;
        return PathProbe.canReach(mover, BlockPos.containing(target), 128);
    }

    /**
     * Tries the cheap checks first; the last step may plan and start a new route as a side effect.
     */
    public boolean hasPathToTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (hasReachingRoute(target)) return true;
        if (hasReachablePathTo(target.position())) return true;
        if (replanRouteTo(target, true)) return true;
        return false;
    }

    /**
     * True only when every check fails and neither the route planner nor the heavy-attempt limiter
     * deferred its work, because a deferred attempt proves nothing about reachability.
     */
    public boolean canDefinitivelyNotReachTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (hasReachingRoute(target) || hasReachablePathTo(target.position())) return false;
        boolean planned = replanRouteTo(target, true);
        if (planned || marchRoute.isFollowing() || marchRoute.isPlanning() || marchRoute.isStartDeferred()) return false;
        return !RoutePlanner.wasLastCallDeferred() && !AiNavUtil.wasLastHeavyAttemptDeferred();
    }

    public boolean isTargetBlacklisted(@Nullable LivingEntity target) {
        return target != null
                && unreachableTargetId != null
                && unreachableTargetId.equals(target.getUUID())
                && tickCount < unreachableTargetUntil;
    }

    /**
     * Falls back to the commander's own position, which leaves climb assistance with nowhere to
     * go.
     */
    private Vec3 resolveClimbGoal() {
        LivingEntity t = this.getCombatTarget();
        if (t != null && t.isAlive()) return t.position();
        Vec3 march = this.getManualMarchTarget();
        if (march != null) return march;
        return this.position();
    }

    /**
     * Lasts UNREACHABLE_BLACKLIST_TICKS and replaces any previously blacklisted target.
     */
    public void markTargetUnreachable(LivingEntity target) {
        if (target == null) return;
        unreachableTargetId = target.getUUID();
        unreachableTargetUntil = tickCount + UNREACHABLE_BLACKLIST_TICKS;
    }

    /**
     * Tries 24 random columns 1 to 10 blocks away and scans each from 16 blocks above down to 1
     * above the base. A spot must be safe, have 5 empty blocks overhead and be in clear line from
     * mid-body; null when nothing qualifies or off the server.
     */
    @Nullable
    private Vec3 findEscapeSpot() {
        if (!(this.level() instanceof ServerLevel sl)) return null;
        int baseX = (int) Math.floor(this.getX());
        int baseY = (int) Math.floor(this.getY());
        int baseZ = (int) Math.floor(this.getZ());
        RandomSource random = this.getRandom();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 1.0 + random.nextDouble() * 9.0;
            int x = baseX + (int) Math.round(Math.cos(angle) * dist);
            int z = baseZ + (int) Math.round(Math.sin(angle) * dist);
            for (int y = baseY + 16; y > baseY; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (isSafeOpenSpot(pos)) {
                    boolean sky = true;
                    for (int i = 1; i <= 5; i++) {
                        if (!this.level().isEmptyBlock(pos.above(i))) { sky = false; break; }
                    }
                    if (!sky) continue;
                    Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                    if (!com.sytedor.monster_conquest.ai.nav.AiNavUtil.hasClearLine(
                            this.level(),
                            position().add(0, getBbHeight() * 0.5, 0),
                            candidate)) {
                        continue;
                    }
                    return candidate;
                }
            }
        }
        return null;
    }

    public boolean replanRouteTo(LivingEntity target) { return replanRouteTo(target, false); }

    /**
     * Cheapest first: an unexpired route to the same target, then a plain path, then expensive
     * retries guarded by a shared rate limiter. During the retries the follow range is raised
     * temporarily and restored in finally. With onlyIfReachable only complete paths or routes
     * count; otherwise a partial plain path is the last resort.
     */
    public boolean replanRouteTo(LivingEntity target, boolean onlyIfReachable) {
        if (target == null || !target.isAlive()) return false;
        if (!routePoints.isEmpty() && routeTargetId != null && routeTargetId.equals(target.getUUID())
                && tickCount <= routeExpireTick) return true;
        Mob mover = this.getVehicle() instanceof Mob mount ? mount : this;
        PathNavigation nav = mover.getNavigation();
        nav.stop();
        double speed = 1.0;
        // The first plain path is kept active when it reaches the target, so no heavy slot is used
        // for easy cases.
        if (nav.moveTo(target, speed) && pathReaches(nav)) return true;
        // Expensive retries are rate-limited; a refused slot counts as a deferred attempt
        if (!AiNavUtil.acquireHeavyRouteAttempt(level().getGameTime())) {
            AiNavUtil.markHeavyAttemptDeferred(true);
            return false;
        }
        AiNavUtil.markHeavyAttemptDeferred(false);
        AttributeInstance followAttr = mover.getAttribute(Attributes.FOLLOW_RANGE);
        double originalFollow = followAttr != null ? followAttr.getBaseValue() : 0.0;
        try {
            if (followAttr != null) followAttr.setBaseValue(Math.max(originalFollow, GeneralConfig.armyFollowRange));
            if (nav.moveTo(target, speed) && pathReaches(nav)) return true;
            // Tries points on a 1.5-block ring around the target, but at most two of them with
            // ground found, to bound the cost.
            int tried = 0;
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * 2 * i / 8.0;
                double x = target.getX() + Math.cos(angle) * 1.5;
                double z = target.getZ() + Math.sin(angle) * 1.5;
                double y = AiNavUtil.groundNear(level(), x, target.getY(), z);
                if (Double.isNaN(y)) continue;
                if (++tried > 2) break;
                if (nav.moveTo(x, y, z, speed) && pathReaches(nav)) return true;
            }
            // Full route planning runs at most every 40 ticks, except when reachability is being
            // checked.
            if (onlyIfReachable || tickCount - lastRoutePlanTick >= 40) {
                lastRoutePlanTick = tickCount;
                double goalRadius = routeGoalRadius();
                // Planning radius is the distance to the target plus 24, capped at 96; a target 30
                // blocks away gives 54.
                double planRadius = Math.min(96.0, Math.sqrt(distanceToSqr(target)) + 24.0);
                boolean mounted = getVehicle() instanceof WarHorseEntity;
                double extraHeight = mounted ? 0.8 : 0.0;
                List<BlockPos> favored = routeTargetId != null && routeTargetId.equals(target.getUUID())
                        ? lastRoutePoints : null;
                RoutePlanner.Result planned = RoutePlanner.plan(level(), mover, target.position(), goalRadius,
                        planRadius, 4200, extraHeight, favored);
                // When the horse cannot reach the goal, an on-foot plan wins if it reaches the
                // goal, if the horse had no plan, or if it ends more than one block closer to the
                // target.
                if (mounted && (planned == null || !planned.reachedGoal())) {
                    // Try on foot when the horse cannot get through
                    RoutePlanner.Result onFoot = RoutePlanner.plan(level(), this, target.position(), goalRadius,
                            planRadius, 4200, 0.0, favored);
                    if (onFoot != null && onFoot.points().size() >= 2 && (planned == null || onFoot.reachedGoal()
                            || routeEndDistance(onFoot, target) < routeEndDistance(planned, target) - 1.0)) {
                        dismountHorseForTerrain();
                        planned = onFoot;
                        mover = this;
                        nav = getNavigation();
                    }
                }
                // A route of fewer than two points is only the start position and is ignored.
                if (planned != null && planned.points().size() >= 2 && (!onlyIfReachable || planned.reachedGoal())) {
                    startRoute(planned.points(), target, planned.reachedGoal());
                    return true;
                }
            }
            if (onlyIfReachable) return false;
            return nav.moveTo(target, speed);
        } finally {
            if (followAttr != null) followAttr.setBaseValue(originalFollow);
            nav.resetMaxVisitedNodesMultiplier();
        }
    }

    private double routeGoalRadius() { return 3.5; }

    /**
     * A path that exists but stops short of the target does not count.
     */
    private static boolean pathReaches(PathNavigation nav) {
        Path path = nav.getPath();
        return path != null && path.canReach();
    }

    /**
     * Distance from the route's last point to the target; missing or empty routes rank as
     * infinitely far.
     */
    private static double routeEndDistance(RoutePlanner.Result route, LivingEntity target) {
        if (route == null || route.points().isEmpty()) return Double.MAX_VALUE;
        BlockPos end = route.points().get(route.points().size() - 1);
        return Math.sqrt(end.distToCenterSqr(target.getX(), target.getY(), target.getZ()));
    }

    /**
     * Routes expire 200 ticks after planning; routeIssueTick 0 makes tickRoute issue the first
     * waypoint at once.
     */
    private void startRoute(List<BlockPos> points, LivingEntity target, boolean reachesGoal) {
        routePoints.clear();
        // The first point is the start position, so it is skipped
        for (int i = 1; i < points.size(); i++) {
            BlockPos p = points.get(i);
            routePoints.add(new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
        }
        lastRoutePoints = List.copyOf(points);
        routeReachesGoal = reachesGoal;
        routeTargetId = target.getUUID();
        routeExpireTick = tickCount + 200;
        routeIssueTick = 0;
        routeWaypointTicks = 0;
        routeStallTicks = 0;
        routeLastDistSq = -1;
    }

    private void clearRoute() {
        routePoints.clear();
        routeReachesGoal = false;
        routeTargetId = null;
        routeExpireTick = 0;
        routeIssueTick = 0;
        routeWaypointTicks = 0;
        routeStallTicks = 0;
        routeLastDistSq = -1;
    }

    /**
     * Drops the route when the target changes, dies or expires, or once it can be attacked. A
     * waypoint is done within 2 blocks (4 squared) or after 80 ticks. More than 60 ticks without
     * shrinking the distance by 0.05 (squared) abandons the route. Moves are re-issued every 5
     * ticks while navigation is idle, else every 20.
     */
    private void tickRoute() {
        if (routePoints.isEmpty()) return;
        LivingEntity target = getCombatTarget();
        if (target == null || !target.isAlive() || routeTargetId == null
                || !routeTargetId.equals(target.getUUID()) || tickCount > routeExpireTick) {
            clearRoute();
            return;
        }
        if (canCurrentlyAttack(target)) {
            clearRoute();
            return;
        }
        Mob mover = this.getVehicle() instanceof Mob mount ? mount : this;
        PathNavigation nav = mover.getNavigation();
        Vec3 waypoint = routePoints.peekFirst();
        if (waypoint == null) {
            clearRoute();
            return;
        }
        double distSqr = mover.position().distanceToSqr(waypoint);
        if (distSqr < 4.0 || ++routeWaypointTicks > 80) {
            routePoints.pollFirst();
            routeWaypointTicks = 0;
            routeStallTicks = 0;
            routeLastDistSq = -1;
            waypoint = routePoints.peekFirst();
            if (waypoint == null) {
                clearRoute();
                return;
            }
            distSqr = mover.position().distanceToSqr(waypoint);
        }
        if (routeLastDistSq > 0 && distSqr > routeLastDistSq - 0.05) {
            if (++routeStallTicks > 60) {
                clearRoute();
                return;
            }
        } else {
            routeStallTicks = 0;
        }
        routeLastDistSq = distSqr;
        if (tickCount >= routeIssueTick) {
            routeIssueTick = tickCount + (nav.isDone() ? 5 : 20);
            nav.moveTo(waypoint.x, waypoint.y, waypoint.z, 1.0);
        }
    }

    /**
     * Dismounts only when the horse would not fit 1.5 or 2.5 blocks toward the reference point,
     * and never while a march route is planning or being followed.
     */
    public boolean tryDismountForMountTerrain(Vec3 reference) {
        if (!(getVehicle() instanceof WarHorseEntity)) return false;
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return false;
        if (reference == null) return false;
        double dx = reference.x - getX();
        double dz = reference.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return false;
        double nx = dx / len;
        double nz = dz / len;
        if (AiNavUtil.mountFitsAt(level(), this, getX() + nx * 1.5, getY(), getZ() + nz * 1.5)
                && AiNavUtil.mountFitsAt(level(), this, getX() + nx * 2.5, getY(), getZ() + nz * 2.5)) {
            return false;
        }
        dismountHorseForTerrain();
        return true;
    }

    /**
     * Resets speed, routes, stuck counters and the planning rate limit, so the commander replans
     * on foot immediately, then blocks remounting for 120 ticks.
     */
    private void dismountHorseForTerrain() {
        if (!(getVehicle() instanceof WarHorseEntity)) return;
        dismountHorse();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0f;
        lastChargeSpeed = 0;
        this.hasImpulse = true;
        clearRoute();
        clearMarchRoute();
        lastRoutePlanTick = -10000;
        stuckAccumTicks = 0;
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        lastTargetDistSq = -1;
        lastMarchDistSq = -1;
        terrainDismountCooldown = 120;
    }

    /**
     * Every 10 ticks; a horse that is pathing and not stuck is trusted, so the mount-fit probe
     * only runs when it is idle or stuck.
     */
    private void tickTerrainDismountCheck() {
        if (!(getVehicle() instanceof WarHorseEntity horse)) return;
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return;
        if (tickCount % 10 != 0) return;
        Vec3 ref = null;
        LivingEntity target = getCombatTarget();
        if (target != null && target.isAlive()) {
            ref = target.position();
        } else if (getManualMarchTarget() != null) {
            ref = getManualMarchTarget();
        }
        if (ref == null) return;
        if (!horse.getNavigation().isDone() && stuckAccumTicks <= 0) return;
        tryDismountForMountTerrain(ref);
    }

    /**
     * A target that cannot be pathed to, or sits more than 2 blocks higher or lower, is
     * blacklisted and dropped first. Only a non-retreating commander with the config flag on and a
     * target inside the anchor teleports near the enemy. Otherwise it escapes to a random open
     * spot, falling back to a ring search around itself.
     */
    private void teleportToSafeSpot() {
        LivingEntity target = getCombatTarget();
        if (target != null && target.isAlive()
                && (!hasPathToTarget(target) || Math.abs(target.getY() - getY()) > MAX_ENEMY_TELEPORT_Y_DIFF)) {
            markTargetUnreachable(target);
            setTarget(null);
            target = null;
        }
        boolean chase = !retreating && target != null && target.isAlive()
                && CombatConfig.enableStuckTeleportNearEnemy && getAnchor().contains(target.position());
        Vec3 safe;
        if (chase) {
            safe = findSafeOpenSpotAround(target.getX(), target.getY(), target.getZ(), 16);
        } else {
            safe = findEscapeSpot();
            if (safe == null) safe = findSafeOpenSpotAround(getX(), getY(), getZ(), 16);
        }
        teleportWithMount(safe.x, safe.y, safe.z);
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, safe.x, safe.y, safe.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    /**
     * Moves rider and mount together, zeroing motion and fall distance and marking both
     * hurtMarked, then resets stuck samples and the march trail so the jump is not read as
     * movement.
     */
    private void teleportWithMount(double x, double y, double z) {
        getNavigation().stop();
        Entity vehicle = getVehicle();
        if (vehicle instanceof Mob mobVehicle) mobVehicle.getNavigation().stop();
        if (vehicle != null) {
            vehicle.setPos(x, y, z);
            vehicle.setDeltaMovement(Vec3.ZERO);
            vehicle.fallDistance = 0.0f;
            vehicle.hurtMarked = true;
        }
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0f;
        this.hurtMarked = true;
        lastStuckX = x; lastStuckY = y; lastStuckZ = z;
        lastTargetDistSq = -1;
        lastMarchDistSq = -1;
        marchTrail.clear();
        marching = false;
    }

    /**
     * Searches square rings of growing radius, and within each column from 5 above to 5 below;
     * returns the centre point unchanged when nothing within maxRadius qualifies.
     */
    private Vec3 findSafeOpenSpotAround(double cx, double cy, double cz, int maxRadius) {
        int baseX = (int) Math.floor(cx);
        int baseY = (int) Math.floor(cy);
        int baseZ = (int) Math.floor(cz);
        for (int radius = 0; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the ring at the current radius
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    for (int y = baseY + 5; y >= baseY - 5; y--) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!isSafeOpenSpot(pos)) continue;
                        Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                        if (AiNavUtil.hasClearLine(level(), position().add(0, getBbHeight() * 0.5, 0), candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return new Vec3(cx, cy, cz);
    }

    /**
     * Needs a solid, non-dangerous floor, an empty air block with two non-solid, dry blocks above,
     * no dangerous block in the surrounding 5x5, and fewer than 8 of those 24 neighbours solid.
     */
    private boolean isSafeOpenSpot(BlockPos pos) {
        BlockState below = level().getBlockState(pos.below());
        if (!below.isSolid()) return false;
        if (AiNavUtil.isDangerousBlock(below)) return false;
        BlockState here = level().getBlockState(pos);
        if (!here.isAir()) return false;
        if (!here.getFluidState().isEmpty()) return false;
        if (AiNavUtil.isDangerousBlock(here)) return false;
        for (int i = 1; i <= 2; i++) {
            BlockState s = level().getBlockState(pos.above(i));
            if (s.isSolid()) return false;
            if (!s.getFluidState().isEmpty()) return false;
            if (AiNavUtil.isDangerousBlock(s)) return false;
        }
        int solid = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockState s = level().getBlockState(pos.offset(dx, 0, dz));
                if (AiNavUtil.isDangerousBlock(s)) return false;
                if (s.isSolid()) solid++;
            }
        }
        return solid < 8;
    }

    /**
     * Open means no solid block within 3 above and fewer than 6 solid blocks among the 24
     * neighbours at foot level.
     */
    private boolean isOpenTerrain() {
        BlockPos center = blockPosition();
        int solidCount = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if ((dx != 0 || dz != 0) && level().getBlockState(center.offset(dx, 0, dz)).isSolid()) solidCount++;
            }
        }
        boolean hasCeiling = false;
        for (int dy = 1; dy <= 3; dy++) {
            if (level().getBlockState(center.above(dy)).isSolid()) { hasCeiling = true; break; }
        }
        return !hasCeiling && solidCount < 6;
    }

    /**
     * No target gives LINE. Otherwise health under 40% gives SHIELD_WALL, then 4 or more mounted
     * melee give WEDGE, then 6 or more melee infantry give SHIELD_WALL. For example 3 cavalry, 7
     * infantry and full health give SHIELD_WALL.
     */
    private void evaluateFormation() {
        LivingEntity t = getCombatTarget();
        if (t == null || !t.isAlive()) {
            setFormation(Formation.LINE);
            return;
        }
        double hpRatio = getHealth() / getMaxHealth();
        List<AbstractArmySoldier> soldiers = getSoldiers();
        int melee = 0;
        int cavalry = 0;
        for (AbstractArmySoldier s : soldiers) {
            if (!s.isAlive()) continue;
            if (s.getSoldierType() == SoldierType.MELEE_CAVALRY) cavalry++;
            else if (s.getSoldierType() == SoldierType.MELEE_INFANTRY) melee++;
        }
        Formation want;
        if (hpRatio < 0.4) want = Formation.SHIELD_WALL;
        else if (cavalry >= 4) want = Formation.WEDGE;
        else if (melee >= 6) want = Formation.SHIELD_WALL;
        else want = Formation.LINE;
        // setFormation is only called on a real change, because it invalidates the slot cache.
        if (want != formation) setFormation(want);
    }

    /**
     * Holds the peak mount speed and decays it by 0.92 per tick, dropping to 0 under 0.05; a 0.5
     * peak reaches 0 after 28 ticks without acceleration.
     */
    private void updateChargeSpeed() {
        if (isPassenger() && getVehicle() != null) {
            Vec3 m = getVehicle().getDeltaMovement();
            double s = Math.sqrt(m.x * m.x + m.z * m.z);
            if (s > lastChargeSpeed) lastChargeSpeed = s;
            else lastChargeSpeed *= 0.92;
            if (lastChargeSpeed < 0.05) lastChargeSpeed = 0;
        } else {
            lastChargeSpeed = 0;
        }
    }

    /**
     * A manual main hand is never touched. Out of combat the banner is worn and appliedMode is
     * cleared. In combat the mode's stack is copied in only when the mode changed, and an empty
     * stack leaves the hand as it is.
     */
    private void syncWeapon() {
        if (hasManualMainHand()) return;
        boolean inCombat = getTarget() != null && getTarget().isAlive();
        if (!inCombat) {
            // Out of combat the commander carries the faction banner
            if (bannerStack.isEmpty()) {
                bannerStack = FactionBanner.create(Monster_conquest.FACTION_BANNER.get(), getFactionId());
            }
            ItemStack held = getMainHandItem();
            if (!held.is(Monster_conquest.FACTION_BANNER.get())
                    || !Objects.equals(FactionBanner.factionOf(held), getFactionId())) {
                setItemSlot(EquipmentSlot.MAINHAND, bannerStack.copy());
            }
            appliedMode = null;
            return;
        }
        if (appliedMode == weaponMode) return;
        ItemStack stack = switch (weaponMode) {
            case BOW -> bowStack;
            case LANCE -> lanceStack;
            case BLADE -> bladeStack;
        };
        if (stack.isEmpty()) return;
        setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
        appliedMode = weaponMode;
    }

    public boolean isRetreating() { return retreating; }

    /**
     * With 100 max health, retreat starts below 30 and ends only above 50.
     */
    private void updateRetreatState() {
        float hpRatio = getHealth() / getMaxHealth();
        if (!retreating && hpRatio < 0.3F) retreating = true;
        else if (retreating && hpRatio > 0.5F) retreating = false;
    }

    /**
     * Heals 5% of max health (at least 1) once per configured interval after the hurt delay; while
     * retreating this happens even during combat, otherwise only without any target.
     */
    private void tickRegen() {
        if (!CombatConfig.enableOutOfCombatRegen) return;
        if (getHealth() >= getMaxHealth()) return;
        if (tickCount - lastHurtTick < CombatConfig.outOfCombatRegenDelay) return;
        if (retreating) {
            if (tickCount % CombatConfig.outOfCombatRegenInterval == 0) heal(Math.max(1.0F, getMaxHealth() * 0.05F));
            return;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) return;
        if (getCombatTarget() != null) return;
        if (tickCount % CombatConfig.outOfCombatRegenInterval == 0) heal(Math.max(1.0F, getMaxHealth() * 0.05F));
    }

    /**
     * Rebuilds when never built, after a turn of more than 15 degrees, after 200 ticks, or after
     * moving more than 8 blocks; smaller moves shift every cached slot by the same offset. A
     * soldier missing from the cache forces one more rebuild, and null is returned if it is still
     * absent.
     */
    @Nullable
    public Vec3 getFormationSlot(AbstractArmySoldier soldier) {
        float facing = getFormationFacing();
        boolean facingChanged = Float.isNaN(formationFacingAtBuild)
                || Math.abs(Mth.wrapDegrees(formationFacingAtBuild - facing)) > 15.0F;
        boolean rebuild = formationCacheTick == Integer.MIN_VALUE || facingChanged
                || lastFormationRebuildTick == Integer.MIN_VALUE || tickCount - lastFormationRebuildTick > 200;
        if (!rebuild && formationSlotOrigin != null) {
            // Small moves shift the cached slots instead of rebuilding them
            Vec3 delta = position().subtract(formationSlotOrigin);
            double movedSq = delta.lengthSqr();
            if (movedSq > 64.0) {
                rebuild = true;
            } else if (movedSq > 0.0001) {
                for (Map.Entry<UUID, Vec3> entry : formationSlots.entrySet()) {
                    entry.setValue(entry.getValue().add(delta));
                }
                formationSlotOrigin = position();
                formationCacheTick = tickCount;
            }
        }
        if (rebuild) {
            rebuildFormationSlots();
            formationCacheTick = tickCount;
            lastFormationRebuildTick = tickCount;
            formationSlotOrigin = position();
            formationFacingAtBuild = facing;
        }
        Vec3 slot = formationSlots.get(soldier.getUUID());
        if (slot == null) {
            rebuildFormationSlots();
            formationCacheTick = tickCount;
            lastFormationRebuildTick = tickCount;
            formationSlotOrigin = position();
            formationFacingAtBuild = facing;
            slot = formationSlots.get(soldier.getUUID());
        }
        return slot;
    }

    /**
     * Soldiers are sorted by UUID string so each keeps the same place between rebuilds; when the
     * terrain allows only two columns or fewer, everyone is put in a single column.
     */
    private void rebuildFormationSlots() {
        formationSlots.clear();
        List<AbstractArmySoldier> all = new ArrayList<>(getSoldiers());
        if (all.isEmpty()) return;
        all.sort(Comparator.comparing(e -> e.getUUID().toString()));
        int limit = terrainColumnLimit(FORMATION_CELL, MAX_FORMATION_COLS);
        if (limit <= 2) {
            layoutColumn(all);
            return;
        }
        switch (formation) {
            case LINE -> layoutLine(all, limit);
            case WEDGE -> layoutWedge(all, limit);
            case SHIELD_WALL -> layoutShieldWall(all, limit);
            case SKIRMISH -> layoutSkirmish(all, limit);
        }
    }

    /**
     * Widest row count from maxCols down to 2 whose edges stand on open ground; 1 when even two
     * columns fail.
     */
    private int terrainColumnLimit(double cell, int maxCols) {
        for (int cols = maxCols; cols >= 2; cols--) {
            if (terrainColumnsFit(cols, cell)) return cols;
        }
        return 1;
    }

    /**
     * Probes six points: both row ends at offsets -2, 2 and 6 along the facing. For 24 columns of
     * 1.5 the ends are 17.25 blocks to either side.
     */
    private boolean terrainColumnsFit(int cols, double cell) {
        double half = (cols - 1) / 2.0;
        float yaw = getFormationFacing() * (float)(Math.PI / 180.0);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        for (double offX : new double[]{-half * cell, half * cell}) {
            for (double offZ : new double[]{-2.0, 2.0, 6.0}) {
                double wx = getX() + offX * cos - offZ * sin;
                double wz = getZ() + offX * sin + offZ * cos;
                double wy = findGroundY(wx, getY(), wz);
                if (!isSafeFormationPos(wx, wy, wz)) return false;
            }
        }
        return true;
    }

    /**
     * Single file behind the commander, 2 blocks apart starting 2 blocks back, in a fixed type
     * order starting with melee.
     */
    private void layoutColumn(List<AbstractArmySoldier> all) {
        double STEP = 2.0;
        double z = -2.0;
        SoldierType[] order = {SoldierType.MELEE_INFANTRY, SoldierType.MELEE_CAVALRY, SoldierType.DUAL_CAVALRY,
                SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY, SoldierType.THROWER_INFANTRY,
                SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY, SoldierType.ARCHER_CAVALRY,
                SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY, SoldierType.MAGE_INFANTRY};
        for (SoldierType type : order) {
            for (AbstractArmySoldier s : filterByType(all, type)) {
                placeSlot(s, 0.0, z);
                z -= STEP;
            }
        }
    }

    /**
     * Melee rows start 2 blocks ahead and advance forward, support rows start 2 blocks behind and
     * advance backward. Cavalry rows use wider cells and deeper spacing than infantry, and every
     * row keeps a 6-block gap in the middle.
     */
    private void layoutLine(List<AbstractArmySoldier> all, int terrainLimit) {
        double INF_CELL = 1.5;
        double CAV_CELL = 2.4;
        double INF_ROW = 2.0;
        double CAV_ROW = 3.2;
        double GAP = 6.0;
        int MAX_PER_ROW = 24;
        int maxPerRow = Math.max(1, Math.min(MAX_PER_ROW, terrainLimit));
        double zFront = 2.0;
        SoldierType[] frontOrder = {SoldierType.MELEE_INFANTRY, SoldierType.MELEE_CAVALRY};
        for (SoldierType type : frontOrder) {
            List<AbstractArmySoldier> g = filterByType(all, type);
            if (g.isEmpty()) continue;
            boolean cav = type.isCavalry();
            zFront = placeTypedRow(g, zFront, cav ? CAV_CELL : INF_CELL, cav ? CAV_ROW : INF_ROW, GAP, maxPerRow, 1);
        }
        double zBack = -2.0;
        SoldierType[] backOrder = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                SoldierType.MAGE_INFANTRY};
        for (SoldierType type : backOrder) {
            List<AbstractArmySoldier> g = filterByType(all, type);
            if (g.isEmpty()) continue;
            boolean cav = type.isCavalry();
            zBack = placeTypedRow(g, zBack, cav ? CAV_CELL : INF_CELL, cav ? CAV_ROW : INF_ROW, GAP, maxPerRow, -1);
        }
    }

    /**
     * Mounted melee fills alternating sides of a V, one step further out and ahead per pair, in
     * segments of 2 * wedgeHalf; with wedgeHalf 8 the sixth rider (index 5) lands at x 4.8, z 7.4.
     * Every later group is at least one column wider than the previous one, capped by the terrain.
     */
    private void layoutWedge(List<AbstractArmySoldier> all, int terrainLimit) {
        double CELL = 1.5;
        double ROW = 1.8;
        int WEDGE_HALF_WIDTH = 8;
        int BACK_MAX_PER_ROW = 24;
        int backMax = Math.max(1, Math.min(BACK_MAX_PER_ROW, terrainLimit));
        int wedgeHalf = Math.max(1, Math.min(WEDGE_HALF_WIDTH, Math.max(1, (terrainLimit - 1) / 2)));
        SoldierType[] order = {SoldierType.MELEE_CAVALRY, SoldierType.MELEE_INFANTRY, SoldierType.DUAL_CAVALRY,
                SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY, SoldierType.THROWER_INFANTRY,
                SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY, SoldierType.ARCHER_CAVALRY,
                SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY, SoldierType.MAGE_INFANTRY};
        double z = 2.0;
        int prevWidth = 1;
        for (SoldierType type : order) {
            List<AbstractArmySoldier> g = filterByType(all, type);
            if (g.isEmpty()) continue;
            if (type == SoldierType.MELEE_CAVALRY) {
                // Cavalry forms the wedge tip, split into segments when the terrain is narrow
                int segSize = wedgeHalf * 2;
                for (int i = 0; i < g.size(); i++) {
                    int seg = i / segSize;
                    int within = i % segSize;
                    int row = within / 2 + 1;
                    int side = within % 2 == 0 ? -1 : 1;
                    double segZ = z + seg * (wedgeHalf + 2) * ROW;
                    placeSlot(g.get(i), side * row * 1.6, segZ + row * ROW);
                }
                int segs = (g.size() + segSize - 1) / segSize;
                z += segs * (wedgeHalf + 2) * ROW + ROW;
                prevWidth = Math.max(prevWidth, segSize);
            } else {
                int naturalWidth = Math.max(1, (int) Math.ceil(Math.sqrt(g.size())));
                int width = Math.max(naturalWidth, prevWidth + 1);
                if (width > backMax) width = backMax;
                prevWidth = width;
                for (int i = 0; i < g.size(); i++) {
                    int row = i / width;
                    int col = i % width;
                    placeSlot(g.get(i), (col - (width - 1) / 2.0) * CELL, z + row * ROW);
                }
                int rows = (g.size() + width - 1) / width;
                z += (rows + 1) * ROW;
            }
        }
    }

    /**
     * Melee infantry stands in rows of up to 12 at 1.3 spacing from 3 blocks ahead, with support
     * types one empty row further on. Mounted melee forms wings 9 or more blocks to each side, or
     * when the terrain fits fewer than 12 columns it folds into a block behind the rest.
     */
    private void layoutShieldWall(List<AbstractArmySoldier> all, int terrainLimit) {
        double CELL = 1.3;
        double ROW = 1.8;
        int COLS = 12;
        int SIDE_COLS = 4;
        int cols = Math.max(1, Math.min(COLS, terrainLimit));
        boolean foldWings = terrainLimit < COLS;
        List<AbstractArmySoldier> meleeInf = filterByType(all, SoldierType.MELEE_INFANTRY);
        List<AbstractArmySoldier> meleeCav = filterByType(all, SoldierType.MELEE_CAVALRY);
        for (int i = 0; i < meleeInf.size(); i++) {
            int row = i / cols;
            int col = i % cols;
            double off = (col - (cols - 1) / 2.0) * CELL;
            // Odd rows are staggered by half a cell
            if (row % 2 == 1) off += 0.65;
            placeSlot(meleeInf.get(i), off, 3.0 + row * ROW);
        }
        int mainRows = (meleeInf.size() + cols - 1) / cols;
        SoldierType[] backTypes = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                SoldierType.MAGE_INFANTRY};
        double z = 3.0 + (mainRows + 1) * ROW;
        for (SoldierType type : backTypes) {
            List<AbstractArmySoldier> g = filterByType(all, type);
            if (g.isEmpty()) continue;
            int width = Math.max(1, Math.min(terrainLimit, Math.max(4, (int) Math.ceil(Math.sqrt(g.size())))));
            for (int i = 0; i < g.size(); i++) {
                int row = i / width;
                int col = i % width;
                placeSlot(g.get(i), (col - (width - 1) / 2.0) * CELL, z + row * ROW);
            }
            int rows = (g.size() + width - 1) / width;
            z += (rows + 1) * ROW;
        }
        if (foldWings && !meleeCav.isEmpty()) {
            int width = Math.max(1, Math.min(terrainLimit, SIDE_COLS));
            for (int i = 0; i < meleeCav.size(); i++) {
                int row = i / width;
                int col = i % width;
                placeSlot(meleeCav.get(i), (col - (width - 1) / 2.0) * CELL, z + row * ROW);
            }
            return;
        }
        int half = (meleeCav.size() + 1) / 2;
        for (int i = 0; i < meleeCav.size(); i++) {
            boolean left = i < half;
            int idx = left ? i : i - half;
            int row = idx / SIDE_COLS;
            int col = idx % SIDE_COLS;
            placeSlot(meleeCav.get(i), (left ? -1 : 1) * (9.0 + col * 1.5), 2.0 + row * ROW);
        }
    }

    /**
     * Each support type gets its own band starting at 2 + 4 per band index; empty types still use
     * up an index so bands keep fixed positions. Melee stands in a block from 9.2 blocks ahead,
     * and mounted melee either joins it (narrow terrain) or forms wings 10 or more blocks out.
     */
    private void layoutSkirmish(List<AbstractArmySoldier> all, int terrainLimit) {
        SoldierType[] rangedTypes = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                SoldierType.MAGE_INFANTRY};
        int RING_COLS = 10;
        double RING_CELL = 1.8;
        double RING_ROW_GAP = 2.4;
        int ringCols = Math.max(1, Math.min(RING_COLS, terrainLimit));
        int ringIdx = 0;
        for (SoldierType type : rangedTypes) {
            List<AbstractArmySoldier> g = filterByType(all, type);
            if (g.isEmpty()) {
                ringIdx++;
                continue;
            }
            double baseZ = 2.0 + ringIdx * 4.0;
            for (int i = 0; i < g.size(); i++) {
                int row = i / ringCols;
                int col = i % ringCols;
                double x = (col - (ringCols - 1) / 2.0) * RING_CELL;
                double z = baseZ + row * RING_ROW_GAP;
                placeSlot(g.get(i), x, z);
            }
            int rows = (g.size() + ringCols - 1) / ringCols;
            ringIdx++;
            ringIdx += Math.max(0, rows - 1);
        }
        List<AbstractArmySoldier> meleeInf = filterByType(all, SoldierType.MELEE_INFANTRY);
        List<AbstractArmySoldier> meleeCav = filterByType(all, SoldierType.MELEE_CAVALRY);
        boolean foldWings = terrainLimit < RING_COLS;
        int meleeTotal = meleeInf.size() + (foldWings ? meleeCav.size() : 0);
        int mWidth = Math.max(1,
                Math.min(terrainLimit, Math.max(4, (int) Math.ceil(Math.sqrt(Math.max(1, meleeTotal))))));
        for (int i = 0; i < meleeTotal; i++) {
            AbstractArmySoldier s = i < meleeInf.size() ? meleeInf.get(i) : meleeCav.get(i - meleeInf.size());
            int row = i / mWidth;
            int col = i % mWidth;
            placeSlot(s, (col - (mWidth - 1) / 2.0) * 1.5, 2.0 + (4 + row) * 1.8);
        }
        if (foldWings) return;
        int SKIRMISH_SIDE_COLS = 4;
        int half = (meleeCav.size() + 1) / 2;
        for (int i = 0; i < meleeCav.size(); i++) {
            boolean left = i < half;
            int idx = left ? i : i - half;
            int row = idx / SKIRMISH_SIDE_COLS;
            int col = idx % SKIRMISH_SIDE_COLS;
            placeSlot(meleeCav.get(i), (left ? -1 : 1) * (10.0 + col * 1.5), 2.0 + row * 1.8);
        }
    }

    /**
     * Keeps the input order, which is the UUID order set by rebuildFormationSlots.
     */
    private static List<AbstractArmySoldier> filterByType(List<AbstractArmySoldier> all, SoldierType type) {
        List<AbstractArmySoldier> result = new ArrayList<>();
        for (AbstractArmySoldier s : all) {
            if (s.getSoldierType() == type) result.add(s);
        }
        return result;
    }

    /**
     * Splits each row around a central gap with the larger half on the left; 5 soldiers with cell
     * 1.5 and gap 6 land at x -6, -4.5, -3, 3 and 4.5. Returns the z where the next group's first
     * row should go.
     */
    private double placeTypedRow(List<AbstractArmySoldier> group, double startZ, double cell, double rowSpacing,
            double gap, int maxPerRow, int direction) {
        int idx = 0;
        int rowIdx = 0;
        double lastZ = startZ;
        while (idx < group.size()) {
            int n = Math.min(group.size() - idx, maxPerRow);
            double z = startZ + direction * rowIdx * rowSpacing;
            lastZ = z;
            // Each row is split into two halves with a gap in the middle
            int leftCount = (n + 1) / 2;
            int rightCount = n - leftCount;
            for (int i = 0; i < leftCount; i++) {
                double x = -gap / 2.0 - (leftCount - 1 - i) * cell;
                placeSlot(group.get(idx + i), x, z);
            }
            for (int i = 0; i < rightCount; i++) {
                double x = gap / 2.0 + i * cell;
                placeSlot(group.get(idx + leftCount + i), x, z);
            }
            idx += n;
            rowIdx++;
        }
        return lastZ + direction * rowSpacing;
    }

    /**
     * Offsets are rotated by the facing, so offZ runs along the facing (positive is ahead) and
     * offX runs sideways. An unsafe spot is pulled toward the commander in eighths; the last step
     * is the commander's own spot, and its ground is used if nothing was safe.
     */
    private void placeSlot(AbstractArmySoldier s, double offX, double offZ) {
        float yaw = getFormationFacing() * (float)(Math.PI / 180.0);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double rx = offX * cos - offZ * sin;
        double rz = offX * sin + offZ * cos;
        double wx = getX() + rx;
        double wz = getZ() + rz;
        double wy = findGroundY(wx, getY(), wz);
        if (!isSafeFormationPos(wx, wy, wz)) {
            // Pull the slot toward the commander until it reaches safe ground
            double cx = getX();
            double cz = getZ();
            double cy = findGroundY(cx, getY(), cz);
            boolean found = false;
            for (int step = 1; step <= 8; step++) {
                double t = step / 8.0;
                double tx = wx + (cx - wx) * t;
                double tz = wz + (cz - wz) * t;
                double ty = findGroundY(tx, getY(), tz);
                if (isSafeFormationPos(tx, ty, tz)) {
                    wx = tx;
                    wz = tz;
                    wy = ty;
                    found = true;
                    break;
                }
            }
            if (!found) {
                wx = cx;
                wz = cz;
                wy = cy;
            }
        }
        formationSlots.put(s.getUUID(), new Vec3(wx, wy, wz));
    }

    /**
     * Looks from 2 above down to 5 below for air over a solid block; returns the given height
     * unchanged when none is found.
     */
    private double findGroundY(double x, double baseY, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(baseY);
        int bz = (int) Math.floor(z);
        for (int y = by + 2; y >= by - 5; y--) {
            BlockPos p = new BlockPos(bx, y, bz);
            BlockState here = level().getBlockState(p);
            BlockState under = level().getBlockState(p.below());
            if (here.isAir() && under.isSolid()) return y;
        }
        return baseY;
    }

    private boolean isSafeFormationPos(double x, double y, double z) {
        return AiNavUtil.isOpenStandingSpot(level(), x, y, z);
    }

    public EquipmentTier getCommanderTier() { return EquipmentTier.TIER_4; }

    /**
     * Armor comes from the tier and the shield from the faction, with all drop chances at 0.
     * Weapons and enchantments are only made in a server level, and enchant failures are logged
     * and skipped. The final step snapshots whatever is worn as default gear.
     */
    private void equipCommander() {
        EquipmentTier tier = getCommanderTier();
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(tier.getHelmet()));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(tier.getChestplate()));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(tier.getLeggings()));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(tier.getBoots()));
        setItemSlot(EquipmentSlot.OFFHAND, FactionShield.create(level(), getFactionId()));
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.0F);
        if (level() instanceof ServerLevel sl) {
            bowStack = new ItemStack(Items.BOW);
            lanceStack = new ItemStack(Monster_conquest.NETHERITE_LANCE.get());
            bladeStack = new ItemStack(Monster_conquest.COMMANDER_BLADE.get());
            bannerStack = FactionBanner.create(Monster_conquest.FACTION_BANNER.get(), getFactionId());
            setItemSlot(EquipmentSlot.MAINHAND, bladeStack.copy());
            appliedMode = WeaponMode.BLADE;
            try {
                HolderLookup.RegistryLookup<Enchantment> enchants =
                        sl.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                RandomSource rand = getRandom();
                enchantIfPresent(bowStack, enchants, Enchantments.POWER, 5);
                enchantIfPresent(bowStack, enchants, Enchantments.FLAME, 1);
                enchantIfPresent(bowStack, enchants, Enchantments.PUNCH, 2);
                enchantIfPresent(lanceStack, enchants, Enchantments.SHARPNESS, 5);
                enchantIfPresent(bladeStack, enchants, Enchantments.SHARPNESS, 5);
                if (rand.nextBoolean()) enchantIfPresent(bladeStack, enchants, Enchantments.FIRE_ASPECT, 2);
                enchantIfPresent(bladeStack, enchants, Enchantments.KNOCKBACK, 2);
                // The blade is copied into the hand again because the first copy was taken before
                // the enchantments were added.
                setItemSlot(EquipmentSlot.MAINHAND, bladeStack.copy());
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    enchantIfPresent(getItemBySlot(slot), enchants, Enchantments.PROTECTION, 4);
                }
                enchantIfPresent(getItemBySlot(EquipmentSlot.FEET), enchants, Enchantments.FEATHER_FALLING, 4);
            } catch (Throwable t) {
                Monster_conquest.LOGGER.warn("[MonsterConquest] Commander enchant skipped: {}", t.toString());
            }
        }
        refreshDefaultGear();
    }

    /**
     * Enchantments missing from the registry are skipped silently, and empty stacks are left
     * alone.
     */
    private static void enchantIfPresent(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> enchants,
            ResourceKey<Enchantment> key, int level) {
        if (stack.isEmpty()) return;
        Optional<Holder.Reference<Enchantment>> opt = enchants.get(key);
        opt.ifPresent(h -> stack.enchant(h, level));
    }

    @Override
    public LivingEntity asEntity() { return this; }

    private static EquipmentSlot gearSlot(int index) { return ManagedUnit.gearSlot(index); }

    @Override
    public ItemStack getManualGear(int index) { return manualGear[index]; }

    /**
     * Decides what to wear in order: the new manual item, else the remembered default, else the
     * currently worn item when it differs from the old manual item, else nothing. The synced mask
     * is then updated.
     */
    @Override
    public void setManualGear(int index, ItemStack stack) {
        ItemStack previous = manualGear[index];
        manualGear[index] = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        ItemStack worn = getItemBySlot(gearSlot(index));
        ItemStack want;
        if (!manualGear[index].isEmpty()) {
            want = wornManualStack(index);
        } else if (!defaultGear[index].isEmpty()) {
            want = defaultGear[index];
        } else if (!previous.isEmpty() && !ItemStack.isSameItem(worn, previous)) {
            want = worn;
        } else {
            want = ItemStack.EMPTY;
        }
        setItemSlot(gearSlot(index), want.copy());
        refreshManualGearMask();
    }

    // Unenchanted manual gear takes over the enchantments of the default gear in that slot
    private ItemStack wornManualStack(int index) {
        // Works on a copy, so the stored manual stack never gains the borrowed enchantments.
        ItemStack worn = manualGear[index].copy();
        if (worn.isEmpty()) return worn;
        if (worn.isEnchanted()) return worn;
        ItemStack def = defaultGear[index];
        if (def.isEmpty()) return worn;
        if (!def.getEnchantments().isEmpty()) {
            worn.set(DataComponents.ENCHANTMENTS, def.get(DataComponents.ENCHANTMENTS));
        }
        return worn;
    }

    /**
     * Reads the synced mask, so it answers correctly on the client too.
     */
    @Override
    public boolean hasManualGear(int index) {
        return (this.entityData.get(DATA_MANUAL_GEAR) & 1 << index) != 0;
    }

    public boolean hasManualMainHand() { return !manualGear[4].isEmpty(); }

    private void refreshManualGearMask() {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (!manualGear[i].isEmpty()) mask |= 1 << i;
        }
        this.entityData.set(DATA_MANUAL_GEAR, (byte) mask);
    }

    /**
     * Only slots with neither a default nor a manual item are snapshotted, so existing defaults
     * and manual overrides are kept.
     */
    @Override
    public void ensureDefaultGear() {
        for (int i = 0; i < 6; i++) {
            if (defaultGear[i].isEmpty() && manualGear[i].isEmpty()) defaultGear[i] = getItemBySlot(gearSlot(i)).copy();
        }
    }

    @Override
    public ItemStack getManualTactical(int index) { return manualTactical[index]; }

    @Override
    public void setManualTactical(int index, ItemStack stack) {
        manualTactical[index] = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    @Override
    public boolean hasTactical(Predicate<ItemStack> test) {
        for (ItemStack stack : manualTactical) {
            if (test.test(stack)) return true;
        }
        return false;
    }

    @Override
    public int findTactical(Predicate<ItemStack> test) {
        for (int i = 0; i < 18; i++) {
            if (test.test(manualTactical[i])) return i;
        }
        return -1;
    }

    @Override
    public void clearTactical(int index) {
        if (index >= 0 && index < 18) manualTactical[index] = ItemStack.EMPTY;
    }

    /**
     * Defaults are secured first, so clearing each manual slot puts the default item back on.
     */
    @Override
    public void clearManualEquipment() {
        ensureDefaultGear();
        for (int i = 0; i < 6; i++) setManualGear(i, ItemStack.EMPTY);
        for (int i = 0; i < 18; i++) manualTactical[i] = ItemStack.EMPTY;
        refreshManualGearMask();
    }

    /**
     * Snapshots every worn slot as the new default, then puts manual items back on so they borrow
     * enchantments from the fresh defaults.
     */
    public void refreshDefaultGear() {
        for (int i = 0; i < 6; i++) {
            EquipmentSlot slot = gearSlot(i);
            defaultGear[i] = getItemBySlot(slot).copy();
            if (!manualGear[i].isEmpty()) setItemSlot(slot, wornManualStack(i));
        }
        refreshManualGearMask();
    }

    public void writeGearTag(CompoundTag tag) {
        tag.put("ManualGear", stackListTag(manualGear));
        tag.put("ManualTactical", stackListTag(manualTactical));
    }

    /**
     * Missing lists yield empty slots, because getList returns an empty list for a missing or
     * mistyped key.
     */
    public void readGearTag(CompoundTag tag) {
        readStackList(tag.getList("ManualGear", 10), manualGear);
        readStackList(tag.getList("ManualTactical", 10), manualTactical);
        refreshManualGearMask();
    }

    private static ItemStack[] emptyStacks(int count) {
        ItemStack[] arr = new ItemStack[count];
        for (int i = 0; i < count; i++) arr[i] = ItemStack.EMPTY;
        return arr;
    }

    /**
     * A stack that fails to encode becomes an empty compound, keeping list positions aligned with
     * slot indexes.
     */
    private static ListTag stackListTag(ItemStack[] stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            list.add(ItemStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, stack).result()
                    .orElseGet(CompoundTag::new));
        }
        return list;
    }

    /**
     * Slots beyond the list, or entries that fail to parse, become EMPTY, so an old or damaged tag
     * never leaves a slot null.
     */
    private static void readStackList(ListTag list, ItemStack[] out) {
        for (int i = 0; i < out.length; i++) {
            if (i >= list.size()) {
                out[i] = ItemStack.EMPTY;
            } else {
                out[i] = ItemStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, list.get(i)).result()
                        .orElse(ItemStack.EMPTY);
            }
        }
    }

    /**
     * Converts at most the free slots, the matching monsters and recruitPerScan, whichever is
     * smallest; with 3 free slots, 5 candidates and 2 per scan, two monsters are converted.
     */
    protected void tryRecruit() {
        int radius = GeneralConfig.recruitRadius;
        int maxSize = GeneralConfig.maxArmySize;
        int slots = maxSize - getSoldiers().size();
        if (slots <= 0) return;
        List<Monster> candidates = level().getEntitiesOfClass(Monster.class,
                getBoundingBox().inflate(radius), this::isConvertible);
        if (candidates.isEmpty()) return;
        int toConvert = Math.min(Math.min(slots, candidates.size()), GeneralConfig.recruitPerScan);
        for (int i = 0; i < toConvert; i++) convert(candidates.get(i));
    }

    protected int recruitStrayCapacity() { return GeneralConfig.maxArmySize; }

    /**
     * The cap is the smaller of the config maximum and the subclass capacity clamped to zero or
     * more.
     */
    protected void tryRecruitStrays() {
        int cap = Math.min(GeneralConfig.maxArmySize, Math.max(0, recruitStrayCapacity()));
        if (getSoldiers().size() >= cap) return;
        if (!(level() instanceof ServerLevel sl)) return;
        List<AbstractArmySoldier> strays = level().getEntitiesOfClass(AbstractArmySoldier.class,
                getBoundingBox().inflate(GeneralConfig.recruitRadius),
                s -> s.isAlive() && !s.isRemoved() && isRecruitableStray(s));
        if (strays.isEmpty()) return;
        int slots = cap - getSoldiers().size();
        int count = Math.min(strays.size(), slots);
        for (int i = 0; i < count; i++) {
            AbstractArmySoldier s = strays.get(i);
            UUID oldCmd = s.getCommanderUuid().orElse(null);
            // The old commander's army relations are cleared when one of its soldiers joins a
            // different army.
            if (oldCmd != null && !oldCmd.equals(getUUID())) ArmyRelations.clear(oldCmd);
            LivingEntity t = s.getTarget();
            // Grudges against other army units and horses are dropped, since they belonged to the
            // old army.
            if (t instanceof AbstractArmySoldier || t instanceof AbstractArmyCommander || t instanceof WarHorseEntity) {
                s.setTarget(null);
            }
            Vec3 dest = ArmySpawnUtil.findSafeSpawnNear(sl, position(), 3.0, 7.0, 2, getRandom());
            if (dest != null) {
                s.teleportWithMount(dest.x, dest.y, dest.z, true);
            } else {
                double angle = getRandom().nextDouble() * Math.PI * 2;
                double dist = 3.0 + getRandom().nextDouble() * 4.0;
                s.teleportWithMount(getX() + Math.cos(angle) * dist, getY(), getZ() + Math.sin(angle) * dist, true);
            }
            s.setCommanderUuid(getUUID());
            s.setFactionId(getFactionId());
            inheritAnchor(s);
            s.setWild(wild);
            // The new soldier adopts the first remembered enemy it is allowed to attack.
            for (LivingEntity candidate : getHatredList()) {
                if (candidate.isAlive() && s.canAttack(candidate)) {
                    s.setTarget(candidate);
                    break;
                }
            }
        }
        if (count > 0) soldierCacheTick = -1;
    }

    private void inheritAnchor(AbstractArmySoldier soldier) {
        if (!anchor.isBound()) return;
        soldier.getAnchor().bind(anchor.getType(), anchor.getPos());
    }

    // A stray is a same-faction soldier whose commander is gone and not a known player
    private boolean isRecruitableStray(AbstractArmySoldier s) {
        if (s.isSummoned()) return false;
        UUID id = s.getCommanderUuid().orElse(null);
        // A soldier without any commander counts as a stray only when it shares this faction.
        if (id == null) return sameFaction(s);
        if (id.equals(getUUID())) return false;
        if (!(level() instanceof ServerLevel sl)) return false;
        Entity old = sl.getEntities().get(id);
        if (old instanceof AbstractArmyCommander c && c.isAlive()) return false;
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
        if (p != null) return false;
        GameProfileCache profileCache = sl.getServer().getProfileCache();
        if (profileCache != null && profileCache.get(id).isPresent()) return false;
        return sameFaction(s);
    }

    /**
     * Soldiers without a resolvable faction never count as the same faction.
     */
    private boolean sameFaction(AbstractArmySoldier s) {
        ResourceLocation a = s.getFactionId();
        ResourceLocation b = getFactionId();
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /**
     * Living entities of the same faction are not pushed, so the army can bunch up without shoving
     * itself apart.
     */
    @Override
    public void push(Entity entity) {
        if (entity instanceof LivingEntity living) {
            ResourceLocation mine = getFactionId();
            ResourceLocation theirs = factionOf(living);
            if (mine != null && mine.equals(theirs)) return;
        }
        super.push(entity);
    }

    /**
     * After the first arming (interval plus load grace), the timer counts down each tick; at zero
     * it checks loaded chunks and headcount, re-arms to the interval and summons one soldier only
     * when the army is below the faction minimum.
     */
    protected void trySummonIfFew() {
        ResourceLocation faction = getFactionId();
        if (!FactionConfig.isFactionSummonEnabled(faction)) return;
        int min = FactionConfig.getFactionMinSoldier(faction);
        if (min <= 0) return;
        if (summonTimer < 0) {
            summonTimer = FactionConfig.summonInterval + FactionConfig.summonLoadGraceTicks;
            return;
        }
        if (summonTimer > 0) {
            summonTimer--;
            return;
        }
        // Soldiers in unloaded chunks would not be counted, so wait until they are loaded
        if (!areSoldierChunksLoaded()) {
            summonTimer = FactionConfig.summonInterval;
            return;
        }
        if (getSoldiers().size() >= min) {
            summonTimer = FactionConfig.summonInterval;
            return;
        }
        summonTimer = FactionConfig.summonInterval;
        summonRandomSoldier();
    }

    /**
     * Chunk radius is the follow range in chunks plus one, capped by the simulation distance; a
     * 48-block range gives 4, so a 9x9 chunk square must be loaded.
     */
    private boolean areSoldierChunksLoaded() {
        if (!(level() instanceof ServerLevel sl)) return false;
        int wanted = ((int) GeneralConfig.armyFollowRange >> 4) + 1;
        int simDist = sl.getServer().getPlayerList().getSimulationDistance();
        int chunkRadius = Math.min(wanted, simDist);
        int cx = getBlockX() >> 4;
        int cz = getBlockZ() >> 4;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                if (!sl.hasChunk(cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    /**
     * Precedence is mage, thrower, dual, then melee for anything neither archer nor gunner, and
     * ranged for the rest; summonRandomSoldier sorts its pools with the same order.
     */
    private static SummonCategory getSummonCategory(AbstractArmySoldier s) {
        SoldierType t = s.getSoldierType();
        if (t.isMage()) return SummonCategory.MAGE;
        if (t.isThrower()) return SummonCategory.WITCH;
        if (t.isDual()) return SummonCategory.DUAL;
        if (!t.isArcher() && !t.isGunner()) return SummonCategory.MELEE;
        return SummonCategory.RANGED;
    }

    // Summons a soldier from the category that currently has the fewest members
    protected void summonRandomSoldier() {
        if (!(level() instanceof ServerLevel sl)) return;
        Faction faction = FactionRegistry.get(getFactionId());
        if (faction == null) return;
        List<EntityType<? extends AbstractArmySoldier>> soldierTypes = faction.getSoldierTypes();
        if (soldierTypes.isEmpty()) return;
        List<EntityType<? extends AbstractArmySoldier>> meleePool = new ArrayList<>();
        List<EntityType<? extends AbstractArmySoldier>> rangedPool = new ArrayList<>();
        List<EntityType<? extends AbstractArmySoldier>> dualPool = new ArrayList<>();
        List<EntityType<? extends AbstractArmySoldier>> witchPool = new ArrayList<>();
        List<EntityType<? extends AbstractArmySoldier>> magePool = new ArrayList<>();
        // A throwaway instance of each type is created only to read its soldier type and then
        // discarded.
        for (EntityType<? extends AbstractArmySoldier> type : soldierTypes) {
            Entity mob = type.create(sl);
            if (mob instanceof AbstractArmySoldier soldier) {
                SoldierType st = soldier.getSoldierType();
                if (st.isMage()) magePool.add(type);
                else if (st.isThrower()) witchPool.add(type);
                else if (st.isDual()) dualPool.add(type);
                else if (!st.isArcher() && !st.isGunner()) meleePool.add(type);
                else rangedPool.add(type);
                mob.discard();
            }
        }
        // Only categories this faction can actually produce get a count, so soldiers of other
        // categories do not affect the balance.
        Map<SummonCategory, List<EntityType<? extends AbstractArmySoldier>>> pools = new LinkedHashMap<>();
        Map<SummonCategory, Integer> counts = new LinkedHashMap<>();
        if (!meleePool.isEmpty()) { pools.put(SummonCategory.MELEE, meleePool); counts.put(SummonCategory.MELEE, 0); }
        if (!rangedPool.isEmpty()) { pools.put(SummonCategory.RANGED, rangedPool); counts.put(SummonCategory.RANGED, 0); }
        if (!dualPool.isEmpty()) { pools.put(SummonCategory.DUAL, dualPool); counts.put(SummonCategory.DUAL, 0); }
        if (!witchPool.isEmpty()) { pools.put(SummonCategory.WITCH, witchPool); counts.put(SummonCategory.WITCH, 0); }
        if (!magePool.isEmpty()) { pools.put(SummonCategory.MAGE, magePool); counts.put(SummonCategory.MAGE, 0); }
        if (pools.isEmpty()) return;
        for (AbstractArmySoldier s : getSoldiers()) {
            if (!s.isAlive() || s.isRemoved()) continue;
            SummonCategory cat = getSummonCategory(s);
            Integer cur = counts.get(cat);
            if (cur != null) counts.put(cat, cur + 1);
        }
        int minCount = Integer.MAX_VALUE;
        for (int v : counts.values()) {
            if (v < minCount) minCount = v;
        }
        // Ties among the least-filled categories are broken at random, and the type is then chosen
        // at random within the category.
        List<SummonCategory> candidates = new ArrayList<>();
        for (Map.Entry<SummonCategory, Integer> e : counts.entrySet()) {
            if (e.getValue() == minCount) candidates.add(e.getKey());
        }
        SummonCategory chosen = candidates.get(getRandom().nextInt(candidates.size()));
        List<EntityType<? extends AbstractArmySoldier>> pool = pools.get(chosen);
        if (pool == null || pool.isEmpty()) return;
        EntityType<? extends AbstractArmySoldier> pickedType = pool.get(getRandom().nextInt(pool.size()));
        Entity newMob = pickedType.create(sl);
        if (!(newMob instanceof AbstractArmySoldier soldier)) return;
        Vec3 spawnPos = ArmySpawnUtil.findSafeSpawnNear(sl, position(), 2.0, 6.0, 2, getRandom());
        if (spawnPos == null) spawnPos = position();
        soldier.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, getYRot(), 0.0F);
        soldier.setCommanderUuid(getUUID());
        soldier.setFactionId(getFactionId());
        inheritAnchor(soldier);
        soldier.setWild(wild);
        SoldierType baseType = soldier.getDefaultSoldierType();
        // Each summoned soldier becomes mounted with the configured cavalry chance by toggling its
        // default type.
        boolean wantCavalry = getRandom().nextDouble() < GeneralConfig.cavalryConversionChance;
        soldier.setSoldierType(wantCavalry ? baseType.toggleMounted() : baseType);
        EquipmentTier tier = rollRecruitTier();
        soldier.setTier(tier);
        soldier.applyEquipment(tier);
        soldier.setHealth(soldier.getMaxHealth());
        sl.addFreshEntity(soldier);
        // Switching to cavalry happens after the soldier is added to the level.
        if (soldier.getSoldierType().isCavalry()) soldier.switchToCavalry();
        soldierCacheTick = -1;
    }

    /**
     * A monster is convertible when this faction's config maps its entity type id to a target.
     */
    private boolean isConvertible(Monster m) {
        ResourceLocation key = EntityType.getKey(m.getType());
        if (key == null) return false;
        return com.sytedor.monster_conquest.config.FactionConfig.getConversionTarget(getFactionId(), key.toString()) != null;
    }

    /**
     * Accepts a single id or alternatives separated by '|', trimmed; "a|b| " picks a or b at
     * random, and an input with only empty parts gives null.
     */
    @org.jetbrains.annotations.Nullable
    private String pickConversionTarget(@org.jetbrains.annotations.Nullable String raw) {
        if (raw == null || raw.isEmpty()) return null;
        if (raw.indexOf('|') < 0) return raw;
        java.util.List<String> valid = new java.util.ArrayList<>();
        for (String p : raw.split("\\|")) {
            String trim = p.trim();
            if (!trim.isEmpty()) {
                valid.add(trim);
            }
        }
        if (valid.isEmpty()) return null;
        return valid.get(this.getRandom().nextInt(valid.size()));
    }

    /**
     * Raid commanders roll the raid high-tier chance and then 20/20/30/30 for tiers 1 to 4. Others
     * roll the bonus chance and then 50/25/17/8; a failed first roll gives TIER_0.
     */
    protected EquipmentTier rollRecruitTier() {
        if (anchor.isRaid()) {
            if (getRandom().nextDouble() >= FactionConfig.illagerRaidHighTierChance)
                return EquipmentTier.TIER_0;
            int r = getRandom().nextInt(100);
            if (r < 20) return EquipmentTier.TIER_1;
            if (r < 40) return EquipmentTier.TIER_2;
            if (r < 70) return EquipmentTier.TIER_3;
            return EquipmentTier.TIER_4;
        }
        if (getRandom().nextDouble() >= GeneralConfig.bonusTierChance) {
            return EquipmentTier.TIER_0;
        }
        int r = getRandom().nextInt(100);
        if (r < 50) return EquipmentTier.TIER_1;
        if (r < 75) return EquipmentTier.TIER_2;
        if (r < 92) return EquipmentTier.TIER_3;
        return EquipmentTier.TIER_4;
    }

    // Replaces the monster with the soldier configured for this faction; the monster is always removed
    private void convert(Monster original) {
        if (!(level() instanceof ServerLevel sl)) return;
        ResourceLocation srcKey = EntityType.getKey(original.getType());
        if (srcKey == null) {
            original.discard();
            return;
        }
        String soldierId = FactionConfig.getConversionTarget(getFactionId(), srcKey.toString());
        if (soldierId == null) {
            original.discard();
            return;
        }
        String chosen = pickConversionTarget(soldierId);
        if (chosen == null) {
            original.discard();
            return;
        }
        ResourceLocation soldierRl = ResourceLocation.tryParse(chosen);
        if (soldierRl == null) {
            original.discard();
            return;
        }
        Optional<EntityType<?>> optType = BuiltInRegistries.ENTITY_TYPE.getOptional(soldierRl);
        if (optType.isEmpty()) {
            original.discard();
            return;
        }
        Entity newEntity = optType.get().create(sl);
        // The soldier lands 3 to 7 blocks from the commander in a random direction, facing the way
        // the monster faced.
        if (newEntity instanceof AbstractArmySoldier soldier) {
            double angle = getRandom().nextDouble() * Math.PI * 2;
            double dist = 3.0 + getRandom().nextDouble() * 4.0;
            double nx = getX() + Math.cos(angle) * dist;
            double nz = getZ() + Math.sin(angle) * dist;
            soldier.moveTo(nx, getY(), nz, original.getYRot(), 0.0F);
            soldier.setCommanderUuid(getUUID());
            soldier.setFactionId(getFactionId());
            inheritAnchor(soldier);
            EquipmentTier startTier = rollRecruitTier();
            SoldierType type = decideSoldierType(original, soldier);
            soldier.setSoldierType(type);
            soldier.setTier(startTier);
            soldier.applyEquipment(startTier);
            soldier.setHealth(soldier.getMaxHealth());
            sl.addFreshEntity(soldier);
            if (type.isCavalry()) soldier.switchToCavalry();
            soldierCacheTick = -1;
        }
        original.discard();
    }

    /**
     * The default type becomes mounted with the configured cavalry chance.
     */
    private SoldierType decideSoldierType(Monster original, AbstractArmySoldier soldier) {
        SoldierType base = soldier.getDefaultSoldierType();
        boolean cavalry = getRandom().nextDouble() < GeneralConfig.cavalryConversionChance;
        return cavalry ? base.toggleMounted() : base;
    }

    /**
     * Untouched while a march route plans or runs. When mounted with a threat, retreating cancels
     * the charge, and a blocked charge line replans a route. Within 2.5 blocks the horse rides
     * through; otherwise it is driven toward the target with limited turning. Mounted with no
     * threat, rough terrain causes a dismount; on foot, remounting needs an expired cooldown, not
     * climbing, and a threat or room for the horse.
     */
    private void controlMount() {
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return;
        LivingEntity threat = getCombatTarget();
        if (getVehicle() instanceof WarHorseEntity horse) {
            if (horse.isPassingThrough()) return;
            if (threat != null && threat.isAlive()) {
                if (retreating) {
                    horse.setCharging(false);
                    return;
                }
                Vec3 toTarget = threat.position().subtract(horse.position());
                double hLen = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
                double dirX;
                double dirZ;
                // When standing almost on the target, the horse's own facing is used as the charge
                // direction.
                if (hLen > 0.1) {
                    dirX = toTarget.x / hLen;
                    dirZ = toTarget.z / hLen;
                } else {
                    float yaw = horse.getYRot() * (float)(Math.PI / 180.0);
                    dirX = -Math.sin(yaw);
                    dirZ = Math.cos(yaw);
                }
                if (!AiNavUtil.hasClearChargeLine(level(), horse, threat)) {
                    horse.setCharging(false);
                    replanRouteTo(threat);
                    horse.getLookControl().setLookAt(threat, 30.0F, 30.0F);
                    return;
                }
                if (hLen < 2.5) {
                    // Close enough: ride through the target
                    horse.startPassThrough(new Vec3(dirX, 0.0, dirZ));
                    horse.setCharging(true);
                    // Ride-through speed is at least 0.6 even if the charge speed getter is lower.
                    double charge = Math.max(getCommanderChargeSpeed(), 0.6);
                    Vec3 dm = horse.getDeltaMovement();
                    horse.setDeltaMovement(dirX * charge, dm.y, dirZ * charge);
                    horse.hasImpulse = true;
                    horse.getLookControl().setLookAt(threat, 30.0F, 30.0F);
                    return;
                }
                double chargeSpeed = getCommanderChargeSpeed();
                Vec3 current = horse.getDeltaMovement();
                horse.setDeltaMovement(dirX * chargeSpeed, current.y, dirZ * chargeSpeed);
                horse.hasImpulse = true;
                horse.setCharging(true);
                float desiredYaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
                applyLimitedYaw(horse, desiredYaw, CAVALRY_MAX_TURN_PER_TICK);
                horse.getLookControl().setLookAt(threat, 30.0F, 30.0F);
                return;
            }
            horse.setCharging(false);
            if (tickCount % 40 == 0) {
                if (!retreating && !isOpenTerrain()) {
                    if (++roughTerrainChecks >= ROUGH_TERRAIN_DISMOUNT_CHECKS) {
                        roughTerrainChecks = 0;
                        dismountHorseForTerrain();
                    }
                } else {
                    roughTerrainChecks = 0;
                }
            }
            return;
        }
        boolean shouldMount = false;
        if (terrainDismountCooldown <= 0 && !AiNavUtil.isOnClimbable(this)) {
            if (threat != null && threat.isAlive()) {
                shouldMount = true;
            } else if (tickCount % 40 == 0 && AiNavUtil.mountFitsAt(level(), this, getX(), getY(), getZ())) {
                shouldMount = true;
            }
        }
        if (shouldMount) mountCommanderHorse();
    }

    /**
     * Wraps the difference so the horse turns the short way: from 170 toward -170 the delta is 20,
     * clamped to 12, giving 182. All previous rotation fields are set too, so no interpolation
     * back to the old angle shows.
     */
    private static void applyLimitedYaw(WarHorseEntity horse, float desiredYaw, float maxDelta) {
        float current = horse.getYRot();
        float delta = Mth.wrapDegrees(desiredYaw - current);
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

    /**
     * Refreshes the open-terrain result only after more than OPEN_TERRAIN_CACHE_TICKS since the
     * last check.
     */
    private boolean isOpenTerrainCached() {
        if (tickCount - openTerrainCacheTick > OPEN_TERRAIN_CACHE_TICKS) {
            cachedOpenTerrain = isOpenTerrain();
            openTerrainCacheTick = tickCount;
        }
        return cachedOpenTerrain;
    }

    public void spawnAndMountHorse() { mountCommanderHorse(); }

    /**
     * Spawns a saddled, armored horse at a resolved mount height with speed, health and armor from
     * the getters; a failed ride removes the horse again, and a successful one drops any march
     * route.
     */
    public void mountCommanderHorse() {
        if (!isAlive()) return;
        if (!(level() instanceof ServerLevel sl)) return;
        if (isPassenger()) return;
        double mountY = AiNavUtil.resolveMountY(level(), this, getX(), getY(), getZ());
        if (Double.isNaN(mountY)) return;
        WarHorseEntity horse = ModEntities.WAR_HORSE.get().create(sl);
        if (horse == null) return;
        horse.moveTo(getX(), mountY, getZ(), getYRot(), 0.0F);
        horse.setOwner(this);
        horse.getInventory().setItem(0, new ItemStack(Items.SADDLE));
        horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(getCommanderHorseArmor()));
        AttributeInstance spd = horse.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(getCommanderHorseSpeed());
        double horseMaxHp = getCommanderHorseMaxHealth();
        AttributeInstance hp = horse.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(horseMaxHp);
            horse.setHealth((float) horseMaxHp);
        }
        AttributeInstance horseArmor = horse.getAttribute(Attributes.ARMOR);
        if (horseArmor != null) horseArmor.setBaseValue(getCommanderHorseArmorBonus());
        sl.addFreshEntity(horse);
        if (!startRiding(horse, true)) {
            horse.discard();
            return;
        }
        clearMarchRoute();
    }

    private void tickLancePierce() {
        LancePierce.tick(this, getCombatTarget(), lastChargeSpeed, tickCount, lanceHitCd, this::canAttack);
    }

    /**
     * Rewrites the held lance only when its charging-model flag differs from the horse's charging
     * state, so the slot is not replaced every tick.
     */
    private void tickLanceModel() {
        ItemStack held = getMainHandItem();
        if (!(held.getItem() instanceof LanceItem)) return;
        boolean charging = getVehicle() instanceof WarHorseEntity horse
                && (horse.isCharging() || horse.isPassingThrough());
        if (LanceItem.hasChargingModel(held) == charging) return;
        ItemStack visual = held.copy();
        LanceItem.setChargingModel(visual, charging);
        setItemSlot(EquipmentSlot.MAINHAND, visual);
    }

    /**
     * Each swing locks shield guarding for 10 ticks. Living targets need vertical reach (2.0 with
     * a lance, 1.5 otherwise) and body line of sight. A mounted lance hit with charge speed of at
     * least 0.05 uses its own damage. Other hits go through vanilla and spread threat, and the
     * commander blade also applies armor break.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        setShieldGuardAttackLockTicks(10);
        if (target instanceof LivingEntity livingTarget) {
            double maxDy = getMainHandItem().getItem() instanceof LanceItem ? 2.0 : 1.5;
            if (!MeleeReach.canReachVertically(this, livingTarget, maxDy)) return false;
            if (!hasBodyLineOfSight(livingTarget)) return false;
        }
        ItemStack weapon = getMainHandItem();
        // A mounted lance hit scales with the charge speed
        if (weapon.getItem() instanceof LanceItem lance && isPassenger() && target instanceof LivingEntity living
                && lastChargeSpeed >= 0.05) {
            // Damage grows by 5 per unit of speed above 0.05; a 0.45 charge gives a 3x multiplier.
            float multiplier = 1.0F + (float) ((lastChargeSpeed - 0.05) * 5.0);
            float dmg = lance.getBaseDamage() * multiplier;
            boolean hit = living.hurt(damageSources().mobAttack(this), dmg);
            if (hit) {
                double dx = target.getX() - getX();
                double dz = target.getZ() - getZ();
                double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                // Negated direction makes the knockback push the target away from the commander.
                living.knockback(0.8, -dx / len, -dz / len);
                if (getVehicle() instanceof WarHorseEntity horse) {
                    horse.startPassThrough(new Vec3(dx / len, 0.0, dz / len));
                }
                if (!level().isClientSide) ThreatDispatcher.propagate(living, this);
            }
            return hit;
        }
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity victim && !level().isClientSide) {
            ThreatDispatcher.propagate(victim, this);
            if (getMainHandItem().getItem() instanceof CommanderBlade) {
                CommanderBlade.applyArmorBreak(victim, this);
            }
        }
        return hit;
    }

    /**
     * Traces from mid-body to mid-body against block colliders only, so fluids never block the
     * strike.
     */
    private boolean hasBodyLineOfSight(LivingEntity target) {
        Vec3 from = position().add(0.0, getBbHeight() * 0.5, 0.0);
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Arrow speed is the config speed times a random 0.85 to 1.15, and a null ballistic solution
     * skips the shot entirely.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        if (!(level() instanceof ServerLevel)) return;
        double baseSpeed = CombatConfig.arrowSpeed;
        double speedJitter = 0.85 + getRandom().nextDouble() * 0.3;
        BallisticAim.Solution sol = BallisticAim.solve(level(), this, target, baseSpeed * speedJitter);
        if (sol == null) return;
        ArmyArrow arrow = new ArmyArrow(level(), this, new ItemStack(Items.ARROW), null);
        arrow.shoot(sol.dirX(), sol.dirY(), sol.dirZ(), (float) sol.speed(), (float) CombatConfig.arrowInaccuracy);
        arrow.setBaseDamage(getCommanderRangedDamage());
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
    }

    /**
     * Summoned soldiers are removed from the roster, since they are excluded from soldier counts.
     */
    public void noteSoldierPresence(AbstractArmySoldier soldier) {
        if (soldier == null || level().isClientSide) return;
        if (soldier.isSummoned()) {
            soldierRoster.remove(soldier.getUUID());
            return;
        }
        soldierRoster.put(soldier.getUUID(), level().getGameTime());
    }

    public List<AbstractArmySoldier> getSoldiers() {
        if (soldierCacheTick < 0 || tickCount - soldierCacheTick > SOLDIER_CACHE_REFRESH_TICKS) refreshSoldierCache();
        return soldierCache;
    }

    // Soldiers nearby plus recently reported ones that are farther away
    private void refreshSoldierCache() {
        double r = GeneralConfig.armyFollowRange;
        long now = level().getGameTime();
        // Stale roster entries are pruned first, so only soldiers reported in the last 300 ticks
        // are looked up by UUID.
        soldierRoster.entrySet().removeIf(e -> now - e.getValue() > SOLDIER_ROSTER_STALE_TICKS);
        Map<UUID, AbstractArmySoldier> found = new LinkedHashMap<>();
        for (AbstractArmySoldier s : level().getEntitiesOfClass(AbstractArmySoldier.class,
                getBoundingBox().inflate(r),
                s -> s.isAlive() && !s.isRemoved() && !s.isSummoned()
                        && getUUID().equals(s.getCommanderUuid().orElse(null)))) {
            found.put(s.getUUID(), s);
        }
        // Roster soldiers outside the search box are added only if they are loaded, alive, not
        // summoned and still name this commander.
        if (!soldierRoster.isEmpty() && level() instanceof ServerLevel sl) {
            for (UUID id : soldierRoster.keySet()) {
                if (found.containsKey(id)) continue;
                Entity e = sl.getEntities().get(id);
                if (e instanceof AbstractArmySoldier s && s.isAlive() && !s.isRemoved() && !s.isSummoned()
                        && getUUID().equals(s.getCommanderUuid().orElse(null))) {
                    found.put(id, s);
                }
            }
        }
        // An immutable copy, so callers cannot change the cache.
        soldierCache = List.copyOf(found.values());
        soldierCacheTick = tickCount;
    }

    @Nullable
    public LivingEntity getCurrentThreat() {
        if (PeacefulUtil.isPeaceful(this)) return null;
        return pickOwnThreat();
    }

    /**
     * Every 20 ticks drops entries that are dead, friendly, creative or spectator, or beyond 1.5
     * times the follow range. Expired entries are renewed for another threatDuration while the
     * enemy is still reachable.
     */
    private void tickHatred() {
        if (PeacefulUtil.isPeaceful(this)) {
            if (!hatredMap.isEmpty()) hatredMap.clear();
            return;
        }
        if (tickCount % 20 != 0) return;
        double maxDist = GeneralConfig.armyFollowRange * 1.5;
        List<UUID> refresh = new ArrayList<>();
        hatredMap.entrySet().removeIf(e -> {
            HatredEntry h = e.getValue();
            if (h.entity == null || !h.entity.isAlive()) return true;
            if (isFactionOrArmyFriendly(h.entity)) return true;
            if (h.entity instanceof Player p && (p.isCreative() || p.isSpectator())) return true;
            if (h.entity.distanceToSqr(this) > maxDist * maxDist) return true;
            if (h.expiryTick < tickCount) {
                // Expired entries stay while the enemy is still reachable
                if (canStillReach(h.entity)) {
                    refresh.add(e.getKey());
                    return false;
                }
                return true;
            }
            return false;
        });
        // Renewals are applied after removeIf finishes, because the map cannot be changed while it
        // is being iterated.
        for (UUID id : refresh) {
            HatredEntry old = hatredMap.get(id);
            if (old != null) hatredMap.put(id, new HatredEntry(old.entity, tickCount + GeneralConfig.threatDuration));
        }
    }

    private boolean canStillReach(LivingEntity target) {
        Mob mover = getVehicle() instanceof Mob mount ? mount : this;
        return PathProbe.canReach(mover, target.blockPosition(), 128);
    }

    public List<LivingEntity> getHatredList() {
        List<LivingEntity> out = new ArrayList<>();
        for (HatredEntry h : hatredMap.values()) {
            if (h.entity != null && h.entity.isAlive() && !isFactionOrArmyFriendly(h.entity)) out.add(h.entity);
        }
        return out;
    }

    /**
     * Nearest living hatred entry that canAttack still accepts, or null.
     */
    @Nullable
    private LivingEntity pickOwnThreat() {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (HatredEntry h : hatredMap.values()) {
            if (h.entity == null || !h.entity.isAlive() || !canAttack(h.entity)) continue;
            double d = h.entity.distanceToSqr(this);
            if (d < bestD) {
                bestD = d;
                best = h.entity;
            }
        }
        return best;
    }

    /**
     * Expands the enemy to related summon targets through ThreatDispatcher on the server, skipping
     * horses, creative or spectator players and friends; the given target becomes the attack
     * target only when none is alive.
     */
    public void markAsHatred(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (PeacefulUtil.isPeaceful(this)) return;
        if (target instanceof WarHorseEntity) return;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        if (isFactionOrArmyFriendly(target)) return;
        int expire = GeneralConfig.threatDuration;
        List<LivingEntity> threats = level() instanceof ServerLevel sl
                ? ThreatDispatcher.expandSummonThreatTargets(target, sl) : List.of(target);
        for (LivingEntity enemy : threats) {
            if (enemy instanceof WarHorseEntity
                    || enemy instanceof Player pl && (pl.isCreative() || pl.isSpectator())
                    || isFactionOrArmyFriendly(enemy)) {
                continue;
            }
            hatredMap.put(enemy.getUUID(), new HatredEntry(enemy, tickCount + expire));
        }
        if (getTarget() == null || !getTarget().isAlive()) setTarget(target);
    }

    /**
     * Prefers a live vanilla target within the patrol leash, otherwise the nearest remembered
     * threat.
     */
    @Nullable
    public LivingEntity getCombatTarget() {
        if (PeacefulUtil.isPeaceful(this)) return null;
        LivingEntity t = getTarget();
        if (t != null && t.isAlive() && isPatrolTargetAllowed(t)) return t;
        return pickOwnThreat();
    }

    /**
     * Friendly fire is cancelled before anything else. The attacker is resolved through projectile
     * owners and recorded with threat propagation, and the hurt time used by regen is set only
     * when damage actually landed.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isFriendlyFire(source)) return false;
        if (!level().isClientSide) {
            Entity atk = source.getEntity();
            if (atk == null) atk = source.getDirectEntity();
            if (atk instanceof Projectile proj) atk = proj.getOwner();
            if (atk instanceof LivingEntity attacker && attacker != this) {
                setLastHurtByMob(attacker);
                ThreatDispatcher.propagate(this, attacker);
            }
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt) lastHurtTick = tickCount;
        return hurt;
    }

    /**
     * Always reports no block.
     */
    public boolean isDamageSourceBlocked(DamageSource source) { return false; }

    @Override
    public LivingEntity shieldGuardEntity() { return this; }

    @Override
    public GuardStance getShieldGuardStance() {
        return GuardStance.byId(this.entityData.get(DATA_SHIELD_GUARD_STANCE));
    }

    @Override
    public void setShieldGuardStance(GuardStance stance) {
        this.entityData.set(DATA_SHIELD_GUARD_STANCE, stance.id());
    }

    @Override
    public int getShieldGuardBraceTicks() { return shieldGuardBraceTicks; }

    @Override
    public void setShieldGuardBraceTicks(int ticks) { shieldGuardBraceTicks = Math.max(0, ticks); }

    @Override
    public int getShieldGuardRecoveryTicks() { return shieldGuardRecoveryTicks; }

    @Override
    public void setShieldGuardRecoveryTicks(int ticks) { shieldGuardRecoveryTicks = Math.max(0, ticks); }

    /**
     * The client has only the synced value, while the server keeps the field authoritative.
     */
    @Override
    public int getShieldGuardAttackLockTicks() {
        return level().isClientSide ? this.entityData.get(DATA_SHIELD_GUARD_ATTACK_LOCK) : shieldGuardAttackLockTicks;
    }

    @Override
    public void setShieldGuardAttackLockTicks(int ticks) {
        int value = Math.max(0, ticks);
        shieldGuardAttackLockTicks = value;
        if (!level().isClientSide) this.entityData.set(DATA_SHIELD_GUARD_ATTACK_LOCK, value);
    }

    /**
     * Bows and guns in hand never qualify; otherwise a manual main hand or any mode but BOW does.
     */
    @Override
    public boolean isShieldGuardRoleEligible() {
        if (getMainHandItem().getItem() instanceof BowItem || getMainHandItem().getItem() instanceof GunItem) {
            return false;
        }
        return hasManualMainHand() || getWeaponMode() != WeaponMode.BOW;
    }

    @Override
    public boolean hasShieldGuardTarget() {
        LivingEntity target = getCombatTarget();
        return target != null && target.isAlive();
    }

    /**
     * Damage from this commander, friendly units, its own army, allied factions or a native
     * peaceful pair is ignored.
     */
    private boolean isFriendlyFire(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker == null) attacker = source.getDirectEntity();
        if (attacker instanceof Projectile proj && proj.getOwner() instanceof LivingEntity owner) {
            attacker = owner;
        }
        if (!(attacker instanceof LivingEntity livingAttacker)) return false;
        if (livingAttacker == this) return true;
        if (isFactionOrArmyFriendly(livingAttacker)) return true;
        UUID myArmy = getUUID();
        UUID theirArmy = AbstractArmySoldier.resolveArmyUuid(livingAttacker, level());
        if (theirArmy != null && myArmy.equals(theirArmy)) return true;
        ResourceLocation myFac = getFactionId();
        ResourceLocation theirFac = factionOf(livingAttacker);
        if (myFac != null && theirFac != null && FactionAlly.isAlly(theirFac, myFac)) return true;
        return NativePeace.isPeacefulPair(this, livingAttacker);
    }

    // Same faction is always friendly; any leftover hostility between two armies of that faction is cleared
    private boolean isFactionOrArmyFriendly(LivingEntity other) {
        if (other == null) return false;
        ResourceLocation mine = getFactionId();
        ResourceLocation theirs = factionOf(other);
        UUID theirArmy = AbstractArmySoldier.resolveArmyUuid(other, level());
        if (mine != null && mine.equals(theirs)) {
            UUID myArmy = getUUID();
            if (!level().isClientSide && theirArmy != null && !myArmy.equals(theirArmy)
                    && ArmyRelations.isHostile(myArmy, theirArmy)) {
                ArmyRelations.clearHostile(myArmy, theirArmy);
            }
            return true;
        }
        // Units of another faction are still friendly when they belong to this commander's army.
        return theirArmy != null && theirArmy.equals(getUUID());
    }

    protected void applyCommanderAttributes() {
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(getCommanderMaxHealth());
        AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(getCommanderAttackDamage());
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(getCommanderArmor());
        AttributeInstance kbr = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbr != null) kbr.setBaseValue(getCommanderKnockbackResistance());
        AttributeInstance mspd = getAttribute(Attributes.MOVEMENT_SPEED);
        if (mspd != null) mspd.setBaseValue(getCommanderMovementSpeed());
        AttributeInstance follow = getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null) follow.setBaseValue(getCommanderFollowRange());
        applyShieldGuardAttributes();
    }

    private void applyShieldGuardAttributes() {
        AttributeInstance chance = getAttribute(GuardAttributes.SHIELD_GUARD_CHANCE);
        if (chance != null) chance.setBaseValue(getCommanderShieldGuardChanceBase());
        AttributeInstance reduction = getAttribute(GuardAttributes.SHIELD_GUARD_REDUCTION);
        if (reduction != null) reduction.setBaseValue(getCommanderShieldGuardReductionBase());
        AttributeInstance limit = getAttribute(GuardAttributes.SHIELD_GUARD_LIMIT);
        if (limit != null) limit.setBaseValue(getCommanderShieldGuardLimitBase());
    }

    protected double getCommanderShieldGuardChanceBase() { return CombatConfig.shieldBlockChance; }

    protected double getCommanderShieldGuardReductionBase() { return CombatConfig.shieldBlockDamageReduction; }

    /**
     * Absorb limit is the base amount plus the tier's ordinal times the per-tier amount.
     */
    protected double getCommanderShieldGuardLimitBase() {
        return CombatConfig.shieldBlockMaxAbsorb
                + getCommanderTier().ordinal() * CombatConfig.shieldBlockMaxAbsorbPerTier;
    }

    /**
     * Attributes and full health are reapplied after vanilla spawn setup, and the stuck baseline
     * is set to the spawn point.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        applyCommanderAttributes();
        setHealth((float) getCommanderMaxHealth());
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        return result;
    }

    /**
     * Clears this army's relations and makes soldiers drop targets that are army units or horses,
     * so the leaderless soldiers stop feuding.
     */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) {
            ArmyRelations.clear(getUUID());
            for (AbstractArmySoldier s : getSoldiers()) {
                LivingEntity t = s.getTarget();
                if (t instanceof AbstractArmySoldier || t instanceof AbstractArmyCommander
                        || t instanceof WarHorseEntity) {
                    s.setTarget(null);
                }
            }
        }
        super.die(source);
    }

    /**
     * Health is stored under its own key so loading can restore it after applyCommanderAttributes
     * has set max health.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Faction", getFactionId().toString());
        tag.putFloat("MC_Health", getHealth());
        anchor.save(tag, "Anchor");
        if (wild) tag.putBoolean("MC_Wild", true);
        tag.put("ManualGear", stackListTag(manualGear));
        tag.put("DefaultGear", stackListTag(defaultGear));
        tag.put("ManualTactical", stackListTag(manualTactical));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing or bad faction leaves the synced value unchanged; a good one also rebuilds
        // shield and banner through setFactionId.
        ResourceLocation rl = ResourceLocation.tryParse(tag.getString("Faction"));
        if (rl != null) setFactionId(rl);
        wild = tag.getBoolean("MC_Wild");
        applyCommanderAttributes();
        if (tag.contains("MC_Health")) setHealth(tag.getFloat("MC_Health"));
        // Shield-guard state is reset on load, and the gear mask is rebuilt from the loaded manual
        // gear.
        ShieldGuardController.reset(this);
        anchor.load(tag, "Anchor");
        readStackList(tag.getList("ManualGear", 10), manualGear);
        readStackList(tag.getList("DefaultGear", 10), defaultGear);
        readStackList(tag.getList("ManualTactical", 10), manualTactical);
        refreshManualGearMask();
    }
}
