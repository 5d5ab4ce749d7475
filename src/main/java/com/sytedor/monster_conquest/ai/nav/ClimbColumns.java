package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Shared vertical-cell rules for ladders and trapdoor-ladder stacks.
 *
 * <p>An open trapdoor attached to a ladder is part of a continuous vertical passage and is treated
 * like a ladder cell.
 */
public final class ClimbColumns {
	/**
	 * Upper bound for vertical column scans, so a search along a column stays small and bounded.
	 */
	public static final int MAX_COLUMN_SCAN = 96;

	private ClimbColumns() {
	}

	public static boolean isRung(BlockGetter level, BlockPos pos) {
		return level.getBlockState(pos).is(BlockTags.CLIMBABLE);
	}

	public static boolean hasClearance(BlockGetter level, BlockPos pos, int height) {
		for (int dy = 0; dy < Math.max(1, height); dy++) {
			if (level.getBlockState(pos.above(dy)).isSolid()) {
				return false;
			}
		}
		return true;
	}

	/** A trapdoor opening is traversable only when it is attached to a ladder column. */
	public static boolean isClimbPassage(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof TrapDoorBlock) || !state.hasProperty(TrapDoorBlock.OPEN)
				|| !state.getValue(TrapDoorBlock.OPEN)) {
			return false;
		}
		return isRung(level, pos.below()) || isRung(level, pos.above());
	}

	/** A cell occupied by an actual rung, or an open trapdoor attached to one. */
	public static boolean isClimbCell(BlockGetter level, BlockPos pos) {
		return isRung(level, pos) || isClimbPassage(level, pos);
	}

	/**
	 * Stand support requires a sturdy, flat (not taller than a full block, e.g. no fence), non-dangerous
	 * top and enough headroom.
	 */
	public static boolean isStandable(BlockGetter level, BlockPos pos, int height) {
		BlockPos below = pos.below();
		BlockState belowState = level.getBlockState(below);
		if (!belowState.isFaceSturdy(level, below, Direction.UP)) {
			return false;
		}
		if (belowState.getCollisionShape(level, below).max(Direction.Axis.Y) > 1.05D) {
			return false;
		}
		if (AiNavUtil.isDangerousBlock(belowState)
				|| AiNavUtil.isDangerousBlock(level.getBlockState(pos))
				|| AiNavUtil.isDangerousBlock(level.getBlockState(pos.above()))) {
			return false;
		}
		return hasClearance(level, pos, height);
	}

	/**
	 * Find the first standable floor below a column. Returns null unless that floor or the cell above it
	 * is a climb cell, or if the headroom runs out first.
	 */
	@Nullable
	public static BlockPos findSlideLanding(BlockGetter level, BlockPos from, int height, int maxDrop) {
		int limit = Math.max(1, Math.min(maxDrop, MAX_COLUMN_SCAN));
		for (int i = 1; i <= limit; i++) {
			BlockPos pos = from.below(i);
			if (!hasClearance(level, pos, height)) {
				return null;
			}
			if (isStandable(level, pos, height)) {
				return !isClimbCell(level, pos) && !isClimbCell(level, pos.above()) ? null : pos;
			}
		}
		return null;
	}

	/** Whether the entity may slide straight down the same vertical passage from {@code from} to {@code to}. */
	public static boolean canSlideDownDirectly(BlockGetter level, BlockPos from, BlockPos to, int height) {
		if (to.getY() >= from.getY()) {
			return false;
		}
		if (from.getX() != to.getX() || from.getZ() != to.getZ()) {
			return false;
		}
		for (int y = from.getY() - 1; y > to.getY(); y--) {
			BlockPos pos = new BlockPos(from.getX(), y, from.getZ());
			if (!hasClearance(level, pos, height) || !isClimbCell(level, pos)) {
				return false;
			}
		}
		return true;
	}

	public static int columnTopY(BlockGetter level, BlockPos rung) {
		int top = rung.getY();
		for (int i = 1; i <= MAX_COLUMN_SCAN && isRung(level, rung.above(i)); i++) {
			top = rung.getY() + i;
		}
		return top;
	}

	public static int columnBottomY(BlockGetter level, BlockPos rung) {
		int bottom = rung.getY();
		for (int i = 1; i <= MAX_COLUMN_SCAN && isRung(level, rung.below(i)); i++) {
			bottom = rung.getY() - i;
		}
		return bottom;
	}

	/** Whether the column's top rung, plus tolerance, reaches the goal height. */
	public static boolean columnReachesHeight(BlockGetter level, BlockPos rung, double goalY, double tolerance) {
		return goalY <= columnTopY(level, rung) + tolerance;
	}

	/** Ladder facing for a selected ladder cell or the ladder cell below an exit trapdoor. */
	@Nullable
	public static Direction openSide(BlockGetter level, BlockPos climbCell) {
		for (BlockPos pos : new BlockPos[]{climbCell, climbCell.below()}) {
			BlockState state = level.getBlockState(pos);
			if (state.getBlock() instanceof LadderBlock) {
				return state.getValue(LadderBlock.FACING);
			}
		}
		return null;
	}
}
