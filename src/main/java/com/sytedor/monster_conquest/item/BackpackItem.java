/*
 * Defines the backpack item, a 72-slot (8 × 9) container kept in the vanilla CONTAINER data
 * component, plus static helpers that other code uses to read, write and draw from the backpacks a
 * player carries. slotAccepts decides what may enter a slot, contents gives a fixed 72-entry view
 * of the stored stacks, and writeContents saves a list back. carried gathers backpacks from the
 * tactical slots first and then from the main inventory, and the count and consume helpers walk
 * them in that order. After any removal, the consume methods call syncAfterChange so the edits are
 * stored and sent to the client.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.gun.GunAmmoType;
import com.sytedor.monster_conquest.menu.BackpackMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * 双肩背包：72 格，手持右键打开 GUI。
 * 自身不能塞进其它容器物品，能放进背包的物品见 {@link #slotAccepts}。
 */
public class BackpackItem extends Item {

    public static final int SLOTS = 72;
    public static final int ROWS = 8;
    public static final int COLS = 9;

    public BackpackItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel && player instanceof ServerPlayer serverPlayer) {
            // The main hand maps to the selected hotbar index and the offhand to inventory index
            // 40, so BackpackMenu can find the open backpack by its slot.
            int slotIndex = hand == InteractionHand.MAIN_HAND ? serverPlayer.getInventory().selected : 40;
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (containerId, inventory, p) -> new BackpackMenu(containerId, inventory, 0, slotIndex),
                            Component.translatable("item.monster_conquest.backpack")),
                    buf -> {
                        // These are the same two values, in the same order, as the server-side
                        // constructor arguments, so the client's menu matches the server's.
                        buf.writeVarInt(0);
                        buf.writeVarInt(slotIndex);
                    });
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.monster_conquest.backpack.hint")
                .withStyle(ChatFormatting.GRAY));
        // 已占用的格数（不按堆叠数算）。
        tooltip.add(Component.translatable("item.monster_conquest.backpack.stored",
                        usedSlots(stack), SLOTS)
                .withStyle(ChatFormatting.GOLD));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    // 背包自身不能塞进别的容器物品。
    public boolean canFitInsideContainerItems(ItemStack stack) {
        // This always returns false, and the no-argument overload below gives the same answer, so
        // the backpack reports in both forms that it cannot be nested inside container items.
        return false;
    }

    public boolean canFitInsideContainerItems() {
        return false;
    }

    // ── 判定某物品能否放进背包格 ────────────────────────
    // 背包自己不能放进背包（先判，以免被下面的容器放行规则放过去）。
    // 能进：潜影盒、收纳袋、弹药盒，以及不带容器数据的普通物品。
    public static boolean slotAccepts(ItemStack stack) {
        // An empty stack is accepted so that a slot can always be cleared.
        if (stack.isEmpty()) {
            return true;
        }
        // Without this check, a backpack that has never held anything, and so has no CONTAINER
        // component, would pass the final rule as an ordinary item.
        if (stack.getItem() instanceof BackpackItem) {
            return false;
        }
        // Shulker boxes and bundles are let in even though they carry container data.
        boolean vanillaContainer = isShulkerBox(stack) || stack.is(Items.BUNDLE);
        if (vanillaContainer) {
            return true;
        }
        // 弹药盒虽带容器数据，也放行。
        if (stack.getItem() instanceof AmmoBoxItem) {
            return true;
        }
        // 其它带容器数据（CONTAINER/BUNDLE_CONTENTS）的物品一律不进背包。
        return !stack.has(DataComponents.CONTAINER) && !stack.has(DataComponents.BUNDLE_CONTENTS);
    }

    public static boolean isShulkerBox(ItemStack stack) {
        // The check matches any block item whose block is a ShulkerBoxBlock, which includes the
        // dyed variants.
        return stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    // ── 容器数据读写 ───────────────────────────────────────────
    public static List<ItemStack> rawContents(ItemStack backpack) {
        List<ItemStack> list = new ArrayList<>();
        // A stack that is not a backpack yields an empty list, and its container data is never
        // read.
        if (!(backpack.getItem() instanceof BackpackItem)) {
            return list;
        }
        ItemContainerContents contents = backpack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return list;
        }
        // Stored slots are returned as they are, so the length follows the saved component and may
        // differ from SLOTS.
        for (int i = 0; i < contents.getSlots(); i++) {
            list.add(contents.getStackInSlot(i));
        }
        return list;
    }

    /** 背包内容，固定长度 SLOTS，空格为 EMPTY，便于按格索引。 */
    public static List<ItemStack> contents(ItemStack backpack) {
        // Pre-filling with EMPTY and then overlaying the stored stacks pads a short list and cuts
        // a long one at 72; for example, 5 stored stacks give 5 entries followed by 67 EMPTY.
        List<ItemStack> list = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            list.add(ItemStack.EMPTY);
        }
        List<ItemStack> stored = rawContents(backpack);
        for (int i = 0; i < Math.min(SLOTS, stored.size()); i++) {
            list.set(i, stored.get(i));
        }
        return list;
    }

    /** 整批写入背包内容。 */
    public static void writeContents(ItemStack backpack, List<ItemStack> items) {
        if (!(backpack.getItem() instanceof BackpackItem)) {
            return;
        }
        // This replaces the whole CONTAINER component, so callers pass the full slot list, as the
        // consume methods do with the list they got from contents.
        backpack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    // ── 统计/操作 ────
    public static int usedSlots(ItemStack backpack) {
        int n = 0;
        // This counts occupied slots, not items, and looks only at the first 72 slots.
        for (ItemStack s : contents(backpack)) {
            if (!s.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * 玩家携带的所有背包：先查战术栏里的背包，再查主背包。
     * 只查这两处，不深入背包内部。
     */
    public static List<ItemStack> carried(Player player) {
        List<ItemStack> out = new ArrayList<>();
        // Tactical slots come first, so the count and consume helpers draw from a backpack there
        // before one in the main inventory.
        for (ItemStack s : TacticalEquipmentSlotsData.get(player)) {
            if (s.getItem() instanceof BackpackItem) {
                out.add(s);
            }
        }
        Inventory inv = player.getInventory();
        // Every index of the player inventory is walked; backpacks nested inside other containers
        // are not found.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof BackpackItem) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * 改了携带背包里的物品之后调用：重写并同步战术栏数据，并标记主背包已改动。
     */
    public static void syncAfterChange(ServerPlayer player) {
        // Re-storing the current tactical list before sendSync sends edits to backpacks held there
        // through the same set-and-sync path as any other tactical change.
        TacticalEquipmentSlotsData.set(player, TacticalEquipmentSlotsData.get(player));
        TacticalEquipmentSlotsData.sendSync(player);
        player.getInventory().setChanged();   // 主背包里的背包改动也要标记，才会被保存
    }

    /** 玩家所有携带背包里某物品的总数。 */
    public static int countItem(Player player, Item item) {
        int n = 0;
        for (ItemStack backpack : carried(player)) {
            for (ItemStack s : contents(backpack)) {
                if (!s.isEmpty() && s.is(item)) {
                    n += s.getCount();
                }
            }
        }
        return n;
    }

    /** 从玩家携带的背包里最多扣除 {@code want} 个某物品，返回实际扣除的数量。 */
    public static int consumeItem(ServerPlayer player, Item item, int want) {
        // Example: want 10, the first backpack holds 4 of the item and the second holds 20, so 4
        // are taken from the first, 6 from the second, and 10 is returned; a want of 0 or less
        // breaks at once and returns 0 without syncing.
        int left = want;
        for (ItemStack backpack : carried(player)) {
            if (left <= 0) {
                break;
            }
            List<ItemStack> list = contents(backpack);
            boolean changed = false;
            for (ItemStack s : list) {
                if (left <= 0) {
                    break;
                }
                if (!s.isEmpty() && s.is(item)) {
                    int take = Math.min(left, s.getCount());
                    // The shrunk stack lives in list, which writeContents then saves as the
                    // backpack's new contents.
                    s.shrink(take);
                    left -= take;
                    changed = true;
                }
            }
            // Backpacks that lost nothing are not rewritten.
            if (changed) {
                writeContents(backpack, list);
            }
        }
        // The sync runs once, and only when at least one item was removed.
        if (left < want) {
            syncAfterChange(player);
        }
        return want - left;
    }

    /**
     * 玩家携带背包里某种弹药的总数：直接放在背包里的弹药，加上背包里弹药盒内的弹药。
     */
    public static int countAmmo(Player player, GunAmmoType type) {
        int n = 0;
        for (ItemStack backpack : carried(player)) {
            for (ItemStack s : contents(backpack)) {
                // A loose ammo stack counts by its size, while an ammo box counts only the rounds
                // inside it that match type.
                if (type.matches(s)) {
                    n += s.getCount();
                } else if (s.getItem() instanceof AmmoBoxItem) {
                    n += TacticalEquipmentSlotsData.countInBox(s, type);
                }
            }
        }
        return n;
    }

    /** 从携带背包里扣出最多 {@code want} 发弹药：先扣直放的，再扣弹药盒内的；返回实际扣除数。 */
    public static int consumeAmmo(ServerPlayer player, GunAmmoType type, int want) {
        // Each backpack is drained of loose ammo first and then of its ammo boxes before the next
        // backpack is visited, so loose ammo in a later backpack is used after the boxes in an
        // earlier one.
        int left = want;
        for (ItemStack backpack : carried(player)) {
            if (left <= 0) {
                break;
            }
            List<ItemStack> list = contents(backpack);
            boolean changed = false;
            for (ItemStack s : list) {
                if (left <= 0) {
                    break;
                }
                if (!s.isEmpty() && type.matches(s)) {
                    int take = Math.min(left, s.getCount());
                    s.shrink(take);
                    left -= take;
                    changed = true;
                }
            }
            for (ItemStack s : list) {
                if (left <= 0) {
                    break;
                }
                if (!(s.getItem() instanceof AmmoBoxItem)) {
                    continue;
                }
                // consumeFromBox returns how many rounds it took from the box stack s; a positive
                // result marks the list as changed so the edited box is saved with the backpack.
                int got = TacticalEquipmentSlotsData.consumeFromBox(s, type, left);
                if (got > 0) {
                    left -= got;
                    changed = true;
                }
            }
            if (changed) {
                writeContents(backpack, list);
            }
        }
        if (left < want) {
            syncAfterChange(player);
        }
        return want - left;
    }
}
