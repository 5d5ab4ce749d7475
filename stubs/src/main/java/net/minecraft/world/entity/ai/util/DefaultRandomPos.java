// Stand-in for Minecraft's DefaultRandomPos: a random standable position around a mob.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** Tries ten random cells within the ranges; returns the first one with a floor and room to stand. */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource r = mob.getRandom();
        Level level = mob.level();
        for (int i = 0; i < 10; i++) {
            BlockPos p = mob.blockPosition().offset(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical,
                    r.nextInt(2 * horizontal + 1) - horizontal);
            for (int n = 0; n < 2 * vertical && solid(level, p); n++) p = p.above();
            for (int n = 0; n < 2 * vertical && !solid(level, p.below()); n++) p = p.below();
            if (!solid(level, p) && !solid(level, p.above()) && solid(level, p.below()) && level.getBlockState(p).getFluidState().isEmpty()) {
                return Vec3.atBottomCenterOf(p);
            }
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos p) { return !level.getBlockState(p).getCollisionShape(level, p).isEmpty(); }
}
