/*
 * Implements a tamed war mount ridden by soldiers, commanders or a player, whose server-side
 * movement replaces vanilla horse physics in water, during pursuit, during a charge and for a
 * short pass-through after one. Callers choose the movement mode through setters:
 * setPursuitDirection, setCharging and startPassThrough pick the travel branch, and setLockedYaw
 * pins the heading each tick. tick ties the horse to its owner: it spaces out same-army horses,
 * syncs speed from the owner every 40 ticks, counts down pass-through, removes the horse when the
 * owner is gone or it stays riderless, and regenerates health out of combat. Friendliness is
 * judged by the owner's commander UUID, which resolveOwnerCommander caches for 20 ticks; hurt uses
 * it to refuse friendly fire and shifts damage from army-ridden horses onto their riders.
 */
package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.CombatConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 战马：士兵 / 指挥官 / 玩家 的坐骑实体。
 *
 * <ul>
 *   <li>继承 {@link AbstractHorse}，常规状态下走原版马的移动与乘骑逻辑</li>
 *   <li>水中、追击、冲锋、贯穿残留时由 {@code travel()} 自行驱动移动</li>
 *   <li>Owner 死亡或长时间无骑手时自行移除</li>
 * </ul>
 */
public class WarHorseEntity extends AbstractHorse {

    /** 非玩家骑手的坐姿高度。 */
    public static final double RIDER_HEIGHT = 0.8;
    /** 自定义移动（追击 / 冲锋 / 残留）时每 tick 施加的重力 */
    private static final double GRAVITY = 0.08;

    /** 坐骑主人（骑手）的 UUID */
    @Nullable private UUID ownerUuid;
    /** Owner 存活检查缓存（tick 节流） */
    private int ownerCheckTick = -100;
    /**
     * ownerCheckKnown set to false forces a lookup on the next tick whatever ownerCheckTick holds;
     * ownerAlive keeps the last lookup's result and is read on every tick between lookups.
     */
    private boolean ownerCheckKnown = false;
    private boolean ownerAlive = true;
    /** Owner 所属指挥官缓存 —— 避免 resolveOwnerCommander 每次 hurt 都反查实体 */
    @Nullable
    private UUID cachedOwnerCommander;
    /**
     * Commander cache timestamp and validity flag. setOwner and readAdditionalSaveData clear the
     * flag so the next resolveOwnerCommander call queries the owner again.
     */
    private int commanderCacheTick = -100;
    private boolean commanderCacheKnown = false;
    /**
     * A player mount takes no damage, accepts only its owner as passenger, and is discarded as
     * soon as it has no passenger.
     */
    private boolean playerMount = false;
    /**
     * Consecutive server ticks without a passenger, counted only for non-player mounts that have
     * an owner; reset to 0 whenever a passenger is present.
     */
    private int noRiderTicks = 0;

    /** 正在冲锋中 → travel 保持当前水平速度并施加自定义重力 */
    private boolean charging = false;
    /** 贯穿残留 tick：沿 passThroughDir 直线推进，带落地重力，撞墙即停 */
    private int passThroughTicks = 0;
    /**
     * Normalized direction from startPassThrough. travel uses only its x and z components, scaled
     * by the current speed.
     */
    private Vec3 passThroughDir = Vec3.ZERO;

    /** 追击方向（水平，单位向量）；非零时 travel 按此方向限速转向推进 */
    private Vec3 pursuitDir = Vec3.ZERO;
    /** 冻结的 yaw（角度）；非空时每 tick 覆写朝向 */
    @Nullable private Float lockedYaw = null;

    /**
     * A non-null yaw makes tick overwrite the current and previous rotations every tick; the
     * pursuit branch of travel resets it to null.
     */
    public void setLockedYaw(@Nullable Float yaw) { this.lockedYaw = yaw; }

    @Nullable
    public Float getLockedYaw() { return lockedYaw; }
    /** 有军队骑手时转移给骑手的伤害系数 */
    private static final float RIDER_DAMAGE_TRANSFER = 0.3f;

    /** 上次被伤害的 tick（用于非战斗状态回血判定） */
    private int lastHurtTick = -10000;

    /** 贯穿残留的默认 tick 数（{@link #startPassThrough(Vec3)} 使用）。 */
    public static final int DEFAULT_PASS_THROUGH_TICKS = 5;

    /**
     * Every war horse starts tamed and persistent, so distance-based despawning does not remove
     * it, and its ground navigation may open doors.
     */
    public WarHorseEntity(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        this.setTamed(true);
        this.setPersistenceRequired();
        if (this.getNavigation() instanceof GroundPathNavigation groundNav) {
            groundNav.setCanOpenDoors(true);
        }
    }

