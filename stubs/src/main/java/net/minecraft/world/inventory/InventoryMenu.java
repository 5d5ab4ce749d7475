// Stand-in for Minecraft's InventoryMenu: the player's own menu with the game's slot numbers (0-4 crafting, 5-8 armor, 9-35 main, 36-44 hotbar, 45 offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // All five are plain storage slots in this stub, while in the game slot 0 is the crafting
        // result and 1-4 the crafting grid.
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0));
        EquipmentSlot[] armor = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = armor[i];
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override public int getMaxStackSize() { return 1; }
                @Override public boolean mayPlace(ItemStack stack) { return owner.getEquipmentSlotForItem(stack) == slot; }
            });
        }
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Shift-click: main <-> hotbar, armor and offhand back to main/hotbar. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Unlike the game, shift-clicking armor from the main rows or hotbar does not move it to
        // its armor slot, and an offhand item does not go to slot 45.
        boolean moved = index >= 9 && index < 36 ? moveItemStackTo(stack, 36, 45, false)
                : index >= 36 && index < 45 ? moveItemStackTo(stack, 9, 36, false)
                : moveItemStackTo(stack, 9, 45, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override public boolean stillValid(Player player) { return true; }
}
