/*
 * Binds an 18-slot container to the owning server player's tactical equipment list. Slots are
 * filled from the stored list during construction. Every later change replaces the stored list
 * with all 18 slots and then sends a sync for that player.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 战术装备槽的服务端容器：18 格，内容绑定到玩家的
 * {@link TacticalEquipmentSlotsData}。
 *
 * <p>本类为服务端专用，{@code owner} 固定为 {@link ServerPlayer}。每次槽位变更后由
 * {@link #setChanged()} 写回数据，再经 {@link TacticalEquipmentSlotsData#sendSync} 同步客户端。
 *
 * <p>{@link #setChanged} 会在构造期随 {@link #setItem} 触发，因此用 {@link #loading}
 * 标志在装载物品时跳过写回，避免在初始化半途把未装满的集合写回去。
 */
public class TacticalEquipmentSlotsContainer extends SimpleContainer {

    private final ServerPlayer owner;
    private boolean loading;

    public TacticalEquipmentSlotsContainer(ServerPlayer owner) {
        super(18);
        this.owner = owner;
        load();
    }

    private void load() {
        loading = true;
        List<ItemStack> list = TacticalEquipmentSlotsData.get(owner);
        for (int i = 0; i < getContainerSize(); i++) {
            // A shorter stored list is padded with empty stacks; entries past the 18th are not
            // loaded.
            setItem(i, i < list.size() ? list.get(i) : ItemStack.EMPTY);
        }
        loading = false;
    }

    @Override
    public void setChanged() {
        if (loading) return;
        List<ItemStack> list = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) {
            list.add(getItem(i));
        }
        TacticalEquipmentSlotsData.set(owner, list);
        TacticalEquipmentSlotsData.sendSync(owner);
    }

    @Override
    public boolean stillValid(Player player) {
        // The container closes when its owner dies, or when it is checked against any player other
        // than its owner.
        return player == owner && player.isAlive();
    }
}