    /**
     * Default speed 0.4; every 40 ticks the base value is replaced by resolveOwnerHorseSpeed,
     * whose fallback is also 0.4.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractHorse.createBaseHorseAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.ARMOR, 0.0);
    }

    /**
     * 设置主人，并重置 Owner / 指挥官缓存。
     */
    public void setOwner(LivingEntity owner) {
        // The owner is stored both in this class's field and as the vanilla tamed-owner UUID. The
        // cache resets make the next tick and the next friendliness check query the new owner
        // instead of reusing results from the previous one.
        this.ownerUuid = owner.getUUID();
        this.ownerCheckTick = -100;
        this.ownerCheckKnown = false;
        this.commanderCacheTick = -100;
        this.commanderCacheKnown = false;
        this.setTamed(true);
        this.setOwnerUUID(owner.getUUID());
    }

    public boolean isPlayerMount() {
        return playerMount;
    }

    public void setPlayerMount(boolean value) {
        this.playerMount = value;
    }

    /** 进入 / 离开冲锋状态 */
    public void setCharging(boolean charging) { this.charging = charging; }

    /** 是否处于冲锋状态 */
    public boolean isCharging() { return charging; }

    /** 贯穿残留期间 true */
    public boolean isPassingThrough() { return passThroughTicks > 0; }

    /** 启动默认 {@link #DEFAULT_PASS_THROUGH_TICKS} tick 的贯穿残留 */
    public void startPassThrough(Vec3 direction) { startPassThrough(direction, DEFAULT_PASS_THROUGH_TICKS); }

    /**
     * 沿给定方向启动贯穿残留直线推进。
     *
     * <p>期间：</p>
     * <ul>
     *   <li>{@link #travel(Vec3)} 改为"水平保速 + 落地重力"，靠 {@code move(SELF,...)} 带地形碰撞，撞墙即停。</li>
     *   <li>每 tick 推开重叠敌人。</li>
     * </ul>
     *
     * @param ticks 残留 tick 数；不会缩短已在进行的残留。
     */
    public void startPassThrough(Vec3 direction, int ticks) {
        // Directions with squared length below 0.001 are ignored and leave a running pass-through
        // untouched. Taking the max means a call asking for 3 ticks while 5 remain keeps 5, but
        // still redirects the motion to the new direction.
        if (direction.lengthSqr() < 0.001) return;
        this.passThroughDir = direction.normalize();
        this.passThroughTicks = Math.max(ticks, passThroughTicks);
    }

    /** 直接设置贯穿残留 tick 数 */
    public void setPassThroughTicks(int ticks) { this.passThroughTicks = ticks; }

    public int getPassThroughTicks() { return passThroughTicks; }

    /** 设置追击方向（只取水平分量并归一）。过短的向量视为清除追击。 */
    public void setPursuitDirection(Vec3 direction) {
        // The length test uses the full vector, then y is dropped, so (3, 2, 4) becomes (0.6, 0,
        // 0.8). travel treats only a squared length above 0.5 as active pursuit.
        this.pursuitDir = direction.lengthSqr() < 1e-6 ? Vec3.ZERO
                : new Vec3(direction.x, 0, direction.z).normalize();
    }

    /** 清除追击方向，恢复原版移动 */
    public void clearPursuitDirection() { this.pursuitDir = Vec3.ZERO; }

    /** 玩家骑乘时解锁更宽的头部转向。 */
    private boolean isPlayerRidden() {
        // Requires both the player-mount flag and a player as first passenger; army riders on a
        // player mount still get the narrow limits.
        return playerMount && getFirstPassenger() instanceof Player;
    }

    @Override
    public int getMaxHeadYRot() {
        // Army riders get 12 degrees of head turn; a riding player gets a full turn so the horse
        // can follow their view.
        return isPlayerRidden() ? 360 : 12;
    }

    @Override
    public int getMaxHeadXRot() {
        return isPlayerRidden() ? 90 : 12;
    }

    @Override
    public int getInventoryColumns() {
        return 0;
    }

