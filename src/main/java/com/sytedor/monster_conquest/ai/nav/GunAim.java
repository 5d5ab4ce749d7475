/*
 * Computes a firing direction for a projectile that loses speed to drag each tick and falls under
 * gravity. solve first aims at the target's current position, then re-aims up to five times at the
 * point the target's velocity would carry it during the last computed flight time. Each aim goes
 * through solveInternal: it finds the horizontal direction, lets solvePitchAndTime bisect the
 * pitch by running simulateY, and then lets pathClear replay the full 3D flight against block
 * collisions. All members are static and share no mutable state, so the gravity and speed passed
 * in must match the real projectile for the result to hold.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 重力 + 空阻 抛物线枪弹的射击求解：已知发射点、初速度大小、发射点与目标高度差，
 * 逐 tick 数值积分并二分仰角，求到达目标水平距离时高度与目标一致的射界解。
 */
public final class GunAim {

    private GunAim() {}

    /**
     * Half the edge of the cube tested for collision at each sample point in pathClear, so the
     * cube is 0.4 blocks wide.
     */
    private static final double PROJECTILE_HALF = 0.2;
    /**
     * Per-tick velocity multiplier, applied after each move in both simulateY and pathClear so
     * that the two traces agree.
     */
    private static final double DRAG = 0.99;
    /**
     * Pitch search range in radians, from about -20° (downward) up to 45°.
     */
    private static final double MIN_PITCH_RAD = -0.3490658503988659;
    private static final double MAX_PITCH_RAD = 0.7853981633974483;
    private static final int MAX_FLIGHT_TICKS = 600;
    /**
     * Squared distance, so the flight path must pass within 0.6 blocks of the aim point to count
     * as a hit.
     */
    private static final double HIT_REACH_SQ = 0.36;
    // 运动目标预测的迭代次数
    private static final int PREDICT_ITERATIONS = 5;

    /**
     * The direction is a unit vector: the horizontal parts are scaled by cos(pitch) and y is
     * sin(pitch). flightTicks is fractional and feeds the prediction loop in solve.
     */
    public record Solution(double dirX, double dirY, double dirZ, double speed, double flightTicks) {
    }

    /** 求解 + 运动预测迭代，无解返回 null。重力参数与初速度须与弹丸实体一致。 */
    @Nullable
    public static Solution solve(Level level, LivingEntity shooter, LivingEntity target,
                                 double baseSpeed, double gravity) {
        Vec3 vel = target.getDeltaMovement();
        // Chosen once per call with a one-in-three chance, so every re-solve in the prediction
        // loop aims at the same height.
        boolean aimHead = shooter.getRandom().nextInt(3) == 0;

        // 先用当前位置解一次作初解，再以飞行时间迭代修正预估位置
        Solution best = solveInternal(level, shooter, target, target.position(), baseSpeed, gravity, aimHead);
        if (best == null) {
            return null;
        }
        // A squared speed below 1e-4 means the target moves less than 0.01 blocks per tick.
        if (vel.lengthSqr() < 1.0E-4) {
            return best; // 静止目标无需预测
        }
        for (int iter = 0; iter < PREDICT_ITERATIONS; iter++) {
            // Always extrapolates from the current position using the latest flight time. For
            // example, a velocity of 0.2 on x with 15 flight ticks moves the aim point 3 blocks
            // ahead.
            Vec3 next = target.position().add(vel.scale(best.flightTicks()));
            // Stops once the predicted point is less than 0.2 blocks from the current position
            // (0.04 squared).
            if (next.distanceToSqr(target.position()) < 0.04) {
                break;
            }
            Solution attempt = solveInternal(level, shooter, target, next, baseSpeed, gravity, aimHead);
            if (attempt == null) {
                break; // 预估点无解，保留上一次可行解
            }
            best = attempt;
        }
        return best;
    }

