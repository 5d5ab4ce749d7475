// Stand-in for Minecraft's path Node: a cell with its search costs and type.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Node {
    public final int x, y, z;
    public float g, h, f;
    @Nullable public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;
    public PathType type = PathType.BLOCKED;
    /**
     * The game tells open-set membership by a heap index; this stub keeps a plain flag instead.
     */
    boolean inOpen;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distanceTo(Node o) { return Mth.sqrt(distanceToSqr(o)); }

    public float distanceToSqr(Node o) {
        float dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(BlockPos p) {
        float dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceManhattan(BlockPos p) { return Math.abs(p.getX() - x) + Math.abs(p.getY() - y) + Math.abs(p.getZ() - z); }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }



    @Override
    public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }

    @Override
    public int hashCode() { return (y & 255) | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0); }

    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + '}'; }
}
