/*
 * Drives a booted game through real key presses, mouse clicks and network payloads to check four
 * container screens: the per-soldier unit screen, the tactical equipment slots, the backpack and
 * the ammo box. Private helpers set up each scene. hatchOwnSoldier places an owned soldier in
 * front of the player, shiftUse opens whatever the player looks at, and inventorySlot with
 * clickSlot find a menu slot and click it on screen. Results are checked on the server player and
 * entities, and on the client's mirror of the screen and menu after ticks have carried the inputs
 * across.
 */
package com.sytedor.monster_conquest.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.client.gui.AmmoBoxScreen;
import com.sytedor.monster_conquest.client.gui.BackpackScreen;
import com.sytedor.monster_conquest.client.gui.GuiViewport;
import com.sytedor.monster_conquest.client.gui.TacticalEquipmentSlotsScreen;
import com.sytedor.monster_conquest.client.gui.UnitScreen;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.network.serverbound.unit.UnitControlPayload;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.UnitAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Each test boots its own game with TestGame.boot and stops it in a finally block, so a failed
 * assertion still shuts that game down.
 */
class ContainerJobsTest {

    /** Puts the player at the origin facing +z and hatches one of its own zombie soldiers two blocks ahead. */
    private static AbstractArmySoldier hatchOwnSoldier(Main game) {
        ServerPlayer p = game.player;
        // Standing at x and z 0.5 puts the player in the middle of block 0,0, and yaw 0 faces +z,
        // so z 2.5 below is two blocks straight ahead.
        p.moveTo(0.5, p.getY(), 0.5, 0f, 0f);
        p.getInventory().setItem(0, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()));
        // The egg is put into the server inventory directly, and the tick lets the client see it
        // before the client-side use below.
        game.tick(1);
        // The block one below the player's feet at z 2.5 is the ground the egg is used on;
        // clicking its up face puts the soldier on top of it.
        BlockPos ground = BlockPos.containing(0.5, p.getY() - 1, 2.5);
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // The first soldier within 8 blocks is taken, and get(0) throws if the egg produced none.
        AbstractArmySoldier unit = p.level().getEntitiesOfClass(AbstractArmySoldier.class, p.getBoundingBox().inflate(8)).get(0);
        // With AI off the soldier stays where the player is looking, so later shift-uses keep
        // hitting it.
        unit.setNoAi(true);
        return unit;
    }

    /** Shift + right-click on what the player looks at, then a tick so the client mirrors the opened menu. */
    private static void shiftUse(Main game) {
        Minecraft mc = game.client;
        // Shift is held across a tick on each side of the right-click, and the release gets its
        // own tick, so the use is made while sneaking and the screen has appeared before the
        // caller checks mc.screen.
        mc.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        game.tick(1);
        mc.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        mc.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.tick(1);
        mc.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        game.tick(1);
    }

    /** Clicks a slot of the open container screen (shift held for a quick move). */
    private static void clickSlot(Minecraft mc, Slot slot, int button, boolean shift) {
        // The cast means this fails unless a container screen is open.
        AbstractContainerScreen<?> s = (AbstractContainerScreen<?>) mc.screen;
        if (shift) mc.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        // Slot x and y are offsets from the panel's top-left to the slot's 16-pixel item area, so
        // guiLeft/guiTop plus 8 aims at its centre; for example, a slot at 8,84 in a panel at
        // 100,50 is clicked at 116,142.
        mc.click(s.getGuiLeft() + slot.x + 8, s.getGuiTop() + slot.y + 8, button);
        if (shift) mc.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
    }

    private static Slot inventorySlot(AbstractContainerScreen<?> s, Minecraft mc, int index) {
        // Menu slot numbers differ from player inventory indices, so the slot is found by its
        // backing container and index; orElseThrow fails when the screen shows no such slot.
        return s.getMenu().slots.stream()
                .filter(sl -> sl.container == mc.player.getInventory() && sl.getContainerSlot() == index).findFirst().orElseThrow();
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's runtime class, so a field inherited from a
        // superclass throws NoSuchFieldException here.
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String lastMessageKey(ServerPlayer p) {
        // The last entry is the newest message, cast so its translation key can be compared; an
        // empty message list throws.
        return ((MutableComponent) p.receivedMessages.get(p.receivedMessages.size() - 1)).getKey();
    }

    @Test
    void unitScreenOpensForTheOwnerAndSetsFollowsAndRetrievesThatSoldier() throws Exception {
        Main game = TestGame.boot();
        try {
            Minecraft mc = game.client;
            ServerPlayer p = game.player;
            // With permission level 0 there are no operator rights, so the screen opens here only
            // because the player owns the soldier.
            p.setPermissionLevel(0);
            AbstractArmySoldier unit = hatchOwnSoldier(game);
            assertEquals(p.getUUID(), UnitAccess.ownerOf(unit));
            shiftUse(game);
            // assertInstanceOf both checks that the client opened UnitScreen and returns it cast
            // for the clicks below; the server must hold the matching UnitMenu.
            UnitScreen screen = assertInstanceOf(UnitScreen.class, mc.screen);
            assertInstanceOf(UnitMenu.class, p.containerMenu);
            assertTrue(screen.getMenu().canConfigureStrategy());

            // movement dropdown -> "hold" (third option): a per-soldier override
            mc.renderFrame(null);
            // The unit screen lays out through a GuiViewport, so clicks convert layout coordinates
            // with screenX/screenY instead of adding guiLeft/guiTop as clickSlot does; the frame
            // rendered just before lays out the screen.
            GuiViewport vp = (GuiViewport) field(screen, "viewport");
            // The first click opens the movement dropdown and the second picks its entry; the tick
            // carries the choice to the server, where the soldier's override becomes STATION.
            mc.click(vp.screenX(13), vp.screenY(115), 0);
            mc.click(vp.screenX(13), vp.screenY(129 + 2 * 12 + 3), 0);
            game.tick(1);
            assertEquals(PlayerCommandState.MovementMode.STATION, unit.getMovementOverride());

            // "follow the army" clears it (the button is live once the override is synced and drawn)
            game.tick(1);
            mc.renderFrame(null);
            // The button's own position, 5 pixels inside it, is clicked, so the click follows the
            // widget wherever it is laid out.
            Button follow = (Button) field(screen, "followArmyButton");
            mc.click(vp.screenX(follow.getX() + 5), vp.screenY(follow.getY() + 5), 0);
            game.tick(1);
            // No override left means the follow button cleared the STATION set above.
            assertFalse(unit.hasStrategyOverride());

            // a vest clicked into the first tactical slot; an ammo box does not fit there
            p.getInventory().setItem(1, new ItemStack(Monster_conquest.BULLETPROOF_VEST.get()));
            // The tick syncs the vest, put straight into the server inventory, to the client
            // before the client clicks it.
            game.tick(1);
            // Menu slot 6 is the first tactical slot of this menu; mayPlace is asked of the slot
            // directly rather than tried with a click.
            Slot tactical = screen.getMenu().slots.get(6);
            assertFalse(tactical.mayPlace(new ItemStack(Monster_conquest.AMMO_BOX.get())));
            Slot vestSlot = screen.getMenu().slots.stream().filter(s -> s.container == mc.player.getInventory() && s.getContainerSlot() == 1).findFirst().orElseThrow();
            // The first left click picks the vest onto the cursor and the second drops it into the
            // tactical slot; the soldier is checked with no tick in between.
            mc.click(vp.screenX(vestSlot.x + 8), vp.screenY(vestSlot.y + 8), 0);
            mc.click(vp.screenX(tactical.x + 8), vp.screenY(tactical.y + 8), 0);
            assertTrue(unit.getManualTactical(0).is(Monster_conquest.BULLETPROOF_VEST.get()));
            // clearing the equipment (a unit_control action no screen sends) is done with the screen closed
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);
            // The clear action, with argument 0, is sent straight as a payload; after one tick
            // tactical slot 0 must be empty.
            PacketDistributor.sendToServer(new UnitControlPayload(unit.getId(), UnitControlPayload.ACTION_CLEAR_EQUIPMENT, 0));
            game.tick(1);
            assertTrue(unit.getManualTactical(0).isEmpty());

            // retrieve: the soldier turns back into its egg and the screen closes
            shiftUse(game);
            // Shift-use reopened the screen as a new object, so its viewport is read again.
            screen = assertInstanceOf(UnitScreen.class, mc.screen);
            vp = (GuiViewport) field(screen, "viewport");
            mc.renderFrame(null);
            Button retrieve = (Button) field(screen, "retrieveButton");
            mc.click(vp.screenX(retrieve.getX() + 5), vp.screenY(retrieve.getY() + 5), 0);
            game.tick(1);
            // Retrieval removes the soldier, closes the client screen and puts a tier-0 zombie egg
            // somewhere in the main inventory.
            assertTrue(unit.isRemoved());
            assertNull(mc.screen);
            assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(Monster_conquest.EGG_ZOMBIE_T0.get())));
        } finally {
            game.stop();
        }
    }

    @Test
    void othersGetNotYoursWhileOwnerCreativeOrOperatorMayOpen() {
        Main game = TestGame.boot();
        try {
            ServerPlayer p = game.player;
            AbstractArmySoldier unit = hatchOwnSoldier(game);
            // Switching the faction to undead takes the soldier away from the player, so at this
            // point only the player's starting operator rights let canOpen pass.
            unit.setFactionId(FactionIds.UNDEAD);
            assertTrue(UnitAccess.canOpen(p, unit)); // operator
            p.setPermissionLevel(0);
            assertFalse(UnitAccess.canOpen(p, unit));
            // A refused shift-use opens no screen on either side; the server keeps the inventory
            // menu and sends the not_yours message instead.
            shiftUse(game);
            assertNull(game.client.screen);
            assertSame(p.inventoryMenu, p.containerMenu);
            assertEquals("msg.monster_conquest.unit.not_yours", lastMessageKey(p));
            // commands for that soldier are refused as well
            PacketDistributor.sendToServer(new UnitControlPayload(unit.getId(), UnitControlPayload.ACTION_MOVEMENT, 1));
            // The movement action with value 1 would set an override; the override staying null
            // after a tick shows the server dropped the command.
            game.tick(1);
            assertNull(unit.getMovementOverride());

            // Creative mode alone is enough to open a soldier of another faction.
            p.setCreative(true);
            assertTrue(UnitAccess.canOpen(p, unit));
            p.setCreative(false);
            // FactionIds.player builds the player's own faction id from its UUID, and that gives
            // access back with neither operator rights nor creative.
            unit.setFactionId(FactionIds.player(p.getUUID()));
            assertTrue(UnitAccess.canOpen(p, unit));
        } finally {
            game.stop();
        }
    }

    @Test
    void tacticalSlotsOpenByKeyAndButtonTakeOnlyGearAndSurviveDeathAndRestart() {
        Main game = TestGame.boot();
        try {
            Minecraft mc = game.client;
            ServerPlayer p = game.player;
            // Slots 9 to 12 lie past the hotbar and hold a vest, a backpack, five emeralds and a
            // second vest, in this order, so the quick-moves fill the tactical slots in a known
            // order.
            p.getInventory().setItem(9, new ItemStack(Monster_conquest.BULLETPROOF_VEST.get()));
            p.getInventory().setItem(10, new ItemStack(Monster_conquest.BACKPACK.get()));
            p.getInventory().setItem(11, new ItemStack(Items.EMERALD, 5));
            p.getInventory().setItem(12, new ItemStack(Monster_conquest.BULLETPROOF_VEST.get()));
            mc.tapKey(GLFW.GLFW_KEY_H);
            game.tick(1);
            TacticalEquipmentSlotsScreen screen = assertInstanceOf(TacticalEquipmentSlotsScreen.class, mc.screen);
            // Each slot is shift-clicked: the vest lands in tactical slot 0 and the backpack in
            // slot 1, while the emeralds are refused and the second vest finds no place, as the
            // checks below show.
            for (int i = 9; i <= 12; i++) clickSlot(mc, inventorySlot(screen, mc, i), 0, true);
            game.tick(1);
            // get on the server player reads the stored slots, and the same call on mc.player
            // below reads the client copy, which proves the sync.
            List<ItemStack> slots = TacticalEquipmentSlotsData.get(p);
            assertTrue(slots.get(0).is(Monster_conquest.BULLETPROOF_VEST.get()));
            assertTrue(slots.get(1).is(Monster_conquest.BACKPACK.get()));
            assertTrue(slots.get(2).isEmpty());                                        // no emerald, no second vest
            assertEquals(5, p.getInventory().getItem(11).getCount());
            assertTrue(p.getInventory().getItem(12).is(Monster_conquest.BULLETPROOF_VEST.get()));
            assertTrue(TacticalEquipmentSlotsData.get(mc.player).get(1).is(Monster_conquest.BACKPACK.get())); // synced

            // the inventory screen's button opens the same screen
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);
            game.tick(1);
            mc.tapKey(GLFW.GLFW_KEY_E);
            game.tick(1);
            InventoryScreen inv = assertInstanceOf(InventoryScreen.class, mc.screen);
            // The button sits left of the inventory panel, so the click is 60 pixels left of
            // guiLeft and 10 below guiTop.
            mc.click(inv.getGuiLeft() - 60, inv.getGuiTop() + 10, 0);
            game.tick(1);
            assertInstanceOf(TacticalEquipmentSlotsScreen.class, mc.screen);
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);

            // 1000 damage is far above the player's health; 25 ticks later the player is alive
            // again and the vest is still in slot 0.
            p.hurt(p.damageSources().generic(), 1000f);
            game.tick(25);
            assertTrue(p.isAlive());
            assertTrue(TacticalEquipmentSlotsData.get(p).get(0).is(Monster_conquest.BULLETPROOF_VEST.get()));

            // The client copy is emptied first, so the check after the restart passes only if the
            // login sync refills it.
            TacticalEquipmentSlotsData.setClientTacticalSlots(TacticalEquipmentSlotsData.newTacticalSlotsList());
            // restart returns a new game, so the variable is reassigned and the finally block
            // stops the restarted one.
            game = TestGame.restart(game);
            assertTrue(TacticalEquipmentSlotsData.get(game.player).get(1).is(Monster_conquest.BACKPACK.get()));
            assertTrue(TacticalEquipmentSlotsData.get(game.client.player).get(1).is(Monster_conquest.BACKPACK.get())); // login sync
        } finally {
            game.stop();
        }
    }

    @Test
    void backpackOpensByUseKeyAndSlotAndKeepsItsContentsInTheItem() {
        Main game = TestGame.boot();
        try {
            Minecraft mc = game.client;
            ServerPlayer p = game.player;
            // Hotbar slot 0 is selected, so the right-click below uses the backpack in hand.
            p.getInventory().selected = 0;
            p.getInventory().setItem(0, new ItemStack(Monster_conquest.BACKPACK.get()));
            p.getInventory().setItem(9, new ItemStack(Items.EMERALD, 5));
            p.getInventory().setItem(10, new ItemStack(Monster_conquest.AMMO_BOX.get()));
            p.getInventory().setItem(11, new ItemStack(Monster_conquest.BACKPACK.get()));
            game.tick(1);
            // Right-clicking with the backpack in hand opens it; two ticks let the server open the
            // menu and the client show BackpackScreen.
            mc.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            mc.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(2);
            BackpackScreen screen = assertInstanceOf(BackpackScreen.class, mc.screen);
            // Quick-moving slots 9 to 11 sends the emeralds and the ammo box into the backpack,
            // while the second backpack is refused and stays in slot 11.
            for (int i = 9; i <= 11; i++) clickSlot(mc, inventorySlot(screen, mc, i), 0, true);
            // the backpack being used cannot be picked up while it is open
            clickSlot(mc, inventorySlot(screen, mc, 0), 0, false);
            // An empty cursor shows the click on slot 0, the open backpack itself, picked nothing
            // up.
            assertTrue(p.containerMenu.getCarried().isEmpty());
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);
            game.tick(1);
            // The contents are read from the backpack item after the screen is closed and a tick
            // has run, so they show what the item keeps.
            List<ItemStack> stored = BackpackItem.contents(p.getInventory().getItem(0));
            assertTrue(stored.get(0).is(Items.EMERALD) && stored.get(0).getCount() == 5);
            assertTrue(stored.get(1).is(Monster_conquest.AMMO_BOX.get()));
            assertTrue(stored.get(2).isEmpty());                                // a backpack never goes in a backpack
            assertTrue(p.getInventory().getItem(11).is(Monster_conquest.BACKPACK.get()));
            ItemStack chestWithItems = new ItemStack(Items.CHEST);
            chestWithItems.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.STICK))));
            // slotAccepts refuses a chest whose CONTAINER data component holds items (one stick
            // here).
            assertFalse(BackpackItem.slotAccepts(chestWithItems));

            // B opens the backpack worn in the tactical slots, and a right-click on it there opens it too
            List<ItemStack> worn = TacticalEquipmentSlotsData.newTacticalSlotsList();
            // Index 4 of the tactical list holds the worn backpack. Moving it out of the inventory
            // leaves the worn one as the only backpack B could open.
            worn.set(4, p.getInventory().getItem(0));
            p.getInventory().setItem(0, ItemStack.EMPTY);
            TacticalEquipmentSlotsData.set(p, worn);
            mc.tapKey(GLFW.GLFW_KEY_B);
            game.tick(1);
            screen = assertInstanceOf(BackpackScreen.class, mc.screen);
            // Emeralds in menu slot 0 show B opened the same backpack whose contents were stored
            // above.
            assertTrue(screen.getMenu().slots.get(0).getItem().is(Items.EMERALD));
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);
            mc.tapKey(GLFW.GLFW_KEY_H);
            game.tick(1);
            TacticalEquipmentSlotsScreen tactical = assertInstanceOf(TacticalEquipmentSlotsScreen.class, mc.screen);
            // Right-clicking the worn backpack's tactical slot opens it, with the server menu and
            // the client screen both checked.
            clickSlot(mc, tactical.getMenu().slots.get(4), GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
            game.tick(1);
            assertInstanceOf(BackpackMenu.class, p.containerMenu);
            assertInstanceOf(BackpackScreen.class, mc.screen);
        } finally {
            game.stop();
        }
    }

    @Test
    void ammoBoxOpensByUseAndBySlotRightClickAndTakesOnlyAmmo() {
        Main game = TestGame.boot();
        try {
            Minecraft mc = game.client;
            ServerPlayer p = game.player;
            p.getInventory().selected = 0;
            p.getInventory().setItem(0, new ItemStack(Monster_conquest.AMMO_BOX.get()));
            // A full stack of 64 rifle rounds and five emeralds test what the box accepts.
            p.getInventory().setItem(9, new ItemStack(Monster_conquest.RIFLE_AMMO.get(), 64));
            p.getInventory().setItem(10, new ItemStack(Items.EMERALD, 5));
            game.tick(1);
            mc.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            mc.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(2);
            AmmoBoxScreen screen = assertInstanceOf(AmmoBoxScreen.class, mc.screen);
            clickSlot(mc, inventorySlot(screen, mc, 9), 0, true);
            clickSlot(mc, inventorySlot(screen, mc, 10), 0, true);
            // The box's first slot refuses emeralds outright, which is why the quick-move from
            // slot 10 left them in place.
            assertFalse(screen.getMenu().slots.get(0).mayPlace(new ItemStack(Items.EMERALD)));
            mc.tapKey(GLFW.GLFW_KEY_ESCAPE);
            game.tick(1);
            // boxContents reads the box item itself: slot 0 holds all 64 rounds in one stack, slot
            // 1 stays empty, and the five emeralds never left slot 10.
            List<ItemStack> box = TacticalEquipmentSlotsData.boxContents(p.getInventory().getItem(0));
            assertTrue(box.get(0).is(Monster_conquest.RIFLE_AMMO.get()) && box.get(0).getCount() == 64);
            assertTrue(box.get(1).isEmpty());
            assertEquals(5, p.getInventory().getItem(10).getCount());

            // right-click on the box in the inventory screen sends open_ammo_box_slot
            mc.tapKey(GLFW.GLFW_KEY_E);
            game.tick(1);
            InventoryScreen inv = assertInstanceOf(InventoryScreen.class, mc.screen);
            // Right-clicking the box in the inventory screen opens it without using it from the
            // hand; after a tick the server holds an AmmoBoxMenu and the client shows the same 64
            // rounds.
            clickSlot(mc, inventorySlot(inv, mc, 0), GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
            game.tick(1);
            assertInstanceOf(AmmoBoxMenu.class, p.containerMenu);
            screen = assertInstanceOf(AmmoBoxScreen.class, mc.screen);
            assertEquals(64, screen.getMenu().slots.get(0).getItem().getCount());
        } finally {
            game.stop();
        }
    }
}
