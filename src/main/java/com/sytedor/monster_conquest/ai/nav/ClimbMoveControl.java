package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Move control with ladder-column handling.
 *
 * <p>Owns every interaction with a ladder column: climbing rungs, stepping into a column, and the exit
 * "mantle" (step over the ladder plate, clear it, then drive onto the deck). Vanilla {@link MoveControl}
 * stays active otherwise.
 */
public class ClimbMoveControl extends MoveControl {
	/** Ladder ascent vertical speed (blocks/tick). */
	private static final double RISE_SPEED = 0.2;
	/** Ladder descent speed (negative, blocks/tick), used when the goal is well below. */
	private static final double DROP_SPEED = -0.15;
	/** Faster rise used while lifting over the exit edge of a column. */
	private static final double EDGE_RISE_SPEED = 0.30;
	/** Small upward speed (blocks/tick). */
	private static final double HOVER_SPEED = 0.08;
	/** Ticks to keep driving the exit mantle before handing back to vanilla. */
	private static final int MANTLE_TICKS = 25;
	/** Horizontal intent while holding inside a ladder. */
	private static final double HOLD_SPEED = 0;
	/** Lateral speed while moving on / off a ladder column. */
	private static final double LATERAL_SPEED = 0.15;
	/** Maximum horizontal push while entering a ladder column. */
	private static final double ENTRY_SPEED = 0.22;
	/** Vertical distance treated as the same level. */
	private static final double LEVEL_TOLERANCE = 0.40;
	/** Horizontal distance to the wanted cell within which the column entry takes over. */
	private static final double ENTRY_REACH = 1.80;
	/** Offset of the climb target from the cell centre along the ladder's open side. */
	private static final double PLATE_CLEARANCE = 0.22;

	private int mantleTicks;
	private double mantleClearY;
	@Nullable
	private BlockPos mantlePlateCell;
	@Nullable
	private Direction mantlePlate;

	public ClimbMoveControl(Mob mob) {
		super(mob);
	}

	@Override
	public void tick() {
		Mob mob = this.mob;
		if (mob.getVehicle() != null) {
			super.tick();
			return;
		}

		if (mob.onGround()) {
			mantleTicks = 0; // clearing a plate only ever happens above it
		}

		Level level = mob.level();
		BlockPos feet = mob.blockPosition();
		if (isHoldingLadder(level, feet)) {
			if (operation == MoveControl.Operation.MOVE_TO && speedModifier > 0) {
				driveOnColumn(level, feet);
			} else {
				holdOnColumn();
			}
			return;
		}

		if (operation == MoveControl.Operation.MOVE_TO && !(speedModifier <= 0)) {
			if (mantleTicks > 0 && tryContinueMantle()) {
				return;
			}
			if (tryStepIntoColumn(level)) {
				return;
			}
			super.tick();
			return;
		}

		super.tick();
	}

	/** Keeps the mob stationary on the column. */
	private void holdOnColumn() {
		Mob mob = this.mob;
		mob.setDeltaMovement(0, 0, 0);
		mob.setZza(0);
		mob.setXxa(0);
		mob.setJumping(false);
		mob.fallDistance = 0;
	}

	/** True while the mob is on something climbable or its feet are in a climb cell. */
	private boolean isHoldingLadder(Level level, BlockPos feet) {
		return mob.onClimbable() || ClimbColumns.isClimbCell(level, feet);
	}

