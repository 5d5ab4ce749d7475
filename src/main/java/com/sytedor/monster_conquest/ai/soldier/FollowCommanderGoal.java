/*
 * Goal that walks a soldier toward its leader entity once it is at least the start distance away
 * and keeps it going until it is within the stop distance; a patrol captain commander replaces
 * both distances with 6 and 2. It stays idle while the soldier is free roaming, at its formation
 * slot or has a live target, and, for player armies, when not player-commanded, when the squad is
 * stationed, during combat grace or while a precise strike target exists. Each tick it may switch
 * a lagging soldier to cavalry and runs a 20-tick stuck check that escalates from re-pathing to a
 * detour route to a teleport. Every 10 ticks it re-issues navigation, letting MarchTrailFollow
 * steer first and chasing the leader's position only when that returns false.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 士兵跟随队长的 AI 目标。
 * 距离 > startDistance 时开始跟随，距离 < stopDistance 时停止。特殊禁用条件如下：
 * -军队被设置驻守（Player 军团）
 * -活跃的主动游荡模式
 */
public class FollowCommanderGoal extends Goal {

    private static final int STUCK_CHECK_INTERVAL = 20;
    /**
     * 0.25 is 0.5 blocks squared: the least horizontal movement per 20-tick window that counts as
     * progress.
     */
    private static final double STUCK_MIN_MOVE_SQ = 0.25;
    /**
     * The stuck check is skipped when the leader is within 1 block.
     */
    private static final double STUCK_DIST_SQ = 1.0;
    /**
     * Height gap below which the soldier keeps its own Y as the follow target, so small steps
     * between soldier and leader do not send the path up or down.
     */
    private static final double Y_TOLERANCE = 2.5;
    /**
     * Two consecutive failed windows, about 40 ticks without progress or any route, are needed
     * before a teleport.
     */
    private static final int STUCK_TELEPORT_WINDOWS = 2;
    private static final float PATROL_STOP_DISTANCE = 2.0f;
    private static final float PATROL_START_DISTANCE = 6.0f;

    private final AbstractArmySoldier soldier;
    private final double speedModifier;
    private final float defaultStopDistance;

    /** 开始跟随的距离 */
    private final float defaultStartDistance;
    /**
     * Countdown to the next navigation re-issue; normal following resets it to 10, the stuck
     * handler sets 10 to protect its own moveTo, and sets 0 after a teleport so the next tick
     * re-paths.
     */
    private int timeToRecalcPath;
    private int stuckTimer = 0;
    /** 连续卡死窗口数；达阈值才传送 */
    private int stuckWindows = 0;
    /**
     * Horizontal position at the start of the current stuck window; Y is left out, so climbing or
     * falling alone is not progress.
     */
    private double lastCheckX;
    private double lastCheckZ;
    /**
     * Trail follower reset on start and stop, so its old target, stall counts and catch-up flag do
     * not carry into a new follow.
     */
    private final MarchTrailFollow marchFollow = new MarchTrailFollow();

    public FollowCommanderGoal(AbstractArmySoldier soldier, double speedModifier,
                               float stopDistance, float startDistance) {
        this.soldier = soldier;
        this.speedModifier = speedModifier;
        this.defaultStopDistance = stopDistance;
        this.defaultStartDistance = startDistance;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    private float effectiveStopDistance() {
        // Patrol captains get a tighter 2-to-6 band regardless of the constructor values.
        return this.soldier.getCommander() instanceof AbstractPatrolCaptain
                ? PATROL_STOP_DISTANCE : this.defaultStopDistance;
    }

    private float effectiveStartDistance() {
        return this.soldier.getCommander() instanceof AbstractPatrolCaptain
                ? PATROL_START_DISTANCE : this.defaultStartDistance;
    }

    @Override
    public boolean canUse() {
        if (this.shouldSuppressFollow()) return false;
        if (this.soldier.isAtFormationSlot()) return false;
        LivingEntity commander = this.soldier.getLeaderEntity();
        if (commander == null || !commander.isAlive()) return false;
        AbstractArmyCommander c = this.soldier.getCommander();
        // An NPC commander facing a threat holds its soldiers unless it has a manual march target;
        // this check is made only when starting, not in canContinueToUse.
        if (c != null && c.getCurrentThreat() != null
                && c.getManualMarchTarget() == null) return false;
        if (this.soldier.getTarget() != null && this.soldier.getTarget().isAlive()) return false;
        // Starts at distanceToSqr >= start squared and continues while > stop squared; with patrol
        // values a soldier starts at 6 blocks and keeps going until within 2, so it does not
        // flicker at one edge.
        double startDistSq = this.effectiveStartDistance() * this.effectiveStartDistance();
        return this.soldier.distanceToSqr(commander) >= startDistSq;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.shouldSuppressFollow()) return false;
        if (this.soldier.isAtFormationSlot()) return false;
        LivingEntity commander = this.soldier.getLeaderEntity();
        if (commander == null || !commander.isAlive()) return false;
        if (this.soldier.getTarget() != null && this.soldier.getTarget().isAlive()) return false;
        double stopDistSq = this.effectiveStopDistance() * this.effectiveStopDistance();
        return this.soldier.distanceToSqr(commander) > stopDistSq;
    }

