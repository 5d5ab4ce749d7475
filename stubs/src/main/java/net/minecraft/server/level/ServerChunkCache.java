// Stand-in for Minecraft's ServerChunkCache: chunk tickets change nothing here, as the flat world is always loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
}