    /** 非玩家骑手坐姿位置：居中（X/Z=0）、骑手高度。 */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // Players keep the vanilla seat. Other passengers sit on the horse's centre axis at
        // RIDER_HEIGHT, ignoring the dimensions and scale passed in.
        if (passenger instanceof Player) return super.getPassengerAttachmentPoint(passenger, dims, scale);
        return new Vec3(0.0, RIDER_HEIGHT, 0.0);
    }

    /** 忽略实体事件 2 */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 2) return;
        super.handleEntityEvent(id);
    }

    // ===== 静音 =====

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Override
    protected SoundEvent getDeathSound() { return null; }

    // ===== 水中 / 追击 / 冲锋 / 残留 物理 =====

    @Override
    public void travel(Vec3 input) {
        // Clients run vanilla horse movement; every custom branch below runs on the server only.
        if (level().isClientSide) {
            super.travel(input);
            return;
        }

        // ---- 水中：终止冲锋 / 残留 / 追击，由 super() 处理原版水中移动 ----
        if (isInWater()) {
            // 冲/残态被水直接终止
            if (charging) charging = false;
            // Water overrides every custom mode: charge and pass-through end and pursuit is
            // cleared. After leaving the water, vanilla travel applies until a caller sets a mode
            // again.
            if (passThroughTicks > 0) passThroughTicks = 0;
            pursuitDir = Vec3.ZERO;
            super.travel(input);

            // 脚下方块为水时给 deltaMovement 叠加向上的推动，并清零 fallDistance。
            BlockPos footPos = blockPosition();
            // Tests the fluid in the block at the horse's own block position, the block its feet
            // are in.
            boolean footInWater = level().getBlockState(footPos).getFluidState().is(FluidTags.WATER);
            if (footInWater) {
                Vec3 dm = getDeltaMovement();
                // Example: a vertical speed of -0.02 becomes 0.03, and no further boost is added
                // until it falls back below 0.03.
                if (dm.y < 0.03) { // 防 y 无限堆积
                    setDeltaMovement(dm.x, dm.y + 0.05, dm.z);
                    this.hasImpulse = true;
                    this.fallDistance = 0f;
                }
            }

            // 水中直线游向目标；够近停止推进。
            if (getFirstPassenger() instanceof LivingEntity rider) {
                // 骑手已有寻路任务 → 不额外推进
                boolean riderHasOrder = rider instanceof Mob riderMob
                        && riderMob.getNavigation() != null
                        && !riderMob.getNavigation().isDone();
                // A rider whose navigation still has a path steers through vanilla travel; the
                // straight-line swim below is only a fallback for riders without an order.
                if (riderHasOrder) return;
                // 算目标点与停止距离
                Vec3 goal = null;
                // stopSqr is a squared horizontal distance: 9 stops within 3 blocks of a target, 4
                // within 2 blocks of a leader.
                double stopSqr = 9.0; // 默认 3 格
                if (rider instanceof AbstractArmySoldier s) {
                    LivingEntity t = s.getTarget();
                    if (t != null && t.isAlive()) {
                        goal = t.position();
                        stopSqr = 9.0;
                    } else {
                        // Without a live target, a soldier swims toward its leader only when more
                        // than 4 blocks away (squared 16), measured from the rider rather than the
                        // horse.
                        LivingEntity leader = s.getLeaderEntity();
                        if (leader != null && leader.isAlive()
                                && s.distanceToSqr(leader) > 16.0) {
                            goal = leader.position();
                            stopSqr = 4.0; // 2 格
                        }
                    }
                } else if (rider instanceof AbstractArmyCommander c) {
                    LivingEntity t = c.getCombatTarget();
                    if (t != null && t.isAlive()) {
                        goal = t.position();
                        stopSqr = 9.0;
                    }
                }
                if (goal != null) {
                    double gdx = goal.x - getX();
                    double gdz = goal.z - getZ();
                    double hSqr = gdx * gdx + gdz * gdz;
                    if (hSqr > stopSqr) {
                        double h = Math.sqrt(hSqr);
                        double step = 0.08; // 水中固定步长
                        // A fixed 0.08-block horizontal step applied with move, on top of what
                        // super.travel did this tick. The yaw faces the goal using the same
                        // atan2(-x, z) convention as pursuit.
                        move(MoverType.SELF, new Vec3(gdx / h * step, 0, gdz / h * step));
                        float yaw = (float) Math.toDegrees(Math.atan2(-gdx / h, gdz / h));
                        this.setYRot(yaw);
                        this.yBodyRot = yaw;
                        this.setYHeadRot(yaw);
                    }
                    // 够近：不推进
                }
                // goal == null：无目标不动
            }
            // Water always ends travel here, so the pursuit and charge branches never run on the
            // same tick.
            return;
        }

        // ---- 追击：按 pursuitDir 推进，每 tick 最多转向 12 度 ----
        if (!charging && passThroughTicks == 0 && pursuitDir.lengthSqr() > 0.5) {
            Vec3 dm = getDeltaMovement();
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Custom gravity subtracts 0.08 from vertical speed on each tick; on the ground a
            // downward value is zeroed so it does not accumulate.
            double vy = dm.y - GRAVITY;
            if (this.onGround() && vy < 0) vy = 0;
            // Pursuit cancels any yaw lock; otherwise tick would snap the heading back after each
            // turn.
            this.lockedYaw = null;
            float desiredYaw = (float) Math.toDegrees(Math.atan2(-pursuitDir.x, pursuitDir.z));
            float yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(desiredYaw - getYRot()), -12f, 12f);
            float heading = yaw * (float)(Math.PI / 180.0);
            this.setYRot(yaw);
            this.yBodyRot = yaw;
            this.setYHeadRot(yaw);
            // Horizontal speed equals the MOVEMENT_SPEED attribute, applied directly as blocks per
            // tick instead of through vanilla input handling; move(SELF) still applies block
            // collision.
            this.setDeltaMovement(-Mth.sin(heading) * speed, vy, Mth.cos(heading) * speed);
            this.hasImpulse = true;
            this.move(MoverType.SELF, this.getDeltaMovement());
            return;
        }

        // ---- 冲锋 / 残留：保持水平速度 + 重力，撞墙即停 ----
        if (charging || passThroughTicks > 0) {
            Vec3 dm = getDeltaMovement();
            // speed matters only for pass-through and has a floor of 0.35, so a horse slowed to
            // 0.1 is pushed back to 0.35 along passThroughDir. A plain charge keeps its current x
            // and z velocity.
            double speed = Math.max(dm.horizontalDistance(), 0.35);
            double vy = dm.y - GRAVITY;
            if (this.onGround() && vy < 0) vy = 0;
            // 面朝随速度方向；速度过低时保留旧朝向，避免 atan2(0,0) 把 yaw 置 0。
            if (dm.horizontalDistanceSqr() > 0.0025) {
                // Converts velocity to yaw as atan2(z, x) minus 90. Motion (0, 0, 0.5) gives 90 -
                // 90 = 0, the yaw that faces +Z. The 0.0025 threshold equals a horizontal speed of
                // 0.05.
                float yaw = (float)(Math.atan2(dm.z, dm.x) * 180.0 / Math.PI) - 90f;
                this.setYRot(yaw); this.yBodyRot = yaw; this.yHeadRot = yaw;
            }
            if (passThroughTicks > 0) {
                // Pass-through ignores the current direction of motion and re-aims it along
                // passThroughDir every tick, keeping only its magnitude.
                this.setDeltaMovement(passThroughDir.x * speed, vy, passThroughDir.z * speed);
                // 持续推开路径上重叠的敌人
                pushAwayOverlappingEnemiesContinuous();
            } else {
                this.setDeltaMovement(dm.x, vy, dm.z);
            }
            this.move(MoverType.SELF, this.getDeltaMovement());
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        // super.tick runs first, so this tick's travel has already used the movement state before
        // the bookkeeping below changes it.
        super.tick();
        // 清除受击动画计时
        this.hurtTime = 0;
        // These run before the client return, so the hurt animation is cleared on both sides.
        this.hurtDuration = 0;

        if (level().isClientSide) return;

        // ---- 同队马间轻柔排斥，防止几匹马挤在同一位置 ----
        if (this.tickCount % 4 == 0 && !isPassingThrough() && !charging) {
            // Runs every fourth tick and is skipped while charging or passing through, so the
            // spacing push never bends a charge line.
            applyHorseSeparation();
        }

        // ---- 每 40 tick 按 Owner 的配置同步移动速度 ----
        if (this.tickCount % 40 == 0) {
            double target = resolveOwnerHorseSpeed();
            AttributeInstance spd = this.getAttribute(Attributes.MOVEMENT_SPEED);
            // The base value is written only when it differs by more than 0.0001, so an unchanged
            // owner setting causes no attribute update.
            if (spd != null && Math.abs(spd.getBaseValue() - target) > 1.0E-4) {
                spd.setBaseValue(target);
            }
        }

        if (passThroughTicks > 0) {
            // Decremented after this tick's travel has used it. On reaching zero, the horse sweeps
            // enemies once more and steps 0.5 blocks forward, using its facing when no direction
            // is stored.
            passThroughTicks--;
            if (passThroughTicks == 0) {
                // 残留耗尽时再把依然重叠的敌人推开。
                pushAwayOverlappingEnemiesContinuous();
                // 最后一 tick 按面朝往前推一小段。
                Vec3 forward = passThroughDir;
                if (forward.lengthSqr() < 0.001) {
                    float yaw = this.getYRot() * (float)(Math.PI / 180.0);
                    forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                }
                forward = forward.normalize();
                this.move(MoverType.SELF, new Vec3(forward.x * 0.5, 0, forward.z * 0.5));
            }
        }

        if (ownerUuid != null) {
            // Owner 缓存过期才反查实体（每 10 tick 一次检查）
            if (!ownerCheckKnown || tickCount - ownerCheckTick >= 10) {
                ownerCheckTick = tickCount;
                ownerCheckKnown = true;
                if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    Entity owner = serverLevel.getEntities().get(ownerUuid);
                    // An owner not loaded in this level counts as dead, so an unloaded owner, or
                    // one in another dimension, also gets the horse removed.
                    ownerAlive = owner != null && owner.isAlive();
                } else {
                    ownerAlive = false;
                }
            }

            // Owner 死亡或不在 → 移除
            if (!ownerAlive) {
                discard();
                return;
            }

            // 无乘客：玩家坐骑立即移除，其他坐骑超过 100 tick 后移除
            Entity passenger = this.getControllingPassenger() != null
                    ? this.getControllingPassenger() : this.getFirstPassenger();
            if (passenger != null) {
                noRiderTicks = 0;
            } else if (playerMount) {
                discard();
                return;
            } else {
                noRiderTicks++;
                // A non-player mount is discarded on its 101st consecutive riderless tick.
                if (noRiderTicks > 100) discard();
            }
        }

        // 强制朝向锁定
        if (lockedYaw != null) {
            // Writes both current and previous rotations, so no interpolation between an old and a
            // new angle takes place.
            float yaw = lockedYaw;
            this.setYRot(yaw); this.yRotO = yaw;
            this.yBodyRot = yaw; this.yBodyRotO = yaw;
            this.setYHeadRot(yaw); this.yHeadRotO = yaw;
        }

        // ---- 非战斗状态回血（可配置开关 + 间隔） ----
        tickRegen();
    }

    /**
     * 满足条件时按配置周期回血。条件：config 开关打开 + 血未满 + 距上次被伤害 ≥ regenDelay
     * + 骑手不在战斗中。回血量为 max(1, maxHealth * 0.05)。
     */
    private void tickRegen() {
        if (!CombatConfig.enableOutOfCombatRegen) return;
        if (getHealth() >= getMaxHealth()) return;
        // lastHurtTick changes only when the horse itself takes damage in hurt; damage shifted to
        // an army rider never updates it.
        if (tickCount - lastHurtTick < CombatConfig.outOfCombatRegenDelay) return;
        // 骑手有战斗目标时不回血
        LivingEntity rider = null;
        java.lang.Object passenger = getControllingPassenger() != null
                ? getControllingPassenger() : getFirstPassenger();
        if (passenger instanceof LivingEntity l) rider = l;
        if (rider != null) {
            if (rider instanceof AbstractArmySoldier s && s.getTarget() != null && s.getTarget().isAlive()) return;
            if (rider instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c
                    && c.getCombatTarget() != null) return;
        }
        if (tickCount % CombatConfig.outOfCombatRegenInterval == 0) {
            // Heals on ticks that are multiples of the interval. Max health 30 heals 1.5 per
            // pulse, while max health 10 gets the 1-point minimum instead of 0.5.
            heal(Math.max(1f, getMaxHealth() * 0.05f));
        }
    }

    /**
     * 同队马间轻柔排斥 —— 防止多匹马挤到 0 距离。
     *
     * <p>只排斥同队（同 Owner 或同指挥官）的马。</p>
     */
    private void applyHorseSeparation() {
        // 搜索附近的同队 WarHorseEntity
        double searchR = 1.5;
        // Searches 1.5 blocks beyond the bounding box horizontally and 0.5 vertically, keeping
        // only other living horses of the same army.
        net.minecraft.world.phys.AABB box = getBoundingBox().inflate(searchR, 0.5, searchR);
        java.util.List<WarHorseEntity> nearby = level().getEntitiesOfClass(
                WarHorseEntity.class, box,
                h -> h != this && h.isAlive() && isSameArmyHorse(h));
        if (nearby.isEmpty()) return;

        double selfW = getBbWidth();
        double pushX = 0, pushZ = 0;
        int count = 0;
        for (WarHorseEntity other : nearby) {
            // Example with both widths 1.4: minDist is 1.5, and at distance 0.9 the strength is
            // (1.5 - 0.9) / 1.5 = 0.4 along the unit vector away from the other horse.
            double minDist = (selfW + other.getBbWidth()) * 0.5 + 0.10;
            double dx = getX() - other.getX();
            double dz = getZ() - other.getZ();
            double dSqr = dx * dx + dz * dz;
            if (dSqr < 1.0E-6) {
                // 完全重叠：取随机方向，避免除零
                double angle = getRandom().nextDouble() * Math.PI * 2;
                dx = Math.cos(angle) * 0.01;
                dz = Math.sin(angle) * 0.01;
                // dSqr is set to the square of the 0.01 offset, so d below matches the random
                // vector's length.
                dSqr = 1.0E-4;
            }
            double d = Math.sqrt(dSqr);
            if (d >= minDist) continue;
            // 排斥力：重叠率 × 方向单位向量
            double strength = (minDist - d) / minDist;
            pushX += (dx / d) * strength;
            pushZ += (dz / d) * strength;
            count++;
        }
        if (count == 0) return;
        // Each contribution is at most 1 long, so the average is too; after the 0.06 factor the
        // velocity changes by at most 0.06 per call. The 0.4 example alone adds 0.024.
        pushX /= count;
        pushZ /= count;
        // 轻柔推力系数
        double speed = 0.06;
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x + pushX * speed, dm.y, dm.z + pushZ * speed);
        this.hasImpulse = true;
    }

    private boolean isSameArmyHorse(WarHorseEntity other) {
        // Horses without an owner are never teammates. A shared owner matches first, then a shared
        // commander resolved through each horse's own 20-tick cache.
        if (ownerUuid == null || other.ownerUuid == null) return false;
        if (ownerUuid.equals(other.ownerUuid)) return true;
        // 不同 Owner 但属于同一指挥官
        UUID mine = resolveOwnerCommander();
        UUID theirs = other.resolveOwnerCommander();
        return mine != null && mine.equals(theirs);
    }

    /**
     * 贯穿期间连续推开重叠的敌人，把它们推向侧方。
     */
    private void pushAwayOverlappingEnemiesContinuous() {
        // The box reaches 1.5 blocks out horizontally and 0.8 vertically. The filter drops the
        // rider, every war horse and anything isFriendly accepts.
        net.minecraft.world.phys.AABB box = getBoundingBox().inflate(1.5, 0.8, 1.5);
        java.util.List<LivingEntity> nearby = level().getEntitiesOfClass(
                LivingEntity.class, box,
                candidate -> candidate.isAlive()
                        && candidate != getFirstPassenger()
                        && !(candidate instanceof WarHorseEntity)
                        && !isFriendly(candidate));
        if (nearby.isEmpty()) return;

        // Forward falls back from passThroughDir to the current horizontal motion and then to the
        // facing yaw, so a push direction exists even when the horse stands still.
        Vec3 forward = passThroughDir;
        if (forward.lengthSqr() < 0.001) {
            Vec3 dm = getDeltaMovement();
            forward = new Vec3(dm.x, 0, dm.z);
        }
        if (forward.lengthSqr() < 0.001) {
            float yaw = this.getYRot() * (float)(Math.PI / 180.0);
            forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        forward = forward.normalize();
        // left and right are forward turned 90 degrees each way in the horizontal plane; for
        // forward (0, 0, 1), left is (-1, 0, 0).
        Vec3 left = new Vec3(-forward.z, 0, forward.x);
        Vec3 right = new Vec3(forward.z, 0, -forward.x);

        for (LivingEntity e : nearby) {
            Vec3 toEnemy = e.position().subtract(position());
            double d = Math.sqrt(toEnemy.x * toEnemy.x + toEnemy.z * toEnemy.z);
            // Example: horse width 1.4 and enemy width 0.6 give minDist 1.2. An enemy 0.5 away is
            // pushed 0.95 sideways plus 0.15 along forward.
            double minDist = (getBbWidth() + e.getBbWidth()) * 0.6;
            if (d >= minDist) continue;

            // 优先推向敌人所在的一侧，失败时推向另一侧，再失败则沿 forward 推。
            double leftDot = toEnemy.dot(left);
            double push = (minDist - d) + 0.25;
            // 侧推时附带少量沿冲锋方向的位移
            Vec3 forwardPush = forward.scale(0.15);
            Vec3 leftPush = left.scale(push).add(forwardPush);
            Vec3 rightPush = right.scale(push).add(forwardPush);
            Vec3 first = leftDot >= 0 ? leftPush : rightPush;
            Vec3 second = leftDot >= 0 ? rightPush : leftPush;
            // Each attempt moves the enemy only when its target box is free of blocks. The third
            // fallback pushes half the distance straight ahead.
            if (pushEnemySafely(e, first) || pushEnemySafely(e, second)
                    || pushEnemySafely(e, forward.scale(push * 0.5))) {
                // 去掉敌人迎向马的速度分量
                Vec3 ev = e.getDeltaMovement();
                double fdot = ev.dot(forward);
                if (fdot < 0) {
                    // Removes only the velocity component pointing against forward. Velocity (0,
                    // 0, -0.3) with forward (0, 0, 1) gives fdot -0.3 and becomes (0, 0, 0).
                    e.setDeltaMovement(ev.x - forward.x * fdot, ev.y, ev.z - forward.z * fdot);
                }
            }
        }
    }

    private boolean pushEnemySafely(LivingEntity enemy, Vec3 offset) {
        if (offset.lengthSqr() < 1.0E-6) return false;
        net.minecraft.world.phys.AABB movedBox = enemy.getBoundingBox().move(offset);
        // Only block collisions are checked; other entities at the destination do not stop the
        // push.
        if (!level().noBlockCollision(enemy, movedBox)) return false;
        // Moves the enemy by setting its position rather than its velocity, and sets hurtMarked so
        // the change of motion is sent to clients.
        enemy.setPos(enemy.getX() + offset.x, enemy.getY() + offset.y, enemy.getZ() + offset.z);
        enemy.hurtMarked = true;
        return true;
    }

    private boolean isFriendly(Entity other) {
        UUID myCommander = resolveOwnerCommander();
        // Without a resolved commander nothing is friendly, so every nearby living entity except
        // the rider and war horses can be pushed.
        if (myCommander == null) return false;
        if (other instanceof AbstractArmySoldier s) {
            // A soldier without a commander maps to null, which never equals the commander UUID.
            return myCommander.equals(s.getCommanderUuid().orElse(null));
        }
        if (other instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
            return myCommander.equals(c.getUUID());
        }
        if (other instanceof Player p) {
            return myCommander.equals(p.getUUID());
        }
        if (other instanceof WarHorseEntity otherHorse) {
            return myCommander.equals(otherHorse.getOwnerCommanderUuid());
        }
        return false;
    }

    /**
     * 反查 Owner 所属指挥官 UUID：
     * <ul>
     *   <li>士兵 → {@code getCommanderUuid()}</li>
     *   <li>指挥官 / 玩家 → Owner 自身</li>
     *   <li>其他或找不到 → null</li>
     * </ul>
     * <p>结果缓存 20 tick。仅服务端有效。</p>
     */
    @Nullable
    private UUID resolveOwnerCommander() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return null;
        if (ownerUuid == null) return null;
        // Any cached result, null included, is reused while fewer than 20 ticks have passed.
        // Looked up at tick 100, it is reused through tick 119 and refreshed at 120.
        if (commanderCacheKnown && tickCount - commanderCacheTick < 20) {
            return cachedOwnerCommander;
        }
        commanderCacheKnown = true;
        commanderCacheTick = tickCount;
        // An owner not loaded in this level resolves to null until the next refresh.
        Entity owner = serverLevel.getEntities().get(ownerUuid);
        if (owner instanceof AbstractArmySoldier s) {
            cachedOwnerCommander = s.getCommanderUuid().orElse(null);
        } else if (owner instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
            cachedOwnerCommander = c.getUUID();
        } else if (owner instanceof Player p) {
            cachedOwnerCommander = p.getUUID();
        } else {
            cachedOwnerCommander = null;
        }
        return cachedOwnerCommander;
    }

    /** 公开版本的 Owner 所属指挥官 UUID。 */
    @Nullable
    public UUID getOwnerCommanderUuid() { return resolveOwnerCommander(); }

    /**
     * 反查 Owner（士兵 / 指挥官）配置的战马移动速度。
     * <p>找不到或其他类型 Owner 时返回默认值 0.4。</p>
     */
    private double resolveOwnerHorseSpeed() {
        // On the client, with no owner, or with a player owner, the default 0.4 is returned.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return 0.4;
        if (ownerUuid == null) return 0.4;
        Entity owner = serverLevel.getEntities().get(ownerUuid);
        if (owner instanceof AbstractArmySoldier s) {
            return s.getCavalryHorseSpeed();
        }
        if (owner instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
            return c.getCommanderHorseSpeed();
        }
        return 0.4;
    }

    // ===== 伤害：骑手承压 + 非战斗状态标记 =====

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // 友军伤害：同指挥官体系的攻击者无法伤害坐骑
        if (isFriendlyFire(source)) return false;

        // 把攻击者的仇恨传播出去
        Entity attacker = source.getEntity();
        // Resolved like isFriendlyFire, except that a projectile without an owner becomes null
        // here and propagates no threat.
        if (attacker == null) attacker = source.getDirectEntity();
        if (attacker instanceof Projectile proj) attacker = proj.getOwner();
        if (attacker instanceof LivingEntity attackerLiving && !level().isClientSide) {
            // Propagation comes before the player-mount and army-rider checks, so it runs even
            // when the horse ends up taking no damage.
            ThreatDispatcher.propagate(this, attackerLiving);
        }

        // 玩家坐骑不受伤害
        if (playerMount) return false;

        LivingEntity rider = null;
        java.lang.Object passenger = getControllingPassenger() != null
                ? getControllingPassenger() : getFirstPassenger();
        if (passenger instanceof LivingEntity l) rider = l;

        // No rider, or any rider other than a soldier or commander, means the horse takes vanilla
        // damage; the server then records the tick for the regen delay.
        if (!(rider instanceof AbstractArmySoldier) && !(rider instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander)) {
            boolean hurt = super.hurt(source, amount);
            if (hurt && !level().isClientSide) lastHurtTick = tickCount;
            return hurt;
        }

        // 军队骑手：坐骑不受伤，部分伤害转给骑手
        if (!level().isClientSide && rider.isAlive()) {
            // An army rider takes 30% of the amount from the same source, so 10 damage deals 3 to
            // the rider. The horse itself is never damaged on this path.
            float transferred = amount * RIDER_DAMAGE_TRANSFER;
            if (transferred > 0.0f) rider.hurt(source, transferred);
        }

        return false;
    }

    /**
     * 判断伤害来源是否属于同一指挥官体系（友军伤害 → 拒绝）。
     *
     * <p>攻击者取法：</p>
     * <ul>
     *   <li>source.getEntity()，为空时取 source.getDirectEntity()</li>
     *   <li>投射物：取其 owner（owner 非空时）</li>
     * </ul>
     */
    private boolean isFriendlyFire(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker == null) attacker = source.getDirectEntity();
        if (attacker instanceof Projectile proj) {
            Entity owner = proj.getOwner();
            if (owner != null) attacker = owner;
        }
        // Blocking needs a living attacker and a resolved commander; damage with no entity and
        // projectiles without an owner are never treated as friendly fire.
        if (!(attacker instanceof LivingEntity living)) return false;

        UUID horseOwnerCommander = resolveOwnerCommander();
        if (horseOwnerCommander == null) return false;

        // 同指挥官体系 → 友军伤害，拒绝（指挥官自身 / 同队士兵 / 玩家指挥官）
        if (living instanceof AbstractArmyCommander c
                && c.getUUID().equals(horseOwnerCommander)) return true;
        if (living instanceof AbstractArmySoldier s) {
            UUID uc = s.getCommanderUuid().orElse(null);
            if (uc != null && uc.equals(horseOwnerCommander)) return true;
        }
        if (living instanceof Player p && p.getUUID().equals(horseOwnerCommander)) return true;
        return false;
    }

    // ===== Goal / 属性 =====

    @Override
    protected void registerGoals() {
        // Only a float goal is registered and super.registerGoals is not called, so the horse has
        // no vanilla horse goals; riders and travel steer it.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    /**
     * Other entities cannot shove the horse through collision.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // A player mount with a known owner accepts only that owner; other passengers are refused
        // before the superclass checks run.
        if (playerMount && ownerUuid != null && !passenger.getUUID().equals(ownerUuid)) return false;
        return super.canAddPassenger(passenger);
    }

    // ===== NBT =====

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the owner, the player-mount flag and the last hurt tick are saved; charge, pursuit,
        // pass-through and yaw lock start cleared after a load.
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        tag.putBoolean("PlayerMount", playerMount);
        tag.putInt("LastHurtTick", lastHurtTick);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner");
        // Caches are invalidated so that owner liveness and commander are looked up again after
        // loading.
        ownerCheckTick = -100;
        ownerCheckKnown = false;
        commanderCacheTick = -100;
        commanderCacheKnown = false;
        playerMount = tag.getBoolean("PlayerMount");
        // tickCount is not restored from the tag, so the saved tick is clamped to it. A larger
        // value from before saving would otherwise keep tickCount - lastHurtTick negative and
        // delay regen.
        lastHurtTick = Math.min(tag.getInt("LastHurtTick"), tickCount);
    }

    @Override
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        // The superclass is not called, so death drops nothing and the inventory is simply
        // emptied.
        if (getInventory() != null) getInventory().clearContent();
    }

    /**
     * No experience is dropped on death either.
     */
    @Override
    public boolean shouldDropExperience() { return false; }

    @Nullable
    public UUID getOwnerUuid() { return ownerUuid; }
}
