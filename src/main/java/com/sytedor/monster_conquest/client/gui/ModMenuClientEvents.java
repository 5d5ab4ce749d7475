/*
 * Binds five menu types from ModMenus to their screen classes on the client, so opening one of
 * those menus builds the matching screen. The annotation subscribes the class on the client side
 * only, and registerScreens runs when RegisterMenuScreensEvent fires.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.menu.AmmoBoxMenu;
import com.sytedor.monster_conquest.menu.BackpackMenu;
import com.sytedor.monster_conquest.menu.ModMenus;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;
import com.sytedor.monster_conquest.menu.TacticalEquipmentSlotsMenu;
import com.sytedor.monster_conquest.menu.UnitMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registers the client screens for the mod's menus.
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class ModMenuClientEvents {
    /**
     * Only static members, so the class is never instantiated.
     */
    private ModMenuClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each menu type is read from its registry holder with get(), so the menus must already be
        // registered when this event fires. Each lambda passes the menu, the player inventory and
        // the title straight to the screen constructor.
        event.<AmmoBoxMenu, AmmoBoxScreen>register(ModMenus.AMMO_BOX.get(),
                (menu, playerInventory, title) -> new AmmoBoxScreen(menu, playerInventory, title));
        event.<TacticalEquipmentSlotsMenu, TacticalEquipmentSlotsScreen>register(ModMenus.TACTICAL_EQUIPMENT_SLOTS.get(),
                (menu, playerInventory, title) -> new TacticalEquipmentSlotsScreen(menu, playerInventory, title));
        event.<BackpackMenu, BackpackScreen>register(ModMenus.BACKPACK.get(),
                (menu, playerInventory, title) -> new BackpackScreen(menu, playerInventory, title));
        event.<UnitMenu, UnitScreen>register(ModMenus.UNIT.get(),
                (menu, playerInventory, title) -> new UnitScreen(menu, playerInventory, title));
        // 生兵点 UI
        event.<SpawnPointMenu, SpawnPointScreen>register(ModMenus.SPAWN_POINT.get(),
                (menu, playerInventory, title) -> new SpawnPointScreen(menu, playerInventory, title));
    }
}
