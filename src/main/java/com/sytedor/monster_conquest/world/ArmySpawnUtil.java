/*
 * Searches for spawn positions for army units by sampling random points in a ring around an anchor
 * and testing candidate blocks. trySpot is the base test: the block is loaded, feet and head
 * blocks are empty and fluid-free, the floor is solid, no hazard lies in the 3×3×3 around the
 * feet, and there is optional line of sight from one block above the anchor. tryOpenSpot adds
 * headroom and side-clearance checks on top of it. findSupportedSpawn scans columns downward with
 * trySupportedSpot, which needs three solid blocks below, and findSurfaceSpawn takes the heightmap
 * top. Each search returns a block's bottom centre, or null once its attempts run out.
 */
package com.sytedor.monster_conquest.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * 协战单位生成落点查找。
 * <p>
 * 保证落点脚下为固体、脚与头两格为空且无流体，周围不与岩浆/火焰/仙人掌等
 * 危险方块相邻；部分查找还要求头顶与四周有足够空间。
 */
public final class ArmySpawnUtil {

    private ArmySpawnUtil() {}

    /** 危险/不可站立的方块。 */
    private static boolean isHazard(BlockState state) {
        // Used by trySpot and trySupportedSpot on the feet and head blocks and across the whole
        // 3×3×3 cube around the feet; trySpot also tests the floor block.
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE);
    }

    /**
     * 在中心附近随机寻找一个安全的协战单位落点。
     *
     * @return 落点（方块底部中心，y 为脚下方块顶面）；找不到合适位置时返回 null
     */
    @Nullable
    public static Vec3 findSafeSpawnNear(ServerLevel level, Vec3 center, double minRadius, double maxRadius,
                                         int maxYDelta, RandomSource random) {
        // Delegates with line of sight required.
        return findSafeSpawnNear(level, center, minRadius, maxRadius, maxYDelta, random, true);
    }

    /**
     * @param requireLineOfSight 是否要求与锚点之间视线无障碍
     */
    @Nullable
    public static Vec3 findSafeSpawnNear(ServerLevel level, Vec3 center, double minRadius, double maxRadius,
                                         int maxYDelta, RandomSource random, boolean requireLineOfSight) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance lies in [minRadius, minRadius + span), where span is at least 0.5, so equal
            // or inverted radii still vary slightly; for example, min 3 and max 8 gives 3 to 8
            // blocks.
            double dist = minRadius + random.nextDouble() * Math.max(0.5, maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            // 落点高度在中心附近 ±maxYDelta 内找一个站得住的位置
            for (int dy = 0; dy <= maxYDelta; dy++) {
                // Heights fan out from the anchor: dy 0, then +1, −1, +2, −2, up to ±maxYDelta.
                // The level nearest the anchor is preferred, and at each step the upward offset is
                // tried before the downward one.
                Vec3 spot = trySpot(level, center, x, center.y + dy, z, requireLineOfSight);
                if (spot != null) {
                    return spot;
                }
                // At dy 0 the upward and downward heights are the same, so the second test is
                // skipped.
                if (dy > 0) {
                    spot = trySpot(level, center, x, center.y - dy, z, requireLineOfSight);
                    if (spot != null) {
                        return spot;
                    }
                }
            }
        }
        // Reached after all 24 points fail, including when maxYDelta is negative and no height is
        // ever tried.
        return null;
    }

    /**
     * 找一个较空旷的落点：头顶 openSky 格为空，且水平四方至少两面通畅。
     */
    @Nullable
    public static Vec3 findOpenSpawnNear(ServerLevel level, Vec3 center, double minRadius, double maxRadius,
                                         int maxYDelta, int openSky, boolean requireLineOfSight,
                                         RandomSource random) {
        // Uses the same ring sampling and height order as findSafeSpawnNear, but with 28 attempts
        // and the stricter tryOpenSpot.
        for (int attempt = 0; attempt < 28; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = minRadius + random.nextDouble() * Math.max(0.5, maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            for (int dy = 0; dy <= maxYDelta; dy++) {
                Vec3 spot = tryOpenSpot(level, center, x, center.y + dy, z, openSky, requireLineOfSight);
                if (spot != null) {
                    return spot;
                }
                if (dy > 0) {
                    spot = tryOpenSpot(level, center, x, center.y - dy, z, openSky, requireLineOfSight);
                    if (spot != null) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private static Vec3 tryOpenSpot(ServerLevel level, Vec3 from, double x, double y, double z,
                                    int openSky, boolean requireLineOfSight) {
        Vec3 spot = trySpot(level, from, x, y, z, requireLineOfSight);
        if (spot == null) {
            return null;
        }
        // The spot returned by trySpot is the centre of the same feet block it tested, so these
        // extra checks look at that block.
        BlockPos feet = BlockPos.containing(spot.x, spot.y, spot.z);
        // 头顶 openSky 格全空——避免生在坑底仰头就是实体块的位置
        for (int i = 1; i <= openSky; i++) {
            // Skipped when openSky is 0 or less; feet.above(1) is the head block, already known to
            // be empty, so this only adds a constraint from openSky 2 upward.
            if (!level.isEmptyBlock(feet.above(i))) {
                return null;
            }
        }
        // 水平四方至少两面的脚、头两格全空
        int openSides = 0;
        // Each of the four sides counts only when both its feet-level and head-level blocks are
        // empty, so a spot walled in on three sides fails.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            if (level.isEmptyBlock(side) && level.isEmptyBlock(side.above())) {
                openSides++;
            }
        }
        return openSides >= 2 ? spot : null;
    }

    /**
     * 在随机水平位置自上而下扫描高度，寻找下方有连续固体支撑的空旷落点。
     */
    @Nullable
    public static Vec3 findSupportedSpawn(ServerLevel level, Vec3 center, double minRadius, double maxRadius,
                                          int scanUp, int scanDown, int openSky, boolean requireLineOfSight,
                                          RandomSource random) {
        // Scan bounds are fixed once from the anchor's block y; for example, center y 64.7 with
        // scanUp 10 and scanDown 20 scans y 74 down to 44 inclusive.
        int top = (int) Math.floor(center.y) + scanUp;
        int bottom = (int) Math.floor(center.y) - scanDown;
        for (int attempt = 0; attempt < 28; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = minRadius + random.nextDouble() * Math.max(0.5, maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            // Scanning top-down returns the highest passing y in a column before the next random
            // point is drawn.
            for (int y = top; y >= bottom; y--) {
                Vec3 spot = trySupportedSpot(level, center, x, y, z, openSky, requireLineOfSight);
                if (spot != null) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** 脚下连续 3 格固体支撑、无流体、无危险且空旷 → 视为可落脚，返回落点底部中心。 */
    @Nullable
    private static Vec3 trySupportedSpot(ServerLevel level, Vec3 from, double x, double y, double z,
                                         int openSky, boolean requireLineOfSight) {
        BlockPos feet = BlockPos.containing(x, y, z);
        if (!level.isLoaded(feet) || !level.isEmptyBlock(feet) || !level.isEmptyBlock(feet.above())) {
            return null;
        }
        if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
            return null;
        }
        // Same air and fluid tests as trySpot, but the floor needs three solid blocks via
        // hasSolidSupport instead of one.
        if (!hasSolidSupport(level, feet)) {
            return null;
        }
        if (isHazard(level.getBlockState(feet)) || isHazard(level.getBlockState(feet.above()))) {
            return null;
        }
        // The 3×3×3 cube also covers the block directly under the feet, so the floor is
        // hazard-tested here.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, 1, 1))) {
            if (isHazard(level.getBlockState(p))) {
                return null;
            }
        }
        for (int i = 1; i <= openSky; i++) {
            if (!level.isEmptyBlock(feet.above(i))) {
                return null;
            }
        }
        // 水平四方至少两面的脚、头两格全空
        int openSides = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            if (level.isEmptyBlock(side) && level.isEmptyBlock(side.above())) {
                openSides++;
            }
        }
        if (openSides < 2) {
            return null;
        }
        // Same line-of-sight test as trySpot.
        if (requireLineOfSight) {
            Vec3 eye = new Vec3(from.x, from.y + 1.0, from.z);
            Vec3 target = new Vec3(x, y + 1.0, z);
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, target,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.MISS) {
                return null;
            }
        }
        return new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
    }

    /** 脚下 1～3 格均为固体方块。 */
    private static boolean hasSolidSupport(ServerLevel level, BlockPos feet) {
        // Each of the three blocks below the feet must be solid, so a one-block floor over a gap
        // fails.
        for (int i = 1; i <= 3; i++) {
            if (!level.getBlockState(feet.below(i)).isSolid()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static Vec3 trySpot(ServerLevel level, Vec3 from, double x, double y, double z, boolean requireLineOfSight) {
        // BlockPos.containing floors each coordinate; for example, (10.7, 64.0, -3.2) becomes
        // block (10, 64, -4).
        BlockPos feet = BlockPos.containing(x, y, z);
        // Unloaded positions are rejected before any block lookup, so the tests below only read
        // loaded chunks.
        if (!level.isLoaded(feet)) {
            return null;
        }
        // 脚、头两格必须是空气（非实体）
        if (!level.isEmptyBlock(feet) || !level.isEmptyBlock(feet.above())) {
            return null;
        }
        // 脚、头两格不能含流体
        if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
            return null;
        }
        // Only the single block below must be solid here, unlike the three required by
        // trySupportedSpot.
        var below = level.getBlockState(feet.below());
        if (!below.isSolid()) {
            return null;
        }
        // 脚下、所在、头顶不能是危险方块
        if (isHazard(below) || isHazard(level.getBlockState(feet)) || isHazard(level.getBlockState(feet.above()))) {
            return null;
        }
        // 周围 3×3×3 范围不能有危险（防止生在岩浆/仙人掌/火焰旁被挤入或点燃）
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, 1, 1))) {
            if (isHazard(level.getBlockState(p))) {
                return null;
            }
        }
        // 要求时，锚点到落点之间的视线不得被方块阻挡
        if (requireLineOfSight) {
            // Line of sight runs from one block above the anchor to one block above the raw
            // sampled point, not the centred result. Any block collider in between rejects the
            // spot, while fluids are ignored.
            Vec3 eye = new Vec3(from.x, from.y + 1.0, from.z);
            Vec3 target = new Vec3(x, y + 1.0, z);
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, target,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.MISS) {
                return null;
            }
        }
        // x and z snap to the block centre and y is the block's integer height, which is the top
        // face of the floor block.
        return new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
    }

    /**
     * 在中心附近随机方向取地表高度，过滤水面/不可站立表面，找一个地表落点。
     *
     * @return 落点（方块底部中心）；找不到合适地表时返回 null
     */
    @Nullable
    public static Vec3 findSurfaceSpawn(ServerLevel level, net.minecraft.core.BlockPos center,
                                        RandomSource random, double minRadius, double maxRadius) {
        // 16 attempts; unlike the other searches, the span floor is 1.0 and offsets are rounded to
        // whole blocks.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = minRadius + random.nextDouble() * Math.max(1.0, maxRadius - minRadius);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * dist);
            // The heightmap lookup ignores leaves and uses only the probe's x and z, so the result
            // may lie far above or below center's y.
            BlockPos surface = level.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, center.getY(), z));
            // 未加载则跳过本次试探
            if (!level.isLoaded(surface)) {
                continue;
            }
            if (!level.isEmptyBlock(surface)) {
                continue; // 顶部非空气
            }
            if (!level.getFluidState(surface).isEmpty()) {
                continue;
            }
            // Only the surface block and the one beneath it are tested on this path; the hazard
            // and line-of-sight rules of the other searches do not apply.
            if (!level.getBlockState(surface.below()).isSolid()) {
                continue; // 脚下不是固体方块
            }
            return Vec3.atBottomCenterOf(surface);
        }
        return null;
    }
}
