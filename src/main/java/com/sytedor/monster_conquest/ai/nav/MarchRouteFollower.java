/*
 * Drives a mob, or a rider and its mount, along long routes computed by RoutePlanner. start picks
 * the body to search for (the mount, or the rider on foot) and either finishes the search at once
 * or keeps it as a pending plan. The install methods turn the resulting block list into a vanilla
 * Path handed to PathNavigation.moveTo. tick must then be called every tick: it advances pending
 * searches, installs the on-foot second leg of a split route, and ends following on arrival,
 * combat, timeout, a world-version change or lack of progress while colliding. Failures feed a
 * shared backoff (hardLevel, planBackoffTicks, lastPlanTick) that throttles how soon start may
 * search again; clear resets that state and release keeps it.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 长距离路线跟随：规划结果交给 {@link PathNavigation#moveTo(Path, double)} 推进，
 * 本类负责超时、卡死检测与重规划退避。
 */
public final class MarchRouteFollower {
    /**
     * Compared against squared distances, so arrival means within 1.5 blocks horizontally. Four
     * times this value (9.0) is the 3-block radius used throughout to treat two targets as the
     * same one.
     */
    private static final double GOAL_REACHED_SQR = 1.5 * 1.5;
    /**
     * Goal radius handed to every search started here.
     */
    private static final double PLAN_GOAL_RADIUS = 0.6;
    /**
     * blockedTicks grows in steps of PROGRESS_SAMPLE_TICKS, so a route is dropped only after
     * eleven consecutive failed 10-tick samples (110 > 100) of colliding without progress.
     */
    private static final int BLOCKED_LIMIT_TICKS = 100;
    private static final int PROGRESS_SAMPLE_TICKS = 10;
    /**
     * Horizontal blocks the mover must cover between two samples for that window to count as
     * progress.
     */
    private static final double PROGRESS_MIN_TRAVEL = 0.35;
    private static final int REPLAN_COOLDOWN_TICKS = 10;
    /**
     * Ceiling for the doubling in escalate and for the repeated-partial penalty.
     */
    private static final int MAX_PLAN_BACKOFF_TICKS = 200;
    /**
     * Lower bound of a route's lifetime, 1200 ticks. Longer routes get 12 ticks per node, so 150
     * nodes live 1800 ticks.
     */
    private static final int MIN_TTL_TICKS = 20 * 60;
    /**
     * Node cap passed to each search.
     */
    private static final int DEFAULT_MAX_NODES = 24000;
    /**
     * escalate steps hardLevel 0 to 1 to 2 with backoff 20 and then 40 ticks; past level 2 it
     * doubles the backoff instead.
     */
    private static final int MAX_HARD_LEVEL = 2;
    /** 搜索半径上限。 */
    private static final double MAX_PLAN_RADIUS = 512.0;
    /** 攀爬时竖向停滞超过此 tick 数后才计入卡死检测。 */
    private static final int CLIMB_GRACE_TICKS = 40;

    /**
     * 分步进行中的规划任务。footPhase 为 true 时以骑手本人为移动体搜索；
     * mountReference 为骑乘规划结果，徒步结果须优于它才会下马。
     */
    private record PendingPlan(RoutePlanner.SearchState search, Vec3 target, Mob rider, @Nullable Mob mount,
            double extraHeight, double planRadius, @Nullable List<BlockPos> favored, boolean allowPartial,
            boolean footPhase,
            @Nullable Runnable onDismount,
            @Nullable RoutePlanner.Result mountReference) {}

    /** 分段路线的徒步续段：首段已安装，{@link #tick} 在 {@link #goal} 处续装。 */
    private record NextLeg(List<BlockPos> points, Vec3 target, Mob rider, boolean reachesGoal,
            boolean allowPartial, @Nullable Runnable onDismount) {}

    /**
     * Route this class last installed. It is compared by identity with the navigation's current
     * path to tell whether other code replaced it.
     */
    @Nullable
    private Path path;
    /**
     * Target of the current route; tick measures arrival against it.
     */
    @Nullable
    private Vec3 goal;
    /**
     * Mob whose navigation holds path: the rider on foot or the mount. rebindMounted moves it to
     * the mount, and a split route moves it from the mount to the rider.
     */
    @Nullable
    private Mob trackedMover;

    /**
     * Tick after which tick abandons the route as expired. start also reuses a same-target route
     * only up to this tick.
     */
    private int expireTick;
    /**
     * Y of the previous tick, updated on every following tick so a climbing stall can be measured;
     * NaN means no sample yet.
     */
    private double lastLadderY = Double.NaN;
    /** 攀爬时竖向连续不动的 tick 数；超过宽限后按卡死检测处理。 */
    private int climbStallTicks = 0;
    /**
     * Tick of the last search start; with planBackoffTicks it throttles start. The initial value
     * of -10000 lets the first call through.
     */
    private int lastPlanTick = -10000;
    /**
     * Ticks spent colliding without progress, summed one sample window at a time.
     */
    private int blockedTicks;
    /**
     * Position and next-node index from the last progress sample. NaN and -1 mean no sample yet,
     * so the first sample judges progress only by node index against -1.
     */
    private double progressLastX = Double.NaN;
    private double progressLastZ = Double.NaN;
    private int progressLastNode = -1;
    /**
     * Ticks since the last sample, counted only while colliding.
     */
    private int progressWindowTicks;
    /**
     * Minimum gap between searches. clear sets it to 0, a complete route to 10, an accepted
     * partial to 20, and escalate raises it.
     */
    private int planBackoffTicks = REPLAN_COOLDOWN_TICKS;
    /**
     * Failure level from 0 to 2 used by escalate; complete routes and clear reset it.
     */
    private int hardLevel = 0;

    /** 最近一次 start 是否因冷却或排队规划而推迟。 */
    private boolean lastStartDeferred = false;

