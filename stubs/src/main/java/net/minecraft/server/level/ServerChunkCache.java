// Stand-in for Minecraft's ServerChunkCache: the flat world is always loaded, so tickets load nothing more; region tickets are kept until their lifespan runs out.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    /** Chunk -> ticket type -> game time at which the ticket runs out. */
    private final Map<Long, Map<TicketType<?>, Long>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new HashMap<>()).put(type, level.getGameTime() + type.timeout());
    }

    /** The tickets a chunk holds now (the game's debug listing: their type names). */
    public String getTicketDebugString(ChunkPos pos) {
        StringJoiner out = new StringJoiner(", ", "[", "]");
        Map<TicketType<?>, Long> held = tickets.getOrDefault(pos.toLong(), Map.of());
        held.forEach((type, until) -> { if (until > level.getGameTime()) out.add(type.toString()); });
        return out.toString();
    }
}
