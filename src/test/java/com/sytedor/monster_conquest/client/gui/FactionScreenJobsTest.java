/*
 * Exercises the faction relations screen and the serverbound faction payloads in a booted game,
 * reading results from the relation registries and from the translation key of the last chat
 * message the player received. The screen is driven by finding drawn strings in a fresh frame and
 * clicking them; each change must appear in the registries and in the colour the next frame uses
 * for that row. Payloads are also sent directly to check the server's rules: a pair that does not
 * involve the sender's own faction, and any deletion, succeed only after setCreative(true), and
 * only a player faction can be deleted.
 */
package com.sytedor.monster_conquest.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.network.serverbound.faction.DeleteFactionPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionAllyPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionHostilityPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The faction relations screen, its toggles and the deletion of a player faction, with their permission rules. */
class FactionScreenJobsTest {

    private static String name(String key) {
        // Resolves a translation key to the string the screen draws for it.
        return Component.translatable(key).getString();
    }

    /** The text drawn with that string at or right of x in a fresh frame (null when none). */
    private static GuiGraphics.Text find(Main game, String text, int minX) {
        // Each lookup renders a new frame and so sees the screen as of the latest tick. minX picks
        // the column: callers pass 180 for the relation list on the right and 0 to search the
        // whole screen.
        return game.client.renderFrame(null).texts.stream()
                .filter(t -> t.text().equals(text) && t.x() >= minX).findFirst().orElse(null);
    }

    private static void click(Main game, String text, int minX) {
        GuiGraphics.Text t = find(game, text, minX);
        // t is null when no such text is drawn, which makes this line throw and fail the test.
        game.client.click(t.x() + 2, t.y() + 2, 0);
        // One tick lets the server handle what the click sent before the caller's assertions run.
        game.tick(1);
    }

    private static String lastMessageKey(Main game) {
        List<Component> m = game.player.receivedMessages;
        // Fails with an exception when no message has arrived or when the last one is not a
        // MutableComponent. Comparing the key keeps the check independent of the translated text.
        return ((MutableComponent) m.get(m.size() - 1)).getKey();
    }

    private static void send(Main game, CustomPacketPayload payload) {
        // Sends the payload the way the client would, without going through the screen.
        PacketDistributor.sendToServer(payload);
        game.tick(1);
    }

    @Test
    void searchModesAndTogglingAPairChangeTheRelationsAndTheOpenScreen() {
        Main game = TestGame.boot();
        try {
            game.chat("/monsterc faction gui");
            game.tick(1);
            // The player's own faction id, the side that every toggle on the screen pairs with.
            ResourceLocation own = PlayerFactionRegistry.factionIdOf(game.player);
            String neutral = name("faction.monster_conquest.neutral");
            String villagers = name("faction.monster_conquest.villager");
            assertFalse(FactionHostility.isExplicitHostile(own, FactionIds.NEUTRAL));
            // Grey (0xC0C0C0) marks a faction without an explicit relation in the current mode;
            // after the toggle the same row is drawn white (0xFFFFFF).
            assertEquals(0xC0C0C0, find(game, neutral, 180).color());
            // The screen opens in hostility mode, so clicking a row makes the own faction
            // explicitly hostile to it.
            click(game, neutral, 180);
            assertTrue(FactionHostility.isExplicitHostile(own, FactionIds.NEUTRAL));
            assertEquals(0xFFFFFF, find(game, neutral, 180).color());
            assertEquals("msg.monster_conquest.faction.hostility_set", lastMessageKey(game));

            // Clicking the mode button switches to ally mode, and the button then shows the ally
            // label.
            click(game, name("gui.monster_conquest.faction.mode.hostile"), 0);
            assertNotNull(find(game, name("gui.monster_conquest.faction.mode.ally"), 0));
            // In ally mode the same row toggles an alliance: the first click adds it and the
            // second removes it.
            click(game, villagers, 180);
            assertTrue(FactionAlly.isAlly(own, FactionIds.VILLAGER));
            assertEquals(0xFFFFFF, find(game, villagers, 180).color());
            click(game, villagers, 180);
            assertFalse(FactionAlly.isAlly(own, FactionIds.VILLAGER));
            assertEquals("msg.monster_conquest.faction.ally_removed", lastMessageKey(game));

            // Clicks the search field above the left list and types a filter.
            game.client.click(20, 30, 0);
            game.client.typeText("vill");
            // Rows to the left of x 180 and below y 46 are the filtered list; only the villager
            // faction's name matches "vill".
            List<String> left = game.client.renderFrame(null).texts.stream()
                    .filter(t -> t.x() < 180 && t.y() > 46).map(GuiGraphics.Text::text).toList();
            assertEquals(List.of(villagers), left);
        } finally {
            game.stop();
        }
    }

