/*
 * Plain item with no behaviour of its own; only the passed Item properties apply.
 */
package com.sytedor.monster_conquest.item;

import net.minecraft.world.item.Item;

/**
 * 指南书。主手右键时由客户端打开指南界面（见 ClientInputEvents.onRightClickItem → GuideBookScreen.open）。
 */
public class GuideBookItem extends Item {

    public GuideBookItem(Properties properties) {
        super(properties);
    }
}
