package com.sytedor.monster_conquest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Boots the mod exactly as the start does, with its game folder (the start's configs) in a temporary folder. */
public final class TestGame {
    /**
     * Shared by all tests in the run, so the mod loads once. worlds numbers each new world folder.
     */
    private static Path gameDir;
    private static int worlds;

    private TestGame() {}

    /** Loads the mod once per test run and starts a server on a new world with the player joined. */
    public static synchronized Main boot() {
        try {
            if (gameDir == null) {
                gameDir = Files.createTempDirectory("monster_conquest");
                // This path is relative to the working directory. If the file is missing, the copy
                // fails and boot throws UncheckedIOException.
                Path config = Path.of("run/config/monster_conquest/general-common.toml");
                Path target = gameDir.resolve("config").resolve("monster_conquest").resolve(config.getFileName());
                Files.createDirectories(target.getParent());
                Files.copy(config, target);
                Main.loadMod(gameDir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Pre-increment, so the first world is "world1".
        return Main.startServer(gameDir.resolve("world" + ++worlds));
    }

    /** Stops the server (which saves the world) and starts a new one on the same world folder. */
    public static Main restart(Main game) {
        game.stop();
        // Reopens the most recently created world folder, so it has to be called before any other
        // boot.
        return Main.startServer(gameDir.resolve("world" + worlds));
    }
}
