/*
 * Checks that the mod's five TOML config files under config/monster_conquest exist after boot,
 * that values parsed from them match the static config fields, and that editing two files and
 * reloading updates those fields while leaving others alone. The game directory comes from
 * TestGame's private static field by reflection. Values are pulled out of a file by line scanning,
 * and edits are plain text replacement. The edited files' text is saved before the try and written
 * back in finally, followed by a reload, so the static fields return to the saved values for later
 * tests.
 */
package com.sytedor.monster_conquest.config;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** The five config files, written with their defaults on first start, read back, and a changed value taking effect. */
class ConfigJobsTest {

    private static Path configDir() throws Exception {
        // gameDir is private on TestGame, so it is made accessible. get(null) reads it because the
        // field is static.
        var f = TestGame.class.getDeclaredField("gameDir");
        f.setAccessible(true);
        return ((Path) f.get(null)).resolve("config");
    }

    /** The value written for the key (the last segment of its dotted path) in the file. */
    private static String value(Path file, String key) throws Exception {
        // Skips lines starting with '#' and lines without '='. It takes the first line that begins
        // with the key plus a space, or that contains ".key " as the end of a dotted path. It
        // returns the text after the first '=' trimmed, so "maxPlayerSquads = 5" gives "5" and
        // string values keep their quotes. It returns null when no line matches.
        return Files.readAllLines(file).stream().filter(l -> !l.startsWith("#") && l.contains("=")
                && (l.startsWith(key + " ") || l.contains("." + key + " "))).findFirst()
                .map(l -> l.substring(l.indexOf('=') + 1).trim()).orElse(null);
    }

    private static void replace(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        // The text to replace must be present. Otherwise String.replace would write the file
        // unchanged and the later value checks would fail for a less obvious reason; the searched
        // text is used as the failure message.
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void theFiveFilesAreWrittenReadBackAndAChangedValueTakesEffectOnReload() throws Exception {
        Main game = TestGame.boot();
        Path dir = configDir();
        Path mod = dir.resolve("monster_conquest");
        // Both files are read before the try so the finally block can restore their original
        // contents.
        String combat = Files.readString(mod.resolve("combat-common.toml"));
        String player = Files.readString(mod.resolve("player-common.toml"));
        try {
            for (String name : List.of("general", "factions", "combat", "player", "recruit"))
                assertTrue(Files.exists(mod.resolve(name + "-common.toml")), name);
            // the start's copied general file is read back (update check off), the others carry the defaults
            assertEquals("false", value(mod.resolve("general-common.toml"), "updateCheckEnabled"));
            assertFalse(GeneralConfig.updateCheckEnabled);
            assertEquals("200", value(mod.resolve("factions-common.toml"), "summonInterval"));
            assertEquals(200, FactionConfig.summonInterval);
            assertEquals("true", value(mod.resolve("combat-common.toml"), "gunRequireAmmo"));
            assertTrue(CombatConfig.gunRequireAmmo);
            assertEquals("5", value(mod.resolve("player-common.toml"), "maxPlayerSquads"));
            assertEquals(5, PlayerConfig.maxPlayerSquads);
            // TOML strings come back with their quotes, because value returns the raw text after
            // '='.
            assertEquals("\"minecraft:iron_ingot\"", value(mod.resolve("recruit-common.toml"), "tier0Metal"));

            replace(mod.resolve("combat-common.toml"), "gunRequireAmmo = true", "gunRequireAmmo = false");
            replace(mod.resolve("player-common.toml"), "maxPlayerSquads = 5", "maxPlayerSquads = 3");
            Main.loadMod(dir.getParent()).loadConfigs(dir, true); // the host's reload of changed files (ModConfigEvent.Reloading)
            assertFalse(CombatConfig.gunRequireAmmo);
            assertEquals(3, PlayerConfig.maxPlayerSquads);
            // The factions file was not edited, so its value must survive the reload unchanged.
            assertEquals(200, FactionConfig.summonInterval);
        } finally {
            Files.writeString(mod.resolve("combat-common.toml"), combat);
            Files.writeString(mod.resolve("player-common.toml"), player);
            // Reloading after restoring the files resets CombatConfig and PlayerConfig to the
            // values read from the restored files.
            Main.loadMod(dir.getParent()).loadConfigs(dir, true);
            game.stop();
        }
    }
}
