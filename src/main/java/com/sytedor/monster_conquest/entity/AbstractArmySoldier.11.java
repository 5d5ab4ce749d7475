package com.sytedor.monster_conquest.entity;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.GuardStance;
import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    protected static final EntityDataAccessor<Optional<UUID>> DATA_COMMANDER =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.OPTIONAL_UUID);
    protected static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    /** 子类型；存档缺失时以 {@link #getDefaultSoldierType()} 兜底。 */
    protected static final EntityDataAccessor<Integer> DATA_SOLDIER_TYPE =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    /** 所属势力 id（resource string）；空串时不写入存档。 */
    protected static final EntityDataAccessor<String> DATA_FACTION =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_STANCE =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_ATTACK_LOCK =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);

    private final ArmyAnchor anchor = new ArmyAnchor();

    protected int armyAge = 0;

    protected int lastHurtTick = -10000;
    private int shieldGuardBraceTicks;
    private int shieldGuardRecoveryTicks;
    private int shieldGuardAttackLockTicks;

    private double lastStuckX, lastStuckY, lastStuckZ;
    private int lastCombatTick = -10000;

    private final Set<UUID> summonedUnitIds = new LinkedHashSet<>();

    private final SummonedUnitState summonedUnitState = new SummonedUnitState();

    private boolean atFormationSlot = false;
    /** 出生时的游戏时间（ticks）；-1 = 未设置。 */
    private long spawnGameTime = -1L;

    private long lastProcessedOrderGen = -1L;
    private boolean playerOrderAccepted = false;
    private boolean playerEverOrdered  = false;

    /** 玩家手动指定的装备 */
    private final ItemStack[] manualGear = emptyStacks(6);
    /** 层级系统的默认装备快照 */
    private final ItemStack[] defaultGear = emptyStacks(6);
    /** 手动战术槽。 */
    private final ItemStack[] manualTactical = emptyStacks(18);
    /** 个体覆盖（null = 无覆盖） */
    private PlayerCommandState.MovementMode  movementOverride;
    private PlayerCommandState.AttackMode    attackOverride;
    private PlayerCommandState.RideMode      rideOverride;
    private PlayerCommandState.FormationMode formationOverride;
    /** 单体指令状态，按需创建；与小队状态同类型。 */
    @Nullable private PlayerCommandState.SquadState loneState = null;

    private boolean recruitStandby = false;
    @Nullable private Vec3 recruitStandbyAnchor = null;

    /** true = 野兵 */
    private boolean wild;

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
        if (isFriendlyFire(source)) return false;
        if (!this.level().isClientSide) {
            Entity atk = source.getEntity();
            if (atk == null) atk = source.getDirectEntity();
            if (atk instanceof Projectile proj) atk = proj.getOwner();
            if (atk instanceof LivingEntity attacker && attacker != this) {
                markPersonalHatred(attacker);
                this.setLastHurtByMob(attacker);
                ThreatDispatcher.propagate(this, attacker);
            }
        }
        boolean hurt = super.hurt(source, amount);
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
        int idx = this.entityData.get(DATA_TIER);
        EquipmentTier[] all = EquipmentTier.values();
        return all[Math.max(0, Math.min(idx, all.length - 1))];
    }

    public void setTier(EquipmentTier tier) {
        this.entityData.set(DATA_TIER, tier.ordinal());
    }

    /** 取子类型（同步字段；越界时取最近的有效值）。 */
    public SoldierType getSoldierType() {
        int idx = this.entityData.get(DATA_SOLDIER_TYPE);
        SoldierType[] all = SoldierType.values();
        return all[Math.max(0, Math.min(idx, all.length - 1))];
    }

    /** 设子类型并重算追踪范围。 */
    public void setSoldierType(SoldierType type) {
        this.entityData.set(DATA_SOLDIER_TYPE, type.ordinal());
        applyFollowRange();
    }

    public int getArmyAge() {
        return this.armyAge;
    }

    public void setArmyAge(int age) {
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
        if (t != null && t.isAlive()) return this.tickCount - lastCombatTick < 100;
        return false;
    }

    public void setAtFormationSlot(boolean v) { atFormationSlot = v; }

    // ── NBT ───────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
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
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Commander")) setCommanderUuid(tag.getUUID("Commander"));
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
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        spawnGameTime      = tag.getLong("SpawnGT");
        lastProcessedOrderGen = tag.getLong("LastOrderGen");
        playerOrderAccepted = tag.getBoolean("OrderAccepted");
        playerEverOrdered    = tag.getBoolean("EverOrdered");
        setSquadId(tag.getInt("SquadId"));
        loadSummonedUnits(tag.getList("SummonedUnits", 10));
        summonedUnitState.load(tag);
        if (tag.contains("LoneState")) loneState().load(tag.getCompound("LoneState"));
        if (tag.getBoolean("RecruitStandby")) {
            recruitStandby = true;
            recruitStandbyAnchor = new Vec3(tag.getDouble("StandbyX"), tag.getDouble("StandbyY"), tag.getDouble("StandbyZ"));
        }
        if (tag.contains("MC_Health")) this.setHealth(tag.getFloat("MC_Health"));
        ShieldGuardController.reset(this);
        anchor.load(tag, "Anchor");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        applyEquipment(getTier());
        applyFollowRange();
        lastStuckX = getX(); lastStuckY = getY(); lastStuckZ = getZ();
        return result;
    }
}
