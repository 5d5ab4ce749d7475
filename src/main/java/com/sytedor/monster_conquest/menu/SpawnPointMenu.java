/*
 * Backs the spawn point editing screen. The menu holds a one-slot egg container at index 0, the
 * player's main inventory at 1–27 and the hotbar at 28–36, plus 14 synced integers. On the server
 * it works on a SpawnPointBlockEntity: either the placed one, or a temporary copy loaded from a
 * held item's block entity data. Screen actions go through applyAction and egg edits through
 * onEggChanged; in the item entry, both end with flush writing the settings back onto that stack.
 * broadcastChanges refreshes the synced array from the block entity before the base class sends
 * it.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.block.SpawnPointBlock;
import com.sytedor.monster_conquest.block.SpawnPointBlockEntity;
import com.sytedor.monster_conquest.block.SpawnPointGlobal;
import com.sytedor.monster_conquest.block.SpawnPointService;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.path.PathRoutes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 出兵点 GUI：上方单槽放刷兵蛋，下方 9×3 + 快捷栏为玩家物品栏。
 *
 * <p>两种入口：
 * <ul>
 *   <li>{@code (pos)} —— 绑定出兵点方块实体，动作经 {@link SpawnPointService} 直接改写方块实体；</li>
 *   <li>{@code (mode)} —— 绑定主/副手里的物品：服务端把物品上的方块实体数据拷进临时方块实体，
 *       每次改动后写回手中物品；客户端只是空壳。</li>
 * </ul>
 */
public class SpawnPointMenu extends AbstractContainerMenu {

    /** 启动模式：0 方块 / 1 主手 / 2 副手。 */
    public static final int MODE_BLOCK = 0;
    public static final int MODE_MAIN_HAND = 1;
    public static final int MODE_OFF_HAND = 2;

    /** 刷兵蛋槽索引。 */
    public static final int EGG_SLOT = 0;

    private static final int INV_START = 1;
    private static final int INV_END = 37;

    /** 数据槽索引（同步到客户端）。 */
    public static final int DATA_UNIT = 0;           // 兵种索引
    public static final int DATA_FACTION = 1;        // 阵营索引
    public static final int DATA_MOUNTED = 2;        // 1=骑乘 0=步行
    public static final int DATA_TIER = 3;           // 等级
    public static final int DATA_BATCH = 4;          // 每批数量
    public static final int DATA_INTERVAL = 5;       // 间隔秒
    public static final int DATA_MAX_TOTAL = 6;      // 累计上限
    public static final int DATA_MAX_CONCURRENT = 7; // 同时存活上限
    public static final int DATA_SPAWNED = 8;        // 已出兵总数
    public static final int DATA_ALIVE = 9;          // 存活数
    public static final int DATA_STATUS = 10;        // 状态码
    public static final int DATA_ENABLED = 11;       // 本点启用（1=启用）
    public static final int DATA_GLOBAL_DISABLED = 12; // 全局禁用（1=已禁用）
    public static final int DATA_PATH_POINTS = 13;   // 出兵点路径上的点位数
    public static final int DATA_COUNT = 14;

    /** 刷兵蛋槽 GUI 坐标。 */
    public static final int EGG_SLOT_X = 9;
    public static final int EGG_SLOT_Y = 160;

    @Nullable
    private final SpawnPointBlockEntity spawner;
    @Nullable
    private final ItemStack editedItem;
    /** 开菜单玩家的阵营，用于给刷兵蛋补写 FactionId；仅服务端非空。 */
    @Nullable
    private final ResourceLocation configuredFaction;
    private final BlockPos pos;
    /**
     * Holds DATA_COUNT values. The server fills it in broadcastChanges, and on the client the data
     * slot sync overwrites it.
     */
    private final int[] sync = new int[14];

