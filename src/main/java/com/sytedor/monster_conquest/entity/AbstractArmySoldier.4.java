package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.ClimbMoveControl;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.PeacefulUtil;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 军队士兵的抽象基类。
 */
public abstract class AbstractArmySoldier extends PathfinderMob
        implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    private final ArmyAnchor anchor = new ArmyAnchor();
    private int anchorLeashCooldown = 0;

    protected int armyAge = 0;   // 存活计时：用于装备升级与各项节流
    protected int formCheckCooldown = 0;

    private double lastStuckX, lastStuckY, lastStuckZ;
    private double traveledSinceCheck = 0.0;
    private int terrainDismountCooldown = 0;

    private double lastTargetDistSq = -1;

    private int lastCombatTick = -10000;

    private long lastHatredResetStamp = 0;
    private int lastRideModeOrdinal = -1;                        // 上次已处理的 rideMode
    private int lastThreatBroadcastTick = -10000;                // 上次广播战情的 tick
    private boolean playerOrderAccepted = false;

    private double lastTravelX, lastTravelZ;

    /**
     * 阵营 id 解析：士兵/指挥官读自身 {@code factionId}；玩家用其 UUID 对应的阵营 id；
     * 战马无 factionId，读其主人（服务端解析，无主人则 null）。
     */
    @Nullable
    private static ResourceLocation factionOf(LivingEntity e) {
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
        Vec3 safe = findSafeSpotNear(around.getX(), around.getY(), around.getZ(), minDistance);
        if (safe == null) return false;
        teleportWithMount(safe.x, safe.y, safe.z, false);
        return true;
    }

    // ── Tick ───────────────────────────────────────────────

    @Override
    public void tick() {
        if (!level().isClientSide) {
            syncPlayerMoveOrder();
            tickSummonBinding();
        }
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
        if (level().isClientSide) return;
        if (!isAlive()) return;

        boolean groundArmy = usesGroundArmyMovement();

        // 地面单位：攀爬接近目标，并确保使用攀爬移动控制器。
        if (groundArmy) {
            Vec3 climbGoal = resolveClimbGoal();
            AiNavUtil.tickClimbApproach(this, climbGoal.y, climbGoal);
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
            if (this.tickCount % 5 == 0) {
                AiNavUtil.tryOpenNearbyDoors(this);
            }
        }
        // 和平：清掉目标、路线与仇恨；仇恨重置戳变化时同样全部清除。
        if (PeacefulUtil.isPeaceful(this)) {
            if (super.getTarget() != null) super.setTarget(null);
            if (isFollowingRoute()) clearRoute();
            if (isFollowingMarchRoute()) clearMarchRoute();
            clearPersonalHatred();
            clearCommandedAttackTarget();
        }
        long resetStamp = ThreatDispatcher.hatredResetStamp();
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

        if (isAttackStopped() && getTarget() != null) {
            setTarget(null);
        }

        // 硬站桩：目标不在允许范围内就放弃追击、返回岗位。
        enforceHardStationAnchor();
        enforceAnchorLeash();
        if (groundArmy && getNavigation() instanceof GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
        }

        if (groundArmy) {
            applyWaterFloat();
            // 友方推挤节流 4tick
            if (armyAge % 4 == 0) applySeparation();
        }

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
                final boolean accepted = this.playerOrderAccepted && ss != null;
                boolean isStation    = ss != null && ss.getMovement() == PlayerCommandState.MovementMode.STATION;
                boolean isSoftFollow = ss != null && accepted && ss.getMovement() == PlayerCommandState.MovementMode.SOFT_FOLLOW;
                boolean isFollow     = !isStation && !isSoftFollow
                        && (ss == null || !accepted || ss.getMovement() == PlayerCommandState.MovementMode.FOLLOW);
                boolean volleyActive = ss != null && ss.isVolleyActive(level().getGameTime());
                boolean inCombat = curTarget != null && curTarget.isAlive();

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
                        if (distSq > teleportDist * teleportDist && (!combatNow || isStuckEnoughToTeleport())) {
                            teleportNearSafely(owner, 3.0);
                        }
                    } else if (isStation && !ss.isSoftStation() && ss.getFormationAnchor() != null && !inCombat) {
                        // 硬站桩：锚点近期未变、无移动指令且卡死，离锚点超过 128 格时传回锚点附近。
                        long changedGT = ss.getAnchorChangedGameTime();
                        long nowGT = level().getGameTime();
                        boolean recentChange = changedGT < 0 || (nowGT - changedGT) < 100L;
                        if (!recentChange && !ss.hasMoveOrder() && isStuckEnoughToTeleport()) {
                            Vec3 anchor = ss.getFormationAnchor();
                            double distSq = this.position().distanceToSqr(anchor);
                            final double maxD = 128.0;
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
                    if (distanceToSqr(cmd) > maxD * maxD && !routeBackTo(cmd)
                            && isStuckEnoughToTeleport()) {
                        // 最后兜底：离指挥官过远又回不去且卡死，传送到指挥官附近 2~5 格
                        double angle = getRandom().nextDouble() * Math.PI * 2;
                        double offset = 2.0 + getRandom().nextDouble() * 3.0;
                        teleportWithMount(
                                cmd.getX() + Math.cos(angle) * offset, cmd.getY(),
                                cmd.getZ() + Math.sin(angle) * offset, true);
                    }
                }
            }
        }

        EquipmentTier next = getTier().getNext();
        if (next != null && armyAge >= tierUpgradeTicks(next) && canAutoUpgrade()) {
            upgradeTo(next);
        }

        tickRegen();
    }

    // ── Hatred helpers ────────────────────────────────────────────────────

    /** 仇恨列表里选"距自己近 + 少许抖动"的一个，避免全军同时打最近那只。 */
    @Nullable
    private LivingEntity pickHatredTarget(AbstractArmyCommander commander) {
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
        if (t != null && !anchor.contains(t.position())) setTarget(null);
        double r  = anchor.radius();
        double d2 = anchor.distanceSqr(this);
        if (d2 <= r * r) return;                  // 范围内

        if (isFollowingRoute()) clearRoute();
        if (isFollowingMarchRoute()) clearMarchRoute();
        if (--anchorLeashCooldown > 0) return;
        anchorLeashCooldown = 20;

        double hard = r + 16.0;                    // 超出范围 16 格以上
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
        if (isPassenger()) return;
        // 窄道内不做分离推挤
        if (AiNavUtil.isNarrowPassage(level(), blockPosition())) return;
        final double RADIUS = 1.0;
        AABB box = getBoundingBox().inflate(RADIUS, 0.5, RADIUS);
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
            if (dSqr < 1e-6) {
                // Random scatter if exactly on top of one another
                double a = getRandom().nextDouble() * Math.PI * 2;
                dx = Math.cos(a) * 0.01; dz = Math.sin(a) * 0.01;
                dSqr = 1e-4;
            }
            if (dSqr >= RADIUS * RADIUS) continue;
            double d = Math.sqrt(dSqr);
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
        if (hasFixedTier()) return false;
        if (isPlayerArmy()) return GeneralConfig.playerSoldierTierUpgrade;
        return true;
    }

    // ── Teleport helpers ──────────────────────────────────────────────────

    /**
     * 脚下、身体中部或头部任一格的方块会造成窒息时返回 true。
     */
    private boolean suffocating(LivingEntity e) {
        BlockPos feet = e.blockPosition();
        BlockPos middle = BlockPos.containing(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        BlockPos head = BlockPos.containing(e.getX(), e.getEyeY(), e.getZ());

        return level().getBlockState(feet).isSuffocating(level(), feet)
                || level().getBlockState(middle).isSuffocating(level(), middle)
                || level().getBlockState(head).isSuffocating(level(), head);
    }

}
