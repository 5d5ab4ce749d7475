package com.sytedor.monster_conquest.equipment;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.gun.GunAmmoType;
import com.sytedor.monster_conquest.item.AmmoBoxItem;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.network.clientbound.gun.SyncEquipmentPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TacticalEquipmentSlotsData {

    /** Number of tactical equipment slots. */
    public static final int SLOT_COUNT = 18;

    /** Slot source flag — main player inventory. */
    public static final int SOURCE_INVENTORY = 0;

    /** Slot source flag — tactical equipment slots view. */
    public static final int SOURCE_TACTICAL_SLOTS = 1;

    private TacticalEquipmentSlotsData() {
    }

    /** Client mirror of the tactical slots. */
    private static List<ItemStack> clientTacticalSlots = newTacticalSlotsList();

    /** A fresh, empty 18-slot list. */
    public static List<ItemStack> newTacticalSlotsList() {
        List<ItemStack> list = new ArrayList<>(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            list.add(ItemStack.EMPTY);
        }
        return list;
    }

    // ------------------------------------------------------------------------
    // Tactical equipment attachment
    // ------------------------------------------------------------------------

    /** The player's 18 tactical slots; on the client, the synced mirror. */
    public static List<ItemStack> get(Player player) {
        if (player.level().isClientSide) {
            return clientTacticalSlots;
        }
        List<ItemStack> list = player.getData(ModAttachments.TACTICAL_EQUIPMENT_SLOTS.get());
        // Resize to 18 if the stored list has a different size.
        if (list.size() == SLOT_COUNT) {
            return list;
        }
        List<ItemStack> migrated = newTacticalSlotsList();
        for (int i = 0; i < Math.min(list.size(), SLOT_COUNT); i++) {
            migrated.set(i, list.get(i));
        }
        player.setData(ModAttachments.TACTICAL_EQUIPMENT_SLOTS.get(), migrated);
        return migrated;
    }

    /** Server-side update of the stored slots. */
    public static void set(ServerPlayer player, List<ItemStack> list) {
        player.setData(ModAttachments.TACTICAL_EQUIPMENT_SLOTS.get(), List.copyOf(list));
    }

    /** Client-side update of the mirrored slots. */
    public static void setClientTacticalSlots(List<ItemStack> list) {
        clientTacticalSlots = List.copyOf(list);
    }

    /**
     * Push the current tactical equipment slots to the owning client.
     * Call after any server mutation.
     */
    public static void sendSync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                new SyncEquipmentPayload(get(player)));
    }

    // ------------------------------------------------------------------------
    // Box resolution helpers (storage-location agnostic)
    // ------------------------------------------------------------------------

    /** Resolves the ammo-box stack at {@code (source, index)}, or {@link ItemStack#EMPTY}. */
    public static ItemStack resolveBox(Player player, int source, int index) {
        if (source == SOURCE_TACTICAL_SLOTS) {
            List<ItemStack> list = get(player);
            return index >= 0 && index < list.size() ? list.get(index) : ItemStack.EMPTY;
        }
        return player.getInventory().getItem(index);
    }

    /**
     * Persists a modified ammo-box stack to its storage location. For tactical slot sources
     * the {@link TacticalEquipmentSlotsData} attachment is written. Main inventory items mutate in
     * place and need no writeback.
     */
    public static void storeBox(ServerPlayer player, int source, int index, ItemStack box) {
        if (source == SOURCE_TACTICAL_SLOTS) {
            List<ItemStack> list = new ArrayList<>(get(player));
            if (index >= 0 && index < list.size()) {
                list.set(index, box);
                set(player, list);
            }
        }
        sendSync(player);
    }

    // ------------------------------------------------------------------------
    // Ammo helpers
    // ------------------------------------------------------------------------

    /** Whether a stack is one of the four loose ammo items (not an ammo box). */
    public static boolean isAmmo(ItemStack stack) {
        return stack.is(Monster_conquest.RIFLE_AMMO.get())
                || stack.is(Monster_conquest.SHOTGUN_SHELL.get())
                || stack.is(Monster_conquest.SNIPER_AMMO.get())
                || stack.is(Monster_conquest.ROCKET_AMMO.get());
    }

    /**
     * The contents of an ammo box as a 27-slot list (empty for non-box stacks). Callers must
     * {@link #writeBoxContents} any modifications back.
     */
    public static List<ItemStack> boxContents(ItemStack box) {
        List<ItemStack> list = new ArrayList<>(27);
        for (int i = 0; i < 27; i++) {
            list.add(ItemStack.EMPTY);
        }
        if (!(box.getItem() instanceof AmmoBoxItem)) {
            return list;
        }
        ItemContainerContents contents = box.get(DataComponents.CONTAINER);
        if (contents == null) {
            return list;
        }
        for (int i = 0; i < Math.min(27, contents.getSlots()); i++) {
            list.set(i, contents.getStackInSlot(i));
        }
        return list;
    }

    /** Write a slot list back onto an ammo-box stack. */
    public static void writeBoxContents(ItemStack box, List<ItemStack> items) {
        if (!(box.getItem() instanceof AmmoBoxItem)) {
            return;
        }
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    /** How much compatible ammo (following {@code type}) is inside one ammo box. */
    public static int countInBox(ItemStack box, GunAmmoType type) {
        int count = 0;
        for (ItemStack s : boxContents(box)) {
            if (type.matches(s)) {
                count += s.getCount();
            }
        }
        return count;
    }

    /** Consume up to {@code want} compatible ammo (following {@code type}) from one ammo box; persists modifications. */
    public static int consumeFromBox(ItemStack box, GunAmmoType type, int want) {
        if (!(box.getItem() instanceof AmmoBoxItem) || want <= 0) {
            return 0;
        }
        List<ItemStack> items = boxContents(box);
        int taken = 0;
        for (ItemStack s : items) {
            if (taken >= want) {
                break;
            }
            if (!type.matches(s)) {
                continue;
            }
            int take = Math.min(want - taken, s.getCount());
            s.shrink(take);
            taken += take;
        }
        if (taken > 0) {
            writeBoxContents(box, items);
        }
        return taken;
    }

    // ------------------------------------------------------------------------
    // Reserve ammo — boxes + loose stacks
    // ------------------------------------------------------------------------

    /** Total reserve ammo (following {@code type}) available to reload from: loose ammo, ammo boxes, a worn ammo backpack. */
    public static int countReserve(Player player, GunAmmoType type) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (type.matches(s)) {
                count += s.getCount();
            }
        }
        for (ItemStack box : get(player)) {
            if (box.getItem() instanceof AmmoBoxItem) {
                count += countInBox(box, type);
            }
        }
        count += BackpackItem.countAmmo(player, type);
        return count;
    }

    /**
     * Consume up to {@code want} reserve ammo (following {@code type}): from the equipped ammo boxes
     * first, then a worn ammo backpack, then loose ammo in the inventory. Returns the amount actually
     * taken.
     */
    public static int consumeReserve(ServerPlayer player, GunAmmoType type, int want) {
        int taken = 0;
        // 1) equipped ammo boxes
        List<ItemStack> equipment = new ArrayList<>(get(player));
        boolean changed = false;
        for (ItemStack box : equipment) {
            if (taken >= want) {
                break;
            }
            if (!(box.getItem() instanceof AmmoBoxItem)) {
                continue;
            }
            int got = consumeFromBox(box, type, want - taken);
            if (got > 0) {
                taken += got;
                changed = true;
            }
        }
        if (changed) {
            set(player, equipment);
        }
        if (changed) {
            sendSync(player);
        }
        // 2) a worn ammo backpack
        if (taken < want) {
            taken += BackpackItem.consumeAmmo(player, type, want - taken);
        }
        // 3) loose ammo items in the inventory
        if (taken < want) {
            for (int i = 0; i < player.getInventory().getContainerSize() && taken < want; i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (type.matches(s)) {
                    int take = Math.min(want - taken, s.getCount());
                    s.shrink(take);
                    taken += take;
                }
            }
        }
        return taken;
    }

}
