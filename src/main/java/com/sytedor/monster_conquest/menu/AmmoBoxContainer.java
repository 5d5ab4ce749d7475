/*
 * Mirrors an ammo box item's stored contents in a 27-slot container for a menu. The constructor
 * finds the box by owner, source and index and copies its contents in. Each later change copies
 * all 27 slots back onto the box and stores it back. The box is looked up again on every call
 * rather than kept, so each write lands on whatever stack sits at that source and index at that
 * moment.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.AmmoBoxItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 弹药箱 GUI 的容器：27 格（三行）。内容即弹药箱物品栈上的数据，
 * 每次内容变化时写回，并经 {@link TacticalEquipmentSlotsData#storeBox} 存回原处。
 *
 * <p>{@link #loading} 标记加载期——{@code setItem} 在初始化时也会触发
 * {@link #setChanged()}，不加防护会在加载途中就把未装满的集合写回去。
 */
public class AmmoBoxContainer extends SimpleContainer {

    private final ServerPlayer owner;
    private final int source;
    private final int index;
    private boolean loading;

    public AmmoBoxContainer(ServerPlayer owner, int source, int index) {
        super(27);
        this.owner = owner;
        this.source = source;
        this.index = index;
        load();
    }

    /** 盒子本体：按来源与索引定位。 */
    private ItemStack box() {
        return TacticalEquipmentSlotsData.resolveBox(owner, source, index);
    }

    private void load() {
        loading = true;
        // Copies in the first 27 entries; the list must hold at least 27, or List.get throws.
        List<ItemStack> contents = TacticalEquipmentSlotsData.boxContents(box());
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, contents.get(i));
        }
        loading = false;
    }

    @Override
    public void setChanged() {
        if (loading) return;
        List<ItemStack> contents = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) {
            contents.add(getItem(i));
        }
        ItemStack box = box();
        TacticalEquipmentSlotsData.writeBoxContents(box, contents);
        TacticalEquipmentSlotsData.storeBox(owner, source, index, box);
    }

    @Override
    public boolean stillValid(Player player) {
        // Once the stack at that source and index is no longer an ammo box, the menu closes.
        return player == owner && box().getItem() instanceof AmmoBoxItem;
    }
}
