/*
 * Drives the mod's hand tools in a booted test game through simulated mouse and key input, then
 * checks the state that each click leaves: item data, chat message keys, HUD text and the world.
 * The helpers place units by right-clicking eggs that may be tagged with a faction, turn the
 * player's view onto an entity, click and let two ticks pass, and read the last chat key or the
 * rendered HUD strings. Each test boots its own game and stops it in a finally block. Clicks on
 * the same tool are spaced by a few ticks so that its cooldown never swallows one.
 */
package com.sytedor.monster_conquest.item;

import static com.sytedor.monster_conquest.player.PlayerArmyJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.client.path.ClientPathPreview;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.path.PathRoutes;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ToolJobsTest {

    /** Places one soldier of the given faction (null: the user's own) with an egg, in the direction of yaw. */
    static AbstractArmySoldier place(Main game, ResourceLocation faction, float yaw) {
        // The faction travels in the egg's CUSTOM_DATA under "FactionId". With a null faction the
        // egg stays untagged, so the spawn falls back to the user's own faction.
        ItemStack egg = new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get());
        if (faction != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("FactionId", faction.toString());
            egg.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        // Snapshots the soldiers before the click, so the new unit is the one that is not in this
        // list. orElseThrow fails the test if the click spawned nothing.
        List<AbstractArmySoldier> before = soldiers(game);
        rightClick(game, egg, yaw, 30);
        return soldiers(game).stream().filter(s -> !before.contains(s)).findFirst().orElseThrow();
    }

    /** A unit that stands where it was placed (no AI), for the tools that only pick units. */
    static AbstractArmySoldier still(Main game, ResourceLocation faction, float yaw) {
        AbstractArmySoldier s = place(game, faction, yaw);
        s.setNoAi(true);
        return s;
    }

    /** Holds the tool and turns the player's view onto the entity's eyes (a rider's body is level with its horse's back). */
    static void aimAt(Main game, ItemStack tool, Entity e) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // The vector runs from eye to eye. Yaw is atan2(-dx, dz) because Minecraft's yaw 0 faces
        // +Z. Pitch is negated because positive pitch looks down. Example: a target 3 blocks along
        // +X at eye height gives d=(3,0,0), so yaw = atan2(-3,0) = -90 and pitch = 0.
        var d = e.getEyePosition().subtract(game.player.getEyePosition());
        look(game, (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    /**
     * The press and release fall in the same frame, and the two ticks let the server handle the
     * resulting action before the caller asserts anything.
     */
    static void click(Main game, int button) {
        game.client.pressMouse(button);
        game.client.releaseMouse(button);
        game.tick(2);
    }

    static String lastMessageKey(Main game) {
        List<Component> m = game.player.receivedMessages;
        // Gives null when no message has arrived yet. Otherwise the last message is cast to
        // MutableComponent so that tests compare translation keys rather than rendered text.
        return m.isEmpty() ? null : ((MutableComponent) m.get(m.size() - 1)).getKey();
    }

    static List<String> hud(Main game) {
        // Renders one client frame and collects every drawn text string. Callers check membership
        // against the getString of the expected translatable line.
        return game.client.renderFrame(null).texts.stream().map(t -> t.text()).toList();
    }

    @Test
    void controlToolSelectsCyclesModesWithCooldownAndOrdersTheSelection() {
        Main game = TestGame.boot();
        try {
            ItemStack tool = new ItemStack(Monster_conquest.CONTROL_TOOL.get());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, tool);
            look(game, 0, -60);  // before any unit stands in view, left-clicks in the air: two in one tick count once (3-tick cooldown)
            game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            // The first left-click advances the mode and the second is counted once with it, so
            // one step lands on ARMY. Later clicks step through FACTION and then SINGLE.
            assertEquals(ControlToolItem.Mode.ARMY, ControlToolItem.getMode(game.player.getMainHandItem()));
            // Waits out the cooldown; a click sent sooner would be ignored and the mode would not
            // advance.
            game.tick(3);
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertEquals(ControlToolItem.Mode.FACTION, ControlToolItem.getMode(game.player.getMainHandItem()));
            game.tick(3);
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertEquals(ControlToolItem.Mode.SINGLE, ControlToolItem.getMode(game.player.getMainHandItem()));

            AbstractArmySoldier own = place(game, null, 90);  // no foe in sight: a unit on a horse charges what it hates
            // This unit belongs to another, random player's faction and holds still, so the tool
            // can be aimed at it.
            AbstractArmySoldier theirs = still(game, FactionIds.player(UUID.randomUUID()), 150);
            aimAt(game, tool, own);
            // In SINGLE mode, a middle-click on one's own unit stores its UUID on the tool stack
            // as the selection.
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            assertEquals(own.getUUID(), ControlToolItem.getSelected(game.player.getMainHandItem()));
            assertTrue(hud(game).contains(Component.translatable("hud.monster_conquest.mode",
                    ControlToolItem.Mode.SINGLE.getDisplayName()).getString()));

            // Passes the held stack back in, so aimAt keeps whatever the earlier clicks wrote to
            // it.
            aimAt(game, game.player.getMainHandItem(), theirs);
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            // Selecting another player's unit is refused with a chat key, and the earlier
            // selection stays.
            assertEquals("msg.monster_conquest.control_tool.no_permission", lastMessageKey(game));
            assertEquals(own.getUUID(), ControlToolItem.getSelected(game.player.getMainHandItem()));

            theirs.discard();  // the target: a still zombie (a unit on a horse strikes back from its tick even without AI)
            Monster zombie = EntityType.ZOMBIE.create(game.server.overworld());
            zombie.moveTo(game.player.getX() + 3, game.player.getY(), game.player.getZ(), 0, 0);
            zombie.setNoAi(true);
            zombie.setHealth(10);  // one lance hit: the rider is not carried far off by the knock-back
            game.server.overworld().addFreshEntity(zombie);
            aimAt(game, game.player.getMainHandItem(), zombie);  // right-click a mob: attack it
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // Polls for up to 40 × 10 = 400 ticks and stops early once the zombie dies.
            for (int i = 0; i < 40 && zombie.isAlive(); i++) game.tick(10);
            assertFalse(zombie.isAlive(), "the ordered attack killed it");

            look(game, 0, 8);  // right-click the ground ahead (11.5 blocks): go there
            // Yaw 0 faces +Z, so the expected goal lies 11.5 blocks along +Z from the player.
            var dest = game.player.position().add(0, 0, 11.5);
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(200);
            // Compares horizontal distance only and allows 6 blocks of slack around the goal.
            assertTrue(Math.hypot(own.getX() - dest.x, own.getZ() - dest.z) < 6, "went ahead: " + own.position() + " " + dest);

            look(game, 0, 90);  // right-click looking straight down: follow me
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // A downward right-click with a lone unit selected answers with the follow message
            // key.
            assertEquals("msg.monster_conquest.control_tool.follow_lone_ordered", lastMessageKey(game));
            game.tick(200);
            assertTrue(own.distanceTo(game.player) < 6, "came back: " + own.position());
        } finally {
            game.stop();
        }
    }

    /**
     * Scans the whole inventory for the first spawn egg that came from the retrieval tool, and
     * takes one of them. Returns ItemStack.EMPTY when there is none.
     */
    static ItemStack toolEgg(Main game) {
        var inv = game.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).getItem() instanceof SoldierSpawnEggItem && RetrievalToolItem.isFromTool(inv.getItem(i))) return inv.removeItem(i, 1);
        return ItemStack.EMPTY;
    }

    @Test
    void retrievalToolTurnsUnitsIntoToolEggsByTheOwnershipRulesAndThoseEggsChangeHands() {
        Main game = TestGame.boot();
        try {
            ResourceLocation other = FactionIds.player(UUID.randomUUID());
            // Three still units: the player's own, another player's and an UNDEAD NPC. Their yaws
            // of 90, 270 and 180 keep them apart so each can be aimed at alone.
            AbstractArmySoldier own = still(game, null, 90), theirs = still(game, other, 270), npc = still(game, FactionIds.UNDEAD, 180);
            ItemStack tool = new ItemStack(Monster_conquest.RETRIEVAL_TOOL.get());
            aimAt(game, tool, theirs);
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // In survival, another player's unit is refused as not_owner and stays alive.
            assertEquals("item.monster_conquest.retrieval_tool.not_owner", lastMessageKey(game));
            assertTrue(theirs.isAlive());
            // Both the own unit and the NPC unit are packed, and each tool egg carries the faction
            // of the unit it came from.
            for (AbstractArmySoldier s : List.of(own, npc)) {
                aimAt(game, game.player.getMainHandItem(), s);
                click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
                assertTrue(s.isRemoved(), "a survival player retrieves own and NPC units");
                assertEquals(s.getFactionId(), SoldierSpawnEggItem.getEggFaction(toolEgg(game)));
            }
            game.player.setCreative(true);
            aimAt(game, game.player.getMainHandItem(), theirs);
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            assertTrue(theirs.isRemoved(), "creative retrieves anything");
            ItemStack taken = toolEgg(game);
            assertEquals(other, SoldierSpawnEggItem.getEggFaction(taken));

            game.player.setCreative(false);  // survival: a tool egg of another player becomes one's own, a plain egg stays
            game.player.setItemInHand(InteractionHand.MAIN_HAND, taken);
            look(game, 0, -60);
            // A middle-click in the air with a taken tool egg rewrites its faction to the holder's
            // own player faction.
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            assertEquals(FactionIds.player(game.player.getUUID()), SoldierSpawnEggItem.getEggFaction(game.player.getMainHandItem()));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()));
            // Lets the cooldown pass before the plain egg is clicked.
            game.tick(3);
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            // A plain egg in survival answers a middle-click and a left-click alike with
            // creative_only, and its faction stays null.
            assertEquals("gui.monster_conquest.egg.creative_only", lastMessageKey(game));
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertEquals("gui.monster_conquest.egg.creative_only", lastMessageKey(game));
            assertNull(SoldierSpawnEggItem.getEggFaction(game.player.getMainHandItem()));

            game.player.setCreative(true);  // creative: Shift+scroll and middle-click cycle the presets and the own faction
            game.tick(3);
            // Holds Shift for one tick before scrolling so the scroll is read as Shift+scroll. One
            // step down moves the untagged egg to UNDEAD.
            game.client.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            game.tick(1);
            game.client.scroll(-1);
            game.client.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            game.tick(4);
            assertEquals(FactionIds.UNDEAD, SoldierSpawnEggItem.getEggFaction(game.player.getMainHandItem()));
            // The middle-click steps on to the next preset, VILLAGER.
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            assertEquals(FactionIds.VILLAGER, SoldierSpawnEggItem.getEggFaction(game.player.getMainHandItem()));
            game.tick(3);
            // The left-click sets the Cavalry flag in the egg's custom data.
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertTrue(game.player.getMainHandItem().get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("Cavalry"));

            AbstractArmySoldier member = place(game, FactionIds.UNDEAD, 180);  // ARMY mode on the horse of a commander: its army too
            rightClick(game, new ItemStack(Monster_conquest.UNDEAD_COMMANDER_EGG.get()), 0, 30);
            game.tick(41);  // the commander mounts on open ground and adopts the leaderless unit
            var commander = member.getCommander();
            Entity horse = commander.getVehicle();
            game.player.setItemInHand(InteractionHand.MAIN_HAND, tool);
            look(game, 0, -60);
            // One left-click in the air switches the retrieval tool to ARMY mode.
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertEquals(RetrievalToolItem.Mode.ARMY, RetrievalToolItem.getMode(game.player.getMainHandItem()));
            aimAt(game, game.player.getMainHandItem(), horse);
            // A right-click on the horse packs the horse, its commander rider and the commander's
            // adopted soldier.
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            assertTrue(horse.isRemoved() && commander.isRemoved(), "horse and rider are packed");
            assertTrue(member.isRemoved(), "and the commander's soldier");
        } finally {
            game.stop();
        }
    }

    @Test
    void hatredWandMarksTheLookedAtFactionHostileAndShiftLeftClickResetsWithATruce() {
        Main game = TestGame.boot();
        try {
            // The END and NETHER units stand apart and start out not hostile to each other.
            AbstractArmySoldier end = still(game, FactionIds.END, 90), nether = still(game, FactionIds.NETHER, 270);
            assertFalse(FactionHostility.isHostile(FactionIds.END, FactionIds.NETHER));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.HATRED_WAND.get()));
            look(game, 0, -60);
            // A left-click in the air puts the wand in faction mode.
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            assertTrue(HatredWandItem.isFactionMode(game.player.getMainHandItem()));
            aimAt(game, game.player.getMainHandItem(), end);
            // A middle-click on the END unit picks its faction as the one that hates.
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            assertEquals(FactionIds.END, HatredWandItem.getSelectedFaction(game.player.getMainHandItem()));
            aimAt(game, game.player.getMainHandItem(), nether);
            // A right-click on the NETHER unit makes END hostile to NETHER.
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            assertTrue(FactionHostility.isHostile(FactionIds.END, FactionIds.NETHER));

            look(game, 0, -60);
            // Shift is held for three ticks, which also clears the wand's cooldown, before the
            // left-click that resets the hostility.
            game.client.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            game.tick(3);
            click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            game.client.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            assertFalse(FactionHostility.isHostile(FactionIds.END, FactionIds.NETHER));
            long now = game.server.overworld().getGameTime();
            // The truce holds at the current game time and has ended by 100 ticks later.
            assertTrue(ThreatDispatcher.isTruceActive(now));
            assertFalse(ThreatDispatcher.isTruceActive(now + 100));
        } finally {
            game.stop();
        }
    }

    @Test
    void pathToolSetsARouteTheUnitFollowsShowsItAndKeepsItOverARestart() {
        Main game = TestGame.boot();
        try {
            AbstractArmySoldier own = place(game, null, 90);
            ItemStack tool = new ItemStack(Monster_conquest.PATH_TOOL.get());
            // AI is off only while aiming, so the unit holds still to be selected; it is turned
            // back on so the unit can walk the route.
            own.setNoAi(true);
            aimAt(game, tool, own);
            click(game, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            own.setNoAi(false);
            // The route is stored under the key of the player's current selection.
            String key = PathRoutes.selectionOf(game.player.getUUID()).key();
            // Two right-clicks looking slightly down, first at yaw 0 and then at yaw 180, add one
            // point ahead and one behind.
            for (float yaw : new float[] {0, 180}) {
                look(game, yaw, 10);
                click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            }
            PathRoutes routes = PathRoutes.get(game.server.overworld());
            assertEquals(2, routes.route(key).size());
            // The client preview must hold the same points as the server route.
            assertEquals(routes.route(key).getPoints(), ClientPathPreview.points());
            // The HUD shows the point count, passed as the string "2".
            assertTrue(hud(game).contains(Component.translatable("hud.monster_conquest.path_points", "2").getString()));

            game.tick(300);
            // Takes the smallest horizontal distance from the unit to any route point.
            double near = routes.route(key).getPoints().stream().mapToDouble(p -> Math.hypot(p.x - own.getX(), p.z - own.getZ())).min().orElseThrow();
            assertTrue(near < 4, "walks the route: " + own.position());

            // restart returns a new game, which is reassigned so that the finally block stops the
            // running one. The route count proves the route was saved.
            game = TestGame.restart(game);
            assertEquals(2, PathRoutes.get(game.server.overworld()).route(key).size());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, tool);
            game.client.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            game.tick(1);
            // A Shift+right-click with the path tool clears the route on the server and empties
            // the client preview.
            click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.client.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
            assertEquals(0, PathRoutes.get(game.server.overworld()).pointCount(key));
            assertTrue(ClientPathPreview.points().isEmpty());
        } finally {
            game.stop();
        }
    }
}
