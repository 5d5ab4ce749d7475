/*
 * Drives the recruitment and trade stations end to end in a booted game: a station item is placed
 * and right-clicked through the client's game mode, the opened screen's buttons are collected and
 * pressed directly, and a few ticks follow each action before the asserts. Payment goes into
 * inventory slots from 1 upward, and results are read back from soldiers near the station,
 * inventory slots, the translation key of the newest chat message and pixels of a rendered frame.
 * Each test boots its own game and stops it in a finally block.
 */
package com.sytedor.monster_conquest.block;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.client.gui.GuiViewport;
import com.sytedor.monster_conquest.client.gui.RecruitStationScreen;
import com.sytedor.monster_conquest.client.gui.TradeStationScreen;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.soldiers.ZombieSoldier;
import com.sytedor.monster_conquest.item.BackpackItem;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The recruitment station and the trade station: placed and used as a player does, paid through their screens. */
class StationJobsTest {

    /** Right-click on a block with the main hand, through the client's game mode. */
    static void use(Main game, BlockPos clicked) {
        // The hit lands on the centre of the clicked block's top face, so clicking a ground block
        // places the held block above it.
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        // Two ticks pass so the effect of the use shows in the state the caller checks next.
        game.tick(2);
    }

    /** Places the block item on the ground 2 blocks south of the player at (0, -60, 0), uses it and returns the screen's buttons. */
    static List<Button> placeAndOpen(Main game, Item blockItem, int x) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blockItem));
        // Clicking the ground block at y -61 puts the station at (x, -60, 2); the second use then
        // clicks the station itself to open its screen.
        use(game, new BlockPos(x, -61, 2));
        use(game, new BlockPos(x, -60, 2));
        assertNotNull(game.client.screen);
        // The buttons keep the order of the screen's children, and the tests press them by index,
        // so reordering a screen's widgets changes what each index presses.
        return game.client.screen.children().stream().filter(c -> c instanceof Button).map(c -> (Button) c).toList();
    }

    static void press(Main game, Button button) {
        // Calling onPress directly skips mouse hit-testing and any check on where the cursor is.
        button.onPress();
        game.tick(2);
    }

    static void give(Main game, ItemStack... stacks) {
        // The first stack goes to slot 1 and not slot 0, so each payment slot can be checked on
        // its own and slot 0 stays free for goods a purchase hands out.
        for (int i = 0; i < stacks.length; i++) game.player.getInventory().setItem(i + 1, stacks[i]);
    }

    static String lastKey(Main game) {
        var msgs = game.player.receivedMessages;
        // Throws if no message arrived, because the index becomes -1, and throws if the newest
        // message is not a MutableComponent.
        return ((MutableComponent) msgs.get(msgs.size() - 1)).getKey();
    }

    /** Red of the pixel 8 in and 8 down of the button's corner in the open screen's second frame, its panel of this size fitted as the screen does. */
    static int redAt(Main game, Button button, int panelW, int panelH) {
        Screen screen = game.client.screen;
        BufferedImage image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        screen.render(new GuiGraphics(game.client, screen.width, screen.height, null), 0, 0, 0);
        // Only this second frame is drawn into the image; the first render gets a null target.
        screen.render(new GuiGraphics(game.client, screen.width, screen.height, image), 0, 0, 0);
        // Button coordinates are panel-relative, so they are mapped through the same fit the
        // screen uses before sampling.
        GuiViewport v = GuiViewport.fit(screen.width, screen.height, panelW, panelH, 8);
        // Shifting right by 16 and masking with 0xFF keeps the red byte of the ARGB pixel, giving
        // 0 to 255.
        return image.getRGB(v.screenX(button.getX() + 8), v.screenY(button.getY() + 8)) >> 16 & 0xFF;
    }

    static List<AbstractArmySoldier> soldiers(Main game) {
        // Inflating by 4 on every side gives x -4..5, y -66..-54, z -4..7, which covers the
        // station at z 2 and the tile in front of it.
        return game.server.overworld().getEntitiesOfClass(AbstractArmySoldier.class, new AABB(0, -62, 0, 1, -58, 3).inflate(4));
    }

    @Test
    void recruitmentStationOpensAndRecruitsAnOwnedSoldierInFront() {
        Main game = TestGame.boot();
        try {
            List<Button> buttons = placeAndOpen(game, Monster_conquest.RECRUITMENT_STATION_ITEM.get(), 0);
            assertInstanceOf(RecruitStationScreen.class, game.client.screen);
            assertEquals(Direction.NORTH, game.server.overworld().getBlockState(new BlockPos(0, -60, 2)).getValue(RecruitmentStationBlock.FACING));
            give(game, new ItemStack(Items.EMERALD, 12), new ItemStack(Items.IRON_INGOT, 4));
            press(game, buttons.get(0)); // T0 zombie soldier: 12 emeralds + 4 iron

            AbstractArmySoldier s = soldiers(game).get(0);
            assertInstanceOf(ZombieSoldier.class, s);
            // The station at z 2 faces north, so its front is z 1, where the soldier appears.
            assertEquals(new BlockPos(0, -60, 1), s.blockPosition());
            assertEquals(EquipmentTier.TIER_0, s.getTier());
            assertEquals(game.player.getUUID(), s.getCommanderUuid().orElseThrow());
            assertEquals(PlayerFactionRegistry.factionIdOf(game.player), s.getFactionId());
            // Both payment slots end up empty, so exactly 12 emeralds and 4 iron were taken.
            assertTrue(game.player.getInventory().getItem(1).isEmpty() && game.player.getInventory().getItem(2).isEmpty());
        } finally {
            // Stopping in finally shuts the game down even when an assertion fails.
            game.stop();
        }
    }

    @Test
    void recruitingIsRefusedWhenUnpaidOrFarAndTakesBackpackContents() {
        Main game = TestGame.boot();
        try {
            List<Button> buttons = placeAndOpen(game, Monster_conquest.RECRUITMENT_STATION_ITEM.get(), 0);
            // Eleven emeralds is one short of the 12 the zombie soldier costs.
            give(game, new ItemStack(Items.EMERALD, 11), new ItemStack(Items.IRON_INGOT, 4));
            press(game, buttons.get(0));
            assertEquals("msg.monster_conquest.recruit.not_enough", lastKey(game));
            assertTrue(soldiers(game).isEmpty());
            // The refusal leaves all 11 emeralds in place.
            assertEquals(11, game.player.getInventory().getItem(1).getCount());

            ItemStack backpack = new ItemStack(Monster_conquest.BACKPACK.get());
            // The single emerald in the backpack makes up the missing twelfth.
            BackpackItem.writeContents(backpack, List.of(new ItemStack(Items.EMERALD, 1)));
            game.player.getInventory().setItem(3, backpack);
            game.player.teleportTo(0.5, -60, 12.5); // 10.5 blocks from the station
            game.tick(1);
            press(game, buttons.get(0));
            assertTrue(soldiers(game).isEmpty());
            // Even with enough emeralds across slot and backpack, distance alone blocks the
            // recruit and nothing is taken.
            assertEquals(11, game.player.getInventory().getItem(1).getCount());

            game.player.teleportTo(0.5, -60, 0.5);
            game.tick(1);
            press(game, buttons.get(0));
            assertEquals(1, soldiers(game).size());
            // The sum reaches 0 only if all 11 emeralds from slot 1 and the one in the backpack
            // were spent.
            assertEquals(0, BackpackItem.countItem(game.player, Items.EMERALD) + game.player.getInventory().getItem(1).getCount());
        } finally {
            game.stop();
        }
    }

    @Test
    void upgradeTakesOwnEggOfTheTierBelowAtHalfCost() {
        Main game = TestGame.boot();
        try {
            List<Button> buttons = placeAndOpen(game, Monster_conquest.RECRUITMENT_STATION_ITEM.get(), 0);
            ItemStack foreign = new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get());
            CompoundTag tag = new CompoundTag();
            // The egg carries a different faction id, so it counts as foreign.
            tag.putString("FactionId", "monster_conquest:undead");
            foreign.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // Nine emeralds and 4 iron equal the halved upgrade price, 18/2 and 8/2.
            give(game, new ItemStack(Items.EMERALD, 9), new ItemStack(Items.IRON_INGOT, 4), foreign);
            press(game, buttons.get(2)); // upgrade to T1: half of 18/8
            assertEquals("msg.monster_conquest.recruit.upgrade_not_own", lastKey(game));
            assertTrue(soldiers(game).isEmpty());
            // A red value above 0x40 (64) shows the button is drawn in front of the panel and not
            // hidden behind it.
            assertTrue(redAt(game, buttons.get(2), 400, 190) > 0x40, "the upgrade button shows above the dark panel");

            // An untagged egg in the off-hand is accepted as the player's own.
            game.player.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()));
            press(game, buttons.get(2)); // the own egg in the off-hand is the one checked and taken
            AbstractArmySoldier s = soldiers(game).get(0);
            assertEquals(EquipmentTier.TIER_1, s.getTier());
            assertEquals(game.player.getUUID(), s.getCommanderUuid().orElseThrow());
            // The emeralds, the iron and the off-hand egg are all spent.
            for (int slot : new int[]{1, 2, Inventory.SLOT_OFFHAND}) assertTrue(game.player.getInventory().getItem(slot).isEmpty());
            assertTrue(game.player.getInventory().getItem(3).is(Monster_conquest.EGG_ZOMBIE_T0.get()), "the foreign egg stays");
        } finally {
            game.stop();
        }
    }

    @Test
    void tradeStationOpensAndSellsOnlyWhatIsPaidNearby() {
        Main game = TestGame.boot();
        try {
            List<Button> buttons = placeAndOpen(game, Monster_conquest.TRADE_STATION_ITEM.get(), 0);
            assertInstanceOf(TradeStationScreen.class, game.client.screen);
            give(game, new ItemStack(Items.COPPER_INGOT, 10), new ItemStack(Items.GUNPOWDER, 10));
            // The x8 multiplier scales both the price and the amount delivered by 8.
            press(game, buttons.get(1)); // x8
            assertTrue(redAt(game, buttons.get(0), 430, 238) > 0x40, "the x1 button shows above the dark panel");
            press(game, buttons.get(5)); // offer 0: rifle ammo for 1 copper + 1 gunpowder each
            // Ten copper minus 8 leaves 2, and the same holds for gunpowder.
            assertEquals(2, game.player.getInventory().getItem(1).getCount());
            assertEquals(2, game.player.getInventory().getItem(2).getCount());
            assertEquals(Monster_conquest.RIFLE_AMMO.get(), game.player.getInventory().getItem(0).getItem());
            assertEquals(8, game.player.getInventory().getItem(0).getCount());

            // A second x8 purchase needs 8 of each, but only 2 remain, so it is refused and the
            // ammo stays at 8.
            press(game, buttons.get(5));
            assertEquals("msg.monster_conquest.trade.not_enough", lastKey(game));
            assertEquals(8, game.player.getInventory().getItem(0).getCount());

            // At x1 the 2 remaining of each would be enough, so the refusal after the teleport
            // comes from distance alone.
            press(game, buttons.get(0)); // x1, but from 10 blocks away
            game.player.teleportTo(0.5, -60, 12.5);
            game.tick(1);
            press(game, buttons.get(5));
            assertEquals(8, game.player.getInventory().getItem(0).getCount());
            assertEquals(2, game.player.getInventory().getItem(1).getCount());
        } finally {
            game.stop();
        }
    }
}