    private boolean shouldSuppressFollow() {
        if (this.soldier.isFreeRoaming()) return true;
        // Armies not owned by a player are held back only by free roaming.
        if (!this.soldier.isPlayerArmy()) return false;
        if (!this.soldier.isPlayerCommanded()) return true;
        Player player = this.soldier.getCommanderPlayer();
        // With no player or no stored command state, following is allowed.
        if (player == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(player.getUUID());
        if (st == null) return false;
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this.soldier, st);
        if (ss.getMovement() == PlayerCommandState.MovementMode.STATION) return true;
        // 交战宽限期内不跟随
        if (this.soldier.isInCombatGrace()) return true;
        // 存在精确打击目标时不跟随
        return st.getPreciseStrikeTarget(this.soldier.level().getGameTime()) != null;
    }

    @Override
    public void start() {
        this.timeToRecalcPath = 0;
        this.stuckTimer = 0;
        this.stuckWindows = 0;
        this.lastCheckX = this.soldier.getX();
        this.lastCheckZ = this.soldier.getZ();
        this.marchFollow.reset();
    }

    @Override
    public void stop() {
        // When riding a mob the vehicle does the navigating, so its path and horizontal velocity
        // are cleared; vertical velocity is kept so falling continues.
        Mob mover = this.soldier.getVehicle()
                instanceof Mob m ? m : this.soldier;
        mover.getNavigation().stop();
        Vec3 dm = mover.getDeltaMovement();
        mover.setDeltaMovement(0, dm.y, 0);
        AiNavUtil.stopMovementInput(mover);
        // The rider's own horizontal motion and input are cleared too, so neither entity keeps
        // drifting.
        if (mover != this.soldier) {
            Vec3 dmRider = this.soldier.getDeltaMovement();
            this.soldier.setDeltaMovement(0, dmRider.y, 0);
            AiNavUtil.stopMovementInput(this.soldier);
        }
        this.marchFollow.reset();
    }

