/*
 * Screen for AmmoBoxMenu whose height is 114 pixels plus 18 per ammo row; with 3 rows that is 168.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.item.AmmoBoxItem;
import com.sytedor.monster_conquest.menu.AmmoBoxMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 弹药盒界面：上方 3×9 弹药格，下方玩家背包。 */
public class AmmoBoxScreen extends SlotPanelScreen<AmmoBoxMenu> {

    public AmmoBoxScreen(AmmoBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 114 + AmmoBoxItem.ROWS * 18);
    }
}