    @Nullable
    private static Solution solveInternal(Level level, LivingEntity shooter, LivingEntity target,
                                          Vec3 aimAt, double baseSpeed, double gravity, boolean aimHead) {
        double sx = shooter.getX();
        // The launch point sits 0.1 below eye height; pathClear starts from the same point, and
        // the two must stay in sync.
        double sy = shooter.getEyeY() - 0.1;
        double sz = shooter.getZ();
        double tx = aimAt.x;
        double ty = aimAt.y + aimHeight(target, aimHead);
        double tz = aimAt.z;
        double dx = tx - sx;
        double dy = ty - sy;
        double dz = tz - sz;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        // When the target is almost directly above or below, the pitch cannot be bisected over a
        // horizontal distance, so the shot goes straight up or down with a nominal flight time of
        // 1.
        if (horiz < 1.0E-3) {
            double dirY = dy >= 0.0 ? 1.0 : -1.0;
            Solution s = new Solution(0.0, dirY, 0.0, baseSpeed, 1.0);
            return pathClear(level, shooter, aimAt, target, s, gravity, aimHead) ? s : null;
        }

        double dirX = dx / horiz;
        double dirZ = dz / horiz;
        double[] pt = solvePitchAndTime(dy, horiz, baseSpeed, gravity);
        if (pt == null) {
            return null;
        }
        double pitch = pt[0];
        double flightTicks = pt[1];
        double cosP = Math.cos(pitch);
        Solution s = new Solution(dirX * cosP, Math.sin(pitch), dirZ * cosP, baseSpeed, flightTicks);
        return pathClear(level, shooter, aimAt, target, s, gravity, aimHead) ? s : null;
    }

    /** 瞄准高度：head 取眼高，body 取身高的 0.6。 */
    private static double aimHeight(LivingEntity target, boolean aimHead) {
        return aimHead ? target.getEyeHeight() : target.getBbHeight() * 0.6;
    }

