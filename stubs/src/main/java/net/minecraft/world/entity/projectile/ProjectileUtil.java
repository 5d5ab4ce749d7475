// Stand-in for Minecraft's ProjectileUtil: finds what a moving projectile hits first (a block on the way or an entity).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position(), to = from.add(projectile.getDeltaMovement());
        HitResult block = clipBlocks(projectile.level(), from, to);
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult e = getEntityHitResult(projectile.level(), projectile, from, to,
                projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0), filter);
        return e != null ? e : block;
    }

    /** The first block with a collision shape on the segment, stepping a quarter block at a time. */
    public static BlockHitResult clipBlocks(Level level, Vec3 from, Vec3 to) {
        double len = from.distanceTo(to);
        // Unlike the game's exact ray cast against block shapes, this stub samples points a
        // quarter block apart and counts any block whose collision shape is not empty. A 2.1-block
        // move gives 9 steps and 10 samples. The hit point is the sample point, not the face, and
        // a corner cut between two samples is missed.
        int steps = Math.max(1, (int) Math.ceil(len * 4));
        BlockPos prev = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            BlockState st = level.getBlockState(bp);
            if (!st.getCollisionShape(level, bp).isEmpty()) {
                Direction face = bp.getY() != prev.getY() ? (bp.getY() > prev.getY() ? Direction.DOWN : Direction.UP)
                        : bp.getX() != prev.getX() ? (bp.getX() > prev.getX() ? Direction.WEST : Direction.EAST)
                        : bp.getZ() > prev.getZ() ? Direction.NORTH : Direction.SOUTH;
                return new BlockHitResult(p, face, bp, i == 0);
            }
            prev = bp;
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            AABB b = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = b.contains(from) ? Optional.of(from) : b.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hit = e;
                    at = clip.get();
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
