/*
 * Builds the tactical equipment screen: 18 equipment slots, then the player's 27 main inventory
 * slots and 9 hotbar slots, at menu indices 0–17, 18–44 and 45–53. On the server, equipment slots
 * write through to the player's stored data; on the client they sit on a plain container.
 * Placement rules and shift-click routing accept the same five item kinds. Whether the menu stays
 * open is decided by the equipment container.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.Monster_conquest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 战术装备槽 GUI：18 格装备槽在上，27 格玩家背包 + 9 快捷栏在下。
 *
 * <p>装备槽在服务端来自 {@link TacticalEquipmentSlotsContainer}，客户端为等量的
 * {@code SimpleContainer}。只接受弹药箱、马哨、保暖衣、防弹衣、背包；
 * 弹药箱可放多件，其余每种只能放一件。
 */
public class TacticalEquipmentSlotsMenu extends AbstractContainerMenu {

    private static final int EQUIP_SLOTS = 18;
    private static final int INV_START = EQUIP_SLOTS;
    private static final int INV_END = INV_START + 36; // 含 9 快捷栏

    private final Container equipmentContainer;

    /** 客户端用空 SimpleContainer 占位，服务端绑定玩家的装备槽数据。 */
    public TacticalEquipmentSlotsMenu(int containerId, Inventory playerInv) {
        super(ModMenus.TACTICAL_EQUIPMENT_SLOTS.get(), containerId);
        // Choosing by side keeps the ServerPlayer cast on the server only.
        this.equipmentContainer = playerInv.player.level().isClientSide()
                ? new SimpleContainer(EQUIP_SLOTS)
                : new TacticalEquipmentSlotsContainer((ServerPlayer) playerInv.player);

        // 装备槽：3 行 ×6 列，x=26+col*20,y=18+row*20
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            // Example: i = 7 gives col 1 and row 1, so the slot sits at x 46, y 38.
            final int col = i % 6;
            final int row = i / 6;
            this.addSlot(new Slot(equipmentContainer, i, 26 + col * 20, 18 + row * 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // 只收这五种装备；弹药箱可多件，其余每种只能有一件
                    if (!stack.is(Monster_conquest.AMMO_BOX.get())
                            && !stack.is(Monster_conquest.HORSE_WHISTLE.get())
                            && !stack.is(Monster_conquest.WARM_CLOTHES.get())
                            && !stack.is(Monster_conquest.BULLETPROOF_VEST.get())
                            && !stack.is(Monster_conquest.BACKPACK.get())) return false;
                    if (stack.is(Monster_conquest.AMMO_BOX.get())) return true;
                    for (int j = 0; j < EQUIP_SLOTS; j++) {
                        // Skipping this slot lets a player replace an item with another of the
                        // same kind in place; only the other 17 slots are checked.
                        if (j == this.getContainerSlot()) continue;
                        ItemStack other = equipmentContainer.getItem(j);
                        if (!other.isEmpty() && other.is(stack.getItem())) return false;
                    }
                    return true;
                }
            });
        }

        // 玩家背包：3 行 ×9
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the main inventory. For example, row 2, col 8 maps to
                // index 35 at x 152, y 124.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 88 + row * 18));
            }
        }
        // 快捷栏
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 88 + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack empty = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return empty;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // Equipment goes back to the inventory with the reverse flag set, which fills from the end
        // of the range so the hotbar is tried first.
        if (index < EQUIP_SLOTS) {
            // 装备槽 → 玩家背包
            if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return empty;
        } else {
            // 玩家背包/快捷栏 → 装备槽：仅对可装备的物品尝试放入
            if (!stack.is(Monster_conquest.AMMO_BOX.get())
                    && !stack.is(Monster_conquest.HORSE_WHISTLE.get())
                    && !stack.is(Monster_conquest.WARM_CLOTHES.get())
                    && !stack.is(Monster_conquest.BULLETPROOF_VEST.get())
                    && !stack.is(Monster_conquest.BACKPACK.get())) return empty;
            // Empty equipment slots still pass through mayPlace, so the one-per-kind rule also
            // applies to shift-clicks.
            if (!this.moveItemStackTo(stack, 0, EQUIP_SLOTS, false)) return empty;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client this is a plain SimpleContainer, which does not close for any player.
        return equipmentContainer.stillValid(player);
    }
}
