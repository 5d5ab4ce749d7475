/*
 * Extends walking pathfinding with extra neighbour nodes for climbing columns of cells that
 * ClimbColumns.isClimbCell accepts. getNeighbors first collects the walk evaluator's neighbours.
 * Only when a climb cell is at or beside the start does it append more: rung cells around the
 * start, and, when the start is itself a climb cell, moves up and down the column, a slide landing
 * below, and landings and ledge tops beside it. Every extra node goes through addNode, which
 * enforces the array bound, entity-height clearance and no duplicates, and sets type and malus.
 * getStart and canStartAt let a search begin inside a climb cell, and getPathType blocks the upper
 * half of doors.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.jetbrains.annotations.Nullable;

public class ClimbNodeEvaluator extends WalkNodeEvaluator {
    private static final float RUNG_MALUS = 1.0F;
    private static final float PLATFORM_MALUS = 1.6F;
    private static final float SLIDE_MALUS = 1.2F;
    private static final float LEDGE_MALUS = 2.0F;
    private static final int SLIDE_LIMIT = 24;

    @Override
    public int getNeighbors(Node[] outputNodes, Node startNode) {
        // The walk neighbours fill outputNodes from index 0 to count. Each helper below appends
        // after them and returns the new count, so the running count must be threaded through
        // every call in turn.
        int count = super.getNeighbors(outputNodes, startNode);
        BlockPos pos = new BlockPos(startNode.x, startNode.y, startNode.z);
        // Early exit: with no climb cell at or next to the start, the result is exactly the
        // walking one.
        if (!this.ladderNearby(pos)) {
            return count;
        } else {
            int height = this.entityHeight;
            BlockGetter level = this.currentContext.level();
            // Column and landing moves are added only when the start is itself a climb cell. Rung
            // cells are added even when the start is merely beside a column, which lets a walker
            // step onto it.
            if (ClimbColumns.isClimbCell(level, pos)) {
                count = this.addColumnNodes(outputNodes, count, startNode, pos, height);
                count = this.addLandingNodesAround(outputNodes, count, startNode, pos, height);
            }

            count = this.addRungNodesAround(outputNodes, count, startNode, pos, height);
            return count;
        }
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockState state = context.level().getBlockState(new BlockPos(x, y, z));
        // The upper half of any door is reported BLOCKED whatever its open state; every other
        // block falls through to the walking rules.
        return state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF) && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? PathType.BLOCKED
                : super.getPathType(context, x, y, z);
    }

    @Override
    @Nullable
    public Node getStart() {
        BlockGetter level = this.currentContext.level();
        BlockPos feet = this.mob.blockPosition();
        // The normal start search is used unless the mob is on a climbable, or its feet cell or
        // the cell below is a climb cell.
        if (!this.mob.onClimbable() && !ClimbColumns.isClimbCell(level, feet) && !ClimbColumns.isClimbCell(level, feet.below())) {
            return super.getStart();
        } else {
            // Order matters: the feet cell is preferred, then the cell above, then below; the
            // first one canStartAt accepts becomes the start.
            BlockPos[] candidates = new BlockPos[]{feet, feet.above(), feet.below()};

            for (BlockPos cell : candidates) {
                if (!this.canStartAt(cell)) {
                    continue;
                }

                Node node = this.getStartNode(cell);
                if (ClimbColumns.isClimbCell(level, cell)) {
                    // A start inside a climb cell is forced to OPEN with malus 1, the same values
                    // column nodes get.
                    node.type = PathType.OPEN;
                    node.costMalus = 1.0F;
                }

                return node;
            }

            // Reached only when none of the three candidates is accepted.
            return super.getStart();
        }
    }

    protected boolean canStartAt(BlockPos pos) {
        // Climb cells are accepted outright, even where the walking rules would not let the mob
        // stand.
        return ClimbColumns.isClimbCell(this.currentContext.level(), pos) ? true : super.canStartAt(pos);
    }

    private int addColumnNodes(Node[] outputNodes, int count, Node startNode, BlockPos pos, int height) {
        BlockGetter level = this.currentContext.level();

        // One step up and one step down the column, each only if that cell is a climb cell too.
        for (int dy : new int[]{1, -1}) {
            BlockPos next = pos.above(dy);
            if (ClimbColumns.isClimbCell(level, next)) {
                count = this.addNode(outputNodes, count, next, PathType.OPEN, 1.0F, height);
            }
        }

        // ClimbColumns.findSlideLanding is called with a limit of 24. A non-null result becomes
        // one WALKABLE neighbour at malus 1.2, so a long drop is a single edge; null adds nothing.
        BlockPos landing = ClimbColumns.findSlideLanding(level, pos, height, 24);
        if (landing != null) {
            count = this.addNode(outputNodes, count, landing, PathType.WALKABLE, 1.2F, height);
        }

        return count;
    }

    /**
     * Probes the start cell, then on each of the four horizontal sides the cells from two below to
     * one above, 17 cells in all. For a start at (0,64,0), the east side checks (1,62,0) through
     * (1,65,0).
     */
    private int addRungNodesAround(Node[] outputNodes, int count, Node startNode, BlockPos pos, int height) {
        count = this.addRungNode(outputNodes, count, pos, height);

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);

            for(int dy = -2; dy <= 1; ++dy) {
                count = this.addRungNode(outputNodes, count, side.above(dy), height);
            }
        }

        return count;
    }

    private int addRungNode(Node[] outputNodes, int count, BlockPos cell, int height) {
        return !ClimbColumns.isClimbCell(this.currentContext.level(), cell) ? count : this.addNode(outputNodes, count, cell, PathType.OPEN, 1.0F, height);
    }

    /**
     * For each horizontal side, standable cells level with the start, one up and one down are
     * offered at malus 1.6.
     */
    private int addLandingNodesAround(Node[] outputNodes, int count, Node startNode, BlockPos pos, int height) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            count = this.addLandingNode(outputNodes, count, side, height);
            count = this.addLandingNode(outputNodes, count, side.above(), height);
            count = this.addLandingNode(outputNodes, count, side.below(), height);
            // Ledge pull-up: if the block one up on that side is solid and the cell two up is
            // standable, that higher cell is offered at the larger malus 2.0.
            BlockPos ledge = side.above();
            BlockPos landing = side.above(2);
            if (this.currentContext.level().getBlockState(ledge).isSolid() && ClimbColumns.isStandable(this.currentContext.level(), landing, height)) {
                count = this.addNode(outputNodes, count, landing, PathType.WALKABLE, 2.0F, height);
            }
        }

        return count;
    }

    private int addLandingNode(Node[] outputNodes, int count, BlockPos cell, int height) {
        return !ClimbColumns.isStandable(this.currentContext.level(), cell, height) ? count : this.addNode(outputNodes, count, cell, PathType.WALKABLE, 1.6F, height);
    }

    /**
     * Returns count unchanged when the array is full, the cell lacks clearance for the given
     * height, getNode returns null, the node is closed, or it is already listed; otherwise it
     * appends the node.
     */
    private int addNode(Node[] outputNodes, int count, BlockPos cell, PathType type, float malus, int height) {
        if (count >= outputNodes.length) {
            return count;
        } else if (!ClimbColumns.hasClearance(this.currentContext.level(), cell, height)) {
            return count;
        } else {
            Node node = this.getNode(cell.getX(), cell.getY(), cell.getZ());
            if (node != null && !node.closed) {
                // Linear scan, because the walk neighbours and several helpers can offer the same
                // cell.
                for(int i = 0; i < count; ++i) {
                    if (outputNodes[i] == node) {
                        return count;
                    }
                }

                // Only a negative malus is overwritten, so a non-negative cost set earlier is
                // kept, while the type is always replaced.
                if (node.costMalus < 0.0F) {
                    node.costMalus = malus;
                }

                node.type = type;
                outputNodes[count++] = node;
                return count;
            } else {
                return count;
            }
        }
    }

    /**
     * True when pos or the cell above is a climb cell, or any horizontal neighbour is a climb cell
     * or has a rung one block up.
     */
    private boolean ladderNearby(BlockPos pos) {
        BlockGetter level = this.currentContext.level();
        if (!ClimbColumns.isClimbCell(level, pos) && !ClimbColumns.isClimbCell(level, pos.above())) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = pos.relative(dir);
                if (ClimbColumns.isClimbCell(level, side) || ClimbColumns.isRung(level, side.above())) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
