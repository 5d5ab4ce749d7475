package com.sytedor.monster_conquest;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.army.FactionBanner;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.block.SpawnPointGlobal;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.RaidAnchorEntity;
import com.sytedor.monster_conquest.menu.ModMenus;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ModStartTest {

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Monster_conquest.MODID, path);
    }

    @Test
    void startLoadsTheModAndTheSpawnPointSwitchAndInventorySurviveARestart() {
        Main game = TestGame.boot();
        // The update check must be off in the config the test game was started with.
        assertFalse(GeneralConfig.updateCheckEnabled);
        // Creating from the registered type checks that the id is bound to RaidAnchorEntity, not
        // only that it is registered.
        assertInstanceOf(RaidAnchorEntity.class,
                BuiltInRegistries.ENTITY_TYPE.get(id("raid_anchor")).create(game.server.overworld()));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("control_tool")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("spawn_point")));
        assertSame(ModMenus.UNIT.get(), BuiltInRegistries.MENU.get(id("unit")));

        game.chat("/monsterc spawnpoints off");
        assertTrue(SpawnPointGlobal.isDisabled());
        // Slot 3 is in the hotbar. The banner must keep its faction through save and load.
        game.player.getInventory().setItem(3, FactionBanner.create(Monster_conquest.FACTION_BANNER.get(), FactionIds.UNDEAD));
        // Same world folder, so the switch and the inventory have to come back from saved data.
        game = TestGame.restart(game);
        assertTrue(SpawnPointGlobal.isDisabled());
        assertEquals(FactionIds.UNDEAD, FactionBanner.factionOf(game.player.getInventory().getItem(3)), "the hotbar item keeps its data");
        // Switching back on checks that the command works both ways.
        game.chat("/monsterc spawnpoints on");
        assertFalse(SpawnPointGlobal.isDisabled());
        game.stop();
    }
}
