/*
 * Provides static movement helpers for mobs that back away from a target, ride a mount, climb or
 * pass doors. Three retreat finders turn the direction away from the target through fixed angles
 * and distances. They check each point with groundNear or findMountY, hasClearLineForBody, block
 * collision and nearby living entities, then score what is left, and startRoutedRetreat hands the
 * best points to navigation. Sidestep and backstep move the mob directly for one call, while the
 * door and ladder helpers open blocks or redirect navigation. Every counter and cache is static
 * and shared by all callers: route attempts are limited per game tick, line, door and ladder
 * results are cached briefly, and clearCaches empties the caches.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members, so a route budget used up or a cache entry stored by one mob is seen by
 * the next caller.
 */
public final class AiNavUtil {

    private AiNavUtil() {
    }

    /**
     * Heavy route budget: one attempt per game tick, plus a floor of four ticks between granted
     * attempts, so at most one heavy attempt is granted in any four-tick window.
     */
    private static final int HEAVY_ROUTE_ATTEMPTS_PER_TICK = 1;
    private static final int HEAVY_ROUTE_MIN_INTERVAL_TICKS = 4;
    /**
     * The tick that the per-tick counter belongs to; Long.MIN_VALUE means no tick was seen yet, so
     * the first call always resets the counter.
     */
    private static long heavyRouteTick = Long.MIN_VALUE;
    private static int heavyRouteAttemptsUsed;
    private static long lastHeavyAttemptTick = Long.MIN_VALUE;
    /**
     * A single flag written and read by callers through the two methods below; the last write
     * wins, whichever mob made it.
     */
    private static boolean lastHeavyAttemptDeferred;

    /**
     * Grants an attempt and records it, or returns false. Example: granted at tick 100, a second
     * call at tick 100 fails on the per-tick cap, tick 103 fails because 103 - 100 = 3 < 4, and
     * tick 104 is granted.
     */
    public static boolean acquireHeavyRouteAttempt(long tick) {
        if (heavyRouteTick != tick) {
            heavyRouteTick = tick;
            heavyRouteAttemptsUsed = 0;
        }
        if (heavyRouteAttemptsUsed >= HEAVY_ROUTE_ATTEMPTS_PER_TICK) {
            return false;
        }
        // Long.MIN_VALUE 表示尚未尝试过；直接相减会溢出。
        if (lastHeavyAttemptTick != Long.MIN_VALUE
                && tick - lastHeavyAttemptTick < HEAVY_ROUTE_MIN_INTERVAL_TICKS) {
            return false;
        }
        // Both records change only on success, so refused calls never push back the next allowed
        // tick.
        heavyRouteAttemptsUsed++;
        lastHeavyAttemptTick = tick;
        return true;
    }

    public static void markHeavyAttemptDeferred(boolean value) {
        lastHeavyAttemptDeferred = value;
    }

    public static boolean wasLastHeavyAttemptDeferred() {
        return lastHeavyAttemptDeferred;
    }

    // 快速寻路尝试单独计数，每 tick 最多 QUICK_ROUTE_ATTEMPTS_PER_TICK 次。
    private static final int QUICK_ROUTE_ATTEMPTS_PER_TICK = 4;
    private static long quickRouteTick = Long.MIN_VALUE;
    private static int quickRouteAttemptsUsed;

    /**
     * There is no spacing between ticks here; the counter restarts whenever the tick value
     * changes, including a change back to an earlier tick.
     */
    public static boolean acquireQuickRouteAttempt(long tick) {
        if (quickRouteTick != tick) {
            quickRouteTick = tick;
            quickRouteAttemptsUsed = 0;
        }
        if (quickRouteAttemptsUsed >= QUICK_ROUTE_ATTEMPTS_PER_TICK) {
            return false;
        }
        quickRouteAttemptsUsed++;
        return true;
    }

    /**
     * Scores 21 candidates (3 distances by 7 headings around the direction away from the target)
     * and returns the best, or null when the target is straight above or below or nothing
     * qualifies. A candidate must land within 1.5 blocks of the current height, have a body-wide
     * clear line from here and fit without block collision.
     */
    @Nullable
    public static Vec3 findFallbackSpacingPoint(Mob mover, @Nullable LivingEntity rider,
                                                LivingEntity target, double desiredDistance) {
        Level level = mover.level();
        Vec3 origin = mover.position();
        Vec3 toThreat = target.position().subtract(origin);
        // Horizontal distance only; the 0.0001 guard avoids dividing by zero when the target is
        // vertically aligned with the mover.
        double horizontal = Math.sqrt(toThreat.x * toThreat.x + toThreat.z * toThreat.z);
        if (horizontal < 0.0001) {
            return null;
        }
        // Unit vector on the XZ plane pointing from the target toward the mover.
        double awayX = -toThreat.x / horizontal;
        double awayZ = -toThreat.z / horizontal;
        double targetDistance = origin.distanceTo(target.position());
        // The step grows with how far short of desiredDistance the mover is. Example: desired 10
        // at current 6 gives 5, so distances are {5, 7.5, 7.5}; desired 4 at current 6 gives -1,
        // clamped to 2, so {2, 4.5, 7.5}. From a step of 5 upward the 7.5 ring is scored twice,
        // and the strict comparison keeps the first copy.
        double step = Mth.clamp(desiredDistance - targetDistance + 1.0, 2.0, 6.0);
        double[] distances = {step, Math.min(7.5, step + 2.5), 7.5};
        // Degrees to turn the away vector: straight back first, then alternating sides in wider
        // swings.
        double[] offsets = {0.0, 35.0, -35.0, 70.0, -70.0, 105.0, -105.0};
        // One query for the whole scan; the 11-block inflation is wider than the 7.5-block
        // farthest candidate.
        List<LivingEntity> occupants = level.getEntitiesOfClass(LivingEntity.class,
                mover.getBoundingBox().inflate(11.0),
                e -> e != mover && e != rider && e != target && e.isAlive());

        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (double distance : distances) {
            for (double offset : offsets) {
                double radians = Math.toRadians(offset);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                // A 2D rotation of the away vector by offset; offset 0 leaves it unchanged.
                double dx = awayX * cos - awayZ * sin;
                double dz = awayX * sin + awayZ * cos;
                double destinationX = origin.x + dx * distance;
                double destinationZ = origin.z + dz * distance;
                // A mounted rider needs room for mount and rider, so its height comes from
                // findMountY; otherwise from groundNear. Both give NaN when nothing fits, and the
                // next check rejects NaN.
                double y = rider != null && rider.isPassenger()
                        ? findMountY(level, rider, destinationX, origin.y, destinationZ)
                        : groundNear(level, destinationX, origin.y, destinationZ);
                if (Double.isNaN(y) || Math.abs(y - origin.y) > 1.5) {
                    continue;
                }
                Vec3 destination = new Vec3(destinationX, y, destinationZ);
                // Both ends are lifted 0.1 so the samples sit inside the foot cell rather than on
                // the floor boundary.
                if (!hasClearLineForBody(level, origin.add(0, 0.1, 0),
                        destination.add(0, 0.1, 0), mover.getBbWidth() * 0.5)) {
                    continue;
                }
                // The mover's box moved to the candidate and grown 0.05 on each side, so a spot
                // that only just fits is rejected.
                AABB body = mover.getBoundingBox()
                        .move(destination.x - origin.x, destination.y - origin.y, destination.z - origin.z)
                        .inflate(0.05);
                if (!level.noBlockCollision(mover, body)) {
                    continue;
                }

                // Overlap with another living entity only lowers the score here, so a crowded spot
                // can still win when nothing else qualifies.
                boolean blocked = false;
                for (LivingEntity other : occupants) {
                    if (body.intersects(other.getBoundingBox())) {
                        blocked = true;
                        break;
                    }
                }
                // A mounted rider's eye is 0.8 above the mount's feet plus its own eye height, the
                // same seat offset mountFitsAtHeight uses.
                double eye = rider != null && rider.isPassenger()
                        ? 0.8 + rider.getEyeHeight() : mover.getEyeHeight();
                Vec3 eyePos = new Vec3(destination.x, destination.y + eye, destination.z);
                boolean clearTargetLine = hasClearLine(level, eyePos, target.getBoundingBox().getCenter());

                // Used as a reward, not a penalty: each block of distance from the target adds 3,
                // so farther spots win.
                double spacingError = destination.distanceTo(target.position());
                // Worked weights for a spot with a clear view and no occupant: straight back gets
                // 8, 35 degrees gets 8 + 0.75 - 0.525 = 8.225 and 70 degrees gets 8 + 0.75 - 1.05
                // = 7.7, before the distance and height terms. Losing sight of the target costs 20
                // compared with keeping it, and an overlap costs 18.
                double score = spacingError * 3.0
                        + (clearTargetLine ? 8.0 : -12.0)
                        + (Math.abs(offset) > 0.1 ? 0.75 : 0.0)
                        - Math.abs(destination.y - origin.y) * 4.0
                        - Math.abs(offset) * 0.015
                        - (blocked ? 18.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = destination;
                }
            }
        }
        return best;
    }

