// Stand-in for Minecraft's Direction: the six block faces with their steps and axes.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, "down", Axis.Y), UP(0, 1, 0, "up", Axis.Y),
    NORTH(0, 0, -1, "north", Axis.Z), SOUTH(0, 0, 1, "south", Axis.Z),
    WEST(-1, 0, 0, "west", Axis.X), EAST(1, 0, 0, "east", Axis.X);

    private final Vec3i normal;
    private final String name;
    private final Axis axis;

    Direction(int x, int y, int z, String name, Axis axis) {
        this.normal = new Vec3i(x, y, z);
        this.name = name;
        this.axis = axis;
    }

    public int get3DDataValue() { return ordinal(); }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Axis getAxis() { return axis; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Yaw in degrees of a horizontal direction: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return switch (this) {
            // UP and DOWN give 0 in this stub. The game takes the yaw from the two-dimensional
            // data value, which is -1 for vertical faces, and so returns 270.
            case SOUTH -> 0f; case WEST -> 90f; case NORTH -> 180f; case EAST -> 270f; default -> 0f;
        };
    }

    public enum Axis {
        X, Y, Z;
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
