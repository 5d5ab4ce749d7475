/*
 * Boots a game for each test and drives it through the player and client to check four world
 * rules. A hurt villager must call the village patrol, and a raid alert must point lone defenders
 * at raiders. Commanded units must hold a chunk ticket for a configured time, and block breaks,
 * placements and explosions must bump the route planner's world version. Peaceful must clear
 * learned hostility and remove units only when configured. Each test restores the static config
 * fields and difficulty it changes in finally, since they outlive the test.
 */
package com.sytedor.monster_conquest.world;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.commanders.patrol.VillagerPatrolCaptain;
import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Village defence, keeping armies loaded, the route-cache refresh and the Peaceful rules. */
class WorldRulesJobsTest {

    /** The player looks at the given pitch (yaw 0) and clicks the mouse button through the client. */
    private static void click(Main game, int button, float pitch) {
        // The pitch picks what the click reaches: 90 looks straight down at the block below, and
        // 60 looks at the ground a little ahead.
        game.player.setXRot(pitch);
        game.tick(1);
        game.client.pressMouse(button);
        game.client.releaseMouse(button);
        game.tick(1);
    }

    /** A zombie soldier from an egg placed by the player, enlisted in the player's squad. */
    private static AbstractArmySoldier ownSoldier(Main game) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()));
        click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 60);
        // The enlist-lone command goes to the server as a client packet with 0 as its argument;
        // the next tick runs before the soldier is looked up.
        PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_ENLIST_LONE, 0));
        game.tick(1);
        // Takes the first soldier within 8 blocks of the player, so the test relies on the egg's
        // soldier being the only one there.
        return PatrolJobsTest.near(game, AbstractArmySoldier.class, game.player.blockPosition(), 8).get(0);
    }

    @Test
    void aHurtVillagerCallsTheVillageDefendersAndTheRaidAlertSendsLoneDefendersAtRaiders() {
        Main game = TestGame.boot();
        try {
            ServerLevel level = game.server.overworld();
            VillagerPatrolCaptain captain = PatrolJobsTest.villagePatrol(game);
            List<AbstractArmySoldier> soldiers = PatrolJobsTest.near(game, AbstractArmySoldier.class, PatrolJobsTest.VILLAGE, 64);
            Villager villager = EntityType.VILLAGER.create(level);
            // The villager stands one block west of where the player is moved, within attack
            // reach.
            villager.moveTo(10.5, -60, 10.5);
            level.addFreshEntity(villager);
            game.player.moveTo(11.5, -60, 10.5);
            FactionConfig.villagerVillageDefend = false;
            game.player.attack(villager);
            assertTrue(captain.getHatredList().isEmpty(), "defendVillagers off");
            FactionConfig.villagerVillageDefend = true;
            // Clears the hurt cooldown the first hit started, so the second hit counts as a fresh
            // hurt and can raise the call for help.
            villager.invulnerableTime = 0;
            game.player.attack(villager);
            assertEquals(List.of(game.player), captain.getHatredList());
            for (AbstractArmySoldier s : soldiers) assertSame(game.player, s.getTarget());

            // With the captain gone, its soldiers have no leader, and clearing their targets means
            // any target seen later came from the raid alert.
            captain.discard();
            game.player.setCreative(true);
            for (AbstractArmySoldier s : soldiers) s.setTarget(null);
            Raid raid = level.getRaids().createOrExtendRaid(game.player, game.player.blockPosition());
            Pillager raider = EntityType.PILLAGER.create(level);
            // Invulnerable and AI-less, the pillager stays alive where it is placed, 50 blocks
            // along x, for the whole check.
            raider.setInvulnerable(true);
            raider.setNoAi(true);
            raid.joinRaid(1, raider, new BlockPos(50, -61, 10), false);
            // Ticks up to the next server tick count divisible by 40, where the alert is expected
            // to run: at count 123 it ticks 37 to reach 160.
            game.tick(40 - game.server.getTickCount() % 40);
            for (AbstractArmySoldier s : soldiers) assertSame(raider, s.getTarget(), "the alert names the nearest raider");
        } finally {
            FactionConfig.villagerVillageDefend = true;
            game.stop();
        }
    }

    @Test
    void aCommandedSoldierKeepsItsChunkTicketedForUnitKeepLoadedSecondsAndZeroTurnsItOff() {
        Main game = TestGame.boot();
        int seconds = GeneralConfig.unitKeepLoadedSeconds;
        try {
            GeneralConfig.unitKeepLoadedSeconds = 1;
            AbstractArmySoldier soldier = ownSoldier(game);
            game.tick(10);
            ChunkPos chunk = soldier.chunkPosition();
            var chunks = game.server.overworld().getChunkSource();
            assertEquals("[monster_conquest_unit]", chunks.getTicketDebugString(chunk));
            // At 0 no renewal happens, and 21 ticks outlast the 1-second (20-tick) ticket already
            // issued.
            GeneralConfig.unitKeepLoadedSeconds = 0;
            game.tick(21);
            assertEquals("[]", chunks.getTicketDebugString(chunk), "a 1-second ticket runs out and 0 renews none");
        } finally {
            GeneralConfig.unitKeepLoadedSeconds = seconds;
            game.stop();
        }
    }

    @Test
    void breakingOrPlacingABlockAndExplosionsRefreshTheRouteCache() {
        Main game = TestGame.boot();
        try {
            ServerLevel level = game.server.overworld();
            game.player.setCreative(true);
            // The version is a counter for each level, and each counted change must raise it by
            // exactly one.
            long version = RoutePlanner.worldVersion(level);
            // In creative, a left click straight down breaks the block under the player's feet at
            // once.
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT, 90);
            assertTrue(level.getBlockState(new BlockPos(0, -61, 0)).isAir(), "the creative player broke the block below");
            assertEquals(++version, RoutePlanner.worldVersion(level));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CHEST));
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 60);
            assertEquals(++version, RoutePlanner.worldVersion(level), "a chest was placed");
            // The first list is the affected block positions: an empty one must leave the version
            // alone, while a single position raises it by one.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new java.util.ArrayList<>(), new java.util.ArrayList<>()));
            assertEquals(version, RoutePlanner.worldVersion(level), "an explosion that breaks nothing changes nothing");
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new java.util.ArrayList<>(List.of(new BlockPos(3, -61, 3))), new java.util.ArrayList<>()));
            assertEquals(++version, RoutePlanner.worldVersion(level));
        } finally {
            game.stop();
        }
    }

    @Test
    void onPeacefulRuntimeHatredIsClearedAndUnitsLeaveOnlyWithPeacefulRemovesUnits() {
        Main game = TestGame.boot();
        try {
            AbstractArmySoldier soldier = ownSoldier(game);
            UUID a = UUID.randomUUID(), b = UUID.randomUUID();
            // Two random army ids are made hostile and a learned hostility is set between two
            // factions, so Peaceful has both kinds to clear.
            ArmyRelations.setHostile(a, b);
            FactionHostility.setHostileLearned(FactionIds.VILLAGER, FactionIds.NEUTRAL);
            assertTrue(FactionHostility.isHostile(FactionIds.VILLAGER, FactionIds.NEUTRAL));
            game.server.getWorldData().setDifficulty(Difficulty.PEACEFUL);
            // Twenty ticks on Peaceful must be enough to clear both the army and the faction
            // hostility.
            game.tick(20);
            assertFalse(ArmyRelations.isHostile(a, b));
            assertFalse(FactionHostility.isHostile(FactionIds.VILLAGER, FactionIds.NEUTRAL));
            assertFalse(soldier.isRemoved(), "peacefulRemovesUnits is off by default");
            GeneralConfig.peacefulRemovesUnits = true;
            game.tick(1);
            assertTrue(soldier.isRemoved());
        } finally {
            GeneralConfig.peacefulRemovesUnits = false;
            game.server.getWorldData().setDifficulty(Difficulty.NORMAL);
            game.stop();
        }
    }
}
