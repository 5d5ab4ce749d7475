// Stand-in for Minecraft's FlyNodeEvaluator: neighbours in all six directions through free cells.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import org.jetbrains.annotations.Nullable;

public class FlyNodeEvaluator extends WalkNodeEvaluator {
    /**
     * Only the six face neighbours, unlike the game's flying evaluator, which also offers diagonal
     * moves.
     */
    private static final int[][] DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private final Map<Long, PathType> flyCache = new HashMap<>();

    @Override
    public void prepare(BlockGetter level, Mob mob) {
        super.prepare(level, mob);
        flyCache.clear();
    }

    @Nullable
    @Override
    public Node getStart() { return getStartNode(mob.blockPosition()); }

    @Override
    protected boolean canStartAt(BlockPos pos) { return getCachedPathType(pos.getX(), pos.getY(), pos.getZ()) != PathType.BLOCKED; }

    @Override
    protected PathType getCachedPathType(int x, int y, int z) {
        return flyCache.computeIfAbsent(BlockPos.asLong(x, y, z), k -> getPathType(currentContext, x, y, z));
    }

    @Override
    public int getNeighbors(Node[] outputNodes, Node node) {
        int count = 0;
        for (int[] d : DIRS) {
            int x = node.x + d[0], y = node.y + d[1], z = node.z + d[2];
            PathType t = getCachedPathType(x, y, z);
            float malus = mob.getPathfindingMalus(t);
            if (t == PathType.BLOCKED || malus < 0.0F) continue;
            Node n = getNode(x, y, z);
            if (n.closed || count >= outputNodes.length) continue;
            n.type = t;
            n.costMalus = Math.max(n.costMalus, malus);
            outputNodes[count++] = n;
        }
        return count;
    }
}
