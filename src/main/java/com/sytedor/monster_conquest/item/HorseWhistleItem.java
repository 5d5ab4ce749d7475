/*
 * Plain item with no overridden behaviour; only the passed Item properties apply.
 */
package com.sytedor.monster_conquest.item;

import net.minecraft.world.item.Item;

/**
 * 马哨。放在战术装备栏中时，玩家可经指令轮盘召骑战马（见 PlayerMountUtil.hasWhistle / mount）。
 */
public class HorseWhistleItem extends Item {

    public HorseWhistleItem(Properties properties) {
        super(properties);
    }
}
