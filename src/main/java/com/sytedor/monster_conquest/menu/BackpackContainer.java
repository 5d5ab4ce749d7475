/*
 * Works like the ammo box container, but with 72 slots, and it reads and writes contents through
 * BackpackItem. After loading, any stored entries past index 71 are handed back to the owner and
 * cut from the item, so the 72-slot view never hides items. Each write resolves the backpack again
 * by source and index and stores it back.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.BackpackItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 背包 GUI 容器：72 格。内容即背包物品栈上的数据组件，每次内容变化时写回并经
 * {@link TacticalEquipmentSlotsData#storeBox} 存回原处；{@link #loading}
 * 标记加载期，避免初始化途中写回未装满的集合。
 */
public class BackpackContainer extends SimpleContainer {

    private final ServerPlayer owner;
    private final int source;
    private final int index;
    private boolean loading;

    public BackpackContainer(ServerPlayer owner, int source, int index) {
        super(72);
        this.owner = owner;
        this.source = source;
        this.index = index;
        load();
    }

    private ItemStack backpack() {
        return TacticalEquipmentSlotsData.resolveBox(owner, source, index);
    }

    private void load() {
        loading = true;
        // Only the first 72 entries are shown, so this list must hold at least 72; rawContents is
        // checked separately for anything beyond that.
        List<ItemStack> contents = BackpackItem.contents(backpack());
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, contents.get(i));
        }
        loading = false;
        rescueOverflow();
    }

    /**
     * 存储超过 72 格时，把 72 格之外的非空物品退回持有者背包（放不下则掉落），
     * 并把存储裁到前 72 格。
     */
    private void rescueOverflow() {
        ItemStack backpack = backpack();
        List<ItemStack> stored = BackpackItem.rawContents(backpack);
        // Example: with 80 stored entries, where indices 74 and 79 hold items, both go to the
        // player's inventory (or drop) and storage is rewritten as entries 0–71. If all eight
        // extra entries are empty, nothing is written and the stored list keeps its length.
        if (stored.size() <= 72) return;

        List<ItemStack> keep = new ArrayList<>(stored.subList(0, 72));
        boolean rescued = false;
        for (int i = 72; i < stored.size(); i++) {
            ItemStack overflow = stored.get(i);
            if (overflow.isEmpty()) continue;
            rescued = true;
            // A copy is handed out, so the stored list stays unchanged until the trimmed list is
            // written below.
            ItemStack extra = overflow.copy();
            if (!owner.getInventory().add(extra)) {
                owner.drop(extra, false);
            }
        }
        if (!rescued) return;
        // This writes directly rather than through setChanged; the container already shows these
        // same 72 entries.
        BackpackItem.writeContents(backpack, keep);
        TacticalEquipmentSlotsData.storeBox(owner, source, index, backpack);
    }

    @Override
    public void setChanged() {
        if (loading) return;
        List<ItemStack> contents = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) {
            contents.add(getItem(i));
        }
        ItemStack backpack = backpack();
        BackpackItem.writeContents(backpack, contents);
        TacticalEquipmentSlotsData.storeBox(owner, source, index, backpack);
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && backpack().getItem() instanceof BackpackItem;
    }
}
