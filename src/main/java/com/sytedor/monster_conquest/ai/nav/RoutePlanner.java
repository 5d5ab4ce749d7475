/*
 * Plans walking routes for a living entity over block cells with A* search, either in one
 * time-boxed call (plan) or incrementally across ticks (beginSearch, then advanceSearch until it
 * returns true, then SearchState.result). Both searches grow the frontier through expand, which
 * tests cells with walkable and charges step, drop, water, climb and favour costs; the route is
 * rebuilt from parent links and can be shortened by straight-line checks. All search time is
 * charged to one static nanosecond budget that is refunded per elapsed game tick, and a call that
 * finds the budget spent returns null and sets the flag read by wasLastCallDeferred. Finished
 * routes go into a static cache keyed by dimension, world version, start, goal and mover shape;
 * later requests take an exact hit, attach to a cached route passing beside the start, or join an
 * indexed route through a short connector search. noteWorldChanged bumps a dimension's version so
 * older entries stop matching and running searches are dropped.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class RoutePlanner {
    /**
     * The searches report REACHED when a visited cell lies within goalRadius of the goal, and
     * otherwise a PARTIAL value naming why they stopped; the incremental search never reports
     * PARTIAL_TIME_LIMIT because running out of time only pauses it.
     */
    public enum Outcome { REACHED, PARTIAL_NODE_LIMIT, PARTIAL_TIME_LIMIT, PARTIAL_FRONTIER_EMPTY, PARTIAL_RADIUS_LIMIT, NO_START, NO_ROUTE }
    /**
     * points runs from the start cell to the end cell, keeping only the kept corners when
     * smoothed; reachedGoal is true only for REACHED; visitedNodes counts expanded cells, plus the
     * connector search's count for joined routes.
     */
    public record Result(List<BlockPos> points, boolean reachedGoal, Outcome outcome, int visitedNodes) {}

    /**
     * Mover box built by clearanceOf: half the horizontal width to keep free, the total height to
     * keep free, and the distance from a cell's corner to the box centre on X and Z.
     */
    private record Clearance(double halfWidth, double height, double centerOffset) {}
    /**
     * The four straight neighbours come first, then the four diagonals; expand tries them in this
     * order.
     */
    private static final int[][] DIRECTIONS = { {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };
    /**
     * Vertical offsets tried per direction in this order: same level, up one, then down one, two
     * and three, so a one-block step up is taken before any drop.
     */
    private static final int[] STEP_LEVELS = { 0, 1, -1, -2, -3 };
    /**
     * Furthest fall handed to ClimbColumns.findSlideLanding.
     */
    private static final int SLIDE_LIMIT = 24;
    /**
     * Node cap for the one-shot search; planInternal also raises any request below 256 to 256.
     */
    private static final int MAX_NODES = 12000;
    /**
     * Time budget used by the plan overloads that take none.
     */
    private static final long TIME_BUDGET_NANOS = 4_000_000L;
    /**
     * Shared budget: once nanosUsed reaches this, new searches are deferred and incremental
     * searches pause; each elapsed tick refunds the same amount through NANOS_PER_TICK.
     */
    private static final long SEARCH_SLICE_NANOS = 5_000_000L;
    /**
     * Node cap for the incremental search.
     */
    private static final int SEARCH_NODE_LIMIT = 24_000;
    /**
     * Weight on h in the incremental search's queue order; above 1 it favours cells near the goal,
     * visiting fewer nodes at the price of routes that may cost more than the cheapest.
     * planInternal uses 1.0.
     */
    private static final double SEARCH_HEURISTIC_WEIGHT = 1.15D;
    /**
     * Cached routes older than this many ticks are pruned.
     */
    private static final int PATH_CACHE_TICKS = 80;
    /**
     * Once the cache holds more entries than this, the oldest are evicted.
     */
    private static final int PATH_CACHE_MAX_ENTRIES = 256;
    /**
     * Total anchors the reuse index holds over all routes; after that, further route points are
     * not indexed.
     */
    private static final int ROUTE_REUSE_MAX_ANCHORS = 32_768;
    /**
     * Per-route anchor cap, enforced by indexing every stride-th point.
     */
    private static final int ROUTE_REUSE_ANCHORS_PER_PATH = 1024;
    /**
     * Horizontal reach of the reuse scan around the start; with ROUTE_REUSE_SCAN_DY the scan
     * covers an 11 by 11 by 5 box.
     */
    private static final int ROUTE_REUSE_SCAN_RADIUS = 5;
    private static final int ROUTE_REUSE_SCAN_DY = 2;
    /**
     * Node cap for the connector search that links the start to a reused route.
     */
    private static final int ROUTE_REUSE_CONNECTOR_NODES = 512;
    /**
     * Time budget for that connector search.
     */
    private static final long ROUTE_REUSE_CONNECTOR_BUDGET_NANOS = 2_000_000L;

    /**
     * Visited cells closer than this to the start (centre distance, Y included) are never picked
     * as the end of a partial route.
     */
    private static final double MIN_PARTIAL_DISTANCE = 5.0D;
    /**
     * Each coefficient c ranks partial ends by h + g / c; a smaller c weighs the distance already
     * travelled more heavily.
     */
    private static final double[] BEST_COEFFICIENTS = { 1.5d, 4.0d };
    /**
     * Cost multiplier for stepping onto a favored cell; FAVOR_NEAR applies to its four horizontal
     * neighbours.
     */
    private static final double FAVOR_EXACT = 0.75D;
    private static final double FAVOR_NEAR  = 0.90D;
    /**
     * buildFavor stops taking more favored positions once its map holds this many cells.
     */
    private static final int    FAVOR_LIMIT = 2048;

    private RoutePlanner() {
    }

    /**
     * Plans with smoothing and the default 4 ms time budget.
     */
    public static @Nullable Result plan(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                        double maxRadius, int maxNodes, double extraHeight,
                                        @Nullable List<BlockPos> favored) {
        return plan(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, true, TIME_BUDGET_NANOS);
    }

    /**
     * Same as the full overload with the default 4 ms time budget.
     */
    public static @Nullable Result plan(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                        double maxRadius, int maxNodes, double extraHeight,
                                        @Nullable List<BlockPos> favored, boolean smooth) {
        return plan(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth, TIME_BUDGET_NANOS);
    }

    /**
     * Returns a cached or freshly planned route, or null when no start cell, no route or no budget
     * is available; wasLastCallDeferred separates the budget case from the others.
     */
    public static @Nullable Result plan(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                        double maxRadius, int maxNodes, double extraHeight,
                                        @Nullable List<BlockPos> favored, boolean smooth, long timeBudgetNanos) {
        // Refill the shared per-tick search budget for every tick that has passed.
        long nowTick = level.getGameTime();
        // Example: nanosUsed is 12 ms and two ticks have passed, so 10 ms is refunded and 2 ms
        // stays charged. On the first call budgetTick is Long.MIN_VALUE, the subtraction overflows
        // to a negative value and Math.max counts it as one tick.
        if (nowTick != budgetTick) {
            long elapsedTicks = Math.max(1L, nowTick - budgetTick);
            nanosUsed = Math.max(0L, nanosUsed - elapsedTicks * NANOS_PER_TICK);
            budgetTick = nowTick;
        }
        // The cache is consulted before the budget check, so a hit is returned even when the
        // budget is spent.
        Result cached = findCachedPath(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth);
        if (cached != null) {
            lastCallDeferred = false;
            return cached;
        }
        // A deferred call searches nothing and returns null; lastCallDeferred lets the caller
        // retry later instead of treating it as no route.
        if (nanosUsed >= SEARCH_SLICE_NANOS) {
            lastCallDeferred = true;
            return null;
        }
        lastCallDeferred = false;
        long budgetStartNanos = System.nanoTime();
        // A fresh map per call, because walk answers are keyed by position only and depend on this
        // mover's clearance and the blocks as they are now.
        Map<Long, Boolean> localWalkCache = new HashMap<>();
        Map<Long, Boolean> previousWalkCache = activeWalkCache;
        activeWalkCache = localWalkCache;
        try {
            Result result = planInternal(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth, timeBudgetNanos);
            // Partial routes are stored as well; only routes that reached the goal enter the reuse
            // index.
            storeCachedPath(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth, result);
            return result;
        } finally {
            // Restoring in finally keeps an enclosing caller's walk cache in place even if
            // planning throws, and the elapsed time is charged whether or not a route was found.
            activeWalkCache = previousWalkCache;
            nanosUsed += System.nanoTime() - budgetStartNanos;
        }
    }

    /**
     * Memo table read by walkable; while null every test goes to the world. Each search installs
     * its own map for its duration.
     */
    private static @Nullable Map<Long, Boolean> activeWalkCache = null;

    /**
     * Saved state of an incremental weighted A* run; its node map, closed set, open queue and walk
     * cache persist between calls to advanceSearch so each call resumes where the last stopped.
     */
    public static final class SearchState {
        private final BlockPos start;
        private final Vec3 goal;
        private final double goalRadiusSq;
        private final double maxRadiusSq;
        /**
         * Clamped to the range 256 to SEARCH_NODE_LIMIT by the constructor.
         */
        private final int nodeBudget;
        private final Clearance clearance;
        private final Map<BlockPos, Double> favor;
        private final boolean smooth;
        /**
         * Key taken when the search began; advanceSearch compares its world version to abandon
         * stale searches, and the finished result is cached under it.
         */
        private final @Nullable CacheKey cacheKey;
        /**
         * Best known node per cell; queue entries whose g exceeds the recorded g are stale and
         * skipped when polled.
         */
        private final Map<BlockPos, Node> nodes = new HashMap<>();
        private final Set<BlockPos> closed = new HashSet<>();
        private final PriorityQueue<Node> open =
                new PriorityQueue<>(Comparator.comparingDouble(n -> n.f(SEARCH_HEURISTIC_WEIGHT)));
        /**
         * Installed as activeWalkCache during each slice, so walk answers carry over from one
         * slice to the next.
         */
        private final Map<Long, Boolean> walkCache = new HashMap<>();
        private @Nullable Node reached;
        private @Nullable Node closest;
        private double closestH = Double.MAX_VALUE;
        private final Node[] bests = new Node[BEST_COEFFICIENTS.length];
        private final double[] bestScores = new double[BEST_COEFFICIENTS.length];
        private int visited;
        private boolean finished;
        private @Nullable Result result;

        private SearchState(BlockPos start, Vec3 goal, double goalRadius, double maxRadius, int nodeBudget,
                            Clearance clearance, Map<BlockPos, Double> favor, boolean smooth, @Nullable CacheKey cacheKey) {
            this.start = start;
            this.goal = goal;
            this.goalRadiusSq = goalRadius * goalRadius;
            this.maxRadiusSq = maxRadius * maxRadius;
            // Example: a request for 100 nodes becomes 256, one for 50000 becomes 24000.
            this.nodeBudget = Math.max(256, Math.min(nodeBudget, SEARCH_NODE_LIMIT));
            this.clearance = clearance;
            this.favor = favor;
            this.smooth = smooth;
            this.cacheKey = cacheKey;
            Arrays.fill(this.bestScores, Double.MAX_VALUE);

            // The start node has no parent, so reconstruct stops there.
            Node startNode = new Node(start, 0.0D, center(start).distanceTo(goal), null);
            this.nodes.put(start, startNode);
            this.open.add(startNode);
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * Null until finished, and stays null when no route was found or the search was abandoned.
         */
        public @Nullable Result result() {
            return this.result;
        }
    }

    /**
     * Sets up an incremental search, or returns null when neither the entity's cell nor any cell
     * within four blocks is walkable; on a cache hit the returned state is already finished and
     * holds the cached result.
     */
    public static @Nullable SearchState beginSearch(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                                    double maxRadius, int maxNodes, double extraHeight,
                                                    @Nullable List<BlockPos> favored, boolean smooth) {
        Result cached = findCachedPath(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth);
        Clearance clearance = clearanceOf(entity, extraHeight);
        BlockPos start = entity.blockPosition();
        // Tested with walkableUncached, so the check reads the current blocks even if a walk cache
        // is active.
        if (!walkableUncached(level, entity, clearance, start)) {
            start = findStartNear(level, entity, clearance, start);
            if (start == null) {
                return null;
            }
        }
        // The key records the current world version, which advanceSearch later checks.
        CacheKey key = cacheKey(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth);
        SearchState state = new SearchState(start, goal, goalRadius, maxRadius, Math.min(maxNodes, SEARCH_NODE_LIMIT),
                clearance, buildFavor(favored), smooth, key);
        if (cached != null) {
            state.finished = true;
            state.result = cached;
        }
        return state;
    }

    /**
     * Runs one time slice. Returns false when the slice or the shared budget ran out first, so the
     * caller must call again on a later tick; returns true once result() holds the final answer,
     * which may be null.
     */
    public static boolean advanceSearch(SearchState state, Level level, LivingEntity entity) {
        if (state.finished) {
            return true;
        }
        // A search started before the world changed is abandoned.
        if (state.cacheKey == null
                || state.cacheKey.worldVersion()
                != WORLD_VERSIONS.getOrDefault(level.dimension().location(), 0L)) {
            state.finished = true;
            state.result = null;
            return true;
        }
        long nowTick = level.getGameTime();
        // Same per-tick refund as in plan.
        if (nowTick != budgetTick) {
            long elapsedTicks = Math.max(1L, nowTick - budgetTick);
            nanosUsed = Math.max(0L, nanosUsed - elapsedTicks * NANOS_PER_TICK);
            budgetTick = nowTick;
        }
        // available is less than a full slice when other searches have already charged the budget
        // this tick.
        long available = SEARCH_SLICE_NANOS - nanosUsed;
        if (available <= 0L) {
            return false;
        }

        long budgetStartNanos = System.nanoTime();
        long deadline = budgetStartNanos + Math.min(SEARCH_SLICE_NANOS, available);
        Map<Long, Boolean> previousWalkCache = activeWalkCache;
        activeWalkCache = state.walkCache;
        try {
            while (!state.open.isEmpty() && state.visited < state.nodeBudget) {
                // The clock is read only when visited is a multiple of 32, keeping System.nanoTime
                // calls rare; returning false leaves every queue intact for the next call.
                if ((state.visited & 31) == 0 && System.nanoTime() > deadline) {
                    return false;
                }
                Node current = state.open.poll();
                // PriorityQueue has no decrease-key, so an improved cell is queued again and its
                // older, costlier entries are dropped here.
                Node known = state.nodes.get(current.pos);
                if (known == null || current.g > known.g + 1.0E-6D) {
                    continue;
                }
                // A cell may sit in the queue several times with equal g; only the first one
                // polled is expanded.
                if (!state.closed.add(current.pos)) {
                    continue;
                }
                ++state.visited;
                // Distances use the cell's feet-level centre; example: goalRadius 1.5 gives
                // goalRadiusSq 2.25, so a centre 1.4 blocks from the goal counts as reached.
                if (center(current.pos).distanceToSqr(state.goal) <= state.goalRadiusSq) {
                    state.reached = current;
                    break;
                }
                double distFromStart = center(current.pos).distanceTo(center(state.start));
                if (distFromStart >= MIN_PARTIAL_DISTANCE) {
                    // Tracks the qualifying cell with the smallest straight distance to the goal.
                    if (current.h < state.closestH) {
                        state.closestH = current.h;
                        state.closest = current;
                    }
                    for (int i = 0; i < BEST_COEFFICIENTS.length; ++i) {
                        // Example: h 10 and g 6 score 14 with c 1.5 and 11.5 with c 4.
                        double score = current.h + current.g / BEST_COEFFICIENTS[i];
                        if (score < state.bestScores[i]) {
                            state.bestScores[i] = score;
                            state.bests[i] = current;
                        }
                    }
                }
                expand(level, entity, state.clearance, current, state.goal, state.start, state.maxRadiusSq,
                        state.favor, state.nodes, state.closed, state.open);
            }

            // A reached goal always wins over any partial candidate.
            Node end = state.reached;
            Outcome outcome;
            if (end != null) {
                outcome = Outcome.REACHED;
            } else {
                // Without the goal, the end is the qualifying cell nearest the goal.
                end = state.closest;
                if (end == null) {
                    for (Node best : state.bests) {
                        if (best != null) {
                            end = best;
                            break;
                        }
                    }
                }
                // An empty frontier means every reachable cell within maxRadius was expanded;
                // otherwise the node budget stopped the loop.
                outcome = state.open.isEmpty()
                        ? RoutePlanner.Outcome.PARTIAL_FRONTIER_EMPTY : RoutePlanner.Outcome.PARTIAL_NODE_LIMIT;
            }
            state.finished = true;
            // No visited cell was far enough from the start to end a partial route.
            if (end == null) {
                state.result = null;
                return true;
            }
            List<BlockPos> raw = reconstruct(end);
            // A route of only the start cell gives the caller nowhere to move, so it counts as no
            // route.
            if (raw.size() < 2) {
                state.result = null;
                return true;
            }
            state.result = new Result(state.smooth ? smooth(level, entity, state.clearance, raw) : raw,
                    outcome == Outcome.REACHED, outcome, state.visited);
            // Cached under the key from beginSearch, whose start is where the entity stood when
            // the search began.
            cacheResult(level, state.cacheKey, state.result);
            return true;
        } finally {
            activeWalkCache = previousWalkCache;
            nanosUsed += System.nanoTime() - budgetStartNanos;
        }
    }

    /**
     * Search entry: g is the path cost from the start, h the straight distance from the cell's
     * feet-level centre to the goal, parent the predecessor that reconstruct follows.
     */
    private static final class Node {
        final BlockPos pos;
        final double g;
        final double h;
        final @Nullable Node parent;
        Node(BlockPos pos, double g, double h, @Nullable Node parent) {
            this.pos = pos;
            this.g = g;
            this.h = h;
            this.parent = parent;
        }
        /**
         * Example: g 4 and h 10 give f 15.5 at weight 1.15 and 14 at weight 1.0.
         */
        double f(double weight) {
            return this.g + this.h * weight;
        }
    }

    /**
     * Cache identity: start and goal as packed block positions and the clearance values as raw
     * double bits, so equality is exact. The favored list is not part of the key.
     */
    private record CacheKey(
            ResourceLocation dimension,
            long worldVersion,
            long start,
            long goal,
            long widthBits,
            long heightBits,
            long centerBits,
            double goalRadius,
            double maxRadius,
            int maxNodes,
            boolean smooth
    ) {}

    /**
     * createdTick is the game time at storage and drives age pruning and size eviction.
     */
    private record CachedPath(CacheKey key, Result result, long createdTick) {}
    /**
     * One indexed point of a cached route: the route and the position of that point in its list.
     */
    private record RouteAnchor(CachedPath path, int nodeIndex) {}
    /**
     * Best join candidate found by RouteReuseIndex.find, with its squared distance to the start.
     */
    private record ReuseChoice(CachedPath path, int nodeIndex, double distanceSq) {}

    /**
     * Maps packed block positions to the cached routes passing through them, so a mover near any
     * point of a finished route can join it.
     */
    private static final class RouteReuseIndex {
        private final Map<Long, List<RouteAnchor>> anchorsByNode = new HashMap<>();
        /**
         * Identity map, so removal finds exactly the buckets one stored object was added to, even
         * if another CachedPath is equal to it.
         */
        private final Map<CachedPath, List<Long>> keysByPath = new IdentityHashMap<>();
        /**
         * Anchors currently held across all routes, checked against ROUTE_REUSE_MAX_ANCHORS.
         */
        private int anchorCount;

        private void clear() {
            this.anchorsByNode.clear();
            this.keysByPath.clear();
            this.anchorCount = 0;
        }

        private void add(CachedPath path) {
            // Partial routes are never indexed, so joining always ends at the goal.
            if (path == null || !path.result().reachedGoal()) {
                return;
            }
            List<BlockPos> points = path.result().points();
            // A path already in keysByPath is not indexed twice.
            if (points.size() < 2 || this.keysByPath.containsKey(path)) {
                return;
            }
            // Example: 2500 points give stride (2500 + 1023) / 1024 = 3, indexing points 0, 3, 6
            // and so on, 834 anchors in all.
            int stride = Math.max(1, (points.size() + ROUTE_REUSE_ANCHORS_PER_PATH - 1) / ROUTE_REUSE_ANCHORS_PER_PATH);
            List<Long> indexedKeys = new ArrayList<>();
            // The global cap can stop a route partway, leaving only its earlier points indexed.
            for (int i = 0; i < points.size() && this.anchorCount < ROUTE_REUSE_MAX_ANCHORS; i += stride) {
                long key = points.get(i).asLong();
                this.anchorsByNode
                        .computeIfAbsent(key, ignored -> new ArrayList<>(2))
                        .add(new RouteAnchor(path, i));
                indexedKeys.add(key);
                ++this.anchorCount;
            }
            // Paths that added no anchor stay out of keysByPath, so remove ignores them.
            if (!indexedKeys.isEmpty()) {
                this.keysByPath.put(path, indexedKeys);
            }
        }

        private void remove(CachedPath path) {
            // Unknown paths have nothing indexed and return at once.
            List<Long> indexedKeys = this.keysByPath.remove(path);
            if (indexedKeys == null) {
                return;
            }
            for (long key : indexedKeys) {
                List<RouteAnchor> anchors = this.anchorsByNode.get(key);
                if (anchors == null) {
                    continue;
                }
                int before = anchors.size();
                // Matches by identity so only this stored object's anchors go.
                anchors.removeIf(anchor -> anchor.path() == path);
                // Keeps anchorCount equal to the anchors actually held.
                this.anchorCount -= before - anchors.size();
                if (anchors.isEmpty()) {
                    this.anchorsByNode.remove(key);
                }
            }
        }

        // Picks the indexed route node nearest to the start that is not farther from the goal than the start.
        private @Nullable ReuseChoice find(CacheKey lookup, BlockPos start) {
            // The lookup's goal is the packed target cell from cacheKey.
            BlockPos target = BlockPos.of(lookup.goal());
            double startToTarget = start.distSqr(target);
            ReuseChoice best = null;
            int baseX = start.getX();
            int baseY = start.getY();
            int baseZ = start.getZ();
            for (int dx = -ROUTE_REUSE_SCAN_RADIUS; dx <= ROUTE_REUSE_SCAN_RADIUS; ++dx) {
                for (int dz = -ROUTE_REUSE_SCAN_RADIUS; dz <= ROUTE_REUSE_SCAN_RADIUS; ++dz) {
                    for (int dy = -ROUTE_REUSE_SCAN_DY; dy <= ROUTE_REUSE_SCAN_DY; ++dy) {
                        long key = BlockPos.asLong(baseX + dx, baseY + dy, baseZ + dz);
                        List<RouteAnchor> anchors = this.anchorsByNode.get(key);
                        if (anchors == null) {
                            continue;
                        }
                        for (RouteAnchor anchor : anchors) {
                            CachedPath path = anchor.path();
                            // Anchors from routes to another goal, mover shape, dimension or world
                            // version are ignored.
                            if (!sameRoute(path.key(), lookup)) {
                                continue;
                            }
                            List<BlockPos> points = path.result().points();
                            if (anchor.nodeIndex() < 0 || anchor.nodeIndex() >= points.size()) {
                                continue;
                            }
                            BlockPos node = points.get(anchor.nodeIndex());
                            // The +1 slack on squared distance admits nodes about as far from the
                            // goal as the start; nodes farther away would send the mover
                            // backwards.
                            if (node.distSqr(target) > startToTarget + 1.0D) {
                                continue;
                            }
                            double distanceSq = node.distSqr(start);
                            // Ties in distance go to the later route index, which leaves less of
                            // the route to walk.
                            if (best == null || distanceSq < best.distanceSq()
                                    || distanceSq == best.distanceSq()
                                    && anchor.nodeIndex() > best.nodeIndex()) {
                                best = new ReuseChoice(path, anchor.nodeIndex(), distanceSq);
                            }
                        }
                    }
                }
            }
            return best;
        }
    }

    /**
     * All static state below is shared by every caller and every dimension.
     */
    private static final Map<CacheKey, CachedPath> PATH_CACHE = new HashMap<>();
    private static final RouteReuseIndex ROUTE_REUSE_INDEX = new RouteReuseIndex();
    /**
     * Per-dimension counter; a dimension never noted reads as version 0.
     */
    private static final Map<ResourceLocation, Long> WORLD_VERSIONS = new HashMap<>();
    /**
     * Last game time seen by the cache; a later call with a smaller time clears the whole cache.
     */
    private static long pathCacheTick = Long.MIN_VALUE;

    /**
     * Equal to a full slice, so one elapsed tick refunds one slice of search time.
     */
    private static final long NANOS_PER_TICK = SEARCH_SLICE_NANOS;
    private static long budgetTick = Long.MIN_VALUE;
    private static long nanosUsed = 0L;
    private static boolean lastCallDeferred = false;

    /**
     * True when the latest plan call returned null only because the shared budget was spent.
     */
    public static boolean wasLastCallDeferred() { return lastCallDeferred; }

    /**
     * Bumping the version makes existing keys for the dimension miss new lookups and makes
     * advanceSearch drop searches begun earlier; old entries stay until pruned by age or size. A
     * null dimension is ignored.
     */
    public static void noteWorldChanged(ResourceLocation dimension) {
        if (dimension != null) {
            WORLD_VERSIONS.merge(dimension, 1L, Long::sum);
        }
    }

    /**
     * The same value cacheKey stores, so callers can compare it with one seen earlier.
     */
    public static long worldVersion(Level level) {
        return WORLD_VERSIONS.getOrDefault(level.dimension().location(), 0L);
    }

    /**
     * Resets every cache, the world versions and the time budget to their initial state.
     */
    public static void clearCaches() {
        PATH_CACHE.clear();
        ROUTE_REUSE_INDEX.clear();
        activeWalkCache = null;
        WORLD_VERSIONS.clear();
        pathCacheTick = Long.MIN_VALUE;
        budgetTick = Long.MIN_VALUE;
        nanosUsed = 0L;
        lastCallDeferred = false;
    }

    /**
     * Example: width 0.6 gives halfWidth 0.35 and centerOffset (int)1.6 * 0.5 = 0.5, the cell
     * centre; width 1.4 gives halfWidth 0.75 and centerOffset (int)2.4 * 0.5 = 1.0, centring the
     * box on a cell corner so it spans two cells on each axis.
     */
    private static Clearance clearanceOf(LivingEntity entity, double extraHeight) {
        return new Clearance(
                entity.getBbWidth() * 0.5 + 0.05,
                entity.getBbHeight() + extraHeight + 0.05,
                (int)(entity.getBbWidth() + 1.0F) * 0.5
        );
    }

    /**
     * Builds the key from the entity's current block and the block containing the goal;
     * extraHeight takes part only through the clearance height, and favored is not used.
     */
    private static CacheKey cacheKey(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                     double maxRadius, int maxNodes, double extraHeight,
                                     @Nullable List<BlockPos> favored, boolean smooth) {
        Clearance clearance = clearanceOf(entity, extraHeight);
        BlockPos start = entity.blockPosition();
        BlockPos target = BlockPos.containing(goal.x, goal.y, goal.z);
        ResourceLocation dimension = level.dimension().location();
        return new CacheKey(
                dimension,
                WORLD_VERSIONS.getOrDefault(dimension, 0L),
                start.asLong(),
                target.asLong(),
                Double.doubleToLongBits(clearance.halfWidth()),
                Double.doubleToLongBits(clearance.height()),
                Double.doubleToLongBits(clearance.centerOffset()),
                goalRadius,
                maxRadius,
                maxNodes,
                smooth
        );
    }

    // Same destination and mover shape, regardless of start, radius and node budget.
    private static boolean sameRoute(CacheKey a, CacheKey b) {
        return a.dimension().equals(b.dimension())
                && a.worldVersion() == b.worldVersion()
                && a.goal() == b.goal()
                && a.widthBits() == b.widthBits()
                && a.heightBits() == b.heightBits()
                && a.centerBits() == b.centerBits()
                && Double.compare(a.goalRadius(), b.goalRadius()) == 0
                && a.smooth() == b.smooth();
    }

    /**
     * Tries three ways to reuse a stored route in order of cost: an exact key hit starting at the
     * current cell, attaching to a same-route entry that passes beside the start, and joining an
     * indexed route through a short connector search.
     */
    private static @Nullable Result findCachedPath(Level level, LivingEntity entity, Vec3 goal,
                                                   double goalRadius, double maxRadius, int maxNodes,
                                                   double extraHeight, @Nullable List<BlockPos> favored,
                                                   boolean smooth) {
        long now = level.getGameTime();
        // Game time lower than the last call's clears the cache before anything is compared.
        if (now < pathCacheTick) {
            PATH_CACHE.clear();
            ROUTE_REUSE_INDEX.clear();
        }
        pathCacheTick = now;
        // Pruning before lookup keeps expired entries from ever being returned.
        prunePathCache(now);
        if (PATH_CACHE.isEmpty()) {
            return null;
        }

        BlockPos start = entity.blockPosition();
        // A start that is not walkable now never uses the cache, leaving findStartNear to the
        // planners.
        if (!walkableFor(level, entity, extraHeight, start)) {
            return null;
        }
        CacheKey lookup = cacheKey(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth);
        CachedPath exact = PATH_CACHE.get(lookup);
        // An exact entry must also begin at the current cell, since a cached route may start at a
        // cell chosen by findStartNear.
        if (exact != null
                && exact.result().points().size() >= 2
                && exact.result().points().get(0).equals(start)) {
            logCacheHit("exact", start, lookup.goal(), exact.result().points().size());
            return exact.result();
        }
        // Iteration follows HashMap order, so when several routes could attach, whichever comes
        // first wins.
        for (CachedPath cached : PATH_CACHE.values()) {
            if (!sameRoute(cached.key(), lookup)) {
                continue;
            }
            Result attached = attachToCachedPath(level, entity, extraHeight, start, cached.result());
            if (attached != null) {
                logCacheHit("attach", start, lookup.goal(), attached.points().size());
                return attached;
            }
        }
        Result joined = reuseIndexedPath(level, entity, lookup, start, extraHeight);
        if (joined != null) {
            logCacheHit("join", start, lookup.goal(), joined.points().size());
            return joined;
        }
        return null;
    }

    private static @Nullable Result attachToCachedPath(Level level, LivingEntity entity, double extraHeight,
                                                       BlockPos start, Result cached) {
        List<BlockPos> points = cached.points();
        int attachIndex = -1;
        // The scan runs from the route's first point, so the earliest matching point, the one
        // leaving the most route to follow, is taken.
        for (int i = 0; i < points.size(); ++i) {
            BlockPos node = points.get(i);
            if (node.equals(start)) {
                attachIndex = i;
                break;
            }
            int dx = Math.abs(node.getX() - start.getX());
            int dz = Math.abs(node.getZ() - start.getZ());
            int dy = Math.abs(node.getY() - start.getY());
            // Only the four straight neighbours at up to one block of height difference count;
            // example: start (10, 64, 5) attaches to a walkable node at (11, 65, 5).
            if (dx + dz == 1 && dy <= 1 && walkableFor(level, entity, extraHeight, node)) {
                attachIndex = i;
                break;
            }
        }
        if (attachIndex < 0) {
            return null;
        }
        // The route already starts at the current cell and is returned unchanged.
        if (attachIndex == 0 && points.get(0).equals(start)) {
            return cached;
        }
        List<BlockPos> attached = new ArrayList<>(points.size() - attachIndex + 1);
        attached.add(start);
        for (int i = attachIndex; i < points.size(); ++i) {
            attached.add(points.get(i));
        }
        return new Result(attached, cached.reachedGoal(), cached.outcome(), cached.visitedNodes());
    }

    private static @Nullable Result reuseIndexedPath(Level level, LivingEntity entity, CacheKey lookup,
                                                     BlockPos start, double extraHeight) {
        ReuseChoice choice = ROUTE_REUSE_INDEX.find(lookup, start);
        if (choice == null) {
            return null;
        }
        List<BlockPos> route = choice.path().result().points();
        if (choice.nodeIndex() < 0 || choice.nodeIndex() >= route.size()) {
            return null;
        }

        BlockPos joinNode = route.get(choice.nodeIndex());
        // The join node must still be walkable for this mover now.
        if (!walkableFor(level, entity, extraHeight, joinNode)) {
            return null;
        }
        int connectorVisited = 0;
        List<BlockPos> prefix;
        long started = System.nanoTime();
        // Standing on the join node already needs no prefix.
        if (start.equals(joinNode)) {
            prefix = List.of(start);
        } else if (straightWalkable(level, entity, clearanceOf(entity, extraHeight), start, joinNode)) {
            prefix = List.of(start, joinNode);
        } else {
            // The connector search is skipped once the shared budget is spent.
            if (nanosUsed >= SEARCH_SLICE_NANOS) {
                return null;
            }
            // Short local search from the start to the join node of the cached route.
            double distance = Math.sqrt(start.distSqr(joinNode));
            // Example: a join node 10 blocks away gives a search radius of 14; results are kept
            // between 8 and 24.
            double connectorRadius = Math.min(24.0D, Math.max(8.0D, distance + 4.0D));
            // A goal radius of 0.35 around the join node's centre accepts only that cell, since
            // every other cell's centre lies at least one block away.
            Result connector = planInternal(level, entity, center(joinNode), 0.35D,
                    connectorRadius, ROUTE_REUSE_CONNECTOR_NODES, extraHeight, null, false,
                    ROUTE_REUSE_CONNECTOR_BUDGET_NANOS);
            if (connector == null || !connector.reachedGoal() || connector.points().isEmpty()) {
                return null;
            }
            prefix = connector.points();
            connectorVisited = connector.visitedNodes();
        }
        // Time spent here, including the connector search, is charged to the shared budget.
        nanosUsed += System.nanoTime() - started;
        // The tail is appended from the point after the join node, so the prefix has to end
        // exactly on it.
        if (prefix.isEmpty() || !prefix.get(prefix.size() - 1).equals(joinNode)) {
            return null;
        }

        // The join node is skipped in the tail because the prefix already ends with it.
        int tailStart = choice.nodeIndex() + 1;
        List<BlockPos> joined = new ArrayList<>(prefix.size() + route.size() - tailStart);
        joined.addAll(prefix);
        for (int i = tailStart; i < route.size(); ++i) {
            joined.add(route.get(i));
        }
        if (joined.size() < 2) {
            return null;
        }
        // Outcome and reachedGoal are copied from the reused route, which the index only holds
        // when it reached the goal.
        Result base = choice.path().result();
        return new Result(joined, base.reachedGoal(), base.outcome(),
                base.visitedNodes() + connectorVisited);
    }

    /**
     * The key is built from the entity's current cell, so it matches later lookups from the same
     * cell.
     */
    private static void storeCachedPath(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                        double maxRadius, int maxNodes, double extraHeight,
                                        @Nullable List<BlockPos> favored, boolean smooth,
                                        @Nullable Result result) {
        if (result == null || result.points().size() < 2) {
            return;
        }
        CacheKey key = cacheKey(level, entity, goal, goalRadius, maxRadius, maxNodes, extraHeight, favored, smooth);
        cacheResult(level, key, result);
    }

    /**
     * Stores a route of at least two points under key and keeps the reuse index in step with the
     * cache.
     */
    private static void cacheResult(Level level, @Nullable CacheKey key, @Nullable Result result) {
        if (key == null || result == null || result.points().size() < 2) {
            return;
        }
        long now = level.getGameTime();
        // Same rule as findCachedPath: time going backwards clears everything first.
        if (now < pathCacheTick) {
            PATH_CACHE.clear();
            ROUTE_REUSE_INDEX.clear();
        }
        pathCacheTick = now;
        CachedPath path = new CachedPath(key, result, now);
        // Replacing an entry under the same key removes the old route's anchors before the new
        // route is indexed.
        CachedPath previous = PATH_CACHE.put(key, path);
        if (previous != null) {
            ROUTE_REUSE_INDEX.remove(previous);
        }
        ROUTE_REUSE_INDEX.add(path);
        prunePathCache(now);
    }

    /**
     * Removes entries by age first, then evicts the oldest until the size cap holds, removing
     * their anchors each time.
     */
    private static void prunePathCache(long now) {
        Iterator<Map.Entry<CacheKey, CachedPath>> iterator = PATH_CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            CachedPath path = iterator.next().getValue();
            // Example: a route stored at tick 100 is dropped at tick 181, since 81 exceeds 80;
            // entries stamped later than now are dropped too.
            if (now - path.createdTick() > PATH_CACHE_TICKS || now < path.createdTick()) {
                iterator.remove();
                ROUTE_REUSE_INDEX.remove(path);
            }
        }
        if (PATH_CACHE.size() <= PATH_CACHE_MAX_ENTRIES) {
            return;
        }
        // Evict the oldest entries beyond the size cap.
        List<CacheKey> keys = new ArrayList<>(PATH_CACHE.keySet());
        // Sorted by createdTick, oldest first, so the evicted ones are the longest stored.
        keys.sort(Comparator.comparingLong(key -> PATH_CACHE.get(key).createdTick()));
        // Example: 260 entries after age pruning evict the 4 oldest.
        int remove = PATH_CACHE.size() - PATH_CACHE_MAX_ENTRIES;
        for (int i = 0; i < remove; ++i) {
            CachedPath removed = PATH_CACHE.remove(keys.get(i));
            if (removed != null) {
                ROUTE_REUSE_INDEX.remove(removed);
            }
        }
    }

    /**
     * Writes nothing unless GeneralConfig.debugMovementLog is set.
     */
    private static void logCacheHit(String type, BlockPos start, long goal, int points) {
        if (!GeneralConfig.debugMovementLog) return;
        Monster_conquest.LOGGER.info(
                "[ROUTE-CACHE] type={} start={} goal={} points={}",
                type, start.toShortString(), BlockPos.of(goal).toShortString(), points);
    }

    /**
     * Always reads the world directly, ignoring any active walk cache.
     */
    public static boolean walkableFor(Level level, LivingEntity mover, double extraHeight, BlockPos pos) {
        return walkableUncached(level, mover, clearanceOf(mover, extraHeight), pos);
    }

    /**
     * Attaches the entity's current cell to an existing result by the same rules as cache
     * attachment; returns null for a null or empty result or when no point of the route is usable.
     */
    public static @Nullable Result attachToResult(Level level, LivingEntity entity, double extraHeight, Result result) {
        if (result == null || result.points().isEmpty()) {
            return null;
        }
        return attachToCachedPath(level, entity, extraHeight, entity.blockPosition(), result);
    }

    /**
     * One-shot plain A* (heuristic weight 1.0) bounded by node count and a wall-clock deadline.
     */
    private static @Nullable Result planInternal(Level level, LivingEntity entity, Vec3 goal, double goalRadius,
                                        double maxRadius, int maxNodes, double extraHeight,
                                        @Nullable List<BlockPos> favored, boolean smooth, long timeBudgetNanos) {
        Clearance clearance = clearanceOf(entity, extraHeight);
        BlockPos start = entity.blockPosition();
        // Uses walkable, so the start test goes through the walk cache active for this call, if
        // any.
        if (!walkable(level, entity, clearance, start)) {
            start = findStartNear(level, entity, clearance, start);
            if (start == null) {
                return null;
            }
        }

        Map<BlockPos, Double> favor = buildFavor(favored);

        double goalRadiusSq = goalRadius * goalRadius;
        // Example: a request of 20000 nodes is capped at 12000.
        int nodeBudget = Math.max(256, Math.min(maxNodes, MAX_NODES));
        long deadline = System.nanoTime() + timeBudgetNanos;
        double maxRadiusSq = maxRadius * maxRadius;
        Map<BlockPos, Node> nodes = new HashMap<>();
        Set<BlockPos> closed = new HashSet<>();
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(node -> node.f(1.0)));
        Node startNode = new Node(start, 0.0, center(start).distanceTo(goal), null);
        nodes.put(start, startNode);
        open.add(startNode);

        Node reached = null;
        Node closest = null;
        double closestH = Double.MAX_VALUE;

        Node[] bests = new Node[BEST_COEFFICIENTS.length];
        double[] bestScores = new double[BEST_COEFFICIENTS.length];
        Arrays.fill(bestScores, Double.MAX_VALUE);

        int visited = 0;
        boolean timeLimitHit = false;
        while (!open.isEmpty() && visited < nodeBudget) {
            // The clock is read when visited is a multiple of 64; reaching the deadline ends the
            // search with the best partial end so far.
            if ((visited & 63) == 0 && System.nanoTime() > deadline) {
                timeLimitHit = true;
                break;
            }
            Node current = open.poll();
            Node known = nodes.get(current.pos);
            if (known == null || current.g > known.g + 1.0E-6D) {
                continue;
            }
            if (!closed.add(current.pos)) {
                continue;
            }
            ++visited;

            if (center(current.pos).distanceToSqr(goal) <= goalRadiusSq) {
                reached = current;
                break;
            }

            // Candidates for a partial route must lie some distance away from the start.
            double distFromStart = center(current.pos).distanceTo(center(start));
            if (distFromStart >= MIN_PARTIAL_DISTANCE) {
                if (current.h < closestH) {
                    closestH = current.h;
                    closest = current;
                }
                for (int i = 0; i < BEST_COEFFICIENTS.length; ++i) {
                    double score = current.h + current.g / BEST_COEFFICIENTS[i];
                    if (score < bestScores[i]) {
                        bestScores[i] = score;
                        bests[i] = current;
                    }
                }
            }

            expand(level, entity, clearance, current, goal, start, maxRadiusSq, favor, nodes, closed, open);
        }

        Node end = reached;
        if (end == null) {
            // The partial end is the qualifying cell nearest the goal; the bests fallback is
            // consulted only when there is none.
            end = closest;
            if (end == null) {
                for (Node best : bests) {
                    if (best != null) {
                        end = best;
                        break;
                    }
                }
            }
        }
        if (end == null) {
            return null;
        }
        List<BlockPos> raw = reconstruct(end);
        if (raw.size() < 2) {
            return null;
        }
        Outcome outcome;
        // Precedence matters: hitting the time limit on the same pass as the node limit still
        // reports the time limit.
        if (reached != null)             outcome = Outcome.REACHED;
        else if (timeLimitHit)           outcome = Outcome.PARTIAL_TIME_LIMIT;
        else if (visited >= nodeBudget)  outcome = Outcome.PARTIAL_NODE_LIMIT;
        else                             outcome = Outcome.PARTIAL_FRONTIER_EMPTY;
        return new Result(smooth ? smooth(level, entity, clearance, raw) : raw, reached != null, outcome, visited);
    }

    // Cost multipliers for favoured cells and their horizontal neighbours.
    private static Map<BlockPos, Double> buildFavor(@Nullable List<BlockPos> favored) {
        // An empty immutable map means no cell gets a discount.
        if (favored == null || favored.isEmpty()) {
            return Map.of();
        }
        Map<BlockPos, Double> favor = new HashMap<>();
        for (BlockPos pos : favored) {
            // putIfAbsent keeps the first multiplier assigned to a cell, so a favored cell already
            // added as a neighbour of an earlier position keeps 0.90.
            favor.putIfAbsent(pos, FAVOR_EXACT);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                favor.putIfAbsent(pos.relative(dir), FAVOR_NEAR);
            }
            // Checked after each position, which can add up to five cells, so the map may end a
            // few cells above the limit.
            if (favor.size() >= FAVOR_LIMIT) {
                break;
            }
        }
        return favor;
    }

    private static void expand(Level level, LivingEntity entity, Clearance clearance, Node current, Vec3 goal,
                               BlockPos start, double maxRadiusSq, Map<BlockPos, Double> favor,
                               Map<BlockPos, Node> nodes, Set<BlockPos> closed, PriorityQueue<Node> open) {
        // Cells that ClimbColumns.isClimbCell accepts also link straight up and down, in addition
        // to the normal moves below.
        if (ClimbColumns.isClimbCell(level, current.pos)) {
            int clearanceHeight = Mth.ceil(clearance.height());
            for (int dy : new int[]{ 1, -1 }) {
                BlockPos next = current.pos.above(dy);
                if (!ClimbColumns.isClimbCell(level, next) || !walkable(level, entity, clearance, next)) {
                    continue;
                }
                // Climbing one cell up costs 1.0 and one cell down 0.9, before favour multipliers.
                relaxNext(next, current, dy > 0 ? 1.0D : 0.9D, goal, favor, start, maxRadiusSq, nodes, open);
            }
            // A walkable landing returned by findSlideLanding is reached in one move costing 1.2.
            BlockPos landing = ClimbColumns.findSlideLanding(level, current.pos, clearanceHeight, SLIDE_LIMIT);
            if (landing != null && walkable(level, entity, clearance, landing)) {
                relaxNext(landing, current, 1.2D, goal, favor, start, maxRadiusSq, nodes, open);
            }
        }
        for (int[] dir : DIRECTIONS) {
            int nx = current.pos.getX() + dir[0];
            int nz = current.pos.getZ() + dir[1];
            boolean diagonal = dir[0] != 0 && dir[1] != 0;
            // Only the first step level that yields an improved node is taken per direction.
            for (int dy : STEP_LEVELS) {
                BlockPos next = new BlockPos(nx, current.pos.getY() + dy, nz);
                // Closed cells already hold their final cost and are not revisited.
                if (!walkable(level, entity, clearance, next) || closed.contains(next)) continue;
                double dx = next.getX() - start.getX();
                double dz = next.getZ() - start.getZ();
                // The radius limit is horizontal distance from the start; height is not counted.
                if (dx * dx + dz * dz > maxRadiusSq) continue;
                // A diagonal needs both straight side cells walkable at the target height, so a
                // route never cuts the corner of a wall.
                if (diagonal) {
                    BlockPos sideX = new BlockPos(nx, next.getY(), current.pos.getZ());
                    BlockPos sideZ = new BlockPos(current.pos.getX(), next.getY(), nz);
                    if (!walkable(level, entity, clearance, sideX) || !walkable(level, entity, clearance, sideZ)) {
                        continue;
                    }
                }
                // Example: a diagonal drop of two blocks into water on a favored cell costs (1.414
                // + 0.5 + 0.8) * 0.75, about 2.04.
                double cost = diagonal ? 1.414D : 1.0D;
                cost += dy > 0 ? dy * 0.80D : -dy * 0.25D;
                if (isWater(level, next)) cost += 0.80D;
                Double fav = favor.get(next);
                if (fav != null) cost *= fav;
                double g = current.g + cost;
                Node known = nodes.get(next);
                if (known != null && g >= known.g - 1.0E-6D) continue;
                // h is the straight distance from the new cell's feet-level centre to the goal.
                double h = center(next).distanceTo(goal);
                Node node = new Node(next, g, h, current);
                nodes.put(next, node);
                open.add(node);
                break;
            }
        }
    }

    /**
     * Applies the same radius, favour and improvement rules as expand's direction loop to one
     * given move; walkability is checked by the callers.
     */
    private static void relaxNext(BlockPos next, Node current, double baseCost, Vec3 goal,
                                  Map<BlockPos, Double> favor, BlockPos start, double maxRadiusSq,
                                  Map<BlockPos, Node> nodes, PriorityQueue<Node> open) {
        double dx = next.getX() - start.getX();
        double dz = next.getZ() - start.getZ();
        if (dx * dx + dz * dz > maxRadiusSq) return;
        double cost = baseCost;
        Double fav = favor.get(next);
        if (fav != null) cost *= fav;
        double g = current.g + cost;
        Node known = nodes.get(next);
        if (known != null && g >= known.g - 1.0E-6D) return;
        Node node = new Node(next, g, center(next).distanceTo(goal), current);
        nodes.put(next, node);
        open.add(node);
    }

    /**
     * Follows parent links back to the start, then reverses so the list runs start to end.
     */
    private static List<BlockPos> reconstruct(Node end) {
        List<BlockPos> out = new ArrayList<>();
        for (Node node = end; node != null; node = node.parent) {
            out.add(node.pos);
        }
        Collections.reverse(out);
        return out;
    }

    // Greedily skips intermediate points that can be reached in a straight line.
    private static List<BlockPos> smooth(Level level, LivingEntity entity, Clearance clearance, List<BlockPos> raw) {
        List<BlockPos> out = new ArrayList<>();
        out.add(raw.get(0));
        int i = 0;
        // From each kept point, the farthest later point reachable in a straight line is kept
        // next; example: with 5 points, if 0 to 4 fails and 0 to 3 passes, the output is points 0,
        // 3 and 4.
        while (i < raw.size() - 1) {
            int j = raw.size() - 1;
            // Stopping at i + 1 accepts the next point without a line test, so the loop always
            // advances and ends.
            while (j > i + 1 && !straightWalkable(level, entity, clearance, raw.get(i), raw.get(j))) {
                --j;
            }
            out.add(raw.get(j));
            i = j;
        }
        return out;
    }

    private static boolean straightWalkable(Level level, LivingEntity entity, Clearance clearance,
                                            BlockPos from, BlockPos to) {
        Vec3 a = center(from);
        Vec3 b = center(to);
        // Samples every half block along the line between feet-level centres; example: a 3.2-block
        // line gives ceil(6.4) = 7 samples, the last at the end point.
        int steps = Math.max(1, (int)Math.ceil(a.distanceTo(b) / 0.50));
        int standY = from.getY();
        for (int s = 1; s <= steps; ++s) {
            Vec3 p = a.lerp(b, (double)s / steps);
            // Each sample must have a walkable cell at, above or below the sampled cell, within
            // one block of the previous stand height.
            BlockPos stand = pickStand(level, entity, clearance, BlockPos.containing(p.x, p.y, p.z), standY);
            if (stand == null) return false;
            standY = stand.getY();
        }
        return true;
    }

    private static @Nullable BlockPos pickStand(Level level, LivingEntity entity, Clearance clearance,
                                                BlockPos pos, int previousY) {
        // Tries the cell above first, then the same cell, then the one below.
        for (int dy = 1; dy >= -1; --dy) {
            BlockPos candidate = pos.offset(0, dy, 0);
            // Rejects any candidate more than one block above or below the previous stand, so the
            // line never jumps two levels between samples.
            if (candidate.getY() - previousY > 1 || previousY - candidate.getY() > 1) continue;
            if (walkable(level, entity, clearance, candidate)) return candidate;
        }
        return null;
    }

    private static boolean walkable(Level level, LivingEntity entity, Clearance clearance, BlockPos pos) {
        // Cached answers are keyed by position only, which holds because each installed map serves
        // one mover shape and one search.
        Map<Long, Boolean> walkCache = activeWalkCache;
        if (walkCache != null) {
            Long key = pos.asLong();
            Boolean cached = walkCache.get(key);
            if (cached != null) {
                return cached;
            }
            boolean result = walkableUncached(level, entity, clearance, pos);
            walkCache.put(key, result);
            return result;
        }
        return walkableUncached(level, entity, clearance, pos);
    }

    /**
     * Decides whether the mover can stand with its feet in pos: nothing dangerous at, above or
     * below it, some form of support, and a free box for its body.
     */
    private static boolean walkableUncached(Level level, LivingEntity entity, Clearance clearance, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        // A dangerous block at the feet, head or the cell below excludes the cell outright.
        if (AiNavUtil.isDangerousBlock(feet) || AiNavUtil.isDangerousBlock(head)) return false;
        if (AiNavUtil.isDangerousBlock(level.getBlockState(pos.below()))) return false;
        // The upper half of a door is rejected, so a doorway is only entered at its lower cell.
        boolean upperDoorHalf = feet.getBlock() instanceof DoorBlock
                && feet.hasProperty(DoorBlock.HALF)
                && feet.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER;
        if (upperDoorHalf) return false;
        // A doorway is a cell whose feet or head block AiNavUtil.isHandOpenable accepts.
        boolean door = !upperDoorHalf
                && (openable(feet) || openable(head));
        // stand is the top of a partial block in the feet cell, such as 0.5 on a slab; doorways
        // always stand at the cell's base.
        double stand = door ? 0.0D : partialTop(level, pos, feet);
        boolean water = isWater(level, pos);
        BlockPos belowPos = pos.below();
        BlockState belowState = level.getBlockState(belowPos);
        boolean climbable = feet.is(BlockTags.CLIMBABLE) || head.is(BlockTags.CLIMBABLE);
        // Support comes from a ladder-like block, a doorway, a partial block underfoot, water, or
        // a solid block below whose collision top is at most 1.05.
        if (!climbable && !door
                && stand <= 0.01D && !water && !usableSupport(level, belowPos, belowState)) {
            return false;
        }
        if (door) {
            // Narrow box through the doorway, checked against the opened door shapes.
            double halfW = Math.min(clearance.halfWidth(), 0.25D);
            // The doorway box is at most 0.5 wide, narrower than the mover, so a standard doorway
            // passes.
            double centerX = pos.getX() + clearance.centerOffset();
            double centerZ = pos.getZ() + clearance.centerOffset();
            double baseY = pos.getY();
            AABB box = new AABB(centerX - halfW, baseY, centerZ - halfW,
                    centerX + halfW, baseY + clearance.height(), centerZ + halfW);
            if (blockedInDoorway(level, box)) {
                return false;
            }
        } else {
            // The body box starts at the top of any partial block and is centred by centerOffset.
            double baseY = pos.getY() + stand;
            double centerX = pos.getX() + clearance.centerOffset();
            double centerZ = pos.getZ() + clearance.centerOffset();
            double minX = centerX - clearance.halfWidth();
            double maxX = centerX + clearance.halfWidth();
            double minZ = centerZ - clearance.halfWidth();
            double maxZ = centerZ + clearance.halfWidth();
            int x0 = Mth.floor(minX);
            int x1 = Mth.floor(maxX - 1.0E-4D);
            int z0 = Mth.floor(minZ);
            int z1 = Mth.floor(maxZ - 1.0E-4D);
            int y0 = Mth.floor(baseY);
            // The small epsilon keeps a box edge lying exactly on a block boundary from reaching
            // into the next cell; example: height 1.85 from a slab top at 0.5 spans cells y to y +
            // 2.
            int y1 = Mth.floor(baseY + clearance.height() - 1.0E-4D);
            for (int x = x0; x <= x1; ++x) {
                for (int z = z0; z <= z1; ++z) {
                    for (int y = y0; y <= y1; ++y) {
                        BlockState s = level.getBlockState(new BlockPos(x, y, z));
                        // Only solidity is tested here, not shapes; openable blocks never block
                        // the body box.
                        if (s.isSolid() && !openable(s)) {
                            return false;
                        }
                    }
                }
            }
        }
        return climbable || usableSupport(level, belowPos, belowState) || stand > 0.01D || water || door;
    }

    /**
     * Returns the state with OPEN set to true under the first of the door, fence gate or trapdoor
     * properties it has, the state unchanged if none applies, or null when it is not openable.
     */
    private static @Nullable BlockState openedStateOf(BlockState state) {
        if (!openable(state)) return null;
        if (state.hasProperty(DoorBlock.OPEN)) {
            return state.setValue(DoorBlock.OPEN, true);
        }
        if (state.hasProperty(FenceGateBlock.OPEN)) {
            return state.setValue(FenceGateBlock.OPEN, true);
        }
        if (state.hasProperty(TrapDoorBlock.OPEN)) {
            return state.setValue(TrapDoorBlock.OPEN, true);
        }
        return state;
    }

    /**
     * Tests the box against the block's collision shape as it would be when open, moved into world
     * coordinates.
     */
    private static boolean collidesOpened(Level level, BlockPos pos, BlockState state, AABB box) {
        BlockState opened = openedStateOf(state);
        if (opened == null || opened.isAir()) return false;
        VoxelShape shape = opened.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        return Shapes.joinIsNotEmpty(
                shape.move(pos.getX(), pos.getY(), pos.getZ()),
                Shapes.create(box),
                BooleanOp.AND
        );
    }

    /**
     * Checks every cell the box touches: openable blocks block only if their opened shape meets
     * the box, other solid blocks always block.
     */
    private static boolean blockedInDoorway(Level level, AABB box) {
        int x0 = Mth.floor(box.minX);
        int x1 = Mth.floor(box.maxX - 1.0E-4D);
        int y0 = Mth.floor(box.minY);
        int y1 = Mth.floor(box.maxY - 1.0E-4D);
        int z0 = Mth.floor(box.minZ);
        int z1 = Mth.floor(box.maxZ - 1.0E-4D);
        for (int x = x0; x <= x1; ++x) {
            for (int y = y0; y <= y1; ++y) {
                for (int z = z0; z <= z1; ++z) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (openable(s)) {
                        if (collidesOpened(level, p, s, box)) return true;
                    } else if (s.isSolid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A solid block whose collision rises above 1.05 is not used as ground, since the feet would
     * stand above the cell being tested.
     */
    private static boolean usableSupport(Level level, BlockPos pos, BlockState state) {
        if (!state.isSolid()) return false;
        return state.getCollisionShape(level, pos).max(Direction.Axis.Y) <= 1.05D;
    }

    // Height of a partial block (slab, path, etc.) standing in the feet cell, or 0.
    private static double partialTop(Level level, BlockPos pos, BlockState state) {
        // Air has no shape and contributes no height.
        if (state.isAir()) return 0.0D;
        double top = state.getCollisionShape(level, pos).max(Direction.Axis.Y);
        // Only tops strictly between 0.01 and 0.99 count; example: a slab at 0.5 gives 0.5, while
        // a full block at 1.0 gives 0.
        return top > 0.01D && top < 0.99D ? top : 0.0D;
    }

    private static boolean isWater(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    private static boolean openable(BlockState state) {
        return AiNavUtil.isHandOpenable(state);
    }

    private static @Nullable BlockPos findStartNear(Level level, LivingEntity entity, Clearance clearance,
                                                    BlockPos origin) {
        // Searches rings of growing square radius up to 4 and returns the first ring with any
        // walkable cell.
        for (int radius = 0; radius <= 4; ++radius) {
            BlockPos best = null;
            int bestDy = Integer.MAX_VALUE;
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    // Only the outer edge of each square is visited, so inner rings are not tested
                    // again.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    // Each column takes the first walkable height in this order; searching stops
                    // at three blocks down and two up.
                    for (int dy : new int[]{ 0, -1, 1, -2, 2, -3 }) {
                        BlockPos p = origin.offset(dx, dy, dz);
                        if (!walkable(level, entity, clearance, p)) continue;
                        // Within a ring the smallest height change wins; on ties the first column
                        // scanned, lowest dx then lowest dz, is kept.
                        if (Math.abs(dy) < bestDy) {
                            bestDy = Math.abs(dy);
                            best = p;
                        }
                        break;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Centre of the cell at the height of its base, so distances measure from where the feet
     * stand.
     */
    private static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }
}
