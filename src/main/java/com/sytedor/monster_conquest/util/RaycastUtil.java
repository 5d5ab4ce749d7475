/*
 * Runs server-side look raycasts for a player. raycastEntity intersects the line from the eyes out
 * to range with the enlarged boxes of nearby entities, and drops any hit that lies behind the
 * first solid block. raycastBlock takes the block straight from the game's own pick. The two
 * methods share no state.
 */
package com.sytedor.monster_conquest.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** 服务端沿玩家视线的射线检测（准星指向的实体 / 方块）。 */
public final class RaycastUtil {

    private RaycastUtil() {}

    /**
     * 视线上最近的、满足 {@code filter} 的存活实体（不含玩家自己）；被方块挡住的不算。无则 null。
     */
    @Nullable
    public static Entity raycastEntity(Player player, double range, Predicate<Entity> filter) {
        Vec3 origin = player.getEyePosition();
        Vec3 end = origin.add(player.getLookAngle().scale(range));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // With no block hit there is no distance cap. Otherwise an entity counts only if its box
        // is entered no farther than the block face; a tie still counts because only a greater
        // distance is skipped. Squared distances avoid square roots.
        double maxDist2 = blockHit.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE
                : origin.distanceToSqr(blockHit.getLocation());
        Entity best = null;
        double bestDist2 = Double.MAX_VALUE;
        // The 2.0 padding also finds entities whose boxes poke only slightly into the segment's
        // box. The 0.25 inflation below widens each target by a quarter block on every side before
        // the segment is clipped against it.
        AABB search = new AABB(origin, end).inflate(2.0);
        for (Entity e : player.level().getEntities(player, search, c -> c.isAlive() && filter.test(c))) {
            AABB box = e.getBoundingBox().inflate(0.25);
            java.util.Optional<Vec3> hit = box.clip(origin, end);
            if (hit.isEmpty()) continue;
            double d2 = origin.distanceToSqr(hit.get());
            if (d2 > maxDist2) continue;
            if (d2 < bestDist2) {
                bestDist2 = d2;
                best = e;
            }
        }
        return best;
    }

    /** 视线命中的方块位置；未命中方块时 null。 */
    @Nullable
    public static BlockPos raycastBlock(Player player, double range) {
        // Partial tick 0 and false for fluids mean water and lava surfaces are passed through, and
        // a MISS result gives null.
        HitResult hit = player.pick(range, 0.0f, false);
        return hit.getType() == HitResult.Type.BLOCK ? ((BlockHitResult) hit).getBlockPos() : null;
    }
}
