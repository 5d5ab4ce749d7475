/*
 * Per-soldier helper, called by the follow goal, that steers a soldier along the commander's march
 * trail instead of straight at the commander. Each call chooses a target: the leader itself while
 * catching up (entered past 16 blocks, left under 10), otherwise the first trail point from the
 * nearest index onward that lies over 4 blocks away, with high points snapped to nearby ground.
 * Navigation is re-sent when the target moves past a threshold or a timer runs out, and a detour
 * route starts when the path cannot reach a target within 48 blocks. False tells the caller to
 * chase directly: after a short trail, a failed ground snap, no usable point, or two stalled
 * 40-tick checks, the last also blocking the trail for 100 ticks.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.List;

import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 士兵沿行军轨迹跟随。
 *
 * <p>取沿轨迹「最近索引之后（含）第一个距士兵 > 4 格」的轨迹点作当前目标——
 * 跳过轨迹中已在眼前的点，士兵走向队伍走过的路；到达后自动取下一个。
 * 轨迹不足、卡住或取不到下一点时返回 false，跟随退回直接追人。
 */
public final class MarchTrailFollow {

    /** 取点下限：距士兵 > 4 格才追。 */
    private static final double LOOKAHEAD_MIN = 4.0;
    /**
     * 2 blocks squared; compared with the leader's squared distance when no trail point is far
     * enough ahead.
     */
    private static final double WAYPOINT_REACHED_SQR = 4.0; // 2 格
    /**
     * Ticks between re-sends of an unchanged target while navigation is busy; idle navigation is
     * retried after 5.
     */
    private static final int REISSUE_INTERVAL = 40;
    /**
     * Targets within 2 blocks of the last sent one count as the same; while catching up this
     * becomes 16, that is 4 blocks.
     */
    private static final double TARGET_SAME_SQR = 4.0; // 2 格
    /**
     * Trails shorter than this fall back to a direct chase.
     */
    private static final int MIN_TRAIL_POINTS = 4;
    private static final int STALL_CHECK_TICKS = 40;
    /**
     * Straight-line blocks, not squared, that the soldier must cover per stall check.
     */
    private static final double STALL_MIN_MOVE = 0.5;
    private static final int STALL_LIMIT = 2;
    private static final double CATCH_UP_ENTER = 16.0; // 格
    /**
     * Entering at 16 and leaving at 10 means a soldier 12 blocks away keeps whichever mode it
     * already had.
     */
    private static final double CATCH_UP_EXIT = 10.0; // 格
    private static final int BAIL_TICKS = 100;

    /**
     * Last target passed to moveTo, used to tell a moved target from the same one.
     */
    private Vec3 issuedTarget = null;
    private int reissueTick = 0;
    @Nullable
    private Vec3 lastPos = null;
    /**
     * Zero means no stall window is open, so the next call opens one.
     */
    private int stallCheckTick = 0;
    private int stallCount = 0;
    private boolean catchingUp = false;
    private int bailUntilTick = 0;

    /**
     * Clears everything except bailUntilTick, so a bail still holds after the follow goal
     * restarts.
     */
    public void reset() {
        this.issuedTarget = null;
        this.reissueTick = 0;
        this.lastPos = null;
        this.stallCheckTick = 0;
        this.stallCount = 0;
        this.catchingUp = false;
    }

