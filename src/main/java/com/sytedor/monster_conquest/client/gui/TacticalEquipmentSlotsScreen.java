/*
 * Screen for TacticalEquipmentSlotsMenu, using the shared slot panel at a fixed height of 170
 * pixels.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.menu.TacticalEquipmentSlotsMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 战术装备栏界面：上方 3×6 装备槽，下方玩家背包。 */
public class TacticalEquipmentSlotsScreen extends SlotPanelScreen<TacticalEquipmentSlotsMenu> {

    public TacticalEquipmentSlotsScreen(TacticalEquipmentSlotsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 170);
    }
}