    @Override
    public void tick() {
        LivingEntity commander = this.soldier.getLeaderEntity();
        if (commander == null) return;

        // 正沿行军路线移动时不在此抢写导航
        if (this.soldier.isFollowingMarchRoute()) return;

        double distSq = this.soldier.distanceToSqr(commander);

        // 跟不上队长时切回骑兵形态加速（非骑兵/术士）
        AbstractArmyCommander npcCommander = this.soldier.getCommander();
        // Runs once a second and only past 15 blocks (225 squared), for a soldier that is not
        // cavalry, not a witch and not already riding; it also needs the terrain dismount cooldown
        // to have expired and a mount to fit at the soldier's current position.
        if (npcCommander != null && !this.soldier.getSoldierType().isCavalry()
                && !this.soldier.getSoldierType().isWitch()
                && !this.soldier.isPassenger()
                && distSq > 15.0 * 15.0
                && this.soldier.tickCount % 20 == 0) {
            if (this.soldier.getTerrainDismountCooldown() <= 0
                    && AiNavUtil.mountFitsAt(this.soldier.level(), this.soldier,
                    this.soldier.getX(), this.soldier.getY(), this.soldier.getZ())) {
                this.soldier.switchToCavalry();
            }
        }

        // ── 卡死检测 ──
        this.stuckTimer++;
        // Every 20 ticks the horizontal movement is measured: moving 0.3 blocks in x and 0.3 in z
        // gives 0.18 < 0.25, which counts as stuck when the leader is over 1 block away.
        if (this.stuckTimer >= STUCK_CHECK_INTERVAL) {
            double dx = this.soldier.getX() - this.lastCheckX;
            double dz = this.soldier.getZ() - this.lastCheckZ;
            double moved = dx * dx + dz * dz;

            // 仅在远距且几乎不动时处理
            boolean volleyNow = this.soldier.isVolleyActiveNow();
            // Standing still during an active volley or at a formation slot is not treated as
            // stuck.
            if (!volleyNow
                    && !this.soldier.isAtFormationSlot()
                    && distSq > STUCK_DIST_SQ
                    && moved < STUCK_MIN_MOVE_SQ) {
                // 坐骑不适合当前地形时尝试下坐骑
                if (this.soldier.tryDismountForMountTerrain(commander.position())) {
                    // 下坐骑成功，重置卡死窗
                    this.lastCheckX = this.soldier.getX();
                    this.lastCheckZ = this.soldier.getZ();
                    this.stuckTimer = 0;
                    return;
                }
                if (this.soldier.hasReachablePathTo(commander.position())) {
                    // 能走到领队脚下 → 重新寻路，不传送
                    this.stuckWindows = 0;
                    // Stopping first drops the stale path so moveTo builds a new one to the
                    // leader's feet; the 10-tick countdown keeps the normal follow step from
                    // replacing it straight away.
                    this.soldier.getNavigation().stop();
                    this.soldier.getNavigation().moveTo(
                            commander.getX(), commander.getY(), commander.getZ(), this.speedModifier);
                    this.timeToRecalcPath = 10;
                } else if (!this.soldier.isFollowingMarchRoute() && !this.soldier.isMarchRoutePlanDeferred()) {
                    // 直线寻径失败 → 尝试绕行路线
                    if (this.soldier.startMarchRouteAround(commander.position())) {
                        this.stuckWindows = 0;
                        this.timeToRecalcPath = 10;
                    } else {
                        // 绕行也不通 → 窗累计到阈值才传送
                        if (++this.stuckWindows < STUCK_TELEPORT_WINDOWS) {
                            this.timeToRecalcPath = 10;
                        } else {
                            this.stuckWindows = 0;
                            // Player armies use teleportNearSafely within 3 blocks of the leader,
                            // skipped in narrow passages, which leaves the window count at zero to
                            // build up again; other armies land at a random point 2 to 5 blocks
                            // around the leader at the leader's Y, together with their mount.
                            if (this.soldier.isPlayerArmy()) {
                                // 狭窄地形不传送
                                if (!AiNavUtil.isNarrowPassage(this.soldier.level(), this.soldier.blockPosition())) {
                                    this.soldier.teleportNearSafely(commander, 3.0);
                                }
                            } else {
                                // For example, nextDouble 0.25 gives an angle of pi/2 and a second
                                // 0.5 gives radius 3.5, so the soldier lands 3.5 blocks along +Z
                                // from the leader.
                                double ang = this.soldier.getRandom().nextDouble() * Math.PI * 2;
                                double rd = 2.0 + this.soldier.getRandom().nextDouble() * 3.0;
                                this.soldier.teleportWithMount(
                                        commander.getX() + Math.cos(ang) * rd,
                                        commander.getY(),
                                        commander.getZ() + Math.sin(ang) * rd, true);
                            }
                            // Zero makes the next tick re-path at once from the new position.
                            this.timeToRecalcPath = 0;
                        }
                    }
                } else {
                    // 已在行军绕路/待命中，不叠传送
                    this.stuckWindows = 0;
                    this.timeToRecalcPath = 10;
                }
                // Every outcome of a stuck window starts a fresh window from the current position
                // and returns, so normal following is skipped on this tick.
                this.lastCheckX = this.soldier.getX();
                this.lastCheckZ = this.soldier.getZ();
                this.stuckTimer = 0;
                return;
            }
            // 窗口内有进度，清零连续计数
            this.stuckWindows = 0;
            this.lastCheckX = this.soldier.getX();
            this.lastCheckZ = this.soldier.getZ();
            this.stuckTimer = 0;
        }

        // ── 正常跟随 ──
        if (--this.timeToRecalcPath <= 0) {
            // A true result from the trail follower means it has already issued this round's
            // movement.
            this.timeToRecalcPath = 10;
            // 沿行军轨迹走；轨迹不足回退直追点
            if (npcCommander != null && this.marchFollow.tick(this.soldier, npcCommander, this.speedModifier)) {
                return;
            }

            Vec3 target = this.computeFollowTarget(commander);

            // Clearing a finished path before moveTo makes the new request start clean.
            if (this.soldier.getNavigation().isDone()) {
                this.soldier.getNavigation().stop();
            }
            this.soldier.getNavigation().moveTo(
                    target.x, target.y, target.z, this.speedModifier);
        }
    }

    /**
     * Returns the leader's X and Z with an adjusted Y: for a player who is flying or gliding, the
     * heightmap surface in that column, so the soldier paths along the ground below; otherwise the
     * soldier's own Y when within 2.5 blocks of the leader's, else the leader's. Soldier at 64
     * with leader at 66 gives 64; leader at 70 gives 70.
     */
    private Vec3 computeFollowTarget(LivingEntity commander) {
        Level level = this.soldier.level();
        boolean isFlying = false;
        if (commander instanceof Player player) {
            isFlying = player.getAbilities().flying || player.isFallFlying();
        }

        double targetY;
        if (isFlying) {
            BlockPos cmdPos = BlockPos.containing(commander.getX(), commander.getY(), commander.getZ());
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    cmdPos.getX(), cmdPos.getZ());
            targetY = surfaceY;
        } else {
            double yDiff = commander.getY() - this.soldier.getY();
            if (Math.abs(yDiff) < Y_TOLERANCE) {
                targetY = this.soldier.getY();
            } else {
                targetY = commander.getY();
            }
        }

        return new Vec3(commander.getX(), targetY, commander.getZ());
    }
}
