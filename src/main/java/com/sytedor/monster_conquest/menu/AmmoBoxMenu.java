/*
 * Container menu pairing the ammo box slots with the player's inventory and hotbar. The server
 * reads and writes the box through an AmmoBoxContainer located by source and index. The client
 * holds a same-sized SimpleContainer that the menu sync fills. Slots are ordered box first, then
 * 27 main inventory slots, then 9 hotbar slots, and quickMoveStack relies on that order through
 * INV_START and INV_END.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.AmmoBoxItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 弹药盒 GUI：上方 3×9 弹药格，下方玩家背包 + 快捷栏。
 *
 * <p>弹药格在服务端来自 {@link AmmoBoxContainer}（按来源与索引定位弹药盒），客户端为等量的
 * {@code SimpleContainer}。只收四种散装弹药，每格至多 {@link AmmoBoxItem#SLOT_CAPACITY} 发。
 * 从玩家背包打开时，弹药盒所在的格子在界面打开期间不能拿起。
 */
public class AmmoBoxMenu extends AbstractContainerMenu {

    private static final int BOX_SLOTS = AmmoBoxItem.SLOTS;
    private static final int INV_START = BOX_SLOTS;
    /**
     * Menu slots for the player's 27 main slots plus 9 hotbar slots come right after the box.
     */
    private static final int INV_END = INV_START + 36; // 含 9 快捷栏

    private final Container boxContainer;

    public AmmoBoxMenu(int containerId, Inventory playerInv, int source, int index) {
        super(ModMenus.AMMO_BOX.get(), containerId);
        this.boxContainer = playerInv.player.level().isClientSide()
                ? new SimpleContainer(BOX_SLOTS)
                : new AmmoBoxContainer((ServerPlayer) playerInv.player, source, index);

        // 弹药格：3 行 ×9
        for (int row = 0; row < AmmoBoxItem.ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // The container index is col + row×9, and slots step 18 pixels. For example, row
                // 1, column 2 is index 11 at (44, 36).
                this.addSlot(new Slot(boxContainer, col + row * 9, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return TacticalEquipmentSlotsData.isAmmo(stack);
                    }

                    @Override
                    public int getMaxStackSize() {
                        // Caps each box slot at SLOT_CAPACITY rounds.
                        return AmmoBoxItem.SLOT_CAPACITY;
                    }
                });
            }
        }
        // 玩家背包：3 行 ×9 + 快捷栏；从背包打开时锁住弹药盒所在格
        int locked = source == TacticalEquipmentSlotsData.SOURCE_INVENTORY ? index : -1;
        // The player grid starts 13 pixels below the last box row, and the hotbar sits 58 below
        // the grid start.
        int invY = 18 + AmmoBoxItem.ROWS * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 form the main grid. The hotbar, indices 0–8, is added
                // last.
                this.addSlot(playerSlot(playerInv, col + row * 9 + 9, 8 + col * 18, invY + row * 18, locked));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(playerSlot(playerInv, col, 8 + col * 18, invY + 58, locked));
        }
    }

    /** 玩家背包格；{@code lockedSlot} 为正在打开的盒子/背包所在的背包格，界面打开期间不能拿起也不能放入。 */
    static Slot playerSlot(Inventory playerInv, int index, int x, int y, int lockedSlot) {
        // Only the slot holding the open box gets the locked variant.
        if (index != lockedSlot) return new Slot(playerInv, index, x, y);
        return new Slot(playerInv, index, x, y) {
            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack empty = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        // mayPickup also blocks shift-clicking out of the locked slot.
        if (slot == null || !slot.hasItem() || !slot.mayPickup(player)) return empty;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index < BOX_SLOTS) {
            // 弹药格 → 玩家背包
            if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return empty;
        } else {
            // 玩家背包/快捷栏 → 弹药格：仅弹药
            if (!TacticalEquipmentSlotsData.isAmmo(stack)) return empty;
            if (!this.moveItemStackTo(stack, 0, BOX_SLOTS, false)) return empty;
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
        return boxContainer.stillValid(player);
    }
}
