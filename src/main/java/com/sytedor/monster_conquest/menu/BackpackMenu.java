/*
 * Container menu pairing the backpack slots with the player's inventory and hotbar. It mirrors
 * AmmoBoxMenu and reuses its playerSlot, so the slot holding the open backpack is locked. The
 * server side uses a BackpackContainer located by source and index, and the client uses a
 * same-sized SimpleContainer. openEquipped is the server entry point for a backpack worn in the
 * tactical slots.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.BackpackItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 背包 GUI：上方 8×9 背包格，下方玩家背包 + 快捷栏。
 *
 * <p>背包格在服务端来自 {@link BackpackContainer}（按来源与索引定位背包），客户端为等量的
 * {@code SimpleContainer}；能放进的物品见 {@link BackpackItem#slotAccepts}。
 * 从玩家背包打开时，背包所在的格子在界面打开期间不能拿起。
 */
public class BackpackMenu extends AbstractContainerMenu {

    private static final int BAG_SLOTS = BackpackItem.SLOTS;
    private static final int INV_START = BAG_SLOTS;
    /**
     * The player's 27 main slots plus 9 hotbar slots follow the backpack slots.
     */
    private static final int INV_END = INV_START + 36; // 含 9 快捷栏

    private final Container bagContainer;

    public BackpackMenu(int containerId, Inventory playerInv, int source, int index) {
        super(ModMenus.BACKPACK.get(), containerId);
        this.bagContainer = playerInv.player.level().isClientSide()
                ? new SimpleContainer(BAG_SLOTS)
                : new BackpackContainer((ServerPlayer) playerInv.player, source, index);

        // 背包格：8 行 ×9
        for (int row = 0; row < BackpackItem.ROWS; row++) {
            for (int col = 0; col < BackpackItem.COLS; col++) {
                // The index uses BackpackItem.COLS, so it stays correct if the column count
                // differs from 9.
                this.addSlot(new Slot(bagContainer, col + row * BackpackItem.COLS, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // slotAccepts limits what players can place. quickMoveStack applies the
                        // same check.
                        return BackpackItem.slotAccepts(stack);
                    }
                });
            }
        }
        // 玩家背包：3 行 ×9 + 快捷栏；从背包打开时锁住背包所在格
        int locked = source == TacticalEquipmentSlotsData.SOURCE_INVENTORY ? index : -1;
        // The player grid starts 13 pixels below the last backpack row.
        int invY = 18 + BackpackItem.ROWS * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(AmmoBoxMenu.playerSlot(playerInv, col + row * 9 + 9, 8 + col * 18, invY + row * 18, locked));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(AmmoBoxMenu.playerSlot(playerInv, col, 8 + col * 18, invY + 58, locked));
        }
    }

    /** 打开战术装备栏里的背包（B 键）；没有装备背包时什么也不做。 */
    public static void openEquipped(ServerPlayer player) {
        // Scans the tactical slots in order and opens the first backpack found. With no backpack
        // the loop finishes and nothing opens.
        List<ItemStack> slots = TacticalEquipmentSlotsData.get(player);
        for (int i = 0; i < slots.size(); i++) {
            if (!(slots.get(i).getItem() instanceof BackpackItem)) continue;
            final int source = TacticalEquipmentSlotsData.SOURCE_TACTICAL_SLOTS;
            // Copied to final locals so the lambdas below can capture them.
            final int index = i;
            player.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new BackpackMenu(id, inv, source, index),
                            Component.translatable("item.monster_conquest.backpack")),
                    buf -> {
                        // Written as source, then index, matching the constructor's parameter
                        // order. The reading side must read in the same order.
                        buf.writeVarInt(source);
                        buf.writeVarInt(index);
                    });
            // Stops after opening, so at most one backpack opens per call.
            return;
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack empty = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        // mayPickup also keeps the locked slot out of shift-clicks.
        if (slot == null || !slot.hasItem() || !slot.mayPickup(player)) return empty;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index < BAG_SLOTS) {
            // 背包格 → 玩家背包
            if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return empty;
        } else {
            // 玩家背包/快捷栏 → 背包格：仅可放入的物品
            if (!BackpackItem.slotAccepts(stack)) return empty;
            if (!this.moveItemStackTo(stack, 0, BAG_SLOTS, false)) return empty;
        }

        if (stack.isEmpty()) {
            // A fully moved stack clears the source slot; a partial move only marks it changed.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the pre-move copy. EMPTY tells the caller nothing moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return bagContainer.stillValid(player);
    }
}
