/*
 * Drives a booted game through raid waves and checks the illager squads the mod sends as
 * reinforcements. It expects none at the wave a raid is first seen, and otherwise about one squad
 * per wave number up to the config cap. Each unit must be tied to the raid by an invisible,
 * invulnerable, AI-less anchor that mirrors its health and leaves when the unit falls or the raid
 * ends. The FactionConfig fields are static and shared across tests, so a test that changes them
 * undoes the change in finally.
 */
package com.sytedor.monster_conquest.world;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.RaidAnchorEntity;
import com.sytedor.monster_conquest.entity.commanders.patrol.IllagerPatrolCaptain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raid;

import org.junit.jupiter.api.Test;

/** Raid reinforcements and raid proxies. */
class RaidJobsTest {

    /** A raid at the village around the player (as a Raid Omen starts one), with its first wave of one pillager. */
    static Raid startRaid(Main game) {
        game.tick(20);
        PatrolJobsTest.addVillagePoint(game, new BlockPos(0, -60, 0));
        Raid raid = game.server.overworld().getRaids().createOrExtendRaid(game.player, game.player.blockPosition());
        wave(game, raid, 1);
        return raid;
    }

    /** The raid spawns its next wave (one pillager 20 blocks out) and the reinforcement monitor (every 20 ticks) runs. */
    static void wave(Main game, Raid raid, int wave) {
        // With false, the raid itself places the pillager at the given position and adds it to the
        // level, as vanilla joinRaid does for raiders that were not recruited.
        raid.joinRaid(wave, EntityType.PILLAGER.create(game.server.overworld()), new BlockPos(20, -61, 0), false);
        // Twenty ticks let the reinforcement monitor run at least once before the caller looks for
        // captains.
        game.tick(20);
    }

    static List<IllagerPatrolCaptain> captains(Main game) {
        return PatrolJobsTest.near(game, IllagerPatrolCaptain.class, BlockPos.ZERO, 96);
    }

    @Test
    void aNewWaveBringsIllagerCaptainsWhoseUnitsJoinTheRaidThroughAnchorsUntilItEnds() {
        Main game = TestGame.boot();
        try {
            Raid raid = startRaid(game);
            assertTrue(captains(game).isEmpty(), "the wave the raid is first seen at brings none");
            wave(game, raid, 2);
            List<IllagerPatrolCaptain> captains = captains(game);
            // With the default cap of 5, which the other test restores, wave 2 gives min(5, 2) =
            // 2, so one or two captains pass.
            assertTrue(captains.size() >= 1 && captains.size() <= 2, "min(maxSquadsPerWave, wave) less 0 or 1");
            game.tick(20);
            List<LivingEntity> units = new ArrayList<>(captains);
            units.addAll(PatrolJobsTest.near(game, AbstractArmySoldier.class, BlockPos.ZERO, 96));
            // Each squad must be its captain plus three soldiers, so two captains give eight
            // units.
            assertEquals(captains.size() * 4, units.size());
            List<RaidAnchorEntity> anchors = PatrolJobsTest.near(game, RaidAnchorEntity.class, BlockPos.ZERO, 96);
            assertEquals(units.size(), anchors.size(), "one anchor per raid-anchored illager unit");
            for (LivingEntity unit : units) {
                assertTrue(unit instanceof AbstractArmyCommander c ? c.getAnchor().isRaid() : ((AbstractArmySoldier) unit).getAnchor().isRaid());
                // An anchor is matched to its unit by a tag built from the unit's UUID;
                // orElseThrow fails the test when a unit has none.
                RaidAnchorEntity anchor = anchors.stream().filter(a -> a.getTags().contains("mc_raid_unit_" + unit.getUUID())).findFirst().orElseThrow();
                assertSame(raid, anchor.getCurrentRaid());
                // The anchor itself is counted among the raid's raiders, which is how the unit
                // takes part in the raid.
                assertTrue(raid.getAllRaiders().contains(anchor));
                assertTrue(anchor.isInvisible() && anchor.isInvulnerable() && anchor.isNoAi());
                assertEquals(unit.getHealth(), anchor.getHealth(), 0.06f);
            }
            // Captains come first in units and the count check proves three soldiers per captain,
            // so the last entry is always a soldier.
            LivingEntity fallen = units.get(units.size() - 1);
            fallen.kill();
            game.tick(20);
            assertEquals(units.size() - 1, PatrolJobsTest.near(game, RaidAnchorEntity.class, BlockPos.ZERO, 96).size(), "a fallen unit's anchor leaves");
            raid.stop();
            game.tick(120);
            assertTrue(captains(game).isEmpty(), "raid units leave once the raid is over");
            assertTrue(PatrolJobsTest.near(game, RaidAnchorEntity.class, BlockPos.ZERO, 96).isEmpty());
        } finally {
            game.stop();
        }
    }

    @Test
    void noReinforcementsWithTheSwitchOffAndNoMoreThanMaxSquadsPerWave() {
        Main game = TestGame.boot();
        try {
            Raid raid = startRaid(game);
            FactionConfig.illagerRaidSpawnEnabled = false;
            wave(game, raid, 2);
            assertTrue(captains(game).isEmpty());
            FactionConfig.illagerRaidSpawnEnabled = true;
            // With the cap at 1, wave 3 allows min(1, 3) = 1 captain, and exactly one is expected.
            FactionConfig.illagerRaidMaxSquadsPerWave = 1;
            wave(game, raid, 3);
            assertEquals(1, captains(game).size());
        } finally {
            FactionConfig.illagerRaidSpawnEnabled = true;
            FactionConfig.illagerRaidMaxSquadsPerWave = 5;
            game.stop();
        }
    }
}