    /** 方块入口。 */
    public SpawnPointMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.SPAWN_POINT.get(), id);
        this.pos = pos;
        this.editedItem = null;
        Level level = playerInv.player.level();
        // The faction is looked up only on the server, so on the client onEggChanged never adds a
        // faction to an egg.
        this.configuredFaction = level.isClientSide() ? null : PlayerFactionRegistry.factionIdOf(playerInv.player);
        SpawnPointBlockEntity be = level.getBlockEntity(pos) instanceof SpawnPointBlockEntity s ? s : null;
        this.spawner = be;
        // If pos has no spawn point block entity, a throwaway one-slot container keeps the slot
        // layout the same on both sides.
        buildSlots(playerInv, be == null ? new SimpleContainer(1)
                : new SpawnPointEggContainer(be, this::onEggChanged));
        if (!level.isClientSide() && be != null) {
            // Registered only on the server and only for a real block entity; removed releases it
            // again.
            be.addEditor();
        }
    }

    /**
     * 手持物品入口。客户端是空壳；服务端把手中物品的方块实体数据拷进临时方块实体，
     * 改动后由 {@link #flush} 写回物品栈。
     */
    public SpawnPointMenu(int id, Inventory playerInv, int handMode) {
        super(ModMenus.SPAWN_POINT.get(), id);
        // There is no real position here, so route clearing and route point counts use
        // BlockPos.ZERO as the key.
        this.pos = BlockPos.ZERO;
        Level level = playerInv.player.level();
        if (level.isClientSide()) {
            this.editedItem = null;
            this.spawner = null;
            this.configuredFaction = null;
            buildSlots(playerInv, new SimpleContainer(1));
            return;
        }
        // Any mode other than MODE_OFF_HAND, including MODE_BLOCK, selects the main hand.
        InteractionHand hand = handMode == MODE_OFF_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = playerInv.player.getItemInHand(hand);
        // This keeps the stack object returned for the hand, so flush edits that object rather
        // than a separate copy.
        this.editedItem = stack;
        this.configuredFaction = PlayerFactionRegistry.factionIdOf(playerInv.player);
        SpawnPointBlockEntity copy = new SpawnPointBlockEntity(BlockPos.ZERO,
                ((SpawnPointBlock) Monster_conquest.SPAWN_POINT.get()).defaultBlockState());
        // An item without block entity data loads its settings from an empty tag.
        copy.loadSettings(stack.getOrDefault(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag());
        this.spawner = copy;
        buildSlots(playerInv, new SpawnPointEggContainer(copy, this::onEggChanged));
    }

    private void buildSlots(Inventory playerInv, Container eggContainer) {
        this.addSlot(new Slot(eggContainer, EGG_SLOT, EGG_SLOT_X, EGG_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return SpawnPointService.isUnitEgg(stack);
            }
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // 玩家物品栏（1–36）：先 9×3 再快捷 1×9，Shift+点击可在此与蛋槽间搬运
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Example: r = 1, c = 2 maps inventory index 20 to x 145, y 224. The hotbar row
                // below uses indices 0–8 at y 264.
                this.addSlot(new Slot(playerInv, c + r * 9 + 9, 109 + c * 18, 206 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            this.addSlot(new Slot(playerInv, c, 109 + c * 18, 206 + 58));
        }

        this.addDataSlots(new ContainerData() {
            @Override
            public int get(int i) {
                return sync[i];
            }

            @Override
            public void set(int i, int v) {
                sync[i] = v;
            }

            @Override
            public int getCount() {
                // This count must equal the sync array length and DATA_COUNT, because data slot
                // indices are used directly as array indices.
                return 14;
            }
        });
    }

    /** 读取 {@link #DATA_SPAWNED} 等同步值。 */
    public int getSync(int index) {
        return sync[index];
    }

    /**
     * 应用动作。清路径动作直接清除本出兵点的路径数据；其余交给 {@link SpawnPointService}，
     * 再回写手中物品（仅物品入口）。
     */
    public void applyAction(int action, int value) {
        // Covers the client shell and a block entry that found no block entity, so actions there
        // do nothing.
        if (spawner == null) return;
        // 10：清除路径
        if (action == 10) {
            // Only a block entity that reports a ServerLevel has route data to clear; otherwise
            // the action is ignored.
            if (spawner.getLevel() instanceof ServerLevel level) {
                PathRoutes.get(level).clear(PathRoutes.spawnerKey(pos));
            }
            // Returns before flush, because clearing the route changes no block entity setting.
            return;
        }
        SpawnPointService.applyAction(spawner, action, value);
        flush();
    }

    /** 把临时方块实体的设置写回手中物品栈（仅物品入口；方块入口直写方块，无需此步）。 */
    private void flush() {
        // A null editedItem marks the block entry or the client, where there is nothing to write
        // back.
        if (editedItem == null || this.spawner == null) return;
        editedItem.set(DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.of(spawner.saveSettings()));
    }

    /**
     * 刷兵蛋槽变化时，为尚无 {@code FactionId} 的士兵刷兵蛋补写开菜单玩家的阵营，再回写物品。
     */
    private void onEggChanged() {
        ItemStack egg = this.getSlot(EGG_SLOT).getItem();
        if (!egg.isEmpty() && configuredFaction != null
                && egg.getItem() instanceof SoldierSpawnEggItem) {
            CompoundTag tag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!tag.contains("FactionId")) {
                // An egg that already carries FactionId is left alone, so it keeps the faction it
                // came with.
                tag.putString("FactionId", configuredFaction.toString());
                egg.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                // Slot.setChanged runs the container write-back again, so the spawner receives the
                // tagged egg. That nested call finds FactionId already present and only flushes,
                // which ends the recursion.
                this.getSlot(EGG_SLOT).setChanged();
            }
        }
        flush();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // 方块入口释放编辑者计数；物品入口不计数
        if (this.spawner != null && editedItem == null) {
            this.spawner.removeEditor();
        }
    }

    @Override
    public void broadcastChanges() {
        if (spawner != null) {
            sync[DATA_UNIT] = spawner.getUnitIndex();
            int fi = SpawnPointService.FACTIONS.indexOf(spawner.getFaction());
            // A faction not found in FACTIONS is sent as index 0.
            sync[DATA_FACTION] = fi < 0 ? 0 : fi;
            sync[DATA_MOUNTED] = spawner.isMounted() ? 1 : 0;
            sync[DATA_TIER] = spawner.getTier();
            sync[DATA_BATCH] = spawner.getBatch();
            sync[DATA_INTERVAL] = spawner.getIntervalSeconds();
            sync[DATA_MAX_TOTAL] = spawner.getMaxTotal();
            sync[DATA_MAX_CONCURRENT] = spawner.getMaxConcurrent();
            sync[DATA_SPAWNED] = spawner.getSpawnedTotal();
            sync[DATA_ALIVE] = spawner.getAliveCount();
            sync[DATA_STATUS] = spawner.getStatus();
            sync[DATA_ENABLED] = spawner.isEnabled() ? 1 : 0;
            sync[DATA_GLOBAL_DISABLED] = SpawnPointGlobal.isDisabled() ? 1 : 0;
            // Route points are counted under the key for pos, which is BlockPos.ZERO in the item
            // entry.
            sync[DATA_PATH_POINTS] = spawner.getLevel() instanceof ServerLevel sl
                    ? PathRoutes.get(sl).pointCount(PathRoutes.spawnerKey(pos)) : 0;
        }
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index == EGG_SLOT) {
            // INV_END is exclusive, so this covers menu slots 1–36. The reverse flag tries the
            // hotbar first.
            if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else {
            // Stacks that are not unit eggs are never shift-moved, not even between the inventory
            // and the hotbar.
            if (!SpawnPointService.isUnitEgg(stack)) return ItemStack.EMPTY;
            // The egg slot's limit of one means a stack of eggs moves only a single egg.
            if (!this.moveItemStackTo(stack, EGG_SLOT, EGG_SLOT + 1, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only creative-mode players can keep the screen open, whichever entry was used.
        if (!player.isCreative()) return false;
        // 物品入口：玩家存活且所编辑的物品未空即有效
        if (editedItem != null) return player.isAlive() && !editedItem.isEmpty();
        // Covers the client item entry and a block entry that found no block entity.
        if (spawner == null) return player.isAlive();
        return player.isAlive()
                && player.level().getBlockState(pos).getBlock() instanceof SpawnPointBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
