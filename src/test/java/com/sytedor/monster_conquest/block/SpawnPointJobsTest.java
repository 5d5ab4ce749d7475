/*
 * Runs the spawn point block and its item in a booted test game, as a creative player would. A
 * helper places the block and opens its editor, and another sends the editor's setting payloads as
 * (action, value) pairs before closing it with Escape. The tests then tick the game and count the
 * units near the block or read the stored settings. Spawning waits while the editor is open, so
 * each scene sets its values and closes the editor before it ticks. One test restarts the game to
 * check that settings and counters survive a save and load.
 */
package com.sytedor.monster_conquest.block;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.client.gui.SpawnPointScreen;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.soldiers.SkeletonSoldier;
import com.sytedor.monster_conquest.entity.soldiers.ZombieSoldier;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;
import com.sytedor.monster_conquest.network.serverbound.spawn.SpawnPointConfigPayload;
import com.sytedor.monster_conquest.path.PathMode;
import com.sytedor.monster_conquest.path.PathRoutes;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The spawn point, its editor and the item editor, run as a creative player does. */
class SpawnPointJobsTest {
    /**
     * Sits on top of the block clicked below it, two blocks south of the player at the origin.
     */
    static final BlockPos SPAWNER = new BlockPos(0, -60, 2);
    /**
     * Unit list indices used by action 0. The commander entries come first, so the zombie index
     * equals their count, and the skeleton comes four places after the zombie.
     */
    static final int ZOMBIE = SpawnPointService.COMMANDERS.size(), SKELETON = ZOMBIE + 4;

