// Helper of the stand-in (no game counterpart): the 3/16-thick slab shapes of doors, trapdoors and ladders.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BlockShapes {
    private static final double T = 3.0 / 16.0;

    private BlockShapes() {}

    static Direction clockWise(Direction d) {
        return switch (d) { case NORTH -> Direction.EAST; case EAST -> Direction.SOUTH; case SOUTH -> Direction.WEST; case WEST -> Direction.NORTH; default -> d; };
    }

    /** A slab 3/16 thick against the given side of the cell. */
    static VoxelShape slab3(Direction side) {
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, T);
            case SOUTH -> Shapes.box(0, 0, 1 - T, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, T, 1, 1);
            case EAST -> Shapes.box(1 - T, 0, 0, 1, 1, 1);
            case DOWN -> Shapes.box(0, 0, 0, 1, T, 1);
            case UP -> Shapes.box(0, 1 - T, 0, 1, 1, 1);
        };
    }
}
