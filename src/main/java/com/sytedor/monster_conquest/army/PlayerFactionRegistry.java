package com.sytedor.monster_conquest.army;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Lookup helpers for player factions. The player-faction id is derived from the player's UUID
 * ({@link FactionIds#player}), so there is no per-player state here.
 */
public final class PlayerFactionRegistry {
    private PlayerFactionRegistry() {}

    /** The stable faction id for a player UUID (== {@link FactionIds#player}). */
    public static ResourceLocation factionIdOf(UUID playerUuid) {
        return FactionIds.player(playerUuid);
    }

    /** Convenience overload for a live player. */
    public static ResourceLocation factionIdOf(Player player) {
        return factionIdOf(player.getUUID());
    }
}
