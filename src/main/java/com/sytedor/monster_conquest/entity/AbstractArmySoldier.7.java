package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    /* ================= live waypoint marcher =================
     * 라이브 웨이포인트 행군. routePoints 큐를 따라 waypoint 단위로 nav.moveTo 를 발행한다.
     * 다음 waypoint 전환 조건: waypoint 2블록 이내 도달 또는 80틱 초과.
     * 중단 조건: target 소멸/변경/만료, 공격 가능 위치 진입, 정체 → clearRoute(). */
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    @Nullable private UUID routeTargetId = null;
    private int routeExpireTick = 0;
    /* 다음 nav.moveTo 재발행 틱. */
    private int routeIssueTick = 0;
    /* 현재 waypoint 를 추종한 틱 수. */
    private int routeWaypointTicks = 0;
    /* 현재 waypoint 까지 거리가 줄지 않은 틱 수. */
    private int routeStallTicks = 0;
    private double routeLastDistSq = -1.0;
    @Nullable
    private Vec3 manualMoveTarget = null;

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
        if (target == null || !target.isAlive() || routeTargetId == null || !routeTargetId.equals(target.getUUID()) || this.tickCount > routeExpireTick) {
            clearRoute();
            return;
        }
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
        Path p = nav.getPath();
        return p != null && p.canReach();
    }

    /** 현재 이동 목표.
     *  우선 순위: 살아 있는 타겟 > 수동 이동 지점 > STATION 모드의 포메이션 앵커. 모두 없으면 null. */
    @Nullable
    private Vec3 resolveCurrentGoal() {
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
    /* 모서리 끼임 해소 상태. 이동하려는데 수평 충돌 중 12틱 넘게 거의 움직이지 않으면 옆 방향으로 밀어낸다. */
    private int cornerWedgeTicks = 0;
    private int cornerWedgeNextTick = 0;
    private double cornerWedgeLastX = Double.NaN;
    private double cornerWedgeLastZ = Double.NaN;
    /* 같은 자리(1.5블록, 160틱 이내)에서 반복된 시도 횟수. 첫번째는 측면 속도만 주고, 두번째부터는 18틱 동안 옆으로 미끄러지듯 이동한다. */
    private int cornerWedgeAttempts = 0;
    private int cornerWedgeAttemptTick = Integer.MIN_VALUE;
    private double cornerWedgeAttemptX = Double.NaN;
    private double cornerWedgeAttemptZ = Double.NaN;
    private int cornerSlideUntil = 0;
    private double cornerSlideX = 0;
    private double cornerSlideZ = 0;
    /** 드라운드 수면 탐색 상한(블록). */
    private static final int DROWNED_SURFACE_SCAN_LIMIT = 8;
    /** 드라운드 climb 판정 스캔 상한(블록). */
    private static final int DROWNED_CLIMB_SCAN_LIMIT = 8;
    private void tickCornerUnstick() {
        Mob mover = this.getVehicle() instanceof Mob m ? m : this;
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
        cornerWedgeNextTick = tickCount + 15;
        cornerWedgeTicks = 0;
        BlockPos goalPos = cornerGoalPos(mover);
        double goalX = goalPos == null ? 0 : goalPos.getX() + 0.5 - mover.getX();
        double goalZ = goalPos == null ? 0 : goalPos.getZ() + 0.5 - mover.getZ();
        /* 이동 방향의 좌/우 중 막히지 않았고 목표 쪽에 더 가까운 쪽을 고른다. 이동 방향을 알 수 없으면 바라보는 방향을 쓴다. */
        double fx = mover.getMoveControl().getWantedX() - mover.getX();
        double fz = mover.getMoveControl().getWantedZ() - mover.getZ();
        double flen = Math.sqrt(fx * fx + fz * fz);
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
            Vec3 dm = mover.getDeltaMovement();
            mover.setDeltaMovement(lx * 0.20, dm.y, lz * 0.20);
            mover.hasImpulse = true;
            if (mover != this) {
                Vec3 dm2 = this.getDeltaMovement();
                this.setDeltaMovement(lx * 0.20, dm2.y, lz * 0.20);
                this.hasImpulse = true;
            }
        }
        resetStuckTracking();
    }

    /** 탈것의 moveControl 목표 지점에 말이 설 수 있는지 여부. */
    private boolean moveTargetFitsMount(Mob mover) {
        return AiNavUtil.mountStandFits(level(), this, mover.getMoveControl().getWantedX(), mover.getMoveControl().getWantedY(), mover.getMoveControl().getWantedZ());
    }
    private void steerCornerSlide(Mob mover) {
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
        Path p = mover.getNavigation().getPath();
        if (p != null && !p.isDone()) {
            return p.getTarget();
        }
        Vec3 g = resolveCurrentGoal();
        return g == null ? null : BlockPos.containing(g);
    }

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
    private int drownedClimbTicks = 0;
    private int drownedHoverTicks = 0;
    @Nullable
    private Vec3 drownedWanderGoal = null;
    /** 도달하지 못한 육지 목표. 다음 탐색에서 이 지점 3블록 이내 후보는 제외한다. */
    @Nullable
    private Vec3 drownedWanderFail = null;
    private int drownedWanderTicks = 0;
    private int drownedWanderCooldown = 0;
    private int drownedStuckTicks = 0;
    private int drownedStuckTotalTicks = 0;
    private double drownedStuckLastDist = -1.0;



    /** 수면 위 첫 공기층의 Y. 발 위치 또는 그 아래 최대 4블록에서 물을 찾고, 위로 최대 8블록 올라가며 수면을 찾는다. 찾지 못하면 현재 Y + 3. */
    private double drownedSurfaceAirY() {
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
        return drownedSurfaceAirY() - (this.getEyeHeight() + 0.4);
    }

    /** 부유 높이 - 눈이 수면 높이에 오는 Y. */
    private double drownedFloatY() {
        return drownedSurfaceAirY() - this.getEyeHeight();
    }

    /** moveControl 의 현재 목표. 설정되지 않았거나 수평 거리가 0.8 미만 또는 48 초과면 null. */
    @Nullable
    private Vec3 liveMoveControlTarget() {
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
        int budget = 2000;
        /* 반경 1~14 의 사각 테두리를 안쪽부터, 높이는 +3~-2 를 탐색한다. 검사 횟수는 budget 으로 제한. */
        for (int radius = 1; radius <= 14; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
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

}
