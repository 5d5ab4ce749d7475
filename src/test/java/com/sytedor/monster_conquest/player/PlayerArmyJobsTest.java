/*
 * Checks how the player's own army is made and commanded: egg placement, squad orders sent as
 * PlayerCommandPayload or SelectSquadPayload, formations, a stationed witch, and the command wheel
 * opened with R. Public static helpers build the scene by turning the player and right-clicking
 * with eggs through the client. Orders travel from the client as payloads, and the tests then read
 * the soldiers or the server-side PlayerCommandState that PlayerArmyManager keeps per player UUID,
 * including after a restart.
 */
package com.sytedor.monster_conquest.player;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.ai.SoldierAiJobsTest;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.List;

import com.sytedor.monster_conquest.client.gui.CommandWheelScreen;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;
import com.sytedor.monster_conquest.network.serverbound.command.SelectSquadPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

public class PlayerArmyJobsTest {

    /** The player turns to the given yaw and pitch (head too, as the player's view follows it). */
    public static void look(Main game, float yaw, float pitch) {
        // The tick lets the turn take effect before any following click aims along it.
        game.player.setYRot(yaw);
        game.player.setYHeadRot(yaw);
        game.player.setXRot(pitch);
        game.tick(1);
    }

    /** The player holds the stack, looks ahead at the given pitch and right-clicks through the client. */
    public static void rightClick(Main game, ItemStack held, float yaw, float pitch) {
        // The stack goes into the main hand on the server; look's tick then carries it to the
        // client before the right-click.
        game.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, held);
        look(game, yaw, pitch);
        game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // Two ticks follow the click before callers look for the soldier it made.
        game.tick(2);
    }

    public static List<AbstractArmySoldier> soldiers(Main game) {
        // Soldiers are searched in the server overworld, in a box 32 blocks around the player's
        // block.
        return game.server.overworld().getEntitiesOfClass(AbstractArmySoldier.class,
                new AABB(game.player.blockPosition()).inflate(32));
    }

    @Test
    void soldierEggPlacedByASurvivalPlayerMakesAnOwnedSoldierWithTheEggsTierAndCavalry() {
        Main game = TestGame.boot();
        try {
            ItemStack egg = new ItemStack(Monster_conquest.EGG_ZOMBIE_T2.get());
            CompoundTag tag = new CompoundTag();
            // A Cavalry flag in the egg's custom data must turn into a cavalry soldier that keeps
            // the egg's tier 2.
            tag.putBoolean("Cavalry", true);
            egg.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // Pitch 60 looks steeply down, so the click hits the ground close ahead.
            rightClick(game, egg, 0, 60);
            List<AbstractArmySoldier> made = soldiers(game);
            assertEquals(1, made.size());
            AbstractArmySoldier s = made.get(0);
            assertEquals(EquipmentTier.TIER_2, s.getTier());
            assertTrue(s.getSoldierType().isCavalry());
            // The soldier joins the player's faction and takes the player as commander, and the
            // survival player's egg is used up.
            assertEquals(FactionIds.player(game.player.getUUID()), s.getFactionId());
            assertEquals(game.player.getUUID(), s.getCommanderUuid().orElse(null));
            assertTrue(game.player.getMainHandItem().isEmpty());
        } finally {
            game.stop();
        }
    }

    /** Two lone soldiers of the player's own faction, placed with eggs a few blocks ahead. */
    public static List<AbstractArmySoldier> twoOwnSoldiers(Main game) {
        // Yaw 90 and then 270 look to opposite sides, so the two soldiers land apart along x; the
        // second click uses the one egg left in hand.
        rightClick(game, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get(), 2), 90, 30);
        rightClick(game, game.player.getMainHandItem(), 270, 30);
        return soldiers(game);
    }

    static void send(Main game, int action) {
        // The argument is 0 and one tick follows, so the server has handled the order before the
        // caller checks.
        PacketDistributor.sendToServer(new PlayerCommandPayload(action, 0));
        game.tick(1);
    }

    @Test
    void squadOrdersAreObeyedAndTheStateSurvivesARestart() {
        Main game = TestGame.boot();
        try {
            List<AbstractArmySoldier> army = twoOwnSoldiers(game);
            assertEquals(2, army.size());
            // Enlisting loners gives each soldier a positive squad id, and the first soldier's
            // squad is then selected.
            send(game, PlayerCommandPayload.ACT_ENLIST_LONE);
            for (AbstractArmySoldier s : army) assertTrue(s.getSquadId() > 0);
            int squad = army.get(0).getSquadId();
            PacketDistributor.sendToServer(new SelectSquadPayload(squad));
            game.tick(1);
            PlayerCommandState state = PlayerArmyManager.get(game.player.getUUID());
            assertEquals(squad, state.getSelectedSquad());

            send(game, PlayerCommandPayload.ACT_RIDE_INFANTRY);
            game.tick(20);
            for (AbstractArmySoldier s : army) assertFalse(s.isPassenger(), "on foot when told");
            // Pitch 6 looks only slightly down, so the looked-at ground point lies far ahead along
            // +z, more than 10 blocks out.
            look(game, 0, 6);
            send(game, PlayerCommandPayload.ACT_MOVE_TO_LOOK);
            // The destination is kept in the squad's state, and after 200 ticks each soldier must
            // be within 4 blocks of it.
            Vec3 dest = state.stateForSoldier(squad).getMoveOrderDest();
            assertNotNull(dest);
            assertTrue(dest.z > 10, "the looked-at point ahead: " + dest);
            game.tick(200);
            for (AbstractArmySoldier s : army)
                assertTrue(s.position().distanceTo(dest) < 4, s.position() + " should be near " + dest);

            // The formation payload carries the WEDGE id as its argument and gets no tick of its
            // own; the FOLLOW_ME send right after ticks once for both.
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_SET_FORMATION,
                    PlayerCommandState.FormationMode.WEDGE.getId()));
            send(game, PlayerCommandPayload.ACT_FOLLOW_ME);
            game.tick(200);
            for (AbstractArmySoldier s : army)
                assertTrue(s.distanceTo(game.player) < 8, "followed back: " + s.position());

            // The state is fetched again after the restart, so the selected squad, FOLLOW movement
            // and WEDGE formation must have been saved and loaded.
            game = TestGame.restart(game);
            state = PlayerArmyManager.get(game.player.getUUID());
            assertEquals(squad, state.getSelectedSquad());
            assertEquals(PlayerCommandState.MovementMode.FOLLOW, state.stateForSoldier(squad).getMovement());
            assertEquals(PlayerCommandState.FormationMode.WEDGE, state.stateForSoldier(squad).getFormation());
        } finally {
            game.stop();
        }
    }

    @Test
    void aStationedShieldWallStandsAheadOfItsRangedTroops() {
        Main game = TestGame.boot();
        try {
            List<AbstractArmySoldier> melee = twoOwnSoldiers(game);
            // Two skeletons are placed at yaw 0 and 180, apart along z, next to the zombies
            // already apart along x.
            rightClick(game, new ItemStack(Monster_conquest.EGG_SKELETON_T0.get(), 2), 0, 30);
            rightClick(game, game.player.getMainHandItem(), 180, 30);
            send(game, PlayerCommandPayload.ACT_ENLIST_LONE);
            send(game, PlayerCommandPayload.ACT_RIDE_INFANTRY);
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_SET_FORMATION,
                    PlayerCommandState.FormationMode.SHIELD_WALL.getId()));
            look(game, 0, 0);  // yaw 0 faces +z: the hold order stations the squad facing +z
            send(game, PlayerCommandPayload.ACT_HOLD);
            game.tick(200);
            // The ranged troops are the soldiers not in the melee list, and there must be exactly
            // two.
            List<AbstractArmySoldier> ranged = soldiers(game).stream().filter(s -> !melee.contains(s)).toList();
            assertEquals(2, ranged.size());
            // With the hold order facing +z, every shield-wall soldier must stand more than a
            // block further along z than every archer.
            for (AbstractArmySoldier m : melee)
                for (AbstractArmySoldier r : ranged)
                    assertTrue(m.getZ() > r.getZ() + 1, "shield wall " + m.position() + " ahead of archer " + r.position());
        } finally {
            game.stop();
        }
    }

    @Test
    void aStationedWitchAttacksWhileTheWoundedAllyIsOutOfReach() {
        SoldierAiJobsTest.run(false, game -> {
            // The witch is hatched at x 3 and the ally placed at x -30, well over the 28 blocks
            // apart that the last check requires.
            AbstractArmySoldier witch = SoldierAiJobsTest.egg(game, Monster_conquest.EGG_WITCH_T0.get(), null, 3, 0);
            AbstractArmySoldier ally = SoldierAiJobsTest.dummy(game, null, -30, 0);
            game.tick(20);
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_ENLIST_LONE, 0));
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_HOLD, 0));
            // The ally loses 90% of its max health, below the 75% mark checked at the end.
            ally.hurt(ally.damageSources().generic(), ally.getMaxHealth() * 0.9f);
            // The foe stands on a pillar 16 high, 10 away: only a high arc (45-70 degrees) reaches it.
            for (int y = -60; y < -44; y++) game.player.level().setBlock(new BlockPos(13, y, 0), Blocks.STONE.defaultBlockState(), 3);
            // The foe is made at x 13 and then teleported to y -44, onto the stone laid from y -60
            // to -45.
            AbstractArmySoldier foe = SoldierAiJobsTest.dummy(game, SoldierAiJobsTest.UNDEAD, 13, 0);
            foe.teleportTo(13.5, -44, 0.5);
            // Within 200 ticks the foe must lose health or gain an effect, and either one shows
            // the witch attacked it.
            assertTrue(SoldierAiJobsTest.until(game, 200, () -> foe.getHealth() < foe.getMaxHealth() || !foe.getActiveEffects().isEmpty()));
            // The witch stayed hard-stationed and far from the ally, and the ally is still below
            // 75% health.
            assertTrue(witch.isHardStationed() && witch.distanceTo(ally) > 28 && ally.getHealth() < ally.getMaxHealth() * 0.75f);
        });
    }

    /** Moves the mouse to a logical point of the open command wheel (the wheel scales its layout about the centre). */
    static void wheelMouse(Main game, double lx, double ly) {
        var screen = game.client.screen;
        float cx = screen.width / 2f, cy = screen.height / 2f;
        // The scale is the smaller of (height-16)/270 and (width-16)/350, clamped to 0.45 to 1; a
        // 427x240 screen gives min(0.83, 1.17) = 0.83, so a point 90 above centre moves to about
        // 75 above.
        double scale = Math.max(0.45, Math.min(1.0, Math.min((screen.height - 16.0) / 270, (screen.width - 16.0) / 350)));
        // A frame is rendered before and after the move, so the wheel is laid out and then sees
        // the hover.
        game.client.renderFrame(null);
        game.client.moveMouse(cx + (lx - cx) * scale, cy + (ly - cy) * scale);
        game.client.renderFrame(null);
    }

    @Test
    void commandWheelSendsTheHoveredOrderOnReleaseAndShowsTheSyncedSquad() {
        Main game = TestGame.boot();
        try {
            List<AbstractArmySoldier> army = twoOwnSoldiers(game);
            game.client.pressKey(GLFW.GLFW_KEY_R);
            assertInstanceOf(CommandWheelScreen.class, game.client.screen);
            float cx = game.client.screen.width / 2f, cy = game.client.screen.height / 2f;
            // Eleven sectors of about 32.7 degrees: 9.5 aims at the middle of sector 9, about 311
            // degrees clockwise from up. Since x uses sin and y subtracts cos, radius 90 lands
            // about 68 left of and 59 above centre.
            double a = Math.toRadians(9.5 * 360 / 11);  // movement sector 9: enlist nearby loners
            wheelMouse(game, cx + Math.sin(a) * 90, cy - Math.cos(a) * 90);
            // Releasing R, with no click, sends the hovered order and closes the wheel.
            game.client.releaseKey(GLFW.GLFW_KEY_R);
            assertNull(game.client.screen);
            game.tick(1);
            for (AbstractArmySoldier s : army) assertTrue(s.getSquadId() > 0, "enlisted through the wheel");

            // The server selects squad 2 and ticks, so the reopened wheel's rendered texts must
            // show squad 2 as current.
            PacketDistributor.sendToServer(new SelectSquadPayload(2));
            game.tick(1);
            game.client.pressKey(GLFW.GLFW_KEY_R);
            List<String> texts = game.client.renderFrame(null).texts.stream().map(t -> t.text()).toList();
            assertTrue(texts.contains(Component.translatable("gui.monster_conquest.command_wheel.squad.current_n", 2).getString()), texts.toString());

            // Six 18-pixel buttons with five 3-pixel gaps take 123 pixels, centred vertically;
            // startY + 9 is the middle of the first button, squad 1.
            int startY = (game.client.screen.height - (6 * 18 + 5 * 3)) / 2;  // squad buttons: 1..5 then all
            wheelMouse(game, 46, startY + 9);
            game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            game.tick(1);
            assertEquals(1, PlayerArmyManager.get(game.player.getUUID()).getSelectedSquad());
            game.client.releaseKey(GLFW.GLFW_KEY_R);
            assertNull(game.client.screen);
        } finally {
            game.stop();
        }
    }
}
