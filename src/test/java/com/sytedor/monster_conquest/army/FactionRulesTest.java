/*
 * Checks the faction id helpers and the faction hostility table as plain objects, with no game
 * running. Per-player faction ids are built from UUIDs and parsed back. Hostility set against the
 * shared player bloc reaches every player id, and clearing learned hostility removes only the
 * pairs marked learned.
 */
package com.sytedor.monster_conquest.army;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.army.relation.FactionHostilityData;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class FactionRulesTest {

    /**
     * A per-player id parses back to its UUID. The bloc id PLAYER counts as a player faction, but
     * isPlayer is false for it. Ids in another namespace, paths that are not UUIDs, and null all
     * parse to null.
     */
    @Test
    void playerFactionIdsRoundTripAndForeignIdsAreNotPlayers() {
        UUID uuid = UUID.randomUUID();
        ResourceLocation own = FactionIds.player(uuid);
        assertEquals(uuid, FactionIds.parsePlayer(own));
        assertTrue(FactionIds.isAnyPlayerFaction(own));
        assertTrue(FactionIds.isAnyPlayerFaction(FactionIds.PLAYER));
        assertFalse(FactionIds.isPlayer(FactionIds.PLAYER));
        assertNull(FactionIds.parsePlayer(ResourceLocation.fromNamespaceAndPath("other", "player/" + uuid)));
        assertNull(FactionIds.parsePlayer(FactionIds.mc("player/not-a-uuid")));
        assertNull(FactionIds.parsePlayer(null));
    }

    /**
     * Covers bloc-wide hostility, faction self-peace and the clearing of learned pairs.
     */
    @Test
    void hostilityToThePlayerBlocCoversEveryPlayerButOnlyExplicitlyAndLearnedPairsClearAlone() {
        FactionHostilityData data = new FactionHostilityData();
        ResourceLocation player = FactionIds.player(UUID.randomUUID());
        // Hostility against the PLAYER bloc makes UNDEAD and any per-player id hostile in both
        // directions. It is not counted as explicit hostility with that one player.
        data.setHostile(FactionIds.UNDEAD, FactionIds.PLAYER);
        assertTrue(data.isHostile(FactionIds.UNDEAD, player));
        assertTrue(data.isHostile(player, FactionIds.UNDEAD));
        assertFalse(data.isExplicitHostile(FactionIds.UNDEAD, player));
        assertFalse(data.isHostile(FactionIds.UNDEAD, FactionIds.UNDEAD));

        // Set as NETHER→END but marked learned as END→NETHER. The clear still removes it, so the
        // learned mark matches the pair in either order.
        data.setHostile(FactionIds.NETHER, FactionIds.END);
        data.markLearned(FactionIds.END, FactionIds.NETHER);
        data.clearLearnedHostility();
        assertFalse(data.isHostile(FactionIds.NETHER, FactionIds.END));
        // The bloc hostility was never marked learned, so the clear leaves it in place.
        assertTrue(data.isHostile(FactionIds.UNDEAD, FactionIds.PLAYER));
    }
}
