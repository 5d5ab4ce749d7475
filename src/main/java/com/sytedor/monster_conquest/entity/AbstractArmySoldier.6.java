package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MarchRouteFollower;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 军队单位抽象基类。
 */
public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    // ===== 数据存取字段 =====

    protected int armyAge = 0;

    private int stuckAccumTicks = 0;


    @Nullable
    private UUID unreachableTargetId = null;
    private int unreachableTargetUntil = 0;

    /**
     * 回主人路由去重：对同一目标 40 tick 内不重复规划路由。
     */
    @Nullable
    private UUID lastLeashRouteTargetId = null;
    private int lastLeashRouteTick = -10000;

    /** 地形下马冷却 */
    private int terrainDismountCooldown = 0;

    // ===== 路由 =====
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    @Nullable private UUID routeTargetId = null;

    private int routeExpireTick = 0;

    private int routeIssueTick = 0;

    private int routeWaypointTicks = 0;

    private int routeStallTicks = 0;
    private double routeLastDistSq = -1.0;

    private List<BlockPos> lastRoutePoints = List.of();
    private boolean routeReachesGoal = false;

    // ===== 行军定点路由 =====
    private final MarchRouteFollower marchRoute = new MarchRouteFollower();

    private boolean combatMarchRoute = false;
    private int combatRouteRefreshTick = 0;
    @Nullable private UUID combatRouteTargetId;
    @Nullable private Vec3 combatRouteApproach;

    /** 个人仇恨：攻击者 UUID → 条目 */
    private final Map<UUID, PersonalHatredEntry> personalHatred = new HashMap<>();
    @Nullable
    private UUID commandedAttackTargetId = null;
    private int commandedAttackTargetUntil = 0;

    /**
     * 个人仇恨条目：实体句柄 + 过期 tick。
     */
    private static final class PersonalHatredEntry {
        final LivingEntity entity;
        int expiryTick;
        PersonalHatredEntry(LivingEntity entity, int expiryTick) {
            this.entity = entity;
            this.expiryTick = expiryTick;
        }
    }


    /**
     * 移动诊断日志：仅在 {@link GeneralConfig#debugMovementLog} 开启时每 20 tick 输出一次。
     */
    private void logMovementDiag() {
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
        if (commander == null) {
            return false;
        }
        // 先清除旧路由
        if (isFollowingRoute()) {
            clearRoute();
        }
        if (isFollowingMarchRoute()) {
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
        return stuckAccumTicks >= 200;
    }

    // ===== 仇恨 =====


    /**
     * 通过 ThreatDispatcher 传播对目标的仇恨，并通知存活的指挥官。
     */
    public void refreshHatredOf(LivingEntity target) {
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
        commandedAttackTargetUntil = this.tickCount + Math.max(1, durationTicks);
        allowPatrolLeashBypass(Math.max(1, durationTicks));
        setTarget(target);
    }

    @Nullable
    public UUID getCommandedAttackTargetId() {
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
        int ttl = Math.max(GeneralConfig.threatDuration, 1200);
        PersonalHatredEntry entry = new PersonalHatredEntry(attacker, tickCount + ttl);
        personalHatred.put(id, entry);
    }

    public void clearPersonalHatred() {
        personalHatred.clear();
    }


    /** 清除失效、友方、创造/旁观玩家或已过期的条目。 */
    private void tickPersonalHatred() {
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
        boolean nearGoal = this.position().distanceToSqr(ref) <= 576.0; // ≤ 24 格
        if (!horseNav.isDone() && stuckAccumTicks <= 0 && (!nearGoal || pathReaches(horseNav))) {
            return;
        }

        tryDismountForMountTerrain(ref);
    }

    // ===== 路由方法 =====

    private void startRoute(List<BlockPos> points, LivingEntity target, boolean reachesGoal) {
        routePoints.clear();
        // 跳过第一个点（起点）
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
        routeLastDistSq = -1.0;
    }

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
        clearCombatRouteCache();
        return startMarchRouteAround(target, false);
    }

    private boolean startMarchRouteAround(Vec3 target, boolean combat) {
        if (target == null || level().isClientSide) return false;
        net.minecraft.world.entity.Mob mount = getVehicle() instanceof net.minecraft.world.entity.Mob m ? m : null;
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
        if (!marchRoute.isFollowing() && !marchRoute.isPlanning()) {
            combatMarchRoute = false;
            clearCombatRouteCache();
            return;
        }
        net.minecraft.world.entity.Mob mover = getVehicle() instanceof net.minecraft.world.entity.Mob m ? m : this;
        net.minecraft.world.entity.LivingEntity target = getTarget();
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
        marchRoute.tick(mover, tickCount, target != null && target.isAlive());
    }


}
