// Stand-in for Minecraft's player Inventory: only what Monster Conquest calls; 36 main slots (0-8 hotbar), armor 36-39, offhand 40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    /** Merges into stacks of the same item (selected slot first), then fills free main slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        List<Integer> order = new ArrayList<>();
        order.add(selected);
        // Only main slots are tried for merging; the game's inventory also tops up a matching
        // offhand stack right after the selected slot.
        for (int i = 0; i < INVENTORY_SIZE; i++) if (i != selected) order.add(i);
        for (int i : order) {
            ItemStack there = items.get(i);
            if (!there.isEmpty() && stack.isStackable() && ItemStack.isSameItemSameComponents(there, stack)) {
                int n = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
                if (n > 0) {
                    there.grow(n);
                    stack.shrink(n);
                }
            }
            if (stack.isEmpty()) return true;
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.split(getMaxStackSize(stack)));
        }
        setChanged();
        return stack.isEmpty();
    }

    private List<ItemStack> listOf(int slot) {
        for (List<ItemStack> l : compartments) {
            if (slot < l.size()) return l;
            slot -= l.size();
        }
        return null;
    }

    private static int indexIn(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public int getContainerSize() { return 41; }
    @Override public boolean isEmpty() { return compartments.stream().flatMap(List::stream).allMatch(ItemStack::isEmpty); }

    @Override public ItemStack getItem(int slot) {
        List<ItemStack> l = slot < 0 ? null : listOf(slot);
        return l == null ? ItemStack.EMPTY : l.get(indexIn(slot));
    }

    @Override public void setItem(int slot, ItemStack stack) {
        List<ItemStack> l = slot < 0 ? null : listOf(slot);
        if (l != null) l.set(indexIn(slot), stack);
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    /**
     * Does nothing in this stub; the game's inventory counts each change in its timesChanged
     * counter.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player.isAlive(); }

    @Override public void clearContent() {
        for (List<ItemStack> l : compartments) Collections.fill(l, ItemStack.EMPTY);
    }

    /** Every non-empty slot as {Slot, item}; Slot 0-35 main, 100-103 armor, 150 offhand (the game's numbering). */
    public ListTag save(ListTag out) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack s = getItem(slot);
            if (s.isEmpty()) continue;
            CompoundTag t = (CompoundTag) s.save(player.registryAccess());
            t.putByte("Slot", (byte) (slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150));
            out.add(t);
        }
        return out;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int n = t.getByte("Slot") & 255;
            int slot = n < 36 ? n : n >= 100 && n < 104 ? 36 + n - 100 : n == 150 ? 40 : -1;
            if (slot >= 0) setItem(slot, ItemStack.parseOptional(player.registryAccess(), t));
        }
    }
}
