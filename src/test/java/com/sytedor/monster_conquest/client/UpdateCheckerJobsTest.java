package com.sytedor.monster_conquest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.config.GeneralConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.MutableComponent;
import org.junit.jupiter.api.Test;

/** P: the update checker. No request can be made here: off, it returns at once; on, the missing build metadata ends it first. */
class UpdateCheckerJobsTest {

    /**
     * This reads the private static flag CHECK_STARTED by name, so renaming the field breaks the
     * test.
     */
    private static boolean started() throws Exception {
        var f = UpdateChecker.class.getDeclaredField("CHECK_STARTED");
        f.setAccessible(true);
        return ((AtomicBoolean) f.get(null)).get();
    }

    @Test
    void offRequestsNothingAndOnWithoutBuildMetadataSkipsTheCheck() throws Exception {
        // this jar has no build metadata, so onClientTick returns before any request is made
        assertNull(UpdateChecker.class.getResource("/monster_conquest_build.properties"));
        Main game = TestGame.boot();
        try {
            // At boot the check is off, and three ticks must not start it.
            assertFalse(GeneralConfig.updateCheckEnabled);
            game.tick(3);
            assertFalse(started());
            GeneralConfig.updateCheckEnabled = true;
            game.tick(3);
            // Once the flag is on, the check starts within three ticks. The missing build metadata
            // then stops it before any request.
            assertTrue(started());
            game.tick(3);
            assertTrue(game.client.player.receivedMessages.stream().noneMatch(m -> m instanceof MutableComponent c
                    && "msg.monster_conquest.update_available".equals(c.getKey())));
        } finally {
            // GeneralConfig is static, so it is reset here to keep the setting from reaching later
            // tests.
            GeneralConfig.updateCheckEnabled = false;
            game.stop();
        }
    }

    @Test
    void aNewerVersionIsOnlyOneThatComparesHigher() {
        assertTrue(UpdateChecker.isNewer("1.4.3", "1.4.2"));
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.9"));    // numeric, not text, order
        assertTrue(UpdateChecker.isNewer("v2.0", "1.9.9"));      // "v" prefix, missing parts count as 0
        assertFalse(UpdateChecker.isNewer("1.4", "1.4.0"));
        assertTrue(UpdateChecker.isNewer("1.5.0", "1.5.0-beta")); // a release is newer than its pre-release
        assertFalse(UpdateChecker.isNewer("1.5.0-beta", "1.5.0"));
        assertTrue(UpdateChecker.isNewer("1.5.0-beta", "1.5.0-alpha"));
        assertTrue(UpdateChecker.isNewer("1.5.0-alpha", "1.4.9"));
        // Both sides are tried: an empty string, an empty part, a non-numeric part or an empty
        // pre-release never counts as newer.
        for (String bad : new String[] {"", "1..2", "1.x", "1.0-"}) {
            assertFalse(UpdateChecker.isNewer(bad, "0.0.1"), bad);
            assertFalse(UpdateChecker.isNewer("9.9.9", bad), bad);
        }
    }
}