    @Test
    void withoutOperatorCreativeOnlyPairsWithTheOwnFactionChange() {
        Main game = TestGame.boot();
        try {
            ResourceLocation own = PlayerFactionRegistry.factionIdOf(game.player);
            // Neither side is the sender's own faction, so without creative the toggle is refused
            // with no_permission.
            send(game, new ToggleFactionHostilityPayload(FactionIds.VILLAGER.toString(), FactionIds.END.toString()));
            assertFalse(FactionHostility.isExplicitHostile(FactionIds.VILLAGER, FactionIds.END));
            assertEquals("gui.monster_conquest.faction.no_permission", lastMessageKey(game));
            send(game, new ToggleFactionAllyPayload(FactionIds.UNDEAD.toString(), FactionIds.END.toString()));
            assertFalse(FactionAlly.isAlly(FactionIds.UNDEAD, FactionIds.END));
            assertEquals("gui.monster_conquest.faction.no_permission", lastMessageKey(game));
            // the all-players side of a pair with a non-player faction stands for the sender's own faction
            send(game, new ToggleFactionAllyPayload(FactionIds.PLAYER.toString(), FactionIds.END.toString()));
            assertTrue(FactionAlly.isAlly(own, FactionIds.END));
            // The shared player id stays unallied; only the sender's faction id gains the
            // alliance.
            assertFalse(FactionAlly.isAlly(FactionIds.PLAYER, FactionIds.END));

            game.player.setCreative(true);
            // The same third-party pair that was refused before now succeeds.
            send(game, new ToggleFactionHostilityPayload(FactionIds.VILLAGER.toString(), FactionIds.END.toString()));
            assertTrue(FactionHostility.isExplicitHostile(FactionIds.VILLAGER, FactionIds.END));
        } finally {
            game.stop();
        }
    }

    @Test
    void deletingAPlayerFactionClearsItsRelationsAndNeedsOperatorCreative() {
        Main game = TestGame.boot();
        try {
            UUID me = game.player.getUUID(), other = UUID.randomUUID();
            ResourceLocation own = FactionIds.player(me);
            FactionAlly.setAlly(own, FactionIds.VILLAGER);
            ArmyRelations.setHostile(me, other);
            // This hostility is not set by the test, so it exists by default for the new player
            // faction.
            assertTrue(FactionHostility.isExplicitHostile(own, FactionIds.UNDEAD));

            // Refused without creative; the faction is still registered afterwards.
            send(game, new DeleteFactionPayload(own.toString()));
            assertEquals("gui.monster_conquest.faction.delete_no_permission", lastMessageKey(game));
            assertNotNull(FactionRegistry.get(own));
            game.player.setCreative(true);
            // In creative, a non-player faction is still refused, with its own message key.
            send(game, new DeleteFactionPayload(FactionIds.UNDEAD.toString()));
            assertEquals("gui.monster_conquest.faction.delete_only_player", lastMessageKey(game));
            assertNotNull(FactionRegistry.get(FactionIds.UNDEAD));

            game.chat("/monsterc faction gui");
            game.tick(1);
            // The screen's delete button targets the player's own faction.
            click(game, name("gui.monster_conquest.faction.delete_button"), 0);
            assertEquals("gui.monster_conquest.faction.deleted", lastMessageKey(game));
            assertNull(FactionRegistry.get(own));
            assertFalse(FactionHostility.isExplicitHostile(own, FactionIds.UNDEAD));
            assertFalse(FactionAlly.isAlly(own, FactionIds.VILLAGER));
            // Deleting the faction also clears the per-player army hostility toward the other
            // UUID.
            assertFalse(ArmyRelations.isHostile(me, other));
        } finally {
            game.stop();
        }
    }
}