    /** 在仰角范围内二分，使到达水平距离 horiz 时的高度逼近 dy。返回 [pitch, flightTicks]，无解返回 null。 */
    @Nullable
    private static double[] solvePitchAndTime(double dy, double horiz, double speed, double gravity) {
        // Bisection assumes that, within this range, the height reached at the target distance
        // grows with pitch.
        double lo = MIN_PITCH_RAD;
        double hi = MAX_PITCH_RAD;
        boolean anySuccess = false;
        // Forty halvings shrink the range of about 1.13 rad to roughly 1e-12 rad.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5;
            double[] r = simulateY(mid, horiz, speed, gravity);
            // simulateY returns null when the horizontal speed is near zero or the shot never
            // reaches horiz within 600 ticks; both are treated as the pitch being too high.
            if (r == null) {
                // 越不过中距离:pitch 偏大,缩小上界
                hi = mid;
            } else {
                anySuccess = true;
                if (r[0] > dy) {
                    hi = mid; // 飞行高度超过目标,偏大
                } else {
                    lo = mid; // 飞行低于目标,偏小
                }
            }
        }
        if (!anySuccess) {
            return null;
        }
        // The final pitch is not compared with dy here; if the target height is out of range, the
        // pitch ends at a bound, and pathClear's hit test then rejects the miss.
        double pitch = (lo + hi) * 0.5;
        double[] res = simulateY(pitch, horiz, speed, gravity);
        if (res == null) {
            return null;
        }
        return new double[]{pitch, res[1]};
    }

    /**
     * 一维积分：给定俯仰角，水平速度按空阻衰减、垂直速度按空阻衰减并受重力，逐 tick 累加坐标。
     * 飞行中越过 horiz 时，在上一步与本步坐标间线性插值取末端高度与精确飞行 tick。
     * 返回 [horiz 处高度, 精确飞行tick]；若水平初速过小或飞行超上限返回 null。
     */
    @Nullable
    private static double[] simulateY(double pitch, double horiz, double speed, double gravity) {
        double vh = Math.cos(pitch) * speed;
        double vy = Math.sin(pitch) * speed;
        if (vh <= 1.0E-4) {
            return null;
        }
        double x = 0.0;
        double y = 0.0;
        double prevX = 0.0;
        double prevY = 0.0;
        // Each step moves first and then decays the velocity, so the first tick covers the full
        // launch speed.
        for (int t = 0; t < MAX_FLIGHT_TICKS; t++) {
            prevX = x;
            prevY = y;
            x += vh;
            y += vy;
            if (x >= horiz) {
                // Linear interpolation inside the step that crosses horiz. For example, prevX 9.0,
                // x 10.5 and horiz 10 give frac ≈ 0.667.
                double frac = (horiz - prevX) / (x - prevX);
                double exactY = prevY + (y - prevY) * frac;
                double exactTicks = t + frac;
                return new double[]{exactY, exactTicks};
            }
            vh *= DRAG;
            vy = vy * DRAG - gravity;
        }
        return null;
    }

    /** 按弹丸物理逐 tick 步进：先接近目标点返回 true，途中撞上碰撞、超出 tick 上限或落得过低返回 false。 */
    private static boolean pathClear(Level level, LivingEntity shooter, Vec3 aimAt, LivingEntity target,
                                     Solution s, double gravity, boolean aimHead) {
        double x = shooter.getX();
        double y = shooter.getEyeY() - 0.1;
        double z = shooter.getZ();
        double vx = s.dirX() * s.speed();
        double vy = s.dirY() * s.speed();
        double vz = s.dirZ() * s.speed();
        double tx = aimAt.x;
        double ty = aimAt.y + aimHeight(target, aimHead);
        double tz = aimAt.z;
        // Sample points inside the shooter's box, widened by 0.3, are not tested, so the shooter's
        // own position cannot block its shot.
        AABB selfBox = shooter.getBoundingBox().inflate(0.3);

        for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
            double nx = x + vx;
            double ny = y + vy;
            double nz = z + vz;
            double segX = nx - x;
            double segY = ny - y;
            double segZ = nz - z;
            double segLenSq = segX * segX + segY * segY + segZ * segZ;
            // param is the projection of the aim point onto this tick's segment, clamped to [0,1].
            // It gives the closest point of the segment, so a fast shot that passes the target
            // between ticks still counts.
            double param = segLenSq <= 1.0E-9 ? 0.0
                    : ((tx - x) * segX + (ty - y) * segY + (tz - z) * segZ) / segLenSq;
            param = Math.max(0.0, Math.min(1.0, param));
            double px = x + segX * param - tx;
            double py = y + segY * param - ty;
            double pz = z + segZ * param - tz;
            if (px * px + py * py + pz * pz < HIT_REACH_SQ) {
                return true;
            }

            // 子步长不超过 0.3 格，避免一步跨过薄障碍。
            double moveDist = Math.sqrt((nx - x) * (nx - x) + (ny - y) * (ny - y)
                    + (nz - z) * (nz - z));
            // For example, a move of 1.0 block gives ceil(3.33) = 4 samples spaced 0.25 apart.
            int subSteps = Math.max(1, (int) Math.ceil(moveDist / 0.3));
            for (int sub = 1; sub <= subSteps; sub++) {
                double f = sub / (double) subSteps;
                double cx = x + (nx - x) * f;
                double cy = y + (ny - y) * f;
                double cz = z + (nz - z) * f;
                if (!selfBox.contains(cx, cy, cz) && !level.noCollision(aabbAt(cx, cy, cz))) {
                    return false;
                }
            }
            x = nx;
            y = ny;
            z = nz;
            vx *= DRAG;
            vy = vy * DRAG - gravity;
            vz *= DRAG;

            // 已远低于目标且仍在下落，视为打不到。
            if (y < ty - 30.0 && vy < 0.0) {
                return false;
            }
        }
        // Using all 600 ticks without coming close to the target counts as blocked.
        return false;
    }

    private static AABB aabbAt(double x, double y, double z) {
        return new AABB(x - PROJECTILE_HALF, y - PROJECTILE_HALF, z - PROJECTILE_HALF,
                x + PROJECTILE_HALF, y + PROJECTILE_HALF, z + PROJECTILE_HALF);
    }
}
