// Stand-in for Minecraft's AbstractContainerMenu: only what Monster Conquest calls; real slots, shift-moves and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable private final MenuType<?> menuType;
    private final List<ContainerData> data = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData d) {
        data.add(d);
    }

    public Slot getSlot(int index) { return slots.get(index); }

    /** Sets data value number {@code id}, counting through every added ContainerData in order (what the client menu receives). */
    public void setData(int id, int value) {
        for (ContainerData d : data) {
            if (id < d.getCount()) { d.set(id, value); return; }
            id -= d.getCount();
        }
    }

    public int getDataCount() { return data.stream().mapToInt(ContainerData::getCount).sum(); }

    /** Data value number {@code id}, counting through every added ContainerData in order. */
    public int getData(int id) {
        for (ContainerData d : data) {
            if (id < d.getCount()) return d.get(id);
            id -= d.getCount();
        }
        return 0;
    }

    /** A slot content received from the server side. */
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); }

    /** Sending changes to the client: the client side mirrors the server menu's slots and data itself (one process). */
    public void broadcastChanges() {}

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Merges into matching stacks of slots start..end-1 first, then fills empty slots that accept the stack. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (pass == 0 && stack.isStackable() && !there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(there) - there.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        there.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** A click on a slot: PICKUP (button 0 whole stack, 1 half/one) swaps or merges with the carried stack, QUICK_MOVE shift-moves. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.setByPlayer(carried.split(n));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                    if (n > 0) {
                        carried.shrink(n);
                        inSlot.grow(n);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.setByPlayer(carried);
                    carried = inSlot;
                }
            }
        }
    }
}
