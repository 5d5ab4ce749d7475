/*
 * Tests patrol captains spawned through CommanderJobsTest.useEgg in a booted game. One test checks
 * that a captain brings its squad of soldiers on its first tick and then wanders without
 * recruiting more. The other checks that a captain marked wild is removed when the player is far
 * away, while a captain from an egg stays. The player is moved well away from the captains before
 * ticking. strolled measures how far a captain has moved on the horizontal plane from its spawn
 * point.
 */
package com.sytedor.monster_conquest.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;

import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class PatrolCaptainJobsTest {

    @Test
    void aCaptainBringsThreeSoldiersOnItsFirstTickAndStrolls() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            AbstractArmyCommander captain = CommanderJobsTest.useEgg(game,
                    Monster_conquest.ILLAGER_PATROL_CAPTAIN_EGG.get(), null, 0.5, 0.5);
            assertInstanceOf(AbstractPatrolCaptain.class, captain);
            // The player is moved 60 blocks along z before the first tick, away from the captain.
            game.player.moveTo(0.5, -60, 60.5);
            game.tick(1);
            // Every soldier within 12 blocks must belong to this captain and the illager faction,
            // and their number must equal PATROL_SOLDIER_COUNT.
            List<AbstractArmySoldier> squad = CommanderJobsTest.all(game, AbstractArmySoldier.class, 0.5, 0.5, 12);
            assertEquals(AbstractPatrolCaptain.PATROL_SOLDIER_COUNT, squad.size());
            for (AbstractArmySoldier s : squad) {
                assertEquals(captain.getUUID(), s.getCommanderUuid().orElseThrow());
                assertEquals(FactionIds.ILLAGER, s.getFactionId());
            }
            // A second captain 30 blocks along z gives the stroll check two chances.
            AbstractArmyCommander other = CommanderJobsTest.useEgg(game,
                    Monster_conquest.ILLAGER_PATROL_CAPTAIN_EGG.get(), null, 0.5, 30.5);
            game.player.moveTo(0.5, -60, 60.5);
            // Ticks for up to 500 ticks and stops as soon as either captain has moved more than 2
            // blocks.
            for (int t = 0; t < 500 && !strolled(captain, 0.5) && !strolled(other, 30.5); t++) game.tick(1);
            assertTrue(strolled(captain, 0.5) || strolled(other, 30.5), "captains stroll about");
            // The literal 3 must match the squad size, so a captain may gain no soldiers beyond
            // its first squad.
            assertEquals(3, captain.getSoldiers().size(), "and recruit no more than their squad");
        } finally {
            game.stop();
        }
    }

    @Test
    void aWildCaptainFarFromEveryPlayerDespawnsButAnEggCaptainStays() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            AbstractArmyCommander tame = CommanderJobsTest.useEgg(game,
                    Monster_conquest.NETHER_PATROL_CAPTAIN_EGG.get(), null, 0.5, 0.5);
            // The player is moved 200 blocks along z, beyond the 128 blocks named in the wild
            // captain's message.
            game.player.moveTo(0.5, -60, 200.5);
            game.tick(1);
            assertFalse(tame.isRemoved(), "a captain from an egg is not wild");
            AbstractArmyCommander wild = CommanderJobsTest.useEgg(game,
                    Monster_conquest.UNDEAD_PATROL_CAPTAIN_EGG.get(), null, 4.5, 0.5);
            // The captain comes from an egg but is marked wild by hand, so only that flag differs
            // from the other captain.
            wild.setWild(true);
            game.player.moveTo(0.5, -60, 200.5);
            game.tick(1);
            assertTrue(wild.isRemoved(), "no player within 128 blocks");
            assertFalse(tame.isRemoved());
        } finally {
            game.stop();
        }
    }

    private static boolean strolled(AbstractArmyCommander captain, double z) {
        // The y coordinate is the captain's own, so only x and z count. A squared distance above
        // 4.0 means more than 2 blocks, for example a captain at (2.6, z) has moved 2.1 blocks.
        return captain.distanceToSqr(0.5, captain.getY(), z) > 4.0;
    }
}
