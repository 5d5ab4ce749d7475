/*
 * Tests the mod's /monsterc commands, the N key and the persistence of faction and army relations,
 * each in its own booted test game. The game is always stopped in a finally block, so a failed
 * assertion still shuts it down. Command lines go through the server's dispatcher via run, which
 * returns the command's int result and appends the translation keys of the source's feedback to a
 * caller-owned list, so a test can check both results and feedback order. The last test sets
 * relations, restarts the game and reads them back.
 */
package com.sytedor.monster_conquest.command;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.block.SpawnPointGlobal;
import com.sytedor.monster_conquest.client.gui.FactionScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The /monsterc commands, the N key, and the relations kept across a restart. */
class MonstercCommandsTest {

    /** Runs a command line as the given source (what chat does) and gives back the result and the feedback's keys. */
    private static int run(Main game, CommandSourceStack source, String line, List<String> keys) {
        // The line keeps its leading slash, as chat sends it. The int result is what the tests
        // assert: 1 or 0 for each spawnpoints line.
        int result = game.server.getCommands().performPrefixedCommand(source, line);
        // Every message the source holds is read after the command runs. The tests therefore build
        // a fresh source for each call, so earlier feedback is never collected twice. The cast
        // assumes each message is a MutableComponent carrying a key.
        for (Component c : source.messages) keys.add(((MutableComponent) c).getKey());
        return result;
    }

    @Test
    void factionGuiCommandAndNKeyOpenTheRelationsScreenWithTheSnapshot() {
        Main game = TestGame.boot();
        try {
            game.chat("/monsterc faction gui");
            // One tick lets the client act on the command before the screen is checked.
            game.tick(1);
            assertInstanceOf(FactionScreen.class, game.client.screen);
            // The faction name is resolved through its translation key so it matches the rendered
            // text in the current language.
            String undead = Component.translatable("faction.monster_conquest.undead").getString();
            assertTrue(game.client.renderFrame(null).texts.stream().anyMatch(t -> t.text().equals(undead)));

            // The screen is closed first, so the check after the N key shows that the key itself
            // opened it.
            game.client.setScreen(null);
            game.client.tapKey(GLFW.GLFW_KEY_N);
            game.tick(1);
            assertInstanceOf(FactionScreen.class, game.client.screen);

            // A console source with no entity behind it, even at permission level 4, gets result 0
            // from the gui command.
            CommandSourceStack console = new CommandSourceStack(game.server, game.server.overworld(), null, Vec3.ZERO, 4);
            assertEquals(0, run(game, console, "/monsterc faction gui", new ArrayList<>()));
        } finally {
            game.stop();
        }
    }

    @Test
    void spawnpointsReportsAndSetsTheSwitchForOperatorsOnly() {
        Main game = TestGame.boot();
        try {
            List<String> keys = new ArrayList<>();
            // Trace of the results and keys: status while on gives 1 and status_on. "off" gives 0
            // and disabled. Status then gives 0 and status_off. Toggle gives 1 and enabled, toggle
            // again gives 0 and disabled, and "on" gives 1 and enabled. Each result matches
            // whether spawn points are on after the command.
            assertEquals(1, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints", keys));
            assertEquals(0, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints off", keys));
            assertTrue(SpawnPointGlobal.isDisabled());
            assertEquals(0, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints", keys));
            assertEquals(1, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints toggle", keys));
            assertFalse(SpawnPointGlobal.isDisabled());
            assertEquals(0, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints toggle", keys));
            assertEquals(1, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints on", keys));
            assertFalse(SpawnPointGlobal.isDisabled());
            assertEquals(List.of("command.monster_conquest.spawnpoints.status_on", "command.monster_conquest.spawnpoints.disabled",
                    "command.monster_conquest.spawnpoints.status_off", "command.monster_conquest.spawnpoints.enabled",
                    "command.monster_conquest.spawnpoints.disabled", "command.monster_conquest.spawnpoints.enabled"), keys);

            // At permission level 1, "off" returns 0, leaves the switch on and sends no disabled
            // feedback.
            game.player.setPermissionLevel(1);
            keys.clear();
            assertEquals(0, run(game, game.player.createCommandSourceStack(), "/monsterc spawnpoints off", keys));
            assertFalse(SpawnPointGlobal.isDisabled());
            assertFalse(keys.contains("command.monster_conquest.spawnpoints.disabled"));
        } finally {
            game.stop();
        }
    }

    @Test
    void relationsSurviveARestart() { // the spawn point switch across a restart: ModStartTest
        Main game = TestGame.boot();
        // Fresh random ids make sure the check reads relations that were written in this run.
        UUID armyA = UUID.randomUUID(), armyB = UUID.randomUUID();
        try {
            FactionHostility.setHostile(FactionIds.VILLAGER, FactionIds.NEUTRAL);
            FactionAlly.setAlly(FactionIds.NETHER, FactionIds.END);
            ArmyRelations.setHostile(armyA, armyB);
            // The restarted game replaces the old reference, so the finally block stops the game
            // that is actually running.
            game = TestGame.restart(game);
            assertTrue(FactionHostility.isExplicitHostile(FactionIds.VILLAGER, FactionIds.NEUTRAL));
            assertTrue(FactionAlly.isAlly(FactionIds.NETHER, FactionIds.END));
            assertTrue(ArmyRelations.isHostile(armyA, armyB));
        } finally {
            game.stop();
        }
    }
}
