/*
 * A plain item that only passes its properties to the base item.
 */
package com.sytedor.monster_conquest.item;

import net.minecraft.world.item.Item;

/**
 * 阵营战旗道具。
 */
public class FactionBannerItem extends Item {

    public FactionBannerItem(Properties props) {
        super(props);
    }
}