    /**
     * End and target of the last partial route, or the end of the last abandoned route. Used to
     * catch the mover re-planning to the same dead end.
     */
    @Nullable
    private Vec3 lastPartialEnd;
    @Nullable
    private Vec3 lastPartialTarget;
    /**
     * How many times in a row the same partial end was re-planned while the mover stood at it.
     */
    private int partialRepeatCount;
    /**
     * World version that the partial memory belongs to; a new version wipes that memory.
     */
    private long lastPartialWorldVersion = Long.MIN_VALUE;
    /** 当前 {@link #path} 是否完整到达目标。 */
    private boolean routeReachesGoal;

    /** 当前路线安装时的世界版本；版本变化后不再跟随旧路。 */
    private long routeWorldVersion = Long.MIN_VALUE;

    /** 尚未完成的分步搜索。 */
    @Nullable
    private PendingPlan pendingPlan;

    /** 分段路线的下一段：{@link #tick} 首段到达 {@link #goal} 后自动续装。 */
    @Nullable
    private NextLeg nextLeg;

    public boolean isStartDeferred() {
        return lastStartDeferred;
    }

    /**
     * True only while an installed route is held; a pending search alone does not count.
     */
    public boolean isFollowing() {
        return path != null;
    }

    /**
     * 骑手步行跟随时，剩余路线上每个节点（及斜向移动两侧的格子）都能容纳坐骑站立，且不经过攀爬方块。
     */
    public boolean canMountRemaining(Mob rider) {
        // Applies only when the rider walks the route itself. A rider who is a passenger, or a
        // route tracked on the mount, gives false.
        if (path == null || trackedMover != rider || rider.isPassenger()) {
            return false;
        }
        // The rider's current spot must also hold the mount before the nodes ahead are checked.
        if (!AiNavUtil.mountFitsAt(rider.level(), rider, rider.getX(), rider.getY(), rider.getZ())) {
            return false;
        }
        // Checks only nodes not yet reached; getNextNodeIndex gives the first one still ahead, and
        // an index past the end means nothing is left to ride.
        int start = Math.max(0, path.getNextNodeIndex());
        if (start >= path.getNodeCount()) {
            return false;
        }
        BlockPos previous = null;
        for (int i = start; i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            // Nodes are integer block positions. The stand test below places the mount at the
            // block centre (x+0.5, z+0.5) on the node's floor height.
            BlockPos mountPos = new BlockPos(node.x, node.y, node.z);
            // 梯子 / 藤蔓等攀爬方块无法骑行通过
            if (rider.level().getBlockState(mountPos).is(BlockTags.CLIMBABLE)
                    || rider.level().getBlockState(mountPos.above()).is(BlockTags.CLIMBABLE)) {
                return false;
            }
            if (!AiNavUtil.mountStandFits(rider.level(), rider, mountPos.getX() + 0.5, mountPos.getY(), mountPos.getZ() + 0.5)) {
                return false;
            }
            if (previous != null) {
                int dx = mountPos.getX() - previous.getX();
                int dz = mountPos.getZ() - previous.getZ();
                // Example: a step from (0,y,0) to (1,y,1) also checks (1,y,0) and (0,y,1), the two
                // corner cells the mount's body passes between.
                if (dx != 0 && dz != 0) {
                    BlockPos sideX = new BlockPos(mountPos.getX(), mountPos.getY(), previous.getZ());
                    BlockPos sideZ = new BlockPos(previous.getX(), mountPos.getY(), mountPos.getZ());
                    // 斜向移动时两侧格子都必须能容纳坐骑
                    if (!AiNavUtil.mountStandFits(rider.level(), rider, sideX.getX() + 0.5, sideX.getY(), sideX.getZ() + 0.5)
                            || !AiNavUtil.mountStandFits(rider.level(), rider, sideZ.getX() + 0.5, sideZ.getY(), sideZ.getZ() + 0.5)) {
                        return false;
                    }
                }
            }
            previous = mountPos;
        }
        return true;
    }

    /**
     * 骑手上马后把当前路线交给坐骑继续跟随；无路线或无坐骑时返回 false。
     */
    public boolean rebindMounted(Mob rider) {
        // Works only while a route is held and the rider now sits on a Mob. The same Path object
        // is reused for the mount.
        if (path == null || !(rider.getVehicle() instanceof Mob mount)) {
            return false;
        }
        PathNavigation riderNav = rider.getNavigation();
        // The rider's navigation is stopped only if it still holds this route, so a path the rider
        // got elsewhere is left alone.
        if (riderNav.getPath() == path) {
            riderNav.stop();
        }
        trackedMover = mount;
        // Progress and climb samples were taken at the rider's position, so they restart for the
        // mount.
        blockedTicks = 0;
        progressWindowTicks = 0;
        progressLastX = Double.NaN;
        progressLastZ = Double.NaN;
        progressLastNode = -1;
        lastLadderY = Double.NaN;
        climbStallTicks = 0;
        PathNavigation mountNav = mount.getNavigation();
        mountNav.stop();
        // A refusal drops the route through release, which keeps the backoff state intact.
        if (!mountNav.moveTo(path, 1.0)) {
            release();
            return false;
        }
        // Refreshes the version so tick does not at once reject the route as stale. expireTick is
        // kept from the original install.
        routeWorldVersion = RoutePlanner.worldVersion(mount.level());
        return true;
    }

    /** 当前是否在等待分步规划完成。 */
    public boolean isPlanning() {
        return pendingPlan != null;
    }

    /** 当前是否在为同一近似目标跟随中。 */
    public boolean isFollowingTowards(Vec3 target) {
        // Uses the same 3-block tolerance as start, but ignores expiry.
        return path != null && goal != null && target != null
                && goal.distanceToSqr(target) < GOAL_REACHED_SQR * 4.0;
    }

