// Stand-in for Minecraft's Shapes: makes and combines box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    /** Whether op(a, b) covers any volume: a point set is in it where op(inA, inB) is true. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(true, false) && !a.isEmpty()) return true;
        if (op.apply(false, true) && !b.isEmpty()) return true;
        if (op.apply(true, true)) {
            for (AABB x : a.toAabbs()) for (AABB y : b.toAabbs()) if (x.intersects(y)) return true;
        }
        return false;
    }
}
