// Stand-in for Minecraft's PathFinder: A* over the node evaluator's neighbours within a node budget.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import org.jetbrains.annotations.Nullable;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    @Nullable
    public Path findPath(BlockGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(level, mob);
        try {
            Node start = nodeEvaluator.getStart();
            return start == null || targets.isEmpty() ? null : search(start, targets, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static float heuristic(Node n, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos t : targets) best = Math.min(best, n.distanceTo(t));
        return best;
    }

    private Path search(Node start, Set<BlockPos> targets, float maxRange, int accuracy, float multiplier) {
        // The game keeps the open set in a binary heap and lowers a queued node's cost in place;
        // here an improved node is added again, and its stale entries are skipped once closed.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.g = 0.0F;
        start.h = heuristic(start, targets);
        start.f = start.h;
        start.inOpen = true;
        open.add(start);
        int budget = (int) (maxVisitedNodes * multiplier), visited = 0;
        Node best = start;
        BlockPos reachedTarget = null;
        while (!open.isEmpty() && visited < budget) {
            Node cur = open.poll();
            if (cur.closed) continue;
            cur.inOpen = false;
            cur.closed = true;
            visited++;
            for (BlockPos t : targets) {
                if (cur.distanceManhattan(t) <= accuracy) {
                    reachedTarget = t;
                    break;
                }
            }
            if (reachedTarget != null) {
                best = cur;
                break;
            }
            if (cur.h < best.h || cur.h == best.h && cur.g < best.g) best = cur;
            if (cur.distanceTo(start) >= maxRange) continue;
            int count = nodeEvaluator.getNeighbors(neighbors, cur);
            for (int i = 0; i < count; i++) {
                Node nb = neighbors[i];
                if (nb.closed) continue;
                float dist = cur.distanceTo(nb);
                float g = cur.g + dist + Math.max(0.0F, nb.costMalus);
                float walked = cur.walkedDistance + dist;
                if (walked < maxRange && (!nb.inOpen || g < nb.g)) {
                    nb.cameFrom = cur;
                    nb.g = g;
                    nb.walkedDistance = walked;
                    nb.h = heuristic(nb, targets) * 1.5F;
                    nb.f = nb.g + nb.h;
                    nb.inOpen = true;
                    open.add(nb);
                }
            }
        }
        // With no target reached, the game picks among each target's best node by end distance,
        // then node count; this stub follows one best node.
        List<Node> nodes = new ArrayList<>();
        for (Node n = best; n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        BlockPos target = reachedTarget != null ? reachedTarget : nearest(best, targets);
        return new Path(nodes, target, reachedTarget != null);
    }

    private static BlockPos nearest(Node n, Set<BlockPos> targets) {
        BlockPos best = null;
        float d = Float.MAX_VALUE;
        for (BlockPos t : targets) {
            float dd = n.distanceTo(t);
            if (dd < d) {
                d = dd;
                best = t;
            }
        }
        return best;
    }
}
