// Stand-in for Minecraft's ItemContainerContents (with NeoForge's slot accessors): only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /** Keeps slot order; trailing empty slots are dropped. */
    public static ItemContainerContents fromItems(List<ItemStack> list) {
        int last = list.size() - 1;
        while (last >= 0 && list.get(last).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) copy.add(list.get(i).copy());
        return new ItemContainerContents(copy);
    }

    public int getSlots() { return items.size(); }

    public ItemStack getStackInSlot(int slot) { return items.get(slot).copy(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    /**
     * Hashes by slot count only, unlike Minecraft, which hashes the stacks; equal contents still
     * give equal hashes.
     */
    @Override public int hashCode() { return items.size(); }
}
