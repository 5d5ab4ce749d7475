/*
 * Registers the mod's five menu types. Each has a client-side factory that rebuilds the menu from
 * the extra data the server sent when it opened the menu. A factory must read values in exactly
 * the order and types the server wrote them, or every later read is shifted.
 */
package com.sytedor.monster_conquest.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 菜单类型注册。附加数据由服务端打开菜单时写入，客户端在各菜单工厂中按顺序读取。
 */
public final class ModMenus {

    private ModMenus() {}

    /**
     * Every holder below gets its MenuType from this register, under the monster_conquest
     * namespace.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "monster_conquest");

    /** 弹药箱菜单：读取弹药箱所在来源与索引。 */
    public static final DeferredHolder<MenuType<?>, MenuType<AmmoBoxMenu>> AMMO_BOX =
            MENUS.register("ammo_box",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> new AmmoBoxMenu(id, inv, buf.readVarInt(), buf.readVarInt())));

    /** 战术装备槽（18 槽）菜单：无需附加数据。 */
    public static final DeferredHolder<MenuType<?>, MenuType<TacticalEquipmentSlotsMenu>> TACTICAL_EQUIPMENT_SLOTS =
            MENUS.register("tactical_equipment_slots",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> new TacticalEquipmentSlotsMenu(id, inv)));

    /** 背包菜单：读取背包所在来源与索引。 */
    public static final DeferredHolder<MenuType<?>, MenuType<BackpackMenu>> BACKPACK =
            MENUS.register("backpack",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> new BackpackMenu(id, inv, buf.readVarInt(), buf.readVarInt())));

    /** 兵种菜单：读取一个整数参数。 */
    public static final DeferredHolder<MenuType<?>, MenuType<UnitMenu>> UNIT =
            MENUS.register("unit",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> new UnitMenu(id, inv, buf.readVarInt())));

    /** 出兵点 GUI：先读模式，0 时再读 BlockPos（方块入口），否则为手持物品入口。 */
    public static final DeferredHolder<MenuType<?>, MenuType<SpawnPointMenu>> SPAWN_POINT =
            MENUS.register("spawn_point",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> {
                                // Example: to open on a placed block, the server writes 0 and then
                                // the position. To edit the item in the main hand or off hand, it
                                // writes only 1 or 2. Any nonzero mode is passed on as the hand
                                // mode.
                                int mode = buf.readVarInt();
                                return mode == SpawnPointMenu.MODE_BLOCK
                                        ? new SpawnPointMenu(id, inv, buf.readBlockPos())
                                        : new SpawnPointMenu(id, inv, mode);
                            }));
}