	private void driveOnColumn(Level level, BlockPos feet) {
		Mob mob = this.mob;
		BlockPos column = ClimbColumns.isClimbCell(level, feet) ? feet : feet.below();
		double dy = wantedY - mob.getY();
		// Whether the goal lies in this column's block column.
		boolean sameColumn = Mth.floor(wantedX) == column.getX()
				&& Mth.floor(wantedZ) == column.getZ();

		Direction open = ClimbColumns.openSide(level, column);

		double targetX = sameColumn ? column.getX() + 0.5 : wantedX;
		double targetZ = sameColumn ? column.getZ() + 0.5 : wantedZ;
		if (sameColumn && open != null) {
			targetX += open.getStepX() * PLATE_CLEARANCE * 0.5;
			targetZ += open.getStepZ() * PLATE_CLEARANCE * 0.5;
		}
		double dx = targetX - mob.getX();
		double dz = targetZ - mob.getZ();
		double hdist = Math.sqrt(dx * dx + dz * dz);

		// Exiting: the goal is at/above this column's level and in a different column.
		boolean exiting = !sameColumn && wantedY >= column.getY() - LEVEL_TOLERANCE;

		double dirX = 0;
		double dirZ = 0;
		double vy;

		if (exiting) {
			// If the exit leads across the ladder plate, the mantle must rise above the plate first.
			double clearY = wantedY + 0.25;
			mantlePlateCell = null;
			mantlePlate = null;
			Direction openSide = ClimbColumns.openSide(level, column);
			if (openSide != null) {
				Direction plate = openSide.getOpposite();
				double toX = wantedX - (column.getX() + 0.5);
				double toZ = wantedZ - (column.getZ() + 0.5);
				Direction exitDir = Math.abs(toX) >= Math.abs(toZ)
						? (toX >= 0 ? Direction.EAST : Direction.WEST)
						: (toZ >= 0 ? Direction.SOUTH : Direction.NORTH);
				if (exitDir == plate) {
					clearY = Math.max(clearY, column.getY() + 1.02);
					mantlePlateCell = column;
					mantlePlate = plate;
					if (tryStepOverPlate(level, column, plate)) {
						return;
					}
				}
			}
			mantleClearY = clearY;
			mantleTicks = MANTLE_TICKS;
			// Lift until clear of mantleClearY, slowing down over the last quarter block.
			double remaining = mantleClearY - mob.getY();
			vy = remaining <= 0 ? 0 : remaining < 0.25 ? Math.max(0.05, remaining + 0.08) : EDGE_RISE_SPEED;
		} else if (dy > (sameColumn ? LEVEL_TOLERANCE : 0.05)) {
			vy = RISE_SPEED;
		} else if (dy < -LEVEL_TOLERANCE) {
			vy = DROP_SPEED;
		} else {
			vy = 0;
		}

		boolean holdAtLevel = sameColumn && Math.abs(dy) <= LEVEL_TOLERANCE;
		if (hdist > 0.001 && !holdAtLevel) {
			// Slow down near the target; leaving the column near the goal's level uses full lateral speed.
			double lateral = Math.min(LATERAL_SPEED, Math.max(0.05, hdist * 0.35));
			if (!sameColumn && Math.abs(dy) <= 2.60) {
				lateral = LATERAL_SPEED;
			}
			dirX = (dx / hdist) * lateral;
			dirZ = (dz / hdist) * lateral;
		}

		applyDrive(dirX, vy, dirZ, dx, dz, hdist);
	}

	/**
	 * Step the body across an exposed ladder plate in one tick, placing it just past the plate's outer
	 * edge if that spot is standable and free of collisions.
	 */
	private boolean tryStepOverPlate(Level level, BlockPos column, Direction plate) {
		Mob mob = this.mob;
		if (mob.getY() < wantedY - 0.05) {
			return false;
		}
		double reach = mob.getBbWidth() * 0.5 + 0.06;
		double nx = mob.getX();
		double nz = mob.getZ();
		switch (plate) {
			case SOUTH -> nz = column.getZ() + 1.0 + reach;
			case NORTH -> nz = column.getZ() - reach;
			case EAST -> nx = column.getX() + 1.0 + reach;
			case WEST -> nx = column.getX() - reach;
			default -> {
				return false;
			}
		}
		if (nx == mob.getX() && nz == mob.getZ()) {
			return false;
		}
		int bodyHeight = Math.max(1, Mth.floor(mob.getBbHeight() + 1));
		if (!ClimbColumns.isStandable(level, BlockPos.containing(nx, mob.getY(), nz), bodyHeight)) {
			return false;
		}
		if (!level.noCollision(mob, mob.getBoundingBox().move(nx - mob.getX(), 0, nz - mob.getZ()))) {
			return false;
		}
		mob.setPos(nx, mob.getY(), nz);
		mob.setDeltaMovement(0, 0, 0);
		mantleTicks = 0;
		return true;
	}

	/**
	 * Continue the exit mantle: steer toward the wanted position while staying at or above the clearance
	 * height. Ends once the mob stands in the target cell, the target is too far or not standable, the
	 * countdown expires, or the mob is at the target and clear of the plate.
	 */
	private boolean tryContinueMantle() {
		Mob mob = this.mob;
		double dx = wantedX - mob.getX();
		double dz = wantedZ - mob.getZ();
		double hdist = Math.sqrt(dx * dx + dz * dz);
		BlockPos cell = BlockPos.containing(wantedX, wantedY, wantedZ);
		int height = Math.max(1, Mth.floor(mob.getBbHeight() + 1));
		BlockPos mobCell = mob.blockPosition();
		boolean inTargetCell = mobCell.getX() == cell.getX()
				&& mobCell.getY() == cell.getY()
				&& mobCell.getZ() == cell.getZ();

		// The mantle ends only once the mob is on the ground inside the target cell.
		if (mob.onGround() && inTargetCell || hdist > 4.0
				|| !ClimbColumns.isStandable(mob.level(), cell, height)) {
			mantleTicks = 0;
			return false;
		}

		mantleTicks--;
		if (mantleTicks <= 0 || hdist <= 0.2 && clearOfPlate(mob)) {
			mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0); // horizontal yields to vanilla
			return false;
		}

