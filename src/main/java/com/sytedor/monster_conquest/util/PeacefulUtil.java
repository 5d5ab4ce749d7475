/*
 * Reports whether an entity's level is on Peaceful difficulty, judged only on the server side: it
 * returns false for a null entity and for any entity in a client level.
 */
package com.sytedor.monster_conquest.util;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;

/**
 * 和平模式相关工具方法。
 */
public final class PeacefulUtil {

    private PeacefulUtil() {}

    public static boolean isPeaceful(Entity entity) {
        return entity != null
            && !entity.level().isClientSide
            && entity.level().getDifficulty() == Difficulty.PEACEFUL;
    }
}