    /**
     * 沿轨迹推进一轮。返回 false=应退回直追点（轨迹不足 / 取不到下一点）。
     *
     * @return true = 轨迹模式已处理本轮移动
     */
    public boolean tick(AbstractArmySoldier soldier, AbstractArmyCommander commander, double speed) {
        // During a bail window the caller chases the leader directly.
        if (soldier.tickCount < this.bailUntilTick) return false;
        // An active detour route owns navigation, so this reports the move as handled without
        // touching it.
        if (soldier.isFollowingMarchRoute()) {
            return true;
        }
        List<Vec3> trail = commander.getMarchTrail();
        int total = trail.size();
        if (total < MIN_TRAIL_POINTS) {
            // 轨迹不足：清空状态，退回直追
            reset();
            return false;
        }

        Vec3 myPos = soldier.position();

        // 卡死检测：每 2 秒，几乎不动累 2 次 → 放弃轨迹一段时间
        if (this.stallCheckTick == 0) {
            this.stallCheckTick = soldier.tickCount + STALL_CHECK_TICKS;
            this.lastPos = myPos;
        } else if (soldier.tickCount >= this.stallCheckTick) {
            this.stallCheckTick = soldier.tickCount + STALL_CHECK_TICKS;
            // A null lastPos counts as enough movement; two checks in a row under 0.5 blocks bring
            // stallCount to 2, reset the helper and block the trail for 100 ticks.
            double moved = this.lastPos == null ? STALL_MIN_MOVE : myPos.distanceTo(this.lastPos);
            this.lastPos = myPos;
            if (moved < STALL_MIN_MOVE) {
                this.stallCount++;
                if (this.stallCount >= STALL_LIMIT) {
                    reset();
                    this.bailUntilTick = soldier.tickCount + BAIL_TICKS;
                    return false;
                }
            } else {
                this.stallCount = 0;
            }
        }

        // 落后滞回（16/10 格）：落后时直追领队，跟上再回轨迹
        Vec3 leaderPos = commander.position();
        double leaderDist2 = leaderPos.distanceToSqr(myPos);
        if (!this.catchingUp && leaderDist2 > CATCH_UP_ENTER * CATCH_UP_ENTER) this.catchingUp = true;
        else if (this.catchingUp && leaderDist2 < CATCH_UP_EXIT * CATCH_UP_EXIT) this.catchingUp = false;

        Vec3 target;
        if (this.catchingUp) {
            // No ground under a raised leader ends trail mode for this call.
            target = clampToGround(soldier, leaderPos);
            if (target == null) {
                reset();
                return false;
            }
        } else {
            // 找最近点，从它往后取第一个「距士兵 > LOOKAHEAD」的点
            int nearest = 0;
            // The nearest point is found over the whole trail by squared 3D distance, with ties
            // keeping the earliest index.
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < total; i++) {
                double d = trail.get(i).distanceToSqr(myPos);
                if (d < bestD) {
                    bestD = d;
                    nearest = i;
                }
            }
            target = null;
            // Scanning forward from the nearest index skips points already passed: if points 5 and
            // 6 lie within 4 blocks and 7 lies 5 blocks away, 7 becomes the target.
            for (int i = nearest; i < total; i++) {
                Vec3 cand = trail.get(i);
                if (cand.distanceToSqr(myPos) > LOOKAHEAD_MIN * LOOKAHEAD_MIN) {
                    // A failed ground snap leaves target null and ends the scan, going to the null
                    // handling below rather than trying later points.
                    target = clampToGround(soldier, cand);
                    break;
                }
            }
            if (target == null) {
                // 剩余轨迹点都在 4 格内：领队仍在行军且未贴近时直追领队；否则结束轨迹
                if (commander.isMarching() && leaderDist2 > WAYPOINT_REACHED_SQR) {
                    target = clampToGround(soldier, leaderPos);
                    // This path returns false without reset, so stall and catch-up state are kept.
                    if (target == null) return false;
                } else {
                    reset();
                    return false;
                }
            }
        }

        // 目标偏移超过阈值才视为新目标；追赶时阈值放宽
        double sameTh = this.catchingUp ? TARGET_SAME_SQR * 4 : TARGET_SAME_SQR;
        boolean targetChanged = this.issuedTarget == null
                || this.issuedTarget.distanceToSqr(target) > sameTh;
        // A moved target clears reissueTick so it is sent on this call.
        if (targetChanged) this.reissueTick = 0;

        // 导航空闲时 5 tick 后重发，否则按正常间隔重发
        boolean idle = soldier.getNavigation().isDone();
        if (targetChanged || soldier.tickCount >= this.reissueTick) {
            // At tick 200 with a path still running, an unchanged target is sent again at 240;
            // with navigation idle, at 205.
            this.reissueTick = soldier.tickCount + (idle ? 5 : REISSUE_INTERVAL);
            this.issuedTarget = target;
            if (idle) soldier.getNavigation().stop();
            soldier.getNavigation().moveTo(target.x, target.y, target.z, speed);
            // 路径不可达且目标在 48 格内 → 改走绕行路线
            Path np = soldier.getNavigation().getPath();
            // 48 squared is 2304; once a detour starts, later calls return true early until it
            // ends.
            if ((np == null || !np.canReach())
                    && soldier.position().distanceToSqr(target) <= (double) (48 * 48)) {
                soldier.startMarchRouteAround(target);
            }
        }
        // returns true while looping (maybe idling for reachability / reissue);
        // false happens only from the early abandon branches above
        return true;
    }

    /** 轨迹点高出士兵超过容差时贴地；找不到地面返回 null。 */
    @Nullable
    private static Vec3 clampToGround(AbstractArmySoldier soldier, Vec3 p) {
        // Points no more than 2 blocks above the soldier's feet, including any lower point, are
        // used unchanged.
        if (p.y <= soldier.getY() + GROUND_SNAP_TOL) return p;
        // Ground is searched near the point's X and Z from the soldier's Y; NaN means none was
        // found.
        double gy = AiNavUtil.groundNear(soldier.level(), p.x, soldier.getY(), p.z);
        return Double.isNaN(gy) ? null : new Vec3(p.x, gy, p.z);
    }

    private static final double GROUND_SNAP_TOL = 2.0;
}
