// Stand-in for Minecraft's NodeEvaluator: gives path finding its start node, node cache and neighbours.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import org.jetbrains.annotations.Nullable;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<Long, Node> nodes = new HashMap<>();
    protected int entityWidth, entityHeight, entityDepth;
    protected boolean canPassDoors = true, canOpenDoors, canFloat, canWalkOverFences;

    /**
     * The game's prepare takes a navigation region; this stub accepts any BlockGetter.
     */
    public void prepare(BlockGetter level, Mob mob) {
        this.currentContext = new PathfindingContext(level, mob);
        this.mob = mob;
        nodes.clear();
        entityWidth = Mth.floor(mob.getBbWidth() + 1.0F);
        entityHeight = Mth.floor(mob.getBbHeight() + 1.0F);
        entityDepth = entityWidth;
    }

    public void done() {
        currentContext = null;
        mob = null;
    }

    protected Node getNode(BlockPos pos) { return getNode(pos.getX(), pos.getY(), pos.getZ()); }

    /**
     * Nodes are cached by packed block position here, where the game keys the cache by Node's int
     * hash.
     */
    protected Node getNode(int x, int y, int z) {
        return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> new Node(x, y, z));
    }

    @Nullable
    public abstract Node getStart();

    public abstract int getNeighbors(Node[] outputNodes, Node node);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean v) { canPassDoors = v; }

    public void setCanOpenDoors(boolean v) { canOpenDoors = v; }

    public void setCanFloat(boolean v) { canFloat = v; }

    public void setCanWalkOverFences(boolean v) { canWalkOverFences = v; }

    public boolean canPassDoors() { return canPassDoors; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public boolean canFloat() { return canFloat; }

    public boolean canWalkOverFences() { return canWalkOverFences; }

    /** Plain cell type: solid = BLOCKED, liquid = WATER, floor below = WALKABLE, else OPEN. */
    protected static PathType plainType(BlockGetter level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        var state = level.getBlockState(pos);
        if (!state.getCollisionShape(level, pos).isEmpty()) return PathType.BLOCKED;
        if (!state.getFluidState().isEmpty()) return PathType.WATER;
        BlockPos below = pos.below();
        return level.getBlockState(below).getCollisionShape(level, below).isEmpty() ? PathType.OPEN : PathType.WALKABLE;
    }
}
