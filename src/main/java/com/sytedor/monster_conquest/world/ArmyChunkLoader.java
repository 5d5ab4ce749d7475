/*
 * Keeps a unit's surrounding chunks loaded for a configured number of seconds by adding a region
 * ticket at the unit's chunk. The ticket type is built lazily from the config value and cached
 * together with the seconds it was built for. It is rebuilt whenever the setting changes, and
 * keepLoaded does nothing while the setting is zero or negative.
 */
package com.sytedor.monster_conquest.world;

import com.sytedor.monster_conquest.config.GeneralConfig;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * 将协战单位所在区块加载一段时间（时长由配置决定，为 0 时关闭）。
 */
public final class ArmyChunkLoader {

    @Nullable
    private static TicketType<ChunkPos> ticketType;

    private ArmyChunkLoader() {}

    /**
     * Seconds the cached ticket type was built for. MIN_VALUE can never equal the clamped setting,
     * so the first call always builds a type.
     */
    private static int ticketTypeSeconds = Integer.MIN_VALUE;

    private static TicketType<ChunkPos> ticketType() {
        // Negative settings clamp to 0. The ticket lifetime below is seconds × 20 ticks, floored
        // at 1; for example, 30 seconds gives 600 ticks.
        int seconds = Math.max(0, GeneralConfig.unitKeepLoadedSeconds);
        TicketType<ChunkPos> t = ticketType;
        if (t == null || ticketTypeSeconds != seconds) {
            // 延迟创建，确保使用配置加载后的时长；时长变化时按新时长重建
            t = TicketType.create(
                    "monster_conquest_unit",
                    Comparator.comparingLong(ChunkPos::toLong),
                    Math.max(1, seconds * 20));
            ticketType = t;
            ticketTypeSeconds = seconds;
        }
        return t;
    }

    public static boolean isEnabled() {
        return GeneralConfig.unitKeepLoadedSeconds > 0;
    }

    public static void keepLoaded(ServerLevel level, ChunkPos pos) {
        if (!isEnabled()) {
            return;
        }
        // Adds a ticket at distance 2 around pos, with pos itself as the ticket value, ordered by
        // the chunk's packed long.
        level.getChunkSource().addRegionTicket(ticketType(), pos, 2, pos);
    }
}
