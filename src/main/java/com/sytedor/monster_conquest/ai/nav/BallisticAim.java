package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Computes a ballistic pitch + initial speed so a throwable projectile arrives near a moving target.
 * Uses per-tick integration with drag {@code 0.99} and gravity {@code 0.05}/tick — NOT idealized Newtonian arcs.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Observe target velocity.</li>
 *   <li>Iteratively lead the target: estimate flight time from current aim, then aim at the predicted position.
 *       Repeat a few times until the lead converges.</li>
 *   <li>At the final aim point, sweep a ladder of initial-speed tiers from high → low. For each tier,
 *       binary-search the pitch so the projectile is at the target height when it reaches the horizontal
 *       distance {@code horiz} (the curve can cross that height on a low and on a lofted arc — the one with
 *       the shorter flight is picked). Then simulate the flight and verify it is clear of blocks.</li>
 * </ol>
 * If no tier passes the checks, returns {@code null} and the caller should hold.
 */
public final class BallisticAim {
	private BallisticAim() {
	}

	private static final double PROJECTILE_HALF = 0.2;
	/** Per-tick horizontal/vertical drag. */
	private static final double DRAG = 0.99;
	/** Per-tick gravity. */
	private static final double GRAVITY = 0.05;
	private static final double MIN_PITCH_RAD = -1.4835298641951802;
	private static final double MAX_PITCH_RAD = 1.4835298641951802;
	private static final double APEX_PITCH_RAD = Math.PI * 0.25;

	public record Solution(double dirX, double dirY, double dirZ, double speed, double flightTicks) {
	}

	/**
	 * @param baseSpeed nominal projectile speed (blocks/tick)
	 * @return aim velocity direction + speed + flight ticks, or null if every tier blocks the path
	 */
	@Nullable
	public static Solution solve(Level level, LivingEntity shooter, LivingEntity target, double baseSpeed) {
		Vec3 vel = AiNavUtil.observedMovement(target);
		Vec3 aimAtCurrent = target.position();
		Solution fallback = solveInternal(level, shooter, target, aimAtCurrent, baseSpeed);
		if (fallback == null) {
			return null;
		}
		if (vel.lengthSqr() < 1e-4) {
			return fallback;
		}

		Solution best = fallback;
		// A few lead iterations: estimate flight time from the current best solution, push the aim point out by
		// (velocity * flightTicks), re-solve.
		for (int iter = 0; iter < PREDICT_ITERATIONS; iter++) {
			Vec3 next = target.position().add(vel.scale(best.flightTicks()));
			if (next.distanceToSqr(target.position()) < 0.04) {
				break;
			}
			Solution attempt = solveInternal(level, shooter, target, next, baseSpeed);
			if (attempt == null) {
				break;
			}
			best = attempt;
		}
		return best;
	}

