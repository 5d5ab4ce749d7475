/*
 * Builds the menu for a unit's equipment screen. It has 24 equipment slots backed by the unit,
 * then the player's 36 inventory slots, plus 16 integer data slots that the server fills on each
 * broadcast and the client reads. The server constructor receives the entity. The client
 * constructor looks the entity up by id and, if it is absent, uses an empty 24-slot container.
 * Each equipment slot's placement rule looks the entity up again by id at check time.
 * broadcastChanges writes squad, strategy and effect values into the sync array before the base
 * class sends them.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.entity.ManagedUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class UnitMenu extends AbstractContainerMenu {

    /** 穿戴装备槽数（0~3 盔甲，4 主手，5 副手）。 */
    private static final int GEAR = 6;
    private static final int TACTICAL = 18;
    private static final int EQUIP_END = GEAR + TACTICAL; // = UnitEquipmentContainer.TOTAL = 24
    /**
     * Menu slots 24..59 are the player inventory: the 27 main slots first, then the 9 hotbar
     * slots. quickMoveStack relies on this range.
     */
    private static final int INV_END = EQUIP_END + 36;

    // ---- 数据同步槽（服务端每 tick 写入，客户端通过 addDataSlots 读取） ----
    public static final int DATA_SQUAD = 0;
    public static final int DATA_MOVEMENT = 1;
    public static final int DATA_ATTACK = 2;
    public static final int DATA_FORMATION = 3;
    /** 骑行模式 id。 */
    public static final int DATA_RIDE = 4;
    /** 士兵战略覆盖（hasStrategyOverride）：1=开，0=关。 */
    public static final int DATA_OVERRIDE = 5;
    /** 战略可编辑位：士兵的指挥玩家有命令状态时为 1，客户端据此决定是否绘制战略编辑面板。 */
    public static final int DATA_STRATEGY = 6;
    /** 实体现有状态效果展示：每槽 (effectId+1)<<8 | (amplifier & 0xFF)，0=空。共 4 槽。 */
    public static final int EFFECT_SHOWN = 4;
    public static final int DATA_EFFECTS = 7;
    /** 实体现有状态效果剩余秒数（与 DATA_EFFECTS 一一对应：-1=无限，0~3599=剩余秒）。 */
    public static final int DATA_EFFECT_DURATION = DATA_EFFECTS + EFFECT_SHOWN; // 11
    /** 实体状态效果总数（用于判断是否渲染状态区/滚轮）。 */
    public static final int DATA_EFFECT_TOTAL = DATA_EFFECT_DURATION + EFFECT_SHOWN; // 15
    public static final int DATA_COUNT = DATA_EFFECT_TOTAL + 1; // 16

    @Nullable
    private final ManagedUnit unit;
    /**
     * Kept even when unit is null on the client, so getUnitId and the slot rules still have the
     * entity id.
     */
    private final int unitId;

    /**
     * Backs the data slots: broadcastChanges writes it on the server, and the client's
     * ContainerData.set overwrites it with received values.
     */
    private final int[] sync = new int[DATA_COUNT];

    /** 服务端构造函数（已拿到实体引用）。 */
    public UnitMenu(int id, Inventory playerInv, ManagedUnit unit) {
        super(ModMenus.UNIT.get(), id);
        this.unit = unit;
        this.unitId = unit.asEntity().getId();
        // 确保单位具备默认装备
        unit.ensureDefaultGear();
        // Default gear is ensured before the container is built, so load copies the defaulted
        // items into the slots.
        addSlots(playerInv, new UnitEquipmentContainer(unit));
        addSyncSlots();
    }

    /** 客户端构造函数（仅有实体 ID）。 */
    public UnitMenu(int id, Inventory playerInv, int unitId) {
        super(ModMenus.UNIT.get(), id);
        this.unitId = unitId;
        Entity entity = playerInv.player.level().getEntity(unitId);
        this.unit = entity instanceof ManagedUnit mu ? mu : null;
        // A plain 24-slot container keeps slot indices aligned with the server menu when the
        // entity is not loaded on the client.
        Container equip = unit != null ? new UnitEquipmentContainer(unit) : new SimpleContainer(EQUIP_END);
        addSlots(playerInv, equip);
        addSyncSlots();
    }

    public int getUnitId() {
        return unitId;
    }

    @Nullable
    public ManagedUnit getUnit() {
        return unit;
    }

    /** 服务端同步的战略可编辑位为 1 时为 true，决定是否呈现战略编辑面板。 */
    public boolean canConfigureStrategy() {
        return sync[DATA_STRATEGY] == 1;
    }

    public int getSync(int index) {
        // No bounds check: index must be in 0..DATA_COUNT-1.
        return sync[index];
    }

    private void addSlots(Inventory playerInv, Container equip) {
        Player owner = playerInv.player;

        // 0~5：穿戴装备槽（0~3 盔甲，4 主手，5 副手）
        for (int i = 0; i < GEAR; i++) {
            final int index = i;
            final EquipmentSlot target = ManagedUnit.gearSlot(i);
            int[] pos = gearSlotPos(i);
            // The order of checks matters: a soldier refusing manual equipment rejects everything
            // first. Indices 0..3 then go to the armor check, 4 uses the main-hand rule and 5 the
            // off-hand rule.
            addSlot(new Slot(equip, index, pos[0], pos[1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // 不接受手动装备的士兵拒绝一切放入
                    net.minecraft.world.entity.Entity bound = owner.level().getEntity(unitId);
                    if (bound instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s
                            && !s.acceptsManualEquipment()) {
                        return false;
                    }
                    if (index <= 3) {
                        // 盔甲槽交由 UnitGearRules 按目标槽位校验
                        return com.sytedor.monster_conquest.util.UnitGearRules.fitsArmorSlot(owner, stack, target);
                    }
                    // 主/副手按兵种规则判定
                    if (bound instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
                        return index == 4
                                ? com.sytedor.monster_conquest.util.UnitGearRules.mayPlaceMainHand(s, stack)
                                : com.sytedor.monster_conquest.util.UnitGearRules.mayPlaceOffHand(s, stack);
                    }
                    if (bound instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
                        return index == 4
                                ? com.sytedor.monster_conquest.util.UnitGearRules.mayPlaceMainHand(c, stack)
                                : com.sytedor.monster_conquest.util.UnitGearRules.mayPlaceOffHand(c, stack);
                    }
                    // Reached when the entity is missing or is neither soldier nor commander; any
                    // hand item is then accepted.
                    return true;
                }
            });
        }
        // 战术挂载槽：6 列 × 3 行
        for (int i = 0; i < TACTICAL; i++) {
            final int index = GEAR + i;
            int[] pos = tacticalSlotPos(i);
            addSlot(new Slot(equip, index, pos[0], pos[1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    net.minecraft.world.entity.Entity bound = owner.level().getEntity(unitId);
                    if (bound instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s
                            && !s.acceptsManualEquipment()) {
                        return false;
                    }
                    // 仅接受暖衣/防弹背心。
                    if (!stack.is(com.sytedor.monster_conquest.Monster_conquest.WARM_CLOTHES.get())
                            && !stack.is(com.sytedor.monster_conquest.Monster_conquest.BULLETPROOF_VEST.get())) {
                        return false;
                    }
                    // 同类唯一：其他挂载槽已有同种物品则拒绝放入。
                    for (int s = GEAR; s < EQUIP_END; s++) {
                        if (s == index) continue;
                        net.minecraft.world.item.ItemStack other = equip.getItem(s);
                        if (!other.isEmpty() && other.is(stack.getItem())) return false;
                    }
                    return true;
                }
            });
        }

        // 玩家背包：27 格主背包（第 9~35 槽），热栏单独一行在其下方
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory index col + row*9 + 9 covers 9..35 row by row. For example, row 1, col
                // 2 is index 20 at x 227, y 167.
                addSlot(new Slot(playerInv, col + row * 9 + 9, 191 + col * 18, 149 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0..8 form one row at y 211, below the main inventory.
            addSlot(new Slot(playerInv, col, 191 + col * 18, 211));
        }
    }

    /** 穿戴装备槽坐标：6 槽在界面顶部横排。 */
    private static int[] gearSlotPos(int index) {
        // Slots are 26 pixels apart, so index 5 sits at x 321.
        return new int[]{191 + index * 26, 25};
    }

    /** 战术挂载槽坐标：6 列 × 3 行紧凑挂列，位于穿戴槽下方。 */
    private static int[] tacticalSlotPos(int index) {
        // For example, index 13 gives col 1 and row 2, which is x 211, y 113.
        int col = index % 6;
        int row = index / 6;
        return new int[]{191 + col * 20, 73 + row * 20};
    }

    private void addSyncSlots() {
        // Registering the array as data slots lets the base menu send each changed entry to the
        // client during broadcastChanges.
        addDataSlots(new ContainerData() {
            @Override
            public int get(int index) {
                return sync[index];
            }

            @Override
            public void set(int index, int value) {
                sync[index] = value;
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        });
    }

    @Override
    public void broadcastChanges() {
        // The strategy flag is cleared on each broadcast and set again only when the commanding
        // player's command state exists. Squad, movement, attack, formation, ride and override
        // otherwise keep their last values.
        sync[DATA_STRATEGY] = 0;
        if (unit instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s && s.level() instanceof net.minecraft.server.level.ServerLevel) {
            sync[DATA_SQUAD] = s.getSquadId();
            if (s.getCommanderPlayer() instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.sytedor.monster_conquest.player.PlayerCommandState st =
                        com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(sp.getUUID());
                if (st != null) {
                    // 取该士兵所受命令当前实际生效的状态
                    com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss =
                            com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(s, st);
                    sync[DATA_MOVEMENT] = ss.getMovement().getId();
                    sync[DATA_ATTACK] = ss.getAttack().getId();
                    sync[DATA_FORMATION] = ss.getFormation().getId();
                    sync[DATA_RIDE] = ss.getRideMode().getId();
                    sync[DATA_OVERRIDE] = s.hasStrategyOverride() ? 1 : 0;
                    sync[DATA_STRATEGY] = 1;
                }
            }
        }
        // 实体现有状态效果 + 剩余时长（仅服务端填充，客户端显示）
        if (unit != null && !unit.asEntity().level().isClientSide) {
            syncEffects();
        }
        // Runs last so the values just written are the ones compared and sent.
        super.broadcastChanges();
    }

    /** 把实体身上最多 EFFECT_SHOWN 个状态效果（id+等级）塞进 DATA_EFFECTS，剩余秒数塞进 DATA_EFFECT_DURATION 同步到客户端展示。 */
    private void syncEffects() {
        int shown = 0;
        int total = 0;
        if (unit != null) {
            var effects = unit.asEntity().getActiveEffects();
            // total counts every active effect, including those beyond the four shown and any
            // skipped for a negative id, so the client can tell that more exist.
            total = effects.size();
            for (MobEffectInstance eff : effects) {
                if (shown >= EFFECT_SHOWN) break;
                int effId = BuiltInRegistries.MOB_EFFECT.getId(eff.getEffect().value());
                // A skipped effect uses no display slot, so a later effect can still fill it.
                if (effId < 0) continue;
                // 等级取 amplifier 低 8 位（I=0, II=1, III=2...）
                sync[DATA_EFFECTS + shown] = ((effId + 1) << 8) | (eff.getAmplifier() & 0xFF);
                // Ticks are divided by 20 to get seconds and capped at 3599. For example, 2500
                // ticks gives 125.
                sync[DATA_EFFECT_DURATION + shown] = eff.isInfiniteDuration() ? -1 : Math.min(3599, eff.getDuration() / 20);
                shown++;
            }
        }
        // Clearing the unused slots stops effects that have ended from staying on screen.
        for (int i = shown; i < EFFECT_SHOWN; i++) {
            sync[DATA_EFFECTS + i] = 0;
            sync[DATA_EFFECT_DURATION + i] = 0;
        }
        sync[DATA_EFFECT_TOTAL] = total;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy is taken before moving. Returning EMPTY when nothing moved tells the caller to
        // stop repeating the shift-click.
        ItemStack result = stack.copy();
        // Equipment items move into slots 24..59, filling from the end, so the hotbar is tried
        // first. Inventory items try equipment slots 0..23 in order, with each slot's mayPlace
        // deciding.
        if (index < EQUIP_END) {
            if (!this.moveItemStackTo(stack, EQUIP_END, INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, EQUIP_END, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied slot is set to EMPTY; otherwise setChanged lets the equipment container write
        // the new count back to the unit.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client with no entity found, only the player's being alive keeps the menu open.
        if (unit == null) {
            return player.isAlive();
        }
        return player.isAlive() && unit.asEntity().isAlive()
                && player.distanceToSqr(unit.asEntity()) <= 8.0 * 8.0;
    }
}