    /** 移动体当前正在走向的下一节点；未跟随时为 null。 */
    @Nullable
    public Vec3 currentWaypoint() {
        Mob mover = trackedMover;
        if (mover == null) {
            return null;
        }
        // Reads the mover's live navigation rather than path, so after a next leg is installed, or
        // a foreign path replaces ours, it reports what the mob is really walking to.
        Path active = mover.getNavigation().getPath();
        if (active == null || active.isDone()) {
            return null;
        }
        BlockPos next = active.getNextNodePos();
        // Returned as the centre of the node's block at floor height.
        return new Vec3(next.getX() + 0.5, next.getY(), next.getZ() + 0.5);
    }

    /** 清除路线以及部分路线记忆、退避与冷却状态。 */
    public void clear() {
        // Full reset. Besides the route, it forgets the partial memory, sets the backoff to 0 and
        // moves lastPlanTick far back, so the next start searches immediately. Navigation itself
        // is not stopped here.
        path = null;
        goal = null;
        trackedMover = null;
        expireTick = 0;
        blockedTicks = 0;
        routeReachesGoal = false;
        routeWorldVersion = Long.MIN_VALUE;
        pendingPlan = null;
        nextLeg = null;
        lastPartialEnd = null;
        lastPartialTarget = null;
        partialRepeatCount = 0;
        planBackoffTicks = 0;
        hardLevel = 0;
        lastPlanTick = -10000;
    }

    /**
     * 放弃当前路线，但保留规划冷却与退避状态。
     */
    public void release() {
        // Clears the same route fields as clear, but keeps backoff, hardLevel, lastPlanTick and
        // partial memory, so a failing mover keeps waiting. Navigation is not stopped here.
        path = null;
        goal = null;
        trackedMover = null;
        expireTick = 0;
        blockedTicks = 0;
        routeReachesGoal = false;
        routeWorldVersion = Long.MIN_VALUE;
        pendingPlan = null;
        nextLeg = null;
    }

    private void escalate() {
        // Example from a fresh state: the first failure gives 20 ticks, the second 40, then 80,
        // 160, 200, 200 and so on.
        if (hardLevel < MAX_HARD_LEVEL) {
            hardLevel++;
            planBackoffTicks = 20 * hardLevel;
        } else {
            planBackoffTicks = Math.min(planBackoffTicks * 2, MAX_PLAN_BACKOFF_TICKS);
        }
    }

    private static double endDistance(RoutePlanner.Result route, Vec3 target) {
        // A missing or empty route counts as infinitely far, so any real route compares as closer.
        if (route == null || route.points().isEmpty()) {
            return Double.MAX_VALUE;
        }
        BlockPos end = route.points().get(route.points().size() - 1);
        // Straight-line distance from the end block's centre to the target.
        return Math.sqrt(end.distToCenterSqr(target.x, target.y, target.z));
    }

    /**
     * 返回坐骑在完整路线上第一个无法通过的节点下标（攀爬方块、站不下或斜向两侧受阻），
     * 全程可骑时返回 -1；路线未到达目标时返回 0。
     */
    private static int firstMountBlockedIndex(Mob mount, double extraHeight, RoutePlanner.Result planned) {
        // A route that stops short counts as blocked from its first node, so the caller dismounts
        // and walks it.
        if (!planned.reachedGoal()) {
            return 0;
        }
        BlockPos previous = null;
        List<BlockPos> points = planned.points();
        for (int i = 0; i < points.size(); i++) {
            BlockPos point = points.get(i);
            if (mount.level().getBlockState(point).is(BlockTags.CLIMBABLE)
                    || mount.level().getBlockState(point.above()).is(BlockTags.CLIMBABLE)) {
                return i;
            }
            // Checked for the mount with the extra height, while the points themselves came from
            // an on-foot search.
            if (!RoutePlanner.walkableFor(mount.level(), mount, extraHeight, point)) {
                return i;
            }
            if (previous != null) {
                int dx = point.getX() - previous.getX();
                int dz = point.getZ() - previous.getZ();
                if (dx != 0 && dz != 0) {
                    BlockPos sideX = new BlockPos(point.getX(), point.getY(), previous.getZ());
                    BlockPos sideZ = new BlockPos(previous.getX(), point.getY(), point.getZ());
                    if (!RoutePlanner.walkableFor(mount.level(), mount, extraHeight, sideX)
                            || !RoutePlanner.walkableFor(mount.level(), mount, extraHeight, sideZ)) {
                        return i;
                    }
                }
            }
            previous = point;
        }
        // -1 means the mount can ride every node.
        return -1;
    }

    /**
     * 把结果接到实体当前位置；接不上时，若首格距实体不超过 4 格则原样使用，否则返回 null。
     */
    @Nullable
    private static RoutePlanner.Result rebaseResult(Level level, LivingEntity entity, double extraHeight,
            RoutePlanner.Result planned) {
        // attachToResult tries to join the route to the entity's current position, which may have
        // changed while a search ran over several ticks.
        RoutePlanner.Result attached = RoutePlanner.attachToResult(level, entity, extraHeight, planned);
        if (attached != null) {
            return attached;
        }
        BlockPos start = planned.points().get(0);
        Vec3 startCenter = new Vec3(start.getX() + 0.5, start.getY(), start.getZ() + 0.5);
        // Fallback: 16.0 is 4 blocks squared. A start farther away than that is refused rather
        // than leaving a gap before the first node.
        return entity.position().distanceToSqr(startCenter) <= 16.0 ? planned : null;
    }

