// Stand-in for Minecraft's WalkNodeEvaluator: walking neighbours (step up one block, drop up to three).
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private final Map<Long, PathType> typeCache = new HashMap<>();

    @Override
    public void prepare(BlockGetter level, Mob mob) {
        super.prepare(level, mob);
        typeCache.clear();
    }

    @Nullable
    @Override
    public Node getStart() {
        BlockPos pos = mob.blockPosition();
        BlockGetter level = currentContext.level();
        while (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && pos.getY() < mob.getY() + 2) pos = pos.above();
        while (!mob.onGround() && plainType(level, pos.getX(), pos.getY(), pos.getZ()) == PathType.OPEN && pos.getY() > mob.getY() - 64) pos = pos.below(); // airborne: from the ground below
        if (!canStartAt(pos)) {
            for (BlockPos p : new BlockPos[] {pos.below(), pos.offset(0, 0, -1), pos.offset(0, 0, 1), pos.offset(1, 0, 0), pos.offset(-1, 0, 0)}) {
                if (canStartAt(p)) return getStartNode(p);
            }
        }
        return getStartNode(pos);
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getCachedPathType(pos.getX(), pos.getY(), pos.getZ());
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    protected boolean canStartAt(BlockPos pos) {
        PathType t = getCachedPathType(pos.getX(), pos.getY(), pos.getZ());
        return t != PathType.OPEN && mob.getPathfindingMalus(t) >= 0.0F;
    }

    /** The mob's type at a cell: BLOCKED if any cell of its height is blocked, else the feet cell's type. */
    protected PathType getCachedPathType(int x, int y, int z) {
        // Only the column at x, z is checked; the game checks every column across the mob's width
        // and depth too.
        return typeCache.computeIfAbsent(BlockPos.asLong(x, y, z), k -> {
            PathType feet = getPathType(currentContext, x, y, z);
            for (int dy = 1; dy < Math.max(1, entityHeight); dy++) {
                if (getPathType(currentContext, x, y + dy, z) == PathType.BLOCKED) return PathType.BLOCKED;
            }
            return feet;
        });
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) { return plainType(context.level(), x, y, z); }

    @Override
    public int getNeighbors(Node[] outputNodes, Node node) {
        int count = 0;
        boolean canJump = getCachedPathType(node.x, node.y + 1, node.z) != PathType.BLOCKED
                || entityHeight <= 1;
        Node[] side = new Node[4];
        for (int i = 0; i < 4; i++) {
            int[] d = DIRS[i];
            Node n = side[i] = findAcceptedNode(node.x + d[0], node.y, node.z + d[1], canJump);
            if (n != null && !n.closed && count < outputNodes.length) outputNodes[count++] = n;
        }
        for (int i = 0; i < 4; i++) {
            Node a = side[i], b = side[(i + 1) % 4];
            if (a == null || b == null || a.y != node.y || b.y != node.y) continue;
            int[] da = DIRS[i], db = DIRS[(i + 1) % 4];
            Node n = findAcceptedNode(node.x + da[0] + db[0], node.y, node.z + da[1] + db[1], false);
            if (n != null && n.y == node.y && !n.closed && count < outputNodes.length) outputNodes[count++] = n;
        }
        return count;
    }

    @Nullable
    protected Node findAcceptedNode(int x, int y, int z, boolean canJump) {
        PathType t = getCachedPathType(x, y, z);
        if (t == PathType.BLOCKED) {
            if (!canJump) return null;
            // Steps up exactly one block; the game allows higher steps when the mob's step height
            // exceeds one.
            PathType up = getCachedPathType(x, y + 1, z);
            return isStandable(up) ? accept(x, y + 1, z, up) : null;
        }
        if (t == PathType.OPEN) {
            // The drop is capped at three blocks; the game uses the mob's getMaxFallDistance,
            // which can be larger.
            for (int yy = y - 1; yy >= y - 3; yy--) {
                PathType below = getCachedPathType(x, yy, z);
                if (below == PathType.BLOCKED) return null;
                if (below != PathType.OPEN) return isStandable(below) ? accept(x, yy, z, below) : null;
            }
            return null;
        }
        return isStandable(t) ? accept(x, y, z, t) : null;
    }

    private boolean isStandable(PathType t) {
        return t != PathType.BLOCKED && t != PathType.OPEN && mob.getPathfindingMalus(t) >= 0.0F;
    }

    private Node accept(int x, int y, int z, PathType t) {
        Node n = getNode(x, y, z);
        n.type = t;
        n.costMalus = Math.max(n.costMalus, mob.getPathfindingMalus(t));
        return n;
    }
}
