// Stand-in for Minecraft's Path: the nodes to walk, the index of the next one, the target and whether it is reached.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    /**
     * The game reads this back through getDistToTarget, which this stub lacks.
     */
    private final float distToTarget;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(target);
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }


    public boolean isDone() { return nextNodeIndex >= nodes.size(); }


    public Node getNode(int index) { return nodes.get(index); }



    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }


    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node n = nodes.get(index);
        double off = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(n.x + off, n.y, n.z + off);
    }

    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }


    public boolean sameAs(@Nullable Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) {
            Node a = nodes.get(i), b = other.nodes.get(i);
            if (a.x != b.x || a.y != b.y || a.z != b.z) return false;
        }
        return true;
    }

    public boolean canReach() { return reached; }

    public BlockPos getTarget() { return target; }


    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