    /**
     * 以徒步规划结果为基础安装路线：全程可骑则交给坐骑；中途受阻时骑到受阻点前再徒步续段；
     * 一开始就受阻则下马徒步。
     */
    private boolean installFootFirstRoute(RoutePlanner.Result planned, Vec3 target, Mob rider, Mob mount,
            double extraHeight, int nowTick, boolean allowPartial, @Nullable Runnable onDismount) {
        if (planned == null || planned.points().size() < 2) {
            escalate();
            return false;
        }
        // Rebased against the rider with no extra height, because the points come from an on-foot
        // search.
        RoutePlanner.Result rebased = rebaseResult(rider.level(), rider, 0.0, planned);
        if (rebased == null) {
            escalate();
            return false;
        }
        planned = rebased;
        // Without a dismount callback the result is -1, so the whole route goes to the mount.
        int blocked = onDismount == null ? -1 : firstMountBlockedIndex(mount, extraHeight, planned);
        // A blocked index of 0 or 1 leaves at most one rideable node, too few for a mounted leg,
        // so those cases go on foot. An index of 2 or more splits the route.
        if (blocked > 1) {
            List<BlockPos> points = planned.points();
            List<BlockPos> mountedPart = new ArrayList<>(points.subList(0, blocked));
            // 两段共享交界节点，骑行段与徒步段首尾相接。
            List<BlockPos> footPart = new ArrayList<>(points.subList(blocked - 1, points.size()));
            // The mounted leg is marked as not reaching the goal, since it stops before the
            // blocked node.
            if (!installPath(mountedPart, target, mount, false, nowTick)) {
                return false;
            }
            // Set after installPath, which clears nextLeg on success. tick installs this leg once
            // the mount's navigation finishes the first one, or on arrival.
            nextLeg = new NextLeg(footPart, target, rider, planned.reachedGoal(), allowPartial, onDismount);
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info("[ROUTE-MOUNT] rider={} plan=SPLIT mountNodes={} footNodes={} target={}",
                        rider.getUUID().toString().substring(0, 8), mountedPart.size(), footPart.size(),
                        BlockPos.containing(target).toShortString());
            }
            return true;
        } else {
            // Here blocked is either -1 (every node rideable) or 0/1 (dismount first, then walk
            // the whole route).
            boolean mounted = blocked < 0;
            if (!mounted && onDismount != null) {
                onDismount.run();
            }
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info("[ROUTE-MOUNT] rider={} plan={} nodes={} target={}",
                        rider.getUUID().toString().substring(0, 8), mounted ? "MOUNT" : "FOOT",
                        planned.points().size(), BlockPos.containing(target).toShortString());
            }
            return installPlannedRoute(
                    planned, target, rider, mounted ? mount : rider, mounted ? extraHeight : 0.0,
                    nowTick, allowPartial);
        }
    }

    /**
     * 尝试规划并启动寻路：
     * <ul>
     *   <li>规划完成 → 安装路线，返回是否安装成功；</li>
     *   <li>搜索未完成或处于冷却 → 登记待规划任务或跳过，返回 false。</li>
     * </ul>
     */
    public boolean start(Mob rider, @Nullable Mob mount, Vec3 target, int nowTick, double mountExtraHeight,
                         @Nullable List<BlockPos> favoredGoals, @Nullable Runnable onMountDismount,
                         boolean allowPartial) {
        // Planning runs only on the server side; a null target is refused.
        if (target == null || rider.level().isClientSide) {
            return false;
        }
        // A queued search for the same rider and a target within 3 blocks keeps running untouched.
        // Any other request discards it and starts over.
        if (pendingPlan != null) {
            if (pendingPlan.rider == rider && pendingPlan.target.distanceToSqr(target) < GOAL_REACHED_SQR * 4.0) {
                lastStartDeferred = true;
                return false;
            }
            pendingPlan = null;
        }
        // An unexpired route towards roughly the same target is kept and reported as started,
        // without a new search.
        if (isFollowing() && goal != null && goal.distanceToSqr(target) < GOAL_REACHED_SQR * 4.0 && nowTick <= expireTick) {
            lastStartDeferred = false;
            return true;
        }
        // Throttle example: with backoff 40 and the last plan at tick 100, calls up to tick 139
        // are skipped.
        if (nowTick - lastPlanTick < planBackoffTicks) {
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info(
                        "[ROUTE-SKIP] t={} cooldown={} backoff={} hardLevel={} mover=({},{},{})",
                        nowTick, nowTick - lastPlanTick, planBackoffTicks, hardLevel,
                        fmt(rider.getX()), fmt(rider.getY()), fmt(rider.getZ()));
            }
            lastStartDeferred = true;
            return false;
        }
        // Recorded before searching, so a deferred or failed search still counts toward the
        // cooldown.
        lastPlanTick = nowTick;
        lastStartDeferred = false;
        lastLadderY = Double.NaN;
        climbStallTicks = 0;

        // 未传入坐骑时沿用骑手当前的载具。
        if (mount == null && rider.getVehicle() instanceof Mob ridden) {
            mount = ridden;
            // 0.8 becomes the extra height when a ridden vehicle is picked up and no positive
            // height was given.
            if (mountExtraHeight <= 0.0D) {
                mountExtraHeight = 0.8D;
            }
        }
        // The search body is the mount when present, with its extra height; otherwise the rider
        // alone with none.
        Mob planBody = mount != null ? mount : rider;
        double planExtraHeight = mount != null ? mountExtraHeight : 0.0D;
        double modeDist = Math.sqrt(planBody.position().distanceToSqr(target));
        // The search radius grows with distance: a target 100 blocks away gives 198, while beyond
        // about 309 blocks the radius is capped at 512.
        double modeRadius = Math.min(MAX_PLAN_RADIUS, modeDist * 1.5D + 48.0D);
        // With a mount and a dismount callback, the search is made for the rider on foot, and
        // installFootFirstRoute then decides which part can be ridden.
        if (mount != null && onMountDismount != null) {
            // 先按骑手徒步规划，再决定哪些部分可以骑行。
            RoutePlanner.SearchState footSearch = RoutePlanner.beginSearch(rider.level(), rider, target,
                    PLAN_GOAL_RADIUS, modeRadius, DEFAULT_MAX_NODES, 0.0D, favoredGoals, false);
            if (footSearch == null) {
                escalate();
                return false;
            }
            // advanceSearch returns false while the search is unfinished. The PendingPlan keeps
            // every argument needed so tickPendingPlan can finish the install later.
            if (!RoutePlanner.advanceSearch(footSearch, rider.level(), rider)) {
                // 搜索未完成：登记待规划任务，后续 tick 继续推进。
                pendingPlan = new PendingPlan(footSearch, target, rider, mount, planExtraHeight, modeRadius,
                        favoredGoals, allowPartial, true, onMountDismount, null);
                lastStartDeferred = true;
                return false;
            }
            return installFootFirstRoute(footSearch.result(), target, rider, mount, planExtraHeight, nowTick,
                    allowPartial, onMountDismount);
        }
        // Without a dismount callback the mount, or the lone rider, is searched for directly.
        RoutePlanner.SearchState modeSearch = RoutePlanner.beginSearch(planBody.level(), planBody, target,
                PLAN_GOAL_RADIUS, modeRadius, DEFAULT_MAX_NODES, planExtraHeight, favoredGoals, false);
        if (modeSearch == null) {
            escalate();
            return false;
        }
        if (!RoutePlanner.advanceSearch(modeSearch, planBody.level(), planBody)) {
            // footPhase is false, so tickPendingPlan keeps advancing the search with the mount or
            // the rider as body.
            pendingPlan = new PendingPlan(modeSearch, target, rider, mount, planExtraHeight, modeRadius,
                    favoredGoals, allowPartial, false, onMountDismount, null);
            lastStartDeferred = true;
            return false;
        }
        RoutePlanner.Result planned = modeSearch.result();
        // Fewer than two points cannot form a route and count as a failure.
        if (planned == null || planned.points().size() < 2) {
            escalate();
            return false;
        }
        // 骑乘路线没有实质进展时，尝试徒步路线；徒步明显更好才下马。
        if (mount != null) {
            double mountDist = endDistance(planned, target);
            // Riding is worth it if the route reaches the goal or ends over 4 blocks closer.
            // Example: the mount is 50 blocks away and the end is 47 away; 47 < 46 fails.
            boolean mountWorthIt = planned.reachedGoal() || mountDist < mount.position().distanceTo(target) - 4.0;
            if (!mountWorthIt && onMountDismount != null) {
                RoutePlanner.SearchState footSearch = RoutePlanner.beginSearch(rider.level(), rider, target,
                        PLAN_GOAL_RADIUS, modeRadius, DEFAULT_MAX_NODES, 0.0D, favoredGoals, false);
                if (footSearch == null) {
                    escalate();
                    return false;
                }
                if (!RoutePlanner.advanceSearch(footSearch, rider.level(), rider)) {
                    pendingPlan = new PendingPlan(footSearch, target, rider, null, 0.0D, modeRadius,
                            favoredGoals, allowPartial, true, onMountDismount, planned);
                    lastStartDeferred = true;
                    return false;
                }
                RoutePlanner.Result footRoute = footSearch.result();
                if (footRoute != null && footRoute.points().size() >= 2
                        && (footRoute.reachedGoal()
                        || endDistance(footRoute, target) < endDistance(planned, target) - 1.0)) {
                    onMountDismount.run();
                    return installPlannedRoute(footRoute, target, rider, rider, 0.0D, nowTick, allowPartial);
                }
            }
        }
        // Default outcome: install the plan for the body that was searched.
        return installPlannedRoute(planned, target, rider, planBody, planExtraHeight, nowTick, allowPartial);
    }

    /**
     * 把 {@link RoutePlanner.Result} 安装到 {@link PathNavigation}。
     * 含部分路径的取舍与重复部分路径的冷却。也供分步规划完成后复用。
     */
    private boolean installPlannedRoute(RoutePlanner.Result planned, Vec3 target, Mob rider, Mob mover,
                                        double extraHeight, int nowTick, boolean allowPartial) {
        // Cleared up front, because every outcome here is final, success or failure.
        lastStartDeferred = false;
        if (planned == null || planned.points().size() < 2) {
            escalate();
            return false;
        }
        // Rebased against the mover that will walk the route, with the same extra height used in
        // planning.
        RoutePlanner.Result rebased = rebaseResult(mover.level(), mover, extraHeight, planned);
        if (rebased == null) {
            escalate();
            return false;
        }
        planned = rebased;
        if (GeneralConfig.debugMovementLog) {
            BlockPos diagEnd = planned.points().get(planned.points().size() - 1);
            double endDist = Math.sqrt(diagEnd.distToCenterSqr(target.x, target.y, target.z));
            double moverDist = Math.sqrt(mover.position().distanceToSqr(target));
            // Diagnostics only: walkability of the mover's block and the target block, tested for
            // the rider with extraHeight; the outcome does not depend on them.
            boolean startOk = RoutePlanner.walkableFor(rider.level(), rider, extraHeight, mover.blockPosition());
            boolean goalOk = RoutePlanner.walkableFor(rider.level(), rider, extraHeight,
                    BlockPos.containing(target.x, target.y, target.z));
            Monster_conquest.LOGGER.info(
                    "[ROUTE-DIAG] t={} reached={} outcome={} visited={} points={} end={} endDist={} moverDist={} "
                            + "startWalkable={} goalWalkable={}",
                    nowTick, planned.reachedGoal(), planned.outcome(), planned.visitedNodes(),
                    planned.points().size(),
                    diagEnd.toShortString(),
                    String.format(Locale.ROOT, "%.2f", endDist),
                    String.format(Locale.ROOT, "%.2f", moverDist),
                    startOk, goalOk);
        }
        // 部分路径：末端须比当前位置更接近目标，除非是可用的渐进部分路径。
        if (!planned.reachedGoal()) {
            long worldVersion = RoutePlanner.worldVersion(mover.level());
            // Partial memory is compared only within one world version; a new version discards it.
            if (worldVersion != lastPartialWorldVersion) {
                lastPartialWorldVersion = worldVersion;
                lastPartialTarget = null;
                lastPartialEnd = null;
                partialRepeatCount = 0;
            }
            BlockPos lastPos = planned.points().get(planned.points().size() - 1);
            Vec3 partialEnd = new Vec3(lastPos.getX() + 0.5, lastPos.getY(), lastPos.getZ() + 0.5);
            // Squared, measured to the end block's centre, to match the squared mover distance
            // below.
            double endDist = lastPos.distToCenterSqr(target.x, target.y, target.z);
            // A partial is useful only when partials are allowed, the rider walks it itself, it
            // has at least 4 points, and it leads off the mover's current block.
            boolean usefulPartial = allowPartial && mover == rider && planned.points().size() >= 4 && !lastPos.equals(mover.blockPosition());
            boolean sameTarget = lastPartialTarget != null && lastPartialTarget.distanceToSqr(target) < GOAL_REACHED_SQR * 4.0;
            boolean sameEnd = lastPartialEnd != null && lastPartialEnd.distanceToSqr(partialEnd) < 1.0;
            // 4.0 means within 2 blocks of the remembered end.
            boolean alreadyAtPartial = lastPartialEnd != null
                    && mover.position().distanceToSqr(lastPartialEnd) < 4.0;
            // Same target, same end, and the mover is already standing there, so walking it again
            // gains nothing. The route is rejected and the backoff grows with each repeat.
            if (usefulPartial && sameTarget && sameEnd && alreadyAtPartial) {
                partialRepeatCount++;
                // The repeat floor grows 40 ticks per repeat up to 200; the third repeat gives
                // 120. escalate then runs on top of it.
                planBackoffTicks = Math.max(planBackoffTicks,
                        Math.min(MAX_PLAN_BACKOFF_TICKS, REPLAN_COOLDOWN_TICKS * 4 * partialRepeatCount));
                escalate();
                return false;
            }
            // A partial that is not useful must end at least 1 squared unit closer. With the mover
            // 20 blocks out (400), an end at 399.6 is rejected and one at 396 accepted.
            if (endDist > mover.position().distanceToSqr(target) - 1.0D && !usefulPartial) {
                if (GeneralConfig.debugMovementLog) {
                    Monster_conquest.LOGGER.info(
                            "[ROUTE-REJECT] t={} end={} endDistSq={} currentDistSq={} points={} mover=({},{},{})",
                            nowTick, lastPos.toShortString(), fmt(Math.sqrt(endDist)),
                            fmt(Math.sqrt(mover.position().distanceToSqr(target))),
                            planned.points().size(), fmt(mover.getX()), fmt(mover.getY()), fmt(mover.getZ()));
                }
                escalate();
                return false;
            }
            // The repeat count survives only while the same target and end recur.
            if (!sameTarget || !sameEnd) {
                partialRepeatCount = 0;
            }
            lastPartialTarget = target;
            lastPartialEnd = partialEnd;
            if (usefulPartial && GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info(
                        "[ROUTE-PARTIAL] t={} end={} points={} mover=({},{},{})",
                        nowTick, lastPos.toShortString(), planned.points().size(),
                        fmt(mover.getX()), fmt(mover.getY()), fmt(mover.getZ()));
            }
            // Accepted partials still raise hardLevel and set the backoff to 20 ticks, so the
            // search for the remainder is not immediate.
            hardLevel = Math.min(MAX_HARD_LEVEL, hardLevel + 1);
            planBackoffTicks = Math.max(REPLAN_COOLDOWN_TICKS, REPLAN_COOLDOWN_TICKS * 2);
        } else {
            // A complete route resets all failure state and restores the base backoff of 10 ticks.
            hardLevel = 0;
            planBackoffTicks = REPLAN_COOLDOWN_TICKS;
            lastPartialTarget = null;
            lastPartialEnd = null;
            partialRepeatCount = 0;
        }

        return installPath(planned.points(), target, mover, planned.reachedGoal(), nowTick);
    }

    private boolean installPath(List<BlockPos> points, Vec3 target, Mob mover, boolean reachesGoal, int nowTick) {
        // Guards split legs passed in directly, which skip the checks in installPlannedRoute.
        if (points.size() < 2) {
            escalate();
            return false;
        }

        // The vanilla Path is built from plain nodes all tagged WALKABLE. Its target is the block
        // containing the goal, and reachesGoal marks whether the list ends there.
        List<Node> nodes = new ArrayList<>(points.size());
        for (BlockPos point : points) {
            Node node = new Node(point.getX(), point.getY(), point.getZ());
            node.type = PathType.WALKABLE;
            nodes.add(node);
        }

        Path route = new Path(nodes, BlockPos.containing(target), reachesGoal);
        PathNavigation nav = mover.getNavigation();
        Path previousPath = nav.getPath();
        // sameAsPrevious and previousDone only feed the log below.
        boolean sameAsPrevious = previousPath != null && route.sameAs(previousPath);
        boolean previousDone = previousPath != null && previousPath.isDone();
        // Stopped first so the navigation drops any old path before taking the new one.
        nav.stop();
        boolean moveAccepted = nav.moveTo(route, 1.0D);
        if (GeneralConfig.debugMovementLog) {
            LivingEntity diagRider = mover.getFirstPassenger() instanceof LivingEntity passenger ? passenger : mover;
            Monster_conquest.LOGGER.info(
                    "[ROUTE-INSTALL] t={} accepted={} previousDone={} sameAsPrevious={} nodes={} navDone={} rider={} mover=({},{},{})",
                    nowTick, moveAccepted, previousDone, sameAsPrevious, nodes.size(), nav.isDone(),
                    diagRider.getUUID().toString().substring(0, 8),
                    fmt(mover.getX()), fmt(mover.getY()), fmt(mover.getZ()));
        }
        if (!moveAccepted) {
            escalate();
            return false;
        }

        // State is committed only after moveTo accepts the path; a refusal leaves the previous
        // fields as they were.
        this.path = route;
        this.goal = target;
        this.trackedMover = mover;
        this.pendingPlan = null;
        // Clearing nextLeg here means a caller that wants a second leg must set it after this
        // returns.
        this.nextLeg = null;
        this.lastStartDeferred = false;
        // Lifetime is max(1200, 12 per node) ticks from now.
        int ttl = Math.max(MIN_TTL_TICKS, nodes.size() * 12);
        this.expireTick = nowTick + ttl;
        this.blockedTicks = 0;
        this.routeReachesGoal = reachesGoal;
        this.routeWorldVersion = RoutePlanner.worldVersion(mover.level());

        return true;
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** 未走完即放弃路线：记录末端、提高退避并释放路线。 */
    private void abandonUnfinishedRoute(String reason, int nowTick) {
        // Read before release resets it, so the log shows it.
        boolean plannedReach = routeReachesGoal;
        // The end node becomes the remembered partial end, so a re-plan that returns the same dead
        // end while standing there is caught as a repeat.
        if (path != null && path.getNodeCount() > 0) {
            Node end = path.getNode(path.getNodeCount() - 1);
            lastPartialEnd = new Vec3(end.x + 0.5, end.y, end.z + 0.5);
        }
        escalate();
        release();
        if (GeneralConfig.debugMovementLog) {
            Monster_conquest.LOGGER.info(
                    "[ROUTE-END] t={} reason={} plannedReach={} backoff={} hardLevel={}",
                    nowTick, reason, plannedReach, planBackoffTicks, hardLevel);
        }
    }

    /**
     * 每 tick 调用。首段到达 goal 时安装 nextLeg；
     * 到达、超时、战斗中或卡住时结束跟随。
     *
     * @param mover       当前移动体
     * @param mobInCombat 为 true 时停止跟随
     * @return 是否仍处于寻路跟随中
     */
    public boolean tick(Mob mover, int nowTick, boolean mobInCombat) {
        // While a search is pending, the tick only advances it; route checks wait until a route is
        // installed.
        if (pendingPlan != null) {
            return tickPendingPlan(nowTick, mobInCombat);
        }
        if (path == null || goal == null) {
            return false;
        }
        // 世界版本变化后旧路线不可再用。
        if (routeWorldVersion != RoutePlanner.worldVersion(mover.level())) {
            // release does not stop navigation, so the mover is stopped here before the route is
            // abandoned.
            mover.getNavigation().stop();
            abandonUnfinishedRoute("world_changed", nowTick);
            return false;
        }

        double dx = mover.getX() - goal.x;
        double dz = mover.getZ() - goal.z;
        // Arrival needs a horizontal distance under 1.5 blocks and a height difference under 2.5
        // blocks.
        boolean horizontalArrived = dx * dx + dz * dz < GOAL_REACHED_SQR;
        boolean arrived = horizontalArrived && Math.abs(mover.getY() - goal.y) < 2.5;
        // Arriving with a leg queued installs that leg instead of ending.
        if (arrived && nextLeg != null) {
            mover.getNavigation().stop();
            return installNextLeg(nowTick);
        }
        if (arrived || mobInCombat || nowTick > expireTick) {
            // 仅在导航仍持有本类安装的路线时才停止。
            PathNavigation moverNav = mover.getNavigation();
            if (moverNav.getPath() == path) {
                moverNav.stop();
            }
            if (arrived) {
                // Arrival counts as success, so clear also drops the backoff and the partial
                // memory.
                clear();
            } else if (mobInCombat) {
                // 战斗只是暂停，不提高退避。
                release();
            } else {
                // Expiry counts as a failure and escalates.
                abandonUnfinishedRoute("expired", nowTick);
            }
            return false;
        }
        PathNavigation nav = mover.getNavigation();
        // The navigation either holds a different path, meaning other code replaced ours, or has
        // finished ours.
        if (nav.getPath() != path || nav.isDone()) {
            boolean sourceStillInstalled = nav.getPath() == path;
            if (sourceStillInstalled) {
                nav.stop();
            }
            if (sourceStillInstalled) {
                if (nextLeg != null) {
                    return installNextLeg(nowTick);
                }
                // Our path ran out without reaching arrival distance, so it is treated as an
                // unfinished route.
                abandonUnfinishedRoute("path_done", nowTick);
            } else {
                // A path was installed from elsewhere; ours is dropped without a penalty.
                release();
            }
            return false;
        }
        double nowY = mover.getY();
        boolean climbingProgress = false;
        if (AiNavUtil.isOnClimbable(mover)) {
            // 攀爬时只看竖向进展；竖向连续不动超过宽限后不再视为有进展。
            if (Double.isNaN(lastLadderY) || Math.abs(nowY - lastLadderY) > 0.005D) {
                climbStallTicks = 0;
            } else {
                climbStallTicks++;
            }
            // Example: after 40 ticks without vertical change on a ladder the grace ends, and
            // collisions count toward being blocked again.
            climbingProgress = climbStallTicks < CLIMB_GRACE_TICKS;
        } else {
            climbStallTicks = 0;
        }
        lastLadderY = nowY;
        // Progress is sampled only while pressing into something; any tick without a collision
        // resets all counters below.
        if (mover.horizontalCollision && !climbingProgress) {
            progressWindowTicks++;
            if (progressWindowTicks >= PROGRESS_SAMPLE_TICKS) {
                PathNavigation activeNav = mover.getNavigation();
                Path activePath = activeNav.getPath();
                int nodeIndex = activePath == null ? -1 : activePath.getNextNodeIndex();
                // The next node index grew since the last sample; the first sample compares
                // against -1.
                boolean nodeAdvanced = nodeIndex > progressLastNode;
                // Horizontal only: the Y used is the mover's own, so climbing or falling does not
                // count as travel.
                boolean enoughTravel = !Double.isNaN(progressLastX)
                        && Math.sqrt(mover.distanceToSqr(progressLastX, mover.getY(), progressLastZ)) >= PROGRESS_MIN_TRAVEL;
                if (nodeAdvanced || enoughTravel) {
                    blockedTicks = 0;
                } else {
                    // A failed sample adds its whole window, normally 10 ticks.
                    blockedTicks += progressWindowTicks;
                }
                progressLastX = mover.getX();
                progressLastZ = mover.getZ();
                progressLastNode = nodeIndex;
                progressWindowTicks = 0;
            }
            if (blockedTicks > BLOCKED_LIMIT_TICKS) {
                // release() 不会停止导航，这里需主动停止。
                mover.getNavigation().stop();
                abandonUnfinishedRoute("blocked", nowTick);
                return false;
            }
        } else {
            blockedTicks = 0;
            progressWindowTicks = 0;
            progressLastX = Double.NaN;
            progressLastZ = Double.NaN;
            progressLastNode = -1;
        }
        return true;
    }

    /**
     * 安装分段路线的下一段（必要时先下马）；骑手已失效时释放路线。
     */
    private boolean installNextLeg(int nowTick) {
        // Taken and cleared first, so the leg is installed at most once, even when installing
        // fails.
        NextLeg leg = nextLeg;
        nextLeg = null;
        if (leg == null) {
            return false;
        }
        // A removed or dead rider cannot walk the leg.
        if (leg.rider.isRemoved() || !leg.rider.isAlive()) {
            release();
            return false;
        }
        // Dismounts before installing the leg on the rider's own navigation.
        if (leg.onDismount != null) {
            leg.onDismount.run();
        }
        return installPath(leg.points, leg.target, leg.rider, leg.reachesGoal, nowTick);
    }

    /**
     * 分步规划期间每 tick 推进；搜索完成后安装路线。
     */
    private boolean tickPendingPlan(int nowTick, boolean mobInCombat) {
        PendingPlan pend = pendingPlan;
        if (pend == null) {
            return false;
        }
        // 进入战斗、骑手失效或已离开坐骑时丢弃规划。
        if (mobInCombat
                || pend.rider.isRemoved() || !pend.rider.isAlive()
                || (pend.mount != null && pend.rider.getVehicle() != pend.mount)) {
            // The plan is also dropped when the rider has left the mount it was made for, since
            // the search body no longer matches.
            pendingPlan = null;
            lastStartDeferred = false;
            return false;
        }
        // footPhase searches continue with the rider's body; otherwise with the mount if present.
        Mob mover = pend.footPhase ? pend.rider : (pend.mount != null ? pend.mount : pend.rider);
        if (!RoutePlanner.advanceSearch(pend.search, mover.level(), mover)) {
            // 仍在搜索，下一 tick 继续。
            lastStartDeferred = true;
            return false;
        }
        RoutePlanner.Result planned = pend.search.result();
        // A failed search is dropped and escalates.
        if (planned == null || planned.points().size() < 2) {
            pendingPlan = null;
            lastStartDeferred = false;
            escalate();
            return false;
        }
        if (pend.footPhase) {
            if (pend.mount != null) {
                // Cleared before installing, because installFootFirstRoute can fail before
                // installPath would clear it.
                pendingPlan = null;
                return installFootFirstRoute(planned, pend.target, pend.rider, pend.mount, pend.extraHeight,
                        nowTick, pend.allowPartial, pend.onDismount);
            }
            // 徒步结果须优于骑乘参考结果才下马。
            boolean better = pend.mountReference == null || planned.reachedGoal() || endDistance(planned, pend.target)
                    < endDistance(pend.mountReference, pend.target) - 1.0;
            // The foot result wins when there is no reference, when it reaches the goal, or when
            // it ends more than 1 block closer than the mounted reference. The pending plan ends
            // either way.
            pendingPlan = null;
            if (!better) {
                lastStartDeferred = false;
                escalate();
                return false;
            }
            if (pend.onDismount != null) {
                pend.onDismount.run();
            }
            return installPlannedRoute(
                    planned, pend.target, pend.rider, pend.rider, 0.0D, nowTick, pend.allowPartial);
        }
        if (pend.mount != null) {
            // Same progress rule as in start: reach the goal, or end more than 4 blocks closer
            // than the mount stands now.
            boolean mountedProgress = planned.reachedGoal() || endDistance(planned, pend.target)
                    < pend.mount.position().distanceTo(pend.target) - 4.0D;
            if (!mountedProgress && pend.onDismount != null) {
                RoutePlanner.SearchState footSearch = RoutePlanner.beginSearch(pend.rider.level(), pend.rider,
                        pend.target, PLAN_GOAL_RADIUS, pend.planRadius, DEFAULT_MAX_NODES, 0.0D, pend.favored, false);
                if (footSearch != null) {
                    if (!RoutePlanner.advanceSearch(footSearch, pend.rider.level(), pend.rider)) {
                        pendingPlan = new PendingPlan(footSearch, pend.target, pend.rider, null, 0.0D, pend.planRadius,
                                pend.favored, pend.allowPartial, true, pend.onDismount, planned);
                        lastStartDeferred = true;
                        return false;
                    }
                    RoutePlanner.Result footRoute = footSearch.result();
                    if (footRoute != null && footRoute.points().size() >= 2
                            && (footRoute.reachedGoal()
                            || endDistance(footRoute, pend.target) < endDistance(planned, pend.target) - 1.0)) {
                        pend.onDismount.run();
                        pendingPlan = null;
                        return installPlannedRoute(footRoute, pend.target, pend.rider, pend.rider, 0.0D, nowTick,
                                pend.allowPartial);
                    }
                }
            }
        }
        // Cleared before installing, because installPlannedRoute can fail early without clearing
        // it.
        pendingPlan = null;
        return installPlannedRoute(planned, pend.target, pend.rider, mover, pend.extraHeight, nowTick,
                pend.allowPartial);
    }
}