    /** A creative player places a spawn point 2 blocks south of (0, -60, 0) and opens its editor with an empty hand. */
    static SpawnPointBlockEntity placeAndOpen(Main game) {
        game.player.setCreative(true);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.SPAWN_POINT_ITEM.get()));
        // The click hits the upper face of the block below, so the spawn point is placed at
        // SPAWNER. The empty-handed use that follows opens the editor rather than placing another
        // block.
        StationJobsTest.use(game, SPAWNER.below());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StationJobsTest.use(game, SPAWNER);
        assertInstanceOf(SpawnPointScreen.class, game.client.screen);
        return (SpawnPointBlockEntity) game.server.overworld().getBlockEntity(SPAWNER);
    }

    /** The editor's actions as its screen sends them (action code, value), then Escape closes it. */
    static void configure(Main game, int... actionValues) {
        // Reads the values in pairs, so an odd-length argument list throws on its last action.
        for (int i = 0; i < actionValues.length; i += 2)
            PacketDistributor.sendToServer(new SpawnPointConfigPayload(actionValues[i], actionValues[i + 1]));
        // Two ticks let the server apply the payloads before Escape closes the editor and spawning
        // may resume.
        game.tick(2);
        game.client.tapKey(GLFW.GLFW_KEY_ESCAPE);
        game.tick(1);
    }

    static List<AbstractArmySoldier> units(Main game) {
        // Every army unit within 30 blocks of the spawn point, whoever spawned it.
        return game.server.overworld().getEntitiesOfClass(AbstractArmySoldier.class, new AABB(SPAWNER).inflate(30));
    }

    /**
     * Batches stop at the alive limit and then at the total limit, spawning pauses while the
     * editor is open or the global switch is off, and the settings survive a restart.
     */
    @Test
    void spawnPointSpawnsBatchesWithinLimitsAndKeepsItsSettings() {
        Main game = TestGame.boot();
        try {
            SpawnPointBlockEntity be = placeAndOpen(game);
            // unit zombie, faction villager, tier 2, batch 2, every 1 s, at most 5 in all and 3 alive, switched on
            PacketDistributor.sendToServer(new SpawnPointConfigPayload(0, ZOMBIE));
            PacketDistributor.sendToServer(new SpawnPointConfigPayload(9, 1));
            game.tick(30);
            assertEquals(0, be.getSpawnedTotal(), "nothing spawns while the editor is open");
            // Pairs in order: faction 1, tier 2, batch 2, interval 1, total limit 5, alive limit
            // 3.
            configure(game, 1, 1, 3, 2, 4, 2, 5, 1, 6, 5, 7, 3);

            // A 1 s interval is 20 ticks, so 21 ticks give exactly one batch of 2.
            game.tick(21);
            List<AbstractArmySoldier> first = units(game);
            assertEquals(2, first.size());
            assertInstanceOf(ZombieSoldier.class, first.get(0));
            assertEquals(FactionIds.VILLAGER, first.get(0).getFactionId());
            assertEquals(EquipmentTier.TIER_2, first.get(0).getTier());
            // The block faces the placer at the origin, so units appear one block closer to it, at
            // z 1.
            assertEquals(SPAWNER.getZ() - 1, first.get(0).blockPosition().getZ(), "in front of the block, which faces the placer");
            game.tick(60);
            // Sixty ticks allow three more batches. With 2 alive and an alive limit of 3, only one
            // more unit fits, so the total stops at 2 + 1 = 3.
            assertEquals(3, be.getSpawnedTotal(), "the alive limit stops the batches");

            game.chat("/monsterc spawnpoints off");
            // Discarding the units frees the alive limit, so only the global switch can be holding
            // spawning back during the next 60 ticks.
            units(game).forEach(AbstractArmySoldier::discard);
            game.tick(60);
            assertEquals(3, be.getSpawnedTotal(), "nothing spawns while spawn points are switched off");
            game.chat("/monsterc spawnpoints on");
            game.tick(60);
            // With no units alive, a batch of 2 takes the total from 3 to 5. That reaches the
            // total limit of 5, so no more batches follow.
            assertEquals(5, be.getSpawnedTotal(), "the total limit stops the batches");

            // restart returns a new game, and the finally block stops that one.
            game = TestGame.restart(game);
            SpawnPointBlockEntity loaded = (SpawnPointBlockEntity) game.server.overworld().getBlockEntity(SPAWNER);
            assertEquals(be.saveSettings(), loaded.saveSettings());
            assertEquals(5, loaded.getSpawnedTotal());
        } finally {
            game.stop();
        }
    }

    /**
     * An egg in the editor's slot decides the unit's type, tier and faction, and each spawned unit
     * gets its own copy of the spawner's route. A mounted setting spawns riders.
     */
    @Test
    void spawnPointSpawnsTheEggInItsSlotOrMountedUnitsAlongItsRoute() {
        Main game = TestGame.boot();
        try {
            SpawnPointBlockEntity be = placeAndOpen(game);
            game.player.getInventory().setItem(9, new ItemStack(Monster_conquest.EGG_ZOMBIE_T3.get()));
            // Shift-clicking menu slot 1 moves the egg into the spawn point's egg slot, which the
            // assertions below rely on.
            game.client.gameMode.handleInventoryMouseClick(game.player.containerMenu.containerId, 1, 0, ClickType.QUICK_MOVE, game.client.player);
            Vec3 target = new Vec3(0.5, -60, 16.5);
            // A route point under the spawner's key, 14.5 blocks south of the block.
            PathRoutes.get(game.server.overworld()).addPoint(PathRoutes.spawnerKey(SPAWNER), PathMode.ROUTE, target);
            // Batch 1, interval 1 s, total limit 1, switched on.
            configure(game, 4, 1, 5, 1, 6, 1, 9, 1);
            game.tick(21);
            AbstractArmySoldier fromEgg = units(game).get(0);
            assertInstanceOf(ZombieSoldier.class, fromEgg);
            assertEquals(EquipmentTier.TIER_3, fromEgg.getTier());
            // The unit takes the faction of the player who owns the egg, not the spawner's faction
            // setting.
            assertEquals(PlayerFactionRegistry.factionIdOf(game.player), fromEgg.getFactionId());
            // The spawner's route is copied under the new unit's own UUID key.
            assertEquals(1, PathRoutes.get(game.server.overworld()).pointCount(PathRoutes.unitKey(fromEgg.getUUID())));
            game.tick(100);
            assertTrue(fromEgg.position().distanceTo(target) < 3, "the unit walks the spawner's route: " + fromEgg.position());

            StationJobsTest.use(game, SPAWNER);
            // Shift-clicking the egg slot takes the egg back out, so the next unit comes from the
            // unit index setting.
            game.client.gameMode.handleInventoryMouseClick(game.player.containerMenu.containerId, SpawnPointMenu.EGG_SLOT, 0, ClickType.QUICK_MOVE, game.client.player);
            configure(game, 0, SKELETON, 2, 1, 8, 0);
            assertTrue(be.getEgg().isEmpty());
            game.tick(21);
            AbstractArmySoldier rider = units(game).stream().filter(u -> u instanceof SkeletonSoldier).findFirst().orElseThrow();
            assertTrue(rider.isPassenger(), "mounted setting");
            assertEquals(FactionIds.UNDEAD, rider.getFactionId());
        } finally {
            game.stop();
        }
    }

    /**
     * The item's own editor opens with a left click in the air. Its buttons write the settings
     * into the held stack, the block placed from that stack takes them, and the block editor's
     * clear-path button empties the spawner's route.
     */
    @Test
    void editorButtonsAndItemEditorChangeTheSettingsTheyName() {
        Main game = TestGame.boot();
        try {
            var p = game.player;
            p.setCreative(true);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.SPAWN_POINT_ITEM.get()));
            game.tick(1);
            game.client.pressMouse(0); // left-click in the air
            game.client.releaseMouse(0);
            game.tick(3);
            List<Button> b = game.client.screen.children().stream().filter(c -> c instanceof Button).map(c -> (Button) c).toList();
            // enabled, faction >, mounted, tier >, batch +, interval +, total limit on, total +, alive limit on, alive -
            for (int i : new int[] {0, 2, 3, 5, 7, 9, 9, 12, 11, 15, 13}) {
                b.get(i).onPress();
                game.tick(2);
            }
            PacketDistributor.sendToServer(new SpawnPointConfigPayload(0, ZOMBIE));
            game.tick(2);
            // The item editor stores its settings in the held stack's block entity data component.
            // These are the same settings a placed block loads.
            var tag = p.getMainHandItem().get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
            assertTrue(tag.getBoolean("Enabled"));
            assertEquals(FactionIds.VILLAGER.toString(), tag.getString("Faction"));
            assertTrue(tag.getBoolean("Mounted"));
            assertEquals(1, tag.getInt("Tier"));
            assertEquals(1, tag.getInt("Batch"));
            assertEquals(40, tag.getInt("Interval"));
            assertEquals(110, tag.getInt("MaxTotal"));
            assertEquals(19, tag.getInt("MaxConcurrent"));
            assertEquals(ZOMBIE, tag.getInt("UnitIndex"));

            game.client.tapKey(GLFW.GLFW_KEY_ESCAPE);
            game.tick(1);
            StationJobsTest.use(game, SPAWNER.below());
            SpawnPointBlockEntity be = (SpawnPointBlockEntity) game.server.overworld().getBlockEntity(SPAWNER);
            assertEquals(110, be.getMaxTotal(), "the placed block takes the item's settings");

            StationJobsTest.use(game, SPAWNER);
            PathRoutes routes = PathRoutes.get(game.server.overworld());
            routes.addPoint(PathRoutes.spawnerKey(SPAWNER), PathMode.PATROL, new Vec3(5, -60, 5));
            b = game.client.screen.children().stream().filter(c -> c instanceof Button).map(c -> (Button) c).toList();
            // Button 17 clears only the route stored under the spawner's key.
            b.get(17).onPress(); // clear path
            game.tick(2);
            assertEquals(0, routes.pointCount(PathRoutes.spawnerKey(SPAWNER)));
        } finally {
            game.stop();
        }
    }

    /**
     * Leaving creative closes an open editor, and both the block editor and the item editor then
     * refuse to open.
     */
    @Test
    void survivalPlayerCannotUseTheEditor() {
        Main game = TestGame.boot();
        try {
            placeAndOpen(game);
            game.player.setCreative(false);
            game.tick(2);
            assertNull(game.client.screen, "the open editor closes for a survival player");

            StationJobsTest.use(game, SPAWNER);
            assertNull(game.client.screen);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.SPAWN_POINT_ITEM.get()));
            game.tick(1);
            game.client.pressMouse(0);
            game.client.releaseMouse(0);
            game.tick(3);
            assertNull(game.client.screen);
            var msgs = game.player.receivedMessages;
            // Exactly two creative-only refusals are counted: one for using the block and one for
            // the click in the air with the item.
            assertEquals(2, msgs.stream().filter(m -> "msg.monster_conquest.spawn_point.creative_only".equals(((MutableComponent) m).getKey())).count());
        } finally {
            game.stop();
        }
    }
}
