// Stand-in for Minecraft's VoxelShape: a shape kept as a plain list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    /** The box around all parts; throws on an empty shape, like the game. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        for (AABB b : boxes) { x0 = Math.min(x0, b.minX); y0 = Math.min(y0, b.minY); z0 = Math.min(z0, b.minZ); }
        return new AABB(x0, y0, z0, max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>(boxes.size());
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }
}