	@Nullable
	private static Solution solveInternal(Level level, LivingEntity shooter, LivingEntity target, Vec3 aimAt,
			double baseSpeed) {
		// Spawn slightly below eye height so we don't immediately collide with own head block.
		double sx = shooter.getX();
		double sy = shooter.getEyeY() - 0.1;
		double sz = shooter.getZ();

		// Target point slightly above mid-height of the bounding box.
		double tx = aimAt.x;
		double ty = aimAt.y + target.getBbHeight() * 0.55;
		double tz = aimAt.z;

		double dx = tx - sx;
		double dy = ty - sy;
		double dz = tz - sz;
		double horiz = Math.sqrt(dx * dx + dz * dz);

		if (horiz < 1e-3) {
			// Target directly above or below the shooter: shoot straight up or down.
			double dirY = dy >= 0.0 ? 1.0 : -1.0;
			Solution s = new Solution(0.0, dirY, 0.0, baseSpeed, 1.0);
			return pathClear(level, shooter, aimAt, target, s) ? s : null;
		}

		double dirX = dx / horiz;
		double dirZ = dz / horiz;

		for (double factor : SPEED_FACTORS) {
			double speed = baseSpeed * factor;
			double[] pt = solvePitchAndTime(dy, horiz, speed);
			if (pt == null) {
				continue;
			}
			double pitch = pt[0];
			double flightTicks = pt[1];
			double cosP = Math.cos(pitch);
			Solution s = new Solution(dirX * cosP, Math.sin(pitch), dirZ * cosP, speed, flightTicks);
			if (pathClear(level, shooter, aimAt, target, s)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Find the {@code (pitch, flightTicks)} pair such that the projectile's vertical displacement equals
	 * {@code dy} when its horizontal displacement reaches {@code horiz} — i.e. "aim at the predicted
	 * impact point". Searches the band below and the band above the apex pitch and returns the solution
	 * with the shorter flight time, or null if neither band yields one.
	 */
	@Nullable
	private static double[] solvePitchAndTime(double dy, double horiz, double speed) {
		double[] low = binarySearchPitch(MIN_PITCH_RAD, APEX_PITCH_RAD, true, dy, horiz, speed);
		double[] high = binarySearchPitch(APEX_PITCH_RAD, MAX_PITCH_RAD, false, dy, horiz, speed);
		if (low == null) {
			return high;
		}
		if (high == null) {
			return low;
		}
		// Prefer the solution with the shorter flight time.
		return low[1] <= high[1] ? low : high;
	}

	/**
	 * Binary-search pitch in {@code [minRad, maxRad]} for the pitch whose flight yields {@code y == dy}
	 * at the horizontal-reach moment. {@code increasing=true} means the height at reach grows with pitch
	 * in this band; {@code increasing=false} means it shrinks.
	 */
	@Nullable
	private static double[] binarySearchPitch(double minRad, double maxRad, boolean increasing,
			double dy, double horiz, double speed) {
		double lo = minRad;
		double hi = maxRad;
		// 28 iterations of bisection; returns null if no sampled pitch ever reached horiz.
		boolean anySuccess = false;
		for (int i = 0; i < 28; i++) {
			double mid = (lo + hi) * 0.5;
			double[] r = simulateY(mid, horiz, speed);
			if (r == null) {
				// This pitch can't reach horiz — move the bracket toward lower pitches.
				hi = mid;
			} else {
				anySuccess = true;
				boolean tooHigh = r[0] > dy;
				if (increasing) {
					if (tooHigh) {
						hi = mid;
					} else {
						lo = mid;
					}
				} else {
					if (tooHigh) {
						lo = mid;
					} else {
						hi = mid;
					}
				}
			}
		}
		if (!anySuccess) {
			return null;
		}
		double pitch = (lo + hi) * 0.5;
		double[] res = simulateY(pitch, horiz, speed);
		if (res == null) {
			return null;
		}
		return new double[]{pitch, res[1]};
	}

	/**
	 * Simulate a projectile launched at {@code pitchRad} + {@code speed} and return {@code [y_at_horiz,
	 * t_exact_horiz]} the first time horizontal travel reaches {@code horiz}. Returns null if it never reaches
	 * {@code horiz} within the tick budget.
	 */
	@Nullable
	private static double[] simulateY(double pitchRad, double horiz, double speed) {
		double vh = Math.cos(pitchRad) * speed;
		double vy = Math.sin(pitchRad) * speed;
		if (vh <= 1e-4) {
			return null;
		}
		double x = 0.0;
		double y = 0.0;
		double prevX = 0.0;
		double prevY = 0.0;
		for (int t = 0; t < MAX_FLIGHT_TICKS; t++) {
			prevX = x;
			prevY = y;
			x += vh;
			y += vy;
			if (x >= horiz) {
				// Linear-interpolate the hit to subtick: the actual crossing point lies between the previous and this step.
				double frac = (horiz - prevX) / (x - prevX);
				double exactY = prevY + (y - prevY) * frac;
				double exactTicks = t + frac;
				return new double[]{exactY, exactTicks};
			}
			vh *= DRAG;
			vy = vy * DRAG - GRAVITY;
		}
		return null;
	}

	private static boolean pathClear(Level level, LivingEntity shooter, Vec3 aimAt,
			LivingEntity target, Solution s) {
		double x = shooter.getX();
		double y = shooter.getEyeY() - 0.1;
		double z = shooter.getZ();

		double vx = s.dirX() * s.speed();
		double vy = s.dirY() * s.speed();
		double vz = s.dirZ() * s.speed();

		// Same target-point convention as solveInternal.
		double tx = aimAt.x;
		double ty = aimAt.y + target.getBbHeight() * 0.55;
		double tz = aimAt.z;

		// Don't collide with own bounding box (projectile spawns at head → likely already inside own hitbox).
		AABB selfBox = shooter.getBoundingBox().inflate(0.3);

		for (int t = 0; t < MAX_FLIGHT_TICKS; t++) {
			// Close enough to the target point counts as a hit.
			double dx = x - tx;
			double dy = y - ty;
			double dz = z - tz;
			if (dx * dx + dy * dy + dz * dz < HIT_REACH_SQ) {
				return true;
			}

			double nx = x + vx;
			double ny = y + vy;
			double nz = z + vz;

			// Sweep: test several samples along the segment so a fast projectile cannot tunnel through a thin
			// block when the per-tick displacement exceeds the obstacle thickness.
			double moveDist = Math.sqrt((nx - x) * (nx - x) + (ny - y) * (ny - y) + (nz - z) * (nz - z));
			int subSteps = Math.max(1, (int) Math.ceil(moveDist / 0.3));
			for (int sub = 1; sub <= subSteps; sub++) {
				double f = (double) sub / subSteps;
				double cx = x + (nx - x) * f;
				double cy = y + (ny - y) * f;
				double cz = z + (nz - z) * f;
				if (selfBox.contains(cx, cy, cz)) {
					continue;
				}
				if (!level.noCollision(aabbAt(cx, cy, cz))) {
					return false;
				}
			}
			x = nx;
			y = ny;
			z = nz;
			vx *= DRAG;
			vy = vy * DRAG - GRAVITY;
			vz *= DRAG;

			// Quick abort: projectile fell far below the target with no crossing.
			if (y < ty - 30 && vy < 0) {
				return false;
			}
		}
		return false;
	}

	private static AABB aabbAt(double x, double y, double z) {
		return new AABB(x - PROJECTILE_HALF, y - PROJECTILE_HALF, z - PROJECTILE_HALF,
				x + PROJECTILE_HALF, y + PROJECTILE_HALF, z + PROJECTILE_HALF);
	}

	/** Number of lead-solve iterations. */
	private static final int PREDICT_ITERATIONS = 5;

	/** Squared "close enough" hit threshold (block²). Equivalent to ~1.6-block radius around the target point. */
	private static final double HIT_REACH_SQ = 1.6 * 1.6;

	/**
	 * Speed multipliers attempted in descending order: fast direct shots first, then progressively
	 * lower-speed solutions that might dodge ceilings or walls.
	 */
	private static final double[] SPEED_FACTORS = {
			1.40, 1.20, 1.00, 0.85, 0.70, 0.55, 0.42, 0.32
	};

	/** Upper bound on simulated ticks per shot (~30 s). */
	private static final int MAX_FLIGHT_TICKS = 600;
}
