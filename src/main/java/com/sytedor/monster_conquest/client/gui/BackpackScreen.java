/*
 * Screen for BackpackMenu whose height is 114 pixels plus 18 per backpack row; with 8 rows that is
 * 258.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.menu.BackpackMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 背包界面：上方 8×9 背包格，下方玩家背包。 */
public class BackpackScreen extends SlotPanelScreen<BackpackMenu> {

    public BackpackScreen(BackpackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 114 + BackpackItem.ROWS * 18);
    }
}
