/*
 * Drives RTS mode end to end with simulated keys, mouse and ticks. V switches the mode on and off,
 * a virtual camera flies and turns, and selections and orders made on the RTS screen reach the
 * soldiers on the server. Soldiers are placed with spawn eggs, and the player is moved to a fixed
 * spot before entering. Clicks on entities are aimed by projecting their eye position through the
 * RTS camera's last position, yaw, pitch and field of view. Client state (RtsClientState,
 * RtsCameraController) and server state (PlayerArmyManager, each soldier's loneState) are checked
 * after each step.
 */
package com.sytedor.monster_conquest.client.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.main.Main;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** RTS mode driven through the client's keys and mouse. */
class RtsJobsTest {

    /** The player turns to the yaw and right-clicks the ground a few blocks ahead with the egg. */
    private static AbstractArmySoldier place(Main game, ItemStack egg, float yaw) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        game.player.setYRot(yaw);
        // Positive pitch looks down, so the use ray hits the ground a few blocks ahead instead of
        // the air.
        game.player.setXRot(25);
        game.tick(1);
        game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.tick(1);
        // Takes the last soldier within 32 blocks as the one just placed; an empty list makes
        // get(-1) throw.
        List<AbstractArmySoldier> all = game.server.overworld().getEntitiesOfClass(AbstractArmySoldier.class,
                new AABB(game.player.blockPosition()).inflate(32));
        return all.get(all.size() - 1);
    }

    /** The player steps back, looks ahead and presses V. */
    private static void enterRts(Main game) {
        // Yaw 0 faces +Z, where the three soldiers were placed. Seen from there, +X lies on the
        // screen's left, so the soldier placed at yaw -30 (toward +X) appears in the left half.
        game.player.setYRot(0);
        game.player.setXRot(10);
        // Feet at y -60, the ground level that the move marker is later checked against.
        game.player.teleportTo(0.5, -60, -5.5);
        game.tick(1);
        game.client.tapKey(GLFW.GLFW_KEY_V);
        game.tick(1);
        // The frame records the camera position that onScreen and the later assertions read.
        game.client.renderFrame(null);
    }

    /** Where a point shows on the RTS screen (GUI coordinates), seen from the RTS camera. */
    private static double[] onScreen(Main game, Vec3 p) {
        // Forward unit vector from the RTS camera's pitch and yaw.
        Vec3 f = Vec3.directionFromRotation(RtsCameraController.getPitch(), RtsCameraController.getYaw());
        // right = forward × up, and the camera's up = right × forward, both normalised. For
        // example, with yaw 0 and pitch 0, forward is +Z and right is -X.
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize(), u = r.cross(f).normalize();
        Vec3 rel = p.subtract(RtsClientState.getLastCameraPos());
        double w = game.client.getWindow().getGuiScaledWidth(), h = game.client.getWindow().getGuiScaledHeight();
        // tv is the tangent of half the vertical field of view; z is the point's depth along
        // forward.
        double tv = Math.tan(Math.toRadians(game.client.options.fov().get() / 2.0)), z = rel.dot(f);
        // Perspective projection to GUI pixels: the sideways offset is divided by depth times tv
        // times the aspect ratio, and the vertical offset by depth times tv. The results are then
        // mapped from [-1, 1] to [0, w] and to [h, 0]. A point straight ahead lands at (w/2, h/2).
        return new double[] {(rel.dot(r) / (z * tv * w / h) * 0.5 + 0.5) * w, (0.5 - rel.dot(u) / (z * tv) * 0.5) * h};
    }

    private static void click(Main game, Entity e, int button) {
        // Aims at the eye position, which lies inside the entity's hitbox on screen.
        double[] at = onScreen(game, e.getEyePosition());
        game.client.click(at[0], at[1], button);
        game.tick(1);
    }

    private static void drag(Main game, double x1, double y1, double x2, double y2) {
        game.client.moveMouse(x1, y1);
        // Press, move and release make one left-button drag, the box-selection gesture.
        game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        game.client.moveMouse(x2, y2);
        game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        game.tick(1);
    }

    @Test
    void vEntersRtsWithAFlyingCameraRendersItsFrameAndVLeaves() throws InterruptedException {
        Main game = TestGame.boot();
        try {
            AtomicBoolean handCanceled = new AtomicBoolean();
            // LOWEST priority with receiveCanceled true means the listener runs after all others
            // and still sees a canceled event, so it records the final cancel state.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class,
                    e -> handCanceled.set(e.isCanceled()));
            enterRts(game);
            assertInstanceOf(RtsScreen.class, game.client.screen);
            assertInstanceOf(VirtualCamera.class, game.client.getCameraEntity());
            assertTrue(PlayerArmyManager.get(game.player.getUUID()).isRtsActive());
            // The recorded camera position matches the virtual camera after the entering frame.
            assertEquals(game.client.getCameraEntity().position(), RtsClientState.getLastCameraPos());
            assertTrue(handCanceled.get(), "the hand is hidden in RTS mode");

            Vec3 before = game.client.getCameraEntity().position();
            game.client.pressKey(GLFW.GLFW_KEY_W);
            game.client.pressKey(GLFW.GLFW_KEY_SPACE);
            // Scrolling up raises the camera speed multiplier checked below.
            game.client.scroll(2);
            game.client.renderFrame(null);
            // The sleep puts real time between the two frames in which the held keys act.
            Thread.sleep(50);
            game.client.renderFrame(null);
            game.client.releaseKey(GLFW.GLFW_KEY_W);
            game.client.releaseKey(GLFW.GLFW_KEY_SPACE);
            Vec3 after = game.client.getCameraEntity().position();
            // The camera faces +Z, so W must raise z and Space must raise y.
            assertTrue(after.z > before.z && after.y > before.y, before + " -> " + after);
            assertTrue(RtsCameraController.getSpeedMult() > 1.0);
            game.client.moveMouse(100, 100); // look mode: the mouse turns the camera
            // Moving 40 right and 10 up turns the yaw positive and lowers the pitch below its
            // starting 10.
            game.client.moveMouse(140, 90);
            game.client.renderFrame(null);
            assertTrue(game.client.getCameraEntity().getYRot() > 0 && game.client.getCameraEntity().getXRot() < 10);

            game.client.tapKey(GLFW.GLFW_KEY_V);
            game.tick(1);
            assertNull(game.client.screen);
            assertSame(game.client.player, game.client.getCameraEntity());
            assertFalse(RtsClientState.isRtsMode());
            assertFalse(PlayerArmyManager.get(game.player.getUUID()).isRtsActive());
            // Another frame fires the hand event again, so the listener sees it no longer
            // canceled.
            game.client.renderFrame(null);
            assertFalse(handCanceled.get(), "the hand shows again");
        } finally {
            game.stop();
        }
    }

    @Test
    void selectionsAndCommandsReachTheServerAndComeBack() {
        Main game = TestGame.boot();
        try {
            AbstractArmySoldier a = place(game, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()), -30);
            AbstractArmySoldier b = place(game, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()), 30);
            ItemStack enemyEgg = new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get());
            CompoundTag tag = new CompoundTag();
            // A FactionId in the egg's custom data spawns a villager-faction soldier, the enemy
            // for the player's units.
            tag.putString("FactionId", FactionIds.VILLAGER.toString());
            enemyEgg.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            AbstractArmySoldier enemy = place(game, enemyEgg, 0);
            enterRts(game);
            // Leaves look mode, so later mouse moves point at the screen instead of turning the
            // camera.
            game.client.click(200, 120, GLFW.GLFW_MOUSE_BUTTON_MIDDLE); // fixed cursor mode

            // A box takes only the player's own units inside it: the enemy in the middle never, B not from the left half.
            drag(game, 2, 2, 425, 238);
            // A box over the whole screen picks A and B but not the enemy between them.
            assertEquals(Set.of(a.getUUID(), b.getUUID()), RtsClientState.getSelected());
            // The left half holds only A, since A was placed toward +X, which is on the left of
            // the screen.
            drag(game, 2, 2, 213, 238);
            assertEquals(Set.of(a.getUUID()), RtsClientState.getSelected());
            click(game, b, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertEquals(Set.of(b.getUUID()), RtsClientState.getSelected());
            // A second click on the same unit counts as a double-click and adds the similar own
            // units, but not the enemy zombie.
            click(game, b, GLFW.GLFW_MOUSE_BUTTON_LEFT); // double-click: the similar units
            assertEquals(Set.of(a.getUUID(), b.getUUID()), RtsClientState.getSelected());
            // A click near the top of the screen hits the sky and clears the selection.
            game.client.click(213, 5, GLFW.GLFW_MOUSE_BUTTON_LEFT); // the sky clears the selection
            game.tick(1);
            assertEquals(Set.of(), RtsClientState.getSelected());
            // Reselects only A, so the orders below must leave B's state at its defaults.
            drag(game, 2, 2, 213, 238);

            // Z and 3 order the selection.
            game.client.tapKey(GLFW.GLFW_KEY_Z);
            game.client.tapKey(GLFW.GLFW_KEY_3);
            game.tick(1);
            // Z sets forced cavalry and 3 sets the wedge formation, both applied only to the
            // selected A.
            assertEquals(PlayerCommandState.RideMode.FORCED_CAVALRY, a.loneState().getRideMode());
            assertEquals(PlayerCommandState.FormationMode.WEDGE, a.loneState().getFormation());
            assertEquals(PlayerCommandState.RideMode.AUTO, b.loneState().getRideMode());

            // Right-click: a friend is followed, an enemy attacked, empty ground is a move with a marker.
            click(game, b, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // Right-clicking a friendly unit makes the selection follow it by UUID.
            assertEquals(PlayerCommandState.MovementMode.FOLLOW, a.loneState().getMovement());
            assertEquals(b.getUUID(), a.loneState().getFollowTargetUuid());
            click(game, enemy, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // Right-clicking the enemy sets A's target and returns the attack-ordered feedback.
            assertSame(enemy, a.getTarget());
            assertEquals("msg.monster_conquest.control_tool.attack_ordered",
                    ((MutableComponent) RtsClientState.getFeedback()).getKey());
            // Empty ground at (300, 200): the marker equals A's move destination and sits on the
            // ground at y -60.
            game.client.click(300, 200, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(1);
            Vec3 marker = RtsClientState.getMoveMarker();
            assertNotNull(marker);
            assertEquals(marker, a.loneState().getMoveOrderDest());
            assertEquals(-60, marker.y, 1e-6, "on the ground");
            game.client.renderFrame(null); // draws the selection's foot boxes and the marker

            // The marker's lifetime plus 20 ticks of margin must pass before it is cleared.
            game.tick((int) PlayerCommandState.RTS_MARKER_LIFETIME + 20);
            assertNull(RtsClientState.getMoveMarker(), "the marker expires");
        } finally {
            game.stop();
        }
    }
}