    /**
     * Hands the best-scoring candidates to the mob's navigation and returns the first destination
     * whose path reaches it and is accepted by moveTo, or null. Each path build draws on the
     * shared quick budget, so nothing happens once other callers have used up the current tick.
     */
    @Nullable
    public static Vec3 startRoutedRetreat(Mob mover, @Nullable LivingEntity rider,
                                          LivingEntity target, double desiredDistance) {
        Level level = mover.level();
        long tick = level.getGameTime();
        if (!acquireQuickRouteAttempt(tick)) {
            return null;
        }
        Vec3 origin = mover.position();
        Vec3 toThreat = target.position().subtract(origin);
        double horizontal = Math.sqrt(toThreat.x * toThreat.x + toThreat.z * toThreat.z);
        if (horizontal < 0.0001) {
            return null;
        }

        double awayX = -toThreat.x / horizontal;
        double awayZ = -toThreat.z / horizontal;
        double targetDistance = origin.distanceTo(target.position());
        // Example: desired 12 at current 5 gives 8.5, clamped to 8, so distances are {8, 6, 9,
        // 12}. Desired 6 at current 5 gives 2.5, clamped to 4, so {4, 4, 9, 12}, and the seen
        // check drops the repeated ring.
        double base = Mth.clamp(desiredDistance - targetDistance + 1.5, 4.0, 8.0);
        double[] distances = {base, Math.max(4.0, base - 2.0), 9.0, 12.0};
        double[] offsets = {0.0, 35.0, -35.0, 70.0, -70.0, 105.0, -105.0};
        List<LivingEntity> occupants = level.getEntitiesOfClass(LivingEntity.class,
                mover.getBoundingBox().inflate(14.0),
                e -> e != mover && e != rider && e != target && e.isAlive());
        List<RetreatCandidate> candidates = new ArrayList<>();
        // Block cells already tried, packed with asLong; when two rays land in the same cell only
        // the earlier one in scan order is scored.
        Set<Long> seen = new HashSet<>();
        for (double distance : distances) {
            for (double offset : offsets) {
                double radians = Math.toRadians(offset);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                double dx = awayX * cos - awayZ * sin;
                double dz = awayX * sin + awayZ * cos;
                double x = origin.x + dx * distance;
                double z = origin.z + dz * distance;
                // Rounded at the origin's height, so the dedup happens before and regardless of
                // the ground search.
                BlockPos rough = BlockPos.containing(x, origin.y, z);
                if (!seen.add(rough.asLong())) {
                    continue;
                }
                double y = rider != null && rider.isPassenger()
                        ? findMountY(level, rider, x, origin.y, z)
                        : groundNear(level, x, origin.y, z);
                if (Double.isNaN(y) || Math.abs(y - origin.y) > 1.5) continue;
                Vec3 candidate = new Vec3(x, y, z);
                AABB body = mover.getBoundingBox()
                        .move(candidate.x - origin.x, candidate.y - origin.y, candidate.z - origin.z)
                        .inflate(0.05);
                // Here a block collision or an overlapping living entity rejects the candidate
                // outright instead of lowering its score.
                if (!level.noBlockCollision(mover, body)) continue;
                boolean blocked = occupants.stream()
                        .anyMatch(other -> body.intersects(other.getBoundingBox()));
                if (blocked) continue;
                // Each block from the target adds 4, and each degree off straight back costs
                // 0.035. A 70-degree turn therefore costs 2.45, about the worth of 0.6 blocks of
                // distance.
                double score = candidate.distanceTo(target.position()) * 4.0
                        - Math.abs(offset) * 0.035
                        - Math.abs(candidate.y - origin.y) * 4.0;
                candidates.add(new RetreatCandidate(candidate, score));
            }
        }

        // Highest score first, so paths are built for the best spots before the budget runs out.
        candidates.sort((a, b) -> Double.compare(b.score(), a.score()));
        int started = 0;
        for (RetreatCandidate candidate : candidates) {
            // The acquire at the top already took one of the four per-tick slots, so with a fresh
            // tick at most three paths are built here.
            if (started >= QUICK_ROUTE_ATTEMPTS_PER_TICK || !acquireQuickRouteAttempt(tick)) {
                break;
            }
            started++;
            net.minecraft.world.level.pathfinder.Path path =
                    mover.getNavigation().createPath(BlockPos.containing(candidate.point()), 1);
            if (path != null && path.canReach() && mover.getNavigation().moveTo(path, 1.0)) {
                if (GeneralConfig.debugMovementLog) {
                    Monster_conquest.LOGGER.info(
                        "[RANGED-KITE] unit={} phase=routed destination={}",
                        mover.getUUID().toString().substring(0, 8),
                        String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                                candidate.point().x, candidate.point().y, candidate.point().z));
                }
                    return candidate.point();
                }
            }
        return null;
    }

    /**
     * Pairs a candidate point with its score for sorting.
     */
    private record RetreatCandidate(Vec3 point, double score) {}

    /**
     * A short-range scan for an immediate step away: 21 candidates at 1.2, 2 and 3 blocks, with
     * headings in 45-degree steps. It needs no view of the target, and it scores by ring distance
     * rather than by actual distance from the target.
     */
    @Nullable
    public static Vec3 findImmediateRetreatPoint(Mob mover, @Nullable LivingEntity rider,
                                                 LivingEntity target) {
        Level level = mover.level();
        Vec3 origin = mover.position();
        Vec3 toThreat = target.position().subtract(origin);
        double horizontal = Math.sqrt(toThreat.x * toThreat.x + toThreat.z * toThreat.z);
        if (horizontal < 0.0001) {
            return null;
        }
        double awayX = -toThreat.x / horizontal;
        double awayZ = -toThreat.z / horizontal;
        double[] distances = {1.2, 2.0, 3.0};
        double[] offsets = {0.0, 45.0, -45.0, 90.0, -90.0, 135.0, -135.0};
        List<LivingEntity> occupants = level.getEntitiesOfClass(LivingEntity.class,
                mover.getBoundingBox().inflate(5.0),
                e -> e != mover && e != rider && e != target && e.isAlive());

        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // 诊断计数：分别统计通过同层、身体通道视线、方块碰撞检查的候选数。
        int dSameLevel = 0, dBodyLine = 0, dCollision = 0;
        for (double distance : distances) {
            for (double offset : offsets) {
                double radians = Math.toRadians(offset);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                double dx = awayX * cos - awayZ * sin;
                double dz = awayX * sin + awayZ * cos;
                double x = origin.x + dx * distance;
                double z = origin.z + dz * distance;
                double y = rider != null && rider.isPassenger()
                        ? findMountY(level, rider, x, origin.y, z)
                        : groundNear(level, x, origin.y, z);
                // The height tolerance is 1.0 here, tighter than the 1.5 used by the other
                // scanners.
                if (Double.isNaN(y) || Math.abs(y - origin.y) > 1.0) continue;
                dSameLevel++;
                Vec3 candidate = new Vec3(x, y, z);
                if (!hasClearLineForBody(level, origin.add(0, 0.1, 0),
                        candidate.add(0, 0.1, 0), mover.getBbWidth() * 0.5)) {
                    continue;
                }
                dBodyLine++;
                // Inflated by only 0.02, less than the 0.05 margin of the other scanners, so
                // tighter gaps pass.
                AABB body = mover.getBoundingBox()
                        .move(candidate.x - origin.x, candidate.y - origin.y, candidate.z - origin.z)
                        .inflate(0.02);
                if (!level.noBlockCollision(mover, body)) continue;
                dCollision++;
                boolean blocked = false;
                for (LivingEntity other : occupants) {
                    if (body.intersects(other.getBoundingBox())) {
                        blocked = true; break;
                    }
                }
                // Example: 3 blocks straight back scores 12 and 2 blocks straight back scores 8,
                // while 3 blocks at 45 degrees scores 12 - 1.35 = 10.65. The farthest straight
                // step wins when valid, and an occupant costs as much as 3 blocks.
                double score = distance * 4.0 - Math.abs(offset) * 0.03
                        - Math.abs(candidate.y - origin.y) * 5.0 - (blocked ? 12.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        // Logged at most once per 20 ticks of the mob's age; the three counters form a funnel,
        // each no larger than the one before it.
        if (GeneralConfig.debugMovementLog && mover.tickCount % 20 == 0) {
            Monster_conquest.LOGGER.info(
                "[RANGED-KITE] unit={} phase=immediate-scan sameLevel={} line={} blocks={} origin=({},{},{})",
                mover.getUUID().toString().substring(0, 8), dSameLevel, dBodyLine, dCollision,
                String.format(Locale.ROOT, "%.2f", origin.x),
                String.format(Locale.ROOT, "%.2f", origin.y),
                String.format(Locale.ROOT, "%.2f", origin.z));
        }
        return best;
    }

    // 沿背离目标的直线，按 6、4.5、3 格依次找同层、脚下实心且放得下身体的后退点；找不到返回 null。
    @Nullable
    public static Vec3 findStraightBackstepPoint(Mob mover, @Nullable LivingEntity rider,
                                                 LivingEntity target) {
        double dx = target.getX() - mover.getX();
        double dz = target.getZ() - mover.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Only runs on the ground, because the ground test below looks just under the current feet
        // height.
        if (horizontal < 0.0001 || !mover.onGround()) return null;

        double[] distances = {6.0, 4.5, 3.0};
        for (double distance : distances) {
            double x = mover.getX() - dx / horizontal * distance;
            double z = mover.getZ() - dz / horizontal * distance;
            double y = mover.getY();
            // Only the endpoint is tested, not the way there, and the height is kept as it is; the
            // block 0.08 below the feet must be solid.
            BlockPos ground = BlockPos.containing(x, y - 0.08, z);
            if (!mover.level().getBlockState(ground).isSolid()) continue;
            AABB body = mover.getBoundingBox().move(x - mover.getX(), 0, z - mover.getZ());
            if (!mover.level().noBlockCollision(mover, body)) continue;
            if (rider != null && rider.isPassenger()) {
                // The rider's box is moved by the same horizontal offset and checked too, so a low
                // ceiling over the spot rejects it.
                AABB mountBody = rider.getBoundingBox().move(x - mover.getX(), 0, z - mover.getZ());
                if (!mover.level().noBlockCollision(rider, mountBody)) continue;
            }
            return new Vec3(x, y, z);
        }
        return null;
    }

    /**
     * Returns the last tick's displacement, falling back to the current velocity when the entity
     * did not move. Either one is replaced by zero when it is longer than 4 blocks (squared length
     * 16).
     */
    public static Vec3 observedMovement(Entity entity) {
        // 乘骑时取坐骑的位移。
        Entity subject = (Object) entity.getVehicle() instanceof Entity vehicle ? vehicle : entity;
        Vec3 actual = new Vec3(subject.getX() - subject.xo, subject.getY() - subject.yo,
                subject.getZ() - subject.zo);
        if (actual.lengthSqr() > 16.0) return Vec3.ZERO;
        // Below 1e-8 squared the position counts as unchanged, so a stationary entity reports its
        // velocity instead.
        if (actual.lengthSqr() > 1.0E-8) return actual;
        Vec3 delta = subject.getDeltaMovement();
        return delta.lengthSqr() > 16.0 ? Vec3.ZERO : delta;
    }

    public static Vec3 observedHorizontalMovement(Entity entity) {
        Vec3 movement = observedMovement(entity);
        return new Vec3(movement.x, 0, movement.z);
    }

    public static boolean isMovingHorizontally(LivingEntity entity) {
        // 0.0025 is 0.05 squared, so a horizontal speed above 0.05 blocks per tick counts as
        // moving; null counts as not moving.
        return entity != null && observedHorizontalMovement(entity).lengthSqr() > 0.0025;
    }

    // 满速沿绕目标的切线横移一步；sideDir 为 +1/-1 表示绕行方向。
    // 落点须脚下实心、本体与骑者均无方块碰撞、无其他生物占位，且能看到目标。
    public static boolean applyFullSpeedSidestep(Mob mover, @Nullable LivingEntity rider,
                                                 LivingEntity target, int sideDir) {
        // sideDir scales the step, so only +1 and -1 give a step exactly as long as the speed
        // attribute.
        if (sideDir == 0) return false;
        Level level = mover.level();
        Vec3 origin = mover.position();
        double dx = target.getX() - origin.x;
        double dz = target.getZ() - origin.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.0001) return false;
        // 单位切线 (-dz, dx) 乘绕行方向得本拍横移方向。
        double toX = -dz / horizontal * sideDir;
        double toZ = dx / horizontal * sideDir;
        // The movement speed attribute is used directly as the length of this single step; for
        // example, 0.3 moves the mover 0.3 blocks.
        double speed = mover.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double destX = origin.x + toX * speed;
        double destZ = origin.z + toZ * speed;
        double y = origin.y;
        // The height is never adjusted, so a step onto a higher or lower block is refused.
        if (!level.getBlockState(BlockPos.containing(destX, y - 0.08, destZ)).isSolid()) return false;
        AABB body = mover.getBoundingBox().move(destX - origin.x, 0, destZ - origin.z);
        if (!level.noBlockCollision(mover, body)) return false;
        if (rider != null && rider.isPassenger()) {
            AABB mountBody = rider.getBoundingBox().move(destX - origin.x, 0, destZ - origin.z);
            if (!level.noBlockCollision(rider, mountBody)) return false;
        }
        // The unexpanded destination box must not touch any living entity other than the mover,
        // rider and target.
        if (!level.getEntitiesOfClass(LivingEntity.class, body,
                e -> e != mover && e != rider && e != target && e.isAlive()).isEmpty()) return false;
        double eye = rider != null && rider.isPassenger() ? 0.8 + rider.getEyeHeight()
                : mover.getEyeHeight();
        Vec3 eyePos = new Vec3(destX, y + eye, destZ);
        if (!hasClearLine(level, eyePos, target.getBoundingBox().getCenter())) return false;

        // 朝向横移方向。
        float yaw = (float) Math.toDegrees(Math.atan2(-toX, toZ));
        mover.setYRot(yaw);
        mover.yBodyRot = yaw;
        mover.setYHeadRot(yaw);
        // Setting the previous-tick values too makes the turn instant instead of blending from the
        // old yaw.
        mover.yRotO = yaw;
        mover.yBodyRotO = yaw;
        mover.yHeadRotO = yaw;
        if (rider != null && rider.isPassenger()) {
            rider.setYRot(yaw);
            rider.yBodyRot = yaw;
            rider.setYHeadRot(yaw);
            rider.yRotO = yaw;
            rider.yBodyRotO = yaw;
            rider.yHeadRotO = yaw;
        }
        // Vertical velocity is kept so that gravity and jumps carry on.
        Vec3 hold = mover.getDeltaMovement();
        // Navigation and the move control are stopped so neither drives the mover after this
        // manual step.
        mover.getNavigation().stop();
        stopMovementInput(mover);
        mover.setDeltaMovement(0, hold.y, 0);
        // move resolves block collisions. Velocity is zeroed before and after it, so the step
        // leaves no horizontal momentum behind.
        mover.move(MoverType.SELF, new Vec3(toX * speed, 0, toZ * speed));
        mover.setDeltaMovement(0, hold.y, 0);
        mover.hasImpulse = true;
        return true;
    }

    /**
     * Checks a spot max(1.2, 1.1 times width) straight back for solid ground just below and room
     * for mover and mounted rider, then turns and moves one step the length of the speed
     * attribute. For a mob 0.6 wide the check distance is 1.2, and for one 1.4 wide it is 1.54.
     * The actual step may follow the current heading, up to about 49 degrees off the checked line.
     */
    public static boolean applyFullSpeedBackstep(Mob mover, @Nullable LivingEntity rider,
                                                 LivingEntity target) {
        double dx = target.getX() - mover.getX();
        double dz = target.getZ() - mover.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.0001 || !mover.onGround()) return false;

        double distance = Math.max(1.2, mover.getBbWidth() * 1.1);
        double x = mover.getX() - dx / horizontal * distance;
        double z = mover.getZ() - dz / horizontal * distance;
        double y = mover.getY();
        BlockPos ground = BlockPos.containing(x, y - 0.08, z);
        if (!mover.level().getBlockState(ground).isSolid()) return false;
        AABB body = mover.getBoundingBox().move(x - mover.getX(), 0, z - mover.getZ());
        if (!mover.level().noBlockCollision(mover, body)) return false;
        if (rider != null && rider.isPassenger()) {
            AABB mountBody = rider.getBoundingBox().move(x - mover.getX(), 0, z - mover.getZ());
            if (!mover.level().noBlockCollision(rider, mountBody)) return false;
        }

        double toX = -dx / horizontal;
        double toZ = -dz / horizontal;
        float currentYaw = mover.getYRot();
        double currentRadians = Math.toRadians(currentYaw);
        double forwardX = -Math.sin(currentRadians);
        double forwardZ = Math.cos(currentRadians);
        // Dot product of the current facing with the away direction; 0.65 is about the cosine of
        // 49 degrees. Example: facing straight away gives 1, so the heading is kept; facing
        // sideways gives 0, so the mover turns to face straight away.
        double alignment = forwardX * toX + forwardZ * toZ;

        // 当前朝向已大致背离目标时沿当前朝向移动，否则转向直接背离目标的方向。
        double moveX = alignment > 0.65 ? forwardX : toX;
        double moveZ = alignment > 0.65 ? forwardZ : toZ;
        // Both choices are already unit vectors; normalizing again keeps the step length equal to
        // speed despite rounding.
        double moveHorizontal = Math.sqrt(moveX * moveX + moveZ * moveZ);
        moveX /= moveHorizontal;
        moveZ /= moveHorizontal;
        float backYaw = (float) Math.toDegrees(Math.atan2(-moveX, moveZ));
        mover.setYRot(backYaw);
        mover.yBodyRot = backYaw;
        mover.setYHeadRot(backYaw);
        mover.yRotO = backYaw;
        mover.yBodyRotO = backYaw;
        mover.yHeadRotO = backYaw;
        if (rider != null && rider.isPassenger()) {
            rider.setYRot(backYaw);
            rider.yBodyRot = backYaw;
            rider.setYHeadRot(backYaw);
            rider.yRotO = backYaw;
            rider.yBodyRotO = backYaw;
            rider.yHeadRotO = backYaw;
        }

        mover.getNavigation().stop();
        stopMovementInput(mover);
        double speed = mover.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Vec3 hold = mover.getDeltaMovement();
        // 清掉水平速度，只保留竖直分量。
        mover.setDeltaMovement(0, hold.y, 0);
        // 用 move 位移，让方块碰撞参与解算。
        mover.move(MoverType.SELF, new Vec3(moveX * speed, 0, moveZ * speed));
        mover.setDeltaMovement(0, hold.y, 0);
        mover.hasImpulse = true;
        if (GeneralConfig.debugMovementLog && mover.tickCount % 20 == 0) {
            Monster_conquest.LOGGER.info("[RANGED-KITE] unit={} phase=backstep speed={} destination=({},{})",
                mover.getUUID().toString().substring(0, 8), String.format(java.util.Locale.ROOT, "%.3f", speed),
                String.format(java.util.Locale.ROOT, "%.2f", x), String.format(java.util.Locale.ROOT, "%.2f", z));
        }
        return true;
    }

    /**
     * y is the feet height. The feet and head cells must be non-solid and not dangerous, and the
     * first solid block within four below must have a collision top no higher than 1.05. Non-solid
     * cells are passed over, so feet at 65 over air at 64 and 63 with stone at 62 still returns
     * true. A dangerous block met before the ground, such as lava under the feet, returns false.
     */
    public static boolean isSafeStandingSpot(Level level, double x, double y, double z) {
        BlockPos cell = BlockPos.containing(x, y, z);
        BlockState feet = level.getBlockState(cell);
        if (feet.isSolid()) return false;
        if (isDangerousBlock(feet)) return false;
        BlockState head = level.getBlockState(cell.above());
        if (head.isSolid()) return false;
        if (isDangerousBlock(head)) return false;
        for (int i = 1; i <= 4; i++) {
            BlockPos below = cell.below(i);
            BlockState state = level.getBlockState(below);
            if (isDangerousBlock(state)) return false;
            if (!state.isSolid()) continue;
            // 碰撞箱高于 1.05 的方块（如围栏）不算地面，继续往下找。
            if (state.getCollisionShape(level, below).max(Direction.Axis.Y) > 1.05) continue;
            return true;
        }
        return false;
    }

    // 在 isSafeStandingSpot 之外，还要求四个水平方向中至少两侧的脚格与头格都不是实心方块。
    public static boolean isOpenStandingSpot(Level level, double x, double y, double z) {
        if (!isSafeStandingSpot(level, x, y, z)) return false;
        BlockPos cell = BlockPos.containing(x, y, z);
        // Side cells are only tested for solidity, not for danger or for ground under them.
        int horizontalOpen = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = cell.relative(d);
            if (!level.getBlockState(side).isSolid() && !level.getBlockState(side.above()).isSolid()) {
                horizontalOpen++;
            }
        }
        return horizontalOpen >= 2;
    }

    // 四个水平方向中开阔（脚格与头格都非实心）的不超过两侧即视为狭窄通道。
    public static boolean isNarrowPassage(Level level, BlockPos feet) {
        int open = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(d);
            if (!level.getBlockState(side).isSolid() && !level.getBlockState(side.above()).isSolid()) {
                open++;
            }
        }
        // Exactly two open sides satisfies both this and isOpenStandingSpot, and a cell walled in
        // on every side also counts as narrow; the feet cell itself is not checked.
        return open <= 2;
    }

    // 在 (x, baseY, z) 附近按 0、+1、-1、+2、-2 的偏移顺序找开阔的站立高度；找不到返回 NaN。
    public static double groundNear(Level level, double x, double baseY, double z) {
        // Candidates are whole block heights, so any fraction of baseY is dropped: 64.7 tries 64,
        // 65, 63, 66 and then 62.
        int base = (int) Math.floor(baseY);
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            double candidate = base + dy;
            if (isOpenStandingSpot(level, x, candidate, z)) return candidate;
        }
        return Double.NaN;
    }

    // 坐骑到目标的水平直线上（最多 10 格），体宽通道内须无方块碰撞。
    public static boolean hasClearChargeLine(Level level, LivingEntity mount, LivingEntity target) {
        Vec3 to = target.position().subtract(mount.position());
        double len = Math.sqrt(to.x * to.x + to.z * to.z);
        // Also true for any target less than one block away horizontally, because the sampling
        // loop below then never runs.
        if (len < 0.1) return true;
        double dx = to.x / len, dz = to.z / len;
        double range = Math.min(len, 10.0);
        double half = mount.getBbWidth() * 0.5;
        double yFeet = mount.getY();
        double yHead = yFeet + mount.getBbHeight() * 0.9;
        // 从 1 格处开始每 0.5 格检查一次。
        for (double step = 1.0; step <= range; step += 0.5) {
            double x = mount.getX() + dx * step;
            double z = mount.getZ() + dz * step;
            // The box runs from 0.1 above the feet to 90% of the mount's height, so a thin floor
            // bump or an obstacle in the top tenth does not block.
            AABB body = new AABB(x - half, yFeet + 0.1, z - half, x + half, yHead, z + half);
            if (!level.noBlockCollision(mount, body)) return false;
        }
        return true;
    }

    // 落点本身放得下坐骑与骑者，且四个相邻格中至少三格也放得下。
    public static boolean mountFitsAt(Level level, LivingEntity rider, double x, double y, double z) {
        if (Double.isNaN(findMountY(level, rider, x, y, z))) return false;
        int neighborsOk = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Neighbours are one block away on one axis and use findMountYNear, which does not try
            // +2, so a neighbour that only fits two blocks up counts as blocked.
            if (!Double.isNaN(findMountYNear(level, rider, x + d.getStepX(), y, z + d.getStepZ()))) {
                neighborsOk++;
            }
        }
        return neighborsOk >= 3;
    }

    // 落点放得下坐骑与骑者，且找到的高度与原高度相差不超过 1 格。
    public static boolean mountStandFits(Level level, LivingEntity rider, double x, double y, double z) {
        double standY = findMountY(level, rider, x, y, z);
        // The tolerance is measured from the raw y. For y 64.5 the tries are 64, 63, 65 and 66. 64
        // and 65 pass at 0.5 away, but a first fit at 63 or 66 is 1.5 away, so the check fails
        // even though a height was found.
        return !Double.isNaN(standY) && Math.abs(standY - y) <= 1.01;
    }

    // 按 0、-1、+1、+2 的偏移顺序找放得下坐骑与骑者的高度；找不到返回 NaN。
    public static double findMountY(Level level, LivingEntity rider, double x, double y, double z) {
        // Prefers the same level, then one down, before climbing; a rise of two is tried last.
        double base = Math.floor(y);
        for (int dy : new int[]{0, -1, 1, 2}) {
            double ty = base + dy;
            if (mountFitsAtHeight(level, rider, x, ty, z)) return ty;
        }
        return Double.NaN;
    }

    // mountFitsAt 通过时返回落点高度，否则返回 NaN。
    public static double resolveMountY(Level level, LivingEntity rider, double x, double y, double z) {
        // mountFitsAt has already run findMountY once; this second call sees the same blocks and
        // returns the same height.
        if (!mountFitsAt(level, rider, x, y, z)) return Double.NaN;
        return findMountY(level, rider, x, y, z);
    }

    // 只检查 0、-1、+1 偏移的版本，供 mountFitsAt 检查相邻格。
    private static double findMountYNear(Level level, LivingEntity rider, double x, double y, double z) {
        double base = Math.floor(y);
        for (int dy : new int[]{0, -1, 1}) {
            if (mountFitsAtHeight(level, rider, x, base + dy, z)) return base + dy;
        }
        return Double.NaN;
    }

    // 在 ty 处放战马碰撞箱、在 ty+0.8 处放骑者碰撞箱，两者都不能碰到方块。
    private static boolean mountFitsAtHeight(Level level, LivingEntity rider, double x, double ty, double z) {
        // The mount box always comes from the war horse entity type, whatever the rider actually
        // sits on, and both checks use the rider as the entity for collision.
        EntityType<?> type = ModEntities.WAR_HORSE.get();
        AABB body = type.getDimensions().makeBoundingBox(x, ty, z);
        if (!level.noBlockCollision(rider, body)) return false;
        AABB seat = rider.getType().getDimensions().makeBoundingBox(x, ty + 0.8, z);
        return level.noBlockCollision(rider, seat);
    }

    /**
     * Matches by block, so every state of the listed blocks counts, lit or unlit campfires alike.
     */
    public static boolean isDangerousBlock(BlockState state) {
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW);
    }

    /**
     * Doors count when their block-set type allows opening by hand or they carry the
     * mob-interactable tag, trapdoors unless iron, and every fence gate; all other blocks are
     * false.
     */
    public static boolean isHandOpenable(BlockState state) {
        if (state.getBlock() instanceof DoorBlock door) {
            return door.type().canOpenByHand() || state.is(BlockTags.MOB_INTERACTABLE_DOORS);
        }
        if (state.getBlock() instanceof TrapDoorBlock) {
            // 铁活板门不能徒手打开。
            return !state.is(Blocks.IRON_TRAPDOOR);
        }
        return state.getBlock() instanceof FenceGateBlock;
    }

    /**
     * Server side only. Scans 75 cells (5 by 3 by 5) around the mob's block and opens each closed
     * hand-openable door, trapdoor or gate that passes the distance, intent and sight checks, so
     * several can open in one call.
     */
    public static void tryOpenNearbyDoors(Mob mob) {
        Level level = mob.level();
        if (level.isClientSide) return;
        BlockPos base = mob.blockPosition();
        Vec3 move = mob.getDeltaMovement();
        double mx = move.x, mz = move.z;
        double moveLen = Math.sqrt(mx * mx + mz * mz);
        // Intent needs at least 0.05 blocks per tick of horizontal speed. Between 0.01 and 0.05
        // the velocity still sets the direction, but isMovingInto is not consulted.
        boolean hasIntent = moveLen >= 0.05;
        // 面朝方向；水平速度几乎为零时用它代替移动方向。
        float yRot = mob.getYRot() * ((float) Math.PI / 180F);
        double fx = -Mth.sin(yRot), fz = Mth.cos(yRot);
        if (moveLen < 0.010) { mx = fx; mz = fz; moveLen = 1.0; }
        mx /= moveLen; mz /= moveLen;
        boolean climbing = isOnClimbable(mob);
        // 视线起点取胸口高度（不超过 1.2）。
        Vec3 eye = new Vec3(mob.getX(), mob.getY() + Math.min(1.2, mob.getBbHeight() * 0.6), mob.getZ());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(p);
                    if (!isHandOpenable(state)) continue;
                    // Skips blocks without an open property and blocks that are already open.
                    if (!state.hasProperty(DoorBlock.OPEN) || state.getValue(DoorBlock.OPEN)) continue;
                    double ddx = p.getX() + 0.5 - mob.getX();
                    double ddz = p.getZ() + 0.5 - mob.getZ();
                    double dist = Math.sqrt(ddx * ddx + ddz * ddz);
                    // Horizontal distance to the block centre. With the mob at the centre of its
                    // block, a cell two over on one axis is 2.0 away and passes, while (2,1) at
                    // about 2.24 and (2,2) at about 2.83 are skipped.
                    if (dist > 2.2) continue;
                    // 活板门只在攀爬时开；其它门须在路径上、正朝它移动或正面顶着它。
                    boolean isTrap = state.getBlock() instanceof TrapDoorBlock;
                    boolean allowed = isTrap
                            ? climbing && isClimbTrapdoor(base, p)
                            : isDoorAheadOnPath(mob, p) || (hasIntent && isMovingInto(mob, p, mx, mz)) || isPressingDoor(mob, p, fx, fz);
                    if (!allowed) continue;
                    // 须能从胸口看到门，防止隔墙开门。
                    if (!hasClearLineToBlock(level, eye, p)) continue;
                    openHandDoor(level, p, state);
                }
            }
        }
    }

    // 门在移动方向前方：相邻格、上下不超过 1 格，夹角约 ±45° 内。
    private static boolean isMovingInto(Mob mob, BlockPos door, double mx, double mz) {
        BlockPos base = mob.blockPosition();
        int ddx = door.getX() - base.getX(), ddz = door.getZ() - base.getZ();
        if (Math.abs(ddx) > 1 || Math.abs(ddz) > 1) return false;
        if (ddx == 0 && ddz == 0) return false;
        if (Math.abs(door.getY() - base.getY()) > 1) return false;
        double len = Math.sqrt((double) ddx * ddx + (double) ddz * ddz);
        // dot is the cosine between the movement and the cell offset. Example: moving along +X
        // toward a door at (1,1) gives 1/1.414, about 0.707, which just passes.
        double dot = (ddx * mx + ddz * mz) / len;
        return dot >= 0.7;
    }

    /**
     * True when a node of the unfinished current path lies within 3 blocks of the mob
     * horizontally, at the door's exact height and within one block of the door on both axes.
     * Every node is checked, including ones already passed.
     */
    private static boolean isDoorAheadOnPath(Mob mob, BlockPos door) {
        net.minecraft.world.level.pathfinder.Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        double mx = mob.getX(), mz = mob.getZ();
        for (int i = 0; i < path.getNodeCount(); i++) {
            net.minecraft.world.level.pathfinder.Node node = path.getNode(i);
            // 只看离自身 3 格内的路径节点。
            double ndx = node.x + 0.5 - mx, ndz = node.z + 0.5 - mz;
            if (ndx * ndx + ndz * ndz > 9.0) continue;
            if (node.y == door.getY() && Math.abs(node.x - door.getX()) <= 1 && Math.abs(node.z - door.getZ()) <= 1) {
                return true;
            }
        }
        return false;
    }

    // 活板门须在水平 1 格、上下 2 格以内。
    private static boolean isClimbTrapdoor(BlockPos base, BlockPos trap) {
        if (Math.abs(trap.getX() - base.getX()) > 1) return false;
        if (Math.abs(trap.getZ() - base.getZ()) > 1) return false;
        int dy = trap.getY() - base.getY();
        return dy >= -2 && dy <= 2;
    }

    // 撞墙时，门在相邻格、上下不超过 1 格，且位于面朝方向的扇区内。
    private static boolean isPressingDoor(Mob mob, BlockPos door, double fx, double fz) {
        // horizontalCollision comes from the mob's last movement, so this only fires after it ran
        // into something; facing is used rather than velocity.
        if (!mob.horizontalCollision) return false;
        BlockPos base = mob.blockPosition();
        int ddx = door.getX() - base.getX(), ddz = door.getZ() - base.getZ();
        if (Math.abs(ddx) > 1 || Math.abs(ddz) > 1) return false;
        if (ddx == 0 && ddz == 0) return false;
        if (Math.abs(door.getY() - base.getY()) > 1) return false;
        double len = Math.sqrt((double) ddx * ddx + (double) ddz * ddz);
        double dot = (ddx * fx + ddz * fz) / len;
        return dot >= 0.7;  // 面朝门的扇区约 ±45°
    }

    // 从 from 到方块中心每 0.25 格采样，途中（目标格除外）不能有实心方块。
    private static boolean hasClearLineToBlock(Level level, Vec3 from, BlockPos target) {
        Vec3 to = new Vec3(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        // Example: a block centre 1.0 away gives samples at 0.25, 0.5, 0.75 and 1.0. The start is
        // never sampled, and the last sample lies in the target cell, which is exempt.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.25));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            BlockPos cell = BlockPos.containing(point);
            if (!cell.equals(target) && level.getBlockState(cell).isSolid()) return false;
        }
        return true;
    }

    /**
     * Sets the open property with update flags 10, which are Block.UPDATE_CLIENTS plus
     * UPDATE_IMMEDIATE without neighbour updates. It then plays the matching open sound to nearby
     * players at a pitch between 0.9 and 1.0; every door kind uses the wooden door sound.
     */
    private static void openHandDoor(Level level, BlockPos p, BlockState state) {
        if (state.getBlock() instanceof DoorBlock) {
            level.setBlock(p, state.setValue(DoorBlock.OPEN, true), 10);
            level.playSound(null, p, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0F,
                    level.random.nextFloat() * 0.1F + 0.9F);
        } else if (state.getBlock() instanceof FenceGateBlock) {
            level.setBlock(p, state.setValue(FenceGateBlock.OPEN, true), 10);
            level.playSound(null, p, SoundEvents.FENCE_GATE_OPEN, SoundSource.BLOCKS, 1.0F,
                    level.random.nextFloat() * 0.1F + 0.9F);
        } else if (state.getBlock() instanceof TrapDoorBlock) {
            level.setBlock(p, state.setValue(TrapDoorBlock.OPEN, true), 10);
            level.playSound(null, p, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0F,
                    level.random.nextFloat() * 0.1F + 0.9F);
        }
    }

    // 每 0.4 格采样，采样点所在格及其上一格都不能是实心方块。
    public static boolean hasClearLine(Level level, Vec3 from, Vec3 to) {
        // Example: 6 blocks gives 15 samples 0.4 apart. Testing the cell above each sample treats
        // the line as two blocks tall; the start is not sampled, but the end is.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.4));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            BlockPos cell = BlockPos.containing(point.x, point.y, point.z);
            if (level.getBlockState(cell).isSolid()) return false;
            if (level.getBlockState(cell.above()).isSolid()) return false;
        }
        return true;
    }

    // 前方 0.7/1.2 格处有高于步高、不超过 1.05 格的实心台阶且上方两格净空时起跳。
    public static boolean tryStepUpJump(Mob mob) {
        Level level = mob.level();
        if (level.isClientSide) return false;
        // 乘骑时不跳。
        if (mob.isPassenger()) return false;
        // 在梯子上或脚下是梯子时不跳；否则须撞墙或在水中。
        if (!isOnClimbable(mob) && !level.getBlockState(mob.blockPosition().below()).is(BlockTags.CLIMBABLE)) {
            // Away from climbables, a jump needs horizontal collision or water; the facing
            // direction is probed at 0.7 and then at 1.2 blocks.
            if (!mob.horizontalCollision && !mob.isInWater()) return false;
            float yRot = mob.getYRot() * ((float) Math.PI / 180F);
            double fx = -Math.sin(yRot), fz = Math.cos(yRot);
            for (double look : new double[]{0.7, 1.2}) {
                BlockPos ahead = BlockPos.containing(mob.getX() + fx * look, mob.getY(), mob.getZ() + fz * look);
                BlockState step = level.getBlockState(ahead);
                // Openable blocks are skipped, so the mob does not jump at a closed door or gate.
                if (!step.isSolid() || isHandOpenable(step)) continue;
                double stepTop = ahead.getY() + step.getCollisionShape(level, ahead).max(Direction.Axis.Y);
                double rise = stepTop - mob.getY();
                if (rise > 1.05) continue;
                // Accepted rises are above step height plus 0.05 and at most 1.05. Example: a full
                // block ahead at feet level is 1.0 higher, so the mob jumps unless its step height
                // is 0.95 or more.
                if (rise <= mob.getAttributeValue(Attributes.STEP_HEIGHT) + 0.05) continue;
                // The two cells above the step must be non-solid.
                if (level.getBlockState(ahead.above()).isSolid()) continue;
                if (level.getBlockState(ahead.above(2)).isSolid()) continue;
                mob.getJumpControl().jump();
                mob.hasImpulse = true;
                return true;
            }
            return false;
        }
        // Reached only when the mob is on a climbable block or one is just below its feet.
        return false;
    }

    public static boolean isOnClimbable(Mob mob) {
        if (mob.onClimbable()) return true;
        Level level = mob.level();
        BlockPos pos = mob.blockPosition();
        // 脚格或头格是可攀爬方块也算。
        return level.getBlockState(pos).is(BlockTags.CLIMBABLE)
                || level.getBlockState(pos.above()).is(BlockTags.CLIMBABLE);
    }

    // 寻梯的水平搜索半径。
    private static final int CLIMB_SEARCH_RADIUS = 8;

    // 寻梯结果按单位缓存 20 tick，所在格与目标高度不变时复用。
    private record LadderProbe(int tick, BlockPos base, double goalY, @Nullable BlockPos rung) {}
    /**
     * Door cache entry for handDoorNear; door may be null, which records that no door was found.
     */
    private record DoorProbe(int tick, BlockPos base, @Nullable BlockPos door) {}
    /**
     * Weak keys let entries of mobs that are no longer otherwise reachable be dropped.
     */
    private static final Map<Mob, LadderProbe> LADDER_PROBES = new WeakHashMap<>();
    private static final Map<Mob, DoorProbe> DOOR_PROBES = new WeakHashMap<>();
    /**
     * Key for a body-line result: dimension, the RoutePlanner world version, the exact bit
     * patterns of both endpoints and a hash of the half width. Only identical coordinates hit, and
     * a different world version misses.
     */
    private record LineKey(ResourceLocation dim, long version, long fx, long fy, long fz, long tx, long ty,
                           long tz, int width) {}
    /**
     * The result together with the game tick it was computed on.
     */
    private record LineProbe(long tick, boolean result) {}
    private static final Map<LineKey, LineProbe> LINE_PROBES = new HashMap<>();

    // 同一直线的结果缓存 2 tick；缓存超过 512 条时清掉 20 tick 以前的。
    public static boolean hasClearLineForBody(Level level, Vec3 from, Vec3 to, double halfBodyWidth) {
        long tick = level.getGameTime();
        LineKey key = new LineKey(level.dimension().location(), RoutePlanner.worldVersion(level),
                Double.doubleToLongBits(from.x), Double.doubleToLongBits(from.y), Double.doubleToLongBits(from.z),
                Double.doubleToLongBits(to.x), Double.doubleToLongBits(to.y), Double.doubleToLongBits(to.z),
                Double.hashCode(halfBodyWidth));
        LineProbe cached = LINE_PROBES.get(key);
        // Example: a result stored at tick 100 is reused at ticks 100 to 102 and recomputed from
        // tick 103 on.
        if (cached != null && tick - cached.tick <= 2L) return cached.result;
        boolean result = hasClearLineForBodyUncached(level, from, to, halfBodyWidth);
        LINE_PROBES.put(key, new LineProbe(tick, result));
        // If every entry is younger than 20 ticks nothing is removed, and the scan repeats on each
        // later insert until entries age out.
        if (LINE_PROBES.size() > 512) LINE_PROBES.entrySet().removeIf(e -> tick - e.getValue().tick > 20L);
        return result;
    }

    /**
     * Checks the centre line first, then two parallel lines moved sideways by halfBodyWidth minus
     * 0.05; a half width of 0.3 puts them 0.25 either side. A purely vertical line, or a half
     * width of 0.051 or less, needs only the centre line.
     */
    private static boolean hasClearLineForBodyUncached(Level level, Vec3 from, Vec3 to, double halfBodyWidth) {
        if (!hasClearLine(level, from, to)) return false;

        double horizontalX = to.x - from.x;
        double horizontalZ = to.z - from.z;
        double horizontal = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
        if (horizontal < 0.0001) return true;

        // 两侧各内收 0.05 后再沿身体左右边缘各查一条线。
        double offset = halfBodyWidth - 0.05;
        if (offset <= 0.001) return true;
        // (-z, x) divided by the length is perpendicular to the line on the XZ plane.
        double sideX = -horizontalZ / horizontal * offset;
        double sideZ = horizontalX / horizontal * offset;
        return hasClearLine(level, from.add(sideX, 0, sideZ), to.add(sideX, 0, sideZ))
                && hasClearLine(level, from.subtract(sideX, 0, sideZ), to.subtract(sideX, 0, sideZ));
    }

    /**
     * Meant to run every tick, but it only acts every 10 ticks, when the height gap is at least
     * 1.5, no reachable path is active and upper is at least 2 blocks away. If a fitting ladder
     * column is near, a riding mob is dismounted and the method returns. Otherwise the mob is sent
     * toward upper, not to the rung.
     */
    public static void tickClimbApproach(Mob mob, double goalGroundY, @Nullable Vec3 upper) {
        if (mob.level().isClientSide || !mob.isAlive()) return;
        double diff = goalGroundY - mob.getY();
        if (diff > -1.5 && diff < 1.5) return; // 高差不大，无需寻梯。
        if (mob.tickCount % 10 != 0) return; // 每 10 tick 检查一次。
        var nav = mob.getNavigation();
        // 已有可达路线时不打断。
        var active = nav.getPath();
        if (active != null && !active.isDone() && active.canReach()) return;
        if (upper == null) return; // 无登高目标。
        if (upper.distanceToSqr(mob.position()) < 4.0) return; // 已够近。
        BlockPos base = mob.blockPosition();
        BlockPos rung;
        LadderProbe probe = LADDER_PROBES.get(mob);
        // A probe taken at tick t is reused at the t+10 check, because t > t-10, but not at t+20,
        // so a fresh search runs at most every other check. Moving to another block or a goal
        // change of 2 or more forces a search.
        if (probe != null && probe.tick > mob.tickCount - 20
                && probe.base.equals(base) && Math.abs(probe.goalY - goalGroundY) < 2.0) {
            rung = probe.rung;
            // 缓存的梯格已不再是梯子则作废。
            if (rung != null && !ClimbColumns.isRung(mob.level(), rung)) rung = null;
        } else {
            rung = findClimbColumn(mob.level(), mob, goalGroundY);
            // Empty results are cached too, so a failed search is not repeated at the next check.
            LADDER_PROBES.put(mob, new LadderProbe(mob.tickCount, base, goalGroundY, rung));
        }
        if (rung == null) return;
        // 乘骑时先下马。
        if (mob.isPassenger()) {
            dismountForClimb(mob);
            return;
        }
        // Any path still held here is finished or cannot reach its end, so stopping it gives up
        // nothing reachable.
        if (active != null) nav.stop();
        nav.moveTo(upper.x, upper.y, upper.z, 1.0);
    }

    // 由近到远逐圈找梯格（上下 2 格内）：上爬时梯柱须能到达目标高度，下爬时梯柱底须低于脚下 2 格以上。
    @Nullable
    private static BlockPos findClimbColumn(Level level, Mob mob, double goalGroundY) {
        boolean climbUp = goalGroundY > mob.getY();
        BlockPos base = mob.blockPosition();
        for (int ring = 1; ring <= CLIMB_SEARCH_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos rung = base.offset(dx, dy, dz);
                        if (!ClimbColumns.isRung(level, rung)) continue;
                        if (climbUp) {
                            if (ClimbColumns.columnReachesHeight(level, rung, goalGroundY, 3.0)) return rung;
                        } else if (ClimbColumns.columnBottomY(level, rung) <= mob.getY() - 2.0) {
                            return rung;
                        }
                    }
                }
            }
        }
        return null;
    }

    // 脚格是攀爬格，或移动控制的目标格是攀爬格。
    public static boolean isOnClimbRoute(Mob mob) {
        if (mob.level().isClientSide) return false;
        Level level = mob.level();
        BlockPos feet = mob.blockPosition();
        if (ClimbColumns.isClimbCell(level, feet)) return true;
        MoveControl control = mob.getMoveControl();
        // The wanted position is read even when the move control is idle, and then holds whatever
        // target was last set.
        return control != null && ClimbColumns.isClimbCell(level,
                BlockPos.containing(control.getWantedX(), control.getWantedY(), control.getWantedZ()));
    }

    /**
     * True when the path's next node is at least 0.6 above the mob's feet and a hand-openable door
     * or fence gate lies in the 3 by 3 area around it, from the node's height down two blocks.
     * Trapdoors are not considered.
     */
    public static boolean pathStepsOverDoor(Mob mob, @Nullable net.minecraft.world.level.pathfinder.Path path) {
        if (path == null || path.isDone()) return false;
        BlockPos next = path.getNextNodePos();
        if (next.getY() < mob.getY() + 0.6) return false;
        Level level = mob.level();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -2; dy <= 0; dy++) {
                    BlockState s = level.getBlockState(next.offset(dx, dy, dz));
                    if ((s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock)
                            && isHandOpenable(s)) return true;
                }
            }
        }
        return false;
    }

    /**
     * When the mob rises faster than 0.05 per tick with a hand-openable door or gate 0.9 ahead at
     * feet level, vertical velocity is cleared and fall distance reset; horizontal velocity stays.
     */
    public static void suppressDoorJump(Mob mob) {
        Vec3 m = mob.getDeltaMovement();
        if (m.y <= 0.05) return;
        float yRot = mob.getYRot() * ((float) Math.PI / 180F);
        float fx = -Mth.sin(yRot), fz = Mth.cos(yRot);
        BlockPos ahead = BlockPos.containing(mob.getX() + fx * 0.9, mob.getY(), mob.getZ() + fz * 0.9);
        BlockState s = mob.level().getBlockState(ahead);
        boolean doorAhead = (s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock)
                && isHandOpenable(s);
        if (!doorAhead) return;
        mob.setDeltaMovement(m.x, 0.0, m.z);
        mob.fallDistance = 0.0F;
    }

    @Nullable
    public static BlockPos handDoorNear(Mob mob) {
        Level level = mob.level();
        BlockPos base = mob.blockPosition();
        // 同一格内 3 tick 内复用缓存结果（门仍在且 4 格内）。
        DoorProbe cached = DOOR_PROBES.get(mob);
        // Reused for 3 ticks and only while the mob stays in the same block. A cached null is
        // returned as is; a cached door that is gone, no longer openable or more than 4 blocks
        // from the mob falls through to a fresh scan.
        if (cached != null && cached.tick > mob.tickCount - 3 && cached.base.equals(base)) {
            if (cached.door == null) return null;
            BlockState cs = level.getBlockState(cached.door);
            if ((cs.getBlock() instanceof DoorBlock) && isHandOpenable(cs)
                    && cached.door.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ()) <= 16.0) {
                return cached.door;
            }
        }
        Vec3 m = mob.getDeltaMovement();
        double mx = m.x, mz = m.z;
        double moveLen = Math.sqrt(mx * mx + mz * mz);
        if (moveLen < 0.010) {
            // 水平速度几乎为零时用面朝方向。
            float yRot = mob.getYRot() * ((float) Math.PI / 180F);
            mx = -Mth.sin(yRot); mz = Mth.cos(yRot); moveLen = 1.0;
        }
        mx /= moveLen; mz /= moveLen;
        BlockPos best = null; double bestScore = Double.MAX_VALUE;
        // 视线起点取胸口高度（不超过 1.2）。
        Vec3 eye = new Vec3(mob.getX(), mob.getY() + Math.min(1.2, mob.getBbHeight() * 0.6), mob.getZ());
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(p);
                    if (!(state.getBlock() instanceof DoorBlock) || !isHandOpenable(state)) continue;
                    double tx = p.getX() + 0.5 - mob.getX(), tz = p.getZ() + 0.5 - mob.getZ();
                    double len = Math.sqrt(tx * tx + tz * tz);
                    // A door whose centre is within 0.05 horizontally stands in the mob's own
                    // column and is returned at once, after caching.
                    if (len < 0.05) { DOOR_PROBES.put(mob, new DoorProbe(mob.tickCount, base, p)); return p; }
                    double dot = (tx * mx + tz * mz) / len;
                    // 身侧或身后的门只在 0.6 格内才算；1.5 格以外的门须大致在前方。
                    if (dot < 0.1 && len > 0.6) continue;
                    if (len > 1.5 && dot < 0.75) continue;
                    // 距离越近、越在正前方得分越低；须能从胸口看到门。
                    double score = len + (1.0 - dot) * 2.0;
                    // Example: a door 1.0 straight ahead scores 1.0, while one 1.2 away at dot 0.5
                    // scores 1.2 + 1.0 = 2.2. The sight line is only cast for a candidate that
                    // would beat the best score.
                    if (score < bestScore && hasClearLineToBlock(level, eye, p)) { bestScore = score; best = p; }
                }
            }
        }
        // The scan result, null included, replaces this mob's cache entry.
        DOOR_PROBES.put(mob, new DoorProbe(mob.tickCount, base, best));
        return best;
    }

    // 门的通行点：碰撞箱在某一水平轴上窄于 0.5 时，取该轴上门板另一侧空余部分的中点。
    public static Vec3 doorPassPoint(Mob mob, BlockPos door) {
        Level level = mob.level();
        BlockState state = level.getBlockState(door);
        double px = door.getX() + 0.5, pz = door.getZ() + 0.5;
        VoxelShape collision = state.getCollisionShape(level, door);
        if (!collision.isEmpty()) {
            AABB box = collision.bounds();
            // Bounds are in block-local 0 to 1 units. Example: a panel from minX 0 to 0.1875 is on
            // the low side, so px = x + (0.1875 + 1) / 2 = x + 0.59375, the middle of the free
            // part; a panel from 0.8125 to 1 gives x + 0.40625. An axis 0.5 or wider, or an empty
            // shape, keeps the centre.
            if (box.maxX - box.minX > 1e-4 || box.maxZ - box.minZ > 1e-4) {
                double sx = box.maxX - box.minX, sz = box.maxZ - box.minZ;
                if (sx < 0.5) px = door.getX() + ((box.minX + box.maxX) / 2 < 0.5 ? (box.maxX + 1) / 2 : box.minX / 2);
                if (sz < 0.5) pz = door.getZ() + ((box.minZ + box.maxZ) / 2 < 0.5 ? (box.maxZ + 1) / 2 : box.minZ / 2);
            }
        }
        return new Vec3(px, mob.getY(), pz);
    }

    /**
     * Only the two army entity types have a dismount hook; any other mob is left riding.
     */
    private static void dismountForClimb(Mob mob) {
        if (mob instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier soldier) {
            soldier.dismountForClimb();
        } else if (mob instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander commander) {
            commander.dismountForClimb();
        }
    }

    /**
     * Points the move control at the mob's own position with speed 0, so it stops driving the mob
     * until a new target is set.
     */
    public static void stopMovementInput(Mob mob) {
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0D);
    }

    // 停住：停寻路、清水平速度（保留竖直分量）、停移动输入。传入 null 时不做任何事。
    public static void haltMovement(@Nullable Mob mob) {
        if (mob == null) return;
        mob.getNavigation().stop();
        Vec3 m = mob.getDeltaMovement();
        mob.setDeltaMovement(0, m.y, 0);
        AiNavUtil.stopMovementInput(mob);
    }

    // 清空梯子、视线和门的缓存。
    public static void clearCaches() {
        // The route budgets and the deferred flag are not reset here.
        LADDER_PROBES.clear();
        LINE_PROBES.clear();
        DOOR_PROBES.clear();
    }
}