		// While airborne and off the ladder, cap the height at the clearance line.
		if (!mob.onGround() && !AiNavUtil.isOnClimbable(mob) && mob.getY() > mantleClearY + 0.01) {
			mob.setPos(mob.getX(), mantleClearY, mob.getZ());
		}
		double vy = mob.getY() < mantleClearY || mob.onGround() && !inTargetCell
				? EDGE_RISE_SPEED : 0.08;
		double lateral = Math.max(0.05, hdist * 0.35);
		if (hdist > 0.001) {
			lateral = Math.min(LATERAL_SPEED, Math.max(lateral, 0.12));
			applyDrive(dx / hdist * lateral, vy, dz / hdist * lateral, dx, dz, hdist);
		} else {
			applyDrive(0, vy, 0, 0, 0, 0);
		}
		return true;
	}

	/**
	 * True once the body has moved clear of the ladder plate the mantle is rising over: the plate face is
	 * {@code mantlePlate} and the plate cell is {@code mantlePlateCell}, so "clear" means the body has
	 * passed the matching outer edge of that cell.
	 */
	private boolean clearOfPlate(Mob mob) {
		if (mantlePlate == null || mantlePlateCell == null) {
			return true; // no plate to clear
		}
		double reach = mob.getBbWidth() * 0.5 + 0.05;
		return switch (mantlePlate) {
			case SOUTH -> mob.getZ() - reach > mantlePlateCell.getZ() + 1;
			case NORTH -> mob.getZ() + reach < mantlePlateCell.getZ();
			case EAST -> mob.getX() - reach > mantlePlateCell.getX() + 1;
			case WEST -> mob.getX() + reach < mantlePlateCell.getX();
			default -> true;
		};
	}

	/**
	 * Drive the mob onto a ladder column when the wanted position is a climb cell within reach. Steers
	 * horizontally toward the rung at the mob's current height (clamped to the column) and jumps when
	 * that rung is above.
	 *
	 * <p>Returns {@code true} when it owns the move so {@link #tick()} does not defer to the ground path.
	 */
	private boolean tryStepIntoColumn(Level level) {
		Mob mob = this.mob;
		BlockPos cell = BlockPos.containing(wantedX, wantedY, wantedZ);
		if (!ClimbColumns.isClimbCell(level, cell)) {
			return false;
		}
		double hdx = wantedX - mob.getX();
		double hdz = wantedZ - mob.getZ();
		double hdist = Math.sqrt(hdx * hdx + hdz * hdz);
		if (hdist > ENTRY_REACH) {
			return false; // too far to grab yet — keep walking
		}
		BlockPos rung = ClimbColumns.isRung(level, cell) ? cell : cell.below();
		int entryY = Mth.clamp(Mth.floor(mob.getY()),
				ClimbColumns.columnBottomY(level, rung), ClimbColumns.columnTopY(level, rung));
		BlockPos entry = new BlockPos(rung.getX(), entryY, rung.getZ());
		double dy = entryY - mob.getY();

		// Centred target, offset toward the ladder's open side derived from LadderBlock.FACING.
		double targetX = entry.getX() + 0.5;
		double targetZ = entry.getZ() + 0.5;
		Direction open = ClimbColumns.openSide(level, entry);
		if (open != null) {
			targetX += open.getStepX() * PLATE_CLEARANCE;
			targetZ += open.getStepZ() * PLATE_CLEARANCE;
		}
		double dx = targetX - mob.getX();
		double dz = targetZ - mob.getZ();
		double dist = Math.sqrt(dx * dx + dz * dz);
		if (dist < 1e-3) {
			return false;
		}
		double push = Math.min(ENTRY_SPEED, Math.max(dist * 0.5, 0.10));
		double vy = mob.onGround() ? 0 : Math.min(mob.getDeltaMovement().y, -0.02);
		if (dy > 0.5 && mob.onGround()) {
			mob.getJumpControl().jump();
			vy = mob.getDeltaMovement().y;
		}
		applyDrive(dx / dist * push, vy, dz / dist * push, dx, dz, dist);
		return true;
	}

	private void applyDrive(double sx, double vy, double sz, double dx, double dz, double hdist) {
		Mob mob = this.mob;
		mob.setDeltaMovement(sx, vy, sz);
		mob.fallDistance = 0;
		mob.hasImpulse = true;
		// Clear movement input so only the velocity set here moves the mob.
		mob.setZza(0);
		mob.setXxa(0);
		mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
		if (hdist > 0.001) {
			float yaw = (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90;
			mob.setYRot(yaw);
			mob.yBodyRot = yaw;
			mob.yHeadRot = yaw;
		}
		operation = MoveControl.Operation.WAIT;
	}
}
