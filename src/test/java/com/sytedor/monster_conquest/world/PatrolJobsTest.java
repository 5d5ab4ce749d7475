/*
 * Checks when patrol captains appear. One kind is bound to a village and shows up near an occupied
 * village point; the other is wild and comes from the natural patrol check near the player. Tests
 * write FactionConfig's static fields to shorten intervals and set chance and switches, then tick
 * just up to the next check with villagePatrol or nextNaturalCheck and count captains with near.
 * Those fields are shared static state, so each test sets them back in finally.
 */
package com.sytedor.monster_conquest.world;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.VillagerPatrolCaptain;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Village patrols and natural patrols. */
class PatrolJobsTest {
    /**
     * The village point used by the village tests; captains and soldiers are looked for within 64
     * blocks of it.
     */
    static final BlockPos VILLAGE = new BlockPos(10, -60, 10);

    /** A claimed bed (a "home" point of interest, in the village tag) as a villager makes one. */
    static void addVillagePoint(Main game, BlockPos pos) {
        // A "home" point of interest is added straight to the overworld's POI manager, built from
        // the vanilla key with a new PoiType, without placing a bed.
        game.server.overworld().getPoiManager().add(pos, new Holder.Reference<>(
                ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace("home")), new PoiType(1, 1)));
    }

    static <T extends Entity> List<T> near(Main game, Class<T> type, BlockPos at, double r) {
        // Searches the server overworld in a box r blocks around the given block.
        return game.server.overworld().getEntitiesOfClass(type, new AABB(at).inflate(r));
    }

    /** The village at VILLAGE gets its patrol: the spawner checks every 20 ticks for this, then the captain's first tick brings its squad. */
    static VillagerPatrolCaptain villagePatrol(Main game) {
        // The interval is cut to 20 only for these ticks and restored in finally, so the caller's
        // later ticks use the previous value.
        int interval = FactionConfig.villagerVillageCheckInterval;
        FactionConfig.villagerVillageCheckInterval = 20;
        try {
            addVillagePoint(game, VILLAGE);
            // This ticks to one past the next multiple of 20. From tick 37 it runs 21 - 17 = 4
            // ticks to 41; from tick 40 it runs 21 ticks to 61.
            game.tick(21 - game.server.getTickCount() % 20);
        } finally {
            FactionConfig.villagerVillageCheckInterval = interval;
        }
        List<VillagerPatrolCaptain> captains = near(game, VillagerPatrolCaptain.class, VILLAGE, 64);
        // Exactly one captain must be near, else the test fails here.
        assertEquals(1, captains.size());
        return captains.get(0);
    }

    private static void setRule(Main game, GameRules.Key<GameRules.BooleanValue> rule, boolean value) {
        game.server.getGameRules().getRule(rule).set(value, game.server);
    }

    @Test
    void aVillageBoundCaptainWithItsSoldiersAppearsNearAnOccupiedVillagePointUpToMaxCaptains() {
        Main game = TestGame.boot();
        int max = FactionConfig.villagerVillageMaxCaptains;
        try {
            VillagerPatrolCaptain captain = villagePatrol(game);
            assertTrue(captain.isVillageBound());
            assertEquals(VILLAGE, captain.getAnchorPos());
            assertEquals(FactionIds.VILLAGER, captain.getFactionId());
            // Within 24 blocks of the point's centre, compared squared against 576.
            assertTrue(captain.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(VILLAGE)) < 24 * 24);
            List<AbstractArmySoldier> squad = near(game, AbstractArmySoldier.class, VILLAGE, 64);
            // The squad is three soldiers, each naming the captain as commander and anchored to a
            // village.
            assertEquals(3, squad.size());
            for (AbstractArmySoldier s : squad) {
                assertEquals(captain.getUUID(), s.getCommanderUuid().orElseThrow());
                assertTrue(s.getAnchor().isVillage());
            }
            FactionConfig.villagerVillageMaxCaptains = 1;
            FactionConfig.villagerVillageCheckInterval = 20;
            // With maxCaptains 1 and checks every 20 ticks, 40 more ticks run further checks and
            // still leave one captain.
            game.tick(40);
            assertEquals(1, near(game, VillagerPatrolCaptain.class, VILLAGE, 64).size(), "maxCaptains reached");
        } finally {
            FactionConfig.villagerVillageMaxCaptains = max;
            // The interval goes back to 600, which the next test counts on not reaching within 40
            // ticks.
            FactionConfig.villagerVillageCheckInterval = 600;
            game.stop();
        }
    }

    @Test
    void noVillagePatrolWithTheSwitchOffWithoutMobSpawningOrAVillageOrBeforeTheInterval() {
        Main game = TestGame.boot();
        try {
            game.tick(21);
            assertTrue(near(game, VillagerPatrolCaptain.class, VILLAGE, 64).isEmpty(), "no village yet");
            addVillagePoint(game, VILLAGE);
            game.tick(40);
            // Forty ticks at the 600-tick interval reach no check even though a village point now
            // exists.
            assertTrue(near(game, VillagerPatrolCaptain.class, VILLAGE, 64).isEmpty(), "checkIntervalTicks 600 not reached");
            FactionConfig.villagerVillageCheckInterval = 20;
            FactionConfig.villagerVillageSpawnEnabled = false;
            // Each 40-tick phase at interval 20 runs a check: the first with the spawn switch off,
            // the next with mob spawning off. The one emptiness check after both covers both
            // phases.
            game.tick(40);
            FactionConfig.villagerVillageSpawnEnabled = true;
            setRule(game, GameRules.RULE_DOMOBSPAWNING, false);
            game.tick(40);
            assertTrue(near(game, VillagerPatrolCaptain.class, VILLAGE, 64).isEmpty());
            setRule(game, GameRules.RULE_DOMOBSPAWNING, true);
            // With both back on, the next 20 ticks reach a check and exactly one captain appears.
            game.tick(20);
            assertEquals(1, near(game, VillagerPatrolCaptain.class, VILLAGE, 64).size());
        } finally {
            FactionConfig.villagerVillageSpawnEnabled = true;
            FactionConfig.villagerVillageCheckInterval = 600;
            setRule(game, GameRules.RULE_DOMOBSPAWNING, true);
            game.stop();
        }
    }

    /** Runs the natural spawner's next 200-tick check and returns the captains then within 80 blocks of the player. */
    private static List<AbstractPatrolCaptain> nextNaturalCheck(Main game) {
        // This ticks to the next multiple of 200. From tick 37 it runs 163 ticks to 200; from tick
        // 200 it runs a full 200 to 400.
        game.tick(200 - game.server.getTickCount() % 200);
        return near(game, AbstractPatrolCaptain.class, game.player.blockPosition(), 80);
    }

    @Test
    void aWildCaptainOfAnEnabledKindAppears24To48BlocksOffAPlayerAwayFromVillages() {
        Main game = TestGame.boot();
        try {
            // Interval 200 matches nextNaturalCheck's step, chance 1.0 makes the check spawn, and
            // undead off leaves illager as the kind chosen.
            FactionConfig.naturalPatrolCheckInterval = 200;
            FactionConfig.naturalPatrolChance = 1.0;
            FactionConfig.naturalPatrolUndeadEnabled = false;
            List<AbstractPatrolCaptain> found = nextNaturalCheck(game);
            assertEquals(1, found.size());
            AbstractPatrolCaptain captain = found.get(0);
            assertTrue(captain.isWild());
            assertEquals(FactionIds.ILLAGER, captain.getFactionId(), "undead is switched off, illager is on");
            // Each axis offset from the player must lie in 24 to 48 widened by 6.5, so 17.5 to
            // 54.5 in absolute value.
            for (double d : new double[] {captain.getX() - game.player.getX(), captain.getZ() - game.player.getZ()}) {
                assertTrue(Math.abs(d) >= 24 - 6.5 && Math.abs(d) <= 48 + 6.5, "offset " + d);
            }
        } finally {
            // The interval, chance and undead switch are put back to 6000, 0.25 and true.
            FactionConfig.naturalPatrolCheckInterval = 6000;
            FactionConfig.naturalPatrolChance = 0.25;
            FactionConfig.naturalPatrolUndeadEnabled = true;
            game.stop();
        }
    }

    @Test
    void noNaturalPatrolOnPeacefulWithoutPatrolSpawningAtChanceZeroNearAVillageOrWithEveryKindOff() {
        Main game = TestGame.boot();
        try {
            FactionConfig.naturalPatrolCheckInterval = 200;
            // Each blocking condition is set alone and undone before the next, so each empty
            // result is due to that one condition.
            FactionConfig.naturalPatrolChance = 0.0;
            assertTrue(nextNaturalCheck(game).isEmpty(), "chance 0");
            FactionConfig.naturalPatrolChance = 1.0;
            game.server.getWorldData().setDifficulty(Difficulty.PEACEFUL);
            assertTrue(nextNaturalCheck(game).isEmpty(), "Peaceful");
            game.server.getWorldData().setDifficulty(Difficulty.NORMAL);
            setRule(game, GameRules.RULE_DO_PATROL_SPAWNING, false);
            assertTrue(nextNaturalCheck(game).isEmpty(), "doPatrolSpawning off");
            setRule(game, GameRules.RULE_DO_PATROL_SPAWNING, true);
            FactionConfig.naturalPatrolUndeadEnabled = FactionConfig.naturalPatrolIllagerEnabled = false;
            assertTrue(nextNaturalCheck(game).isEmpty(), "no overworld kind enabled");
            FactionConfig.naturalPatrolUndeadEnabled = FactionConfig.naturalPatrolIllagerEnabled = true;
            // A home point at the player's own block puts the player inside a village.
            addVillagePoint(game, game.player.blockPosition());
            assertTrue(nextNaturalCheck(game).isEmpty(), "the player is in a village");
        } finally {
            FactionConfig.naturalPatrolCheckInterval = 6000;
            FactionConfig.naturalPatrolChance = 0.25;
            FactionConfig.naturalPatrolUndeadEnabled = FactionConfig.naturalPatrolIllagerEnabled = true;
            game.server.getWorldData().setDifficulty(Difficulty.NORMAL);
            setRule(game, GameRules.RULE_DO_PATROL_SPAWNING, true);
            game.stop();
        }
    }
}
