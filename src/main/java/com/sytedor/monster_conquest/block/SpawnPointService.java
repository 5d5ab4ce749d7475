/*
 * Turns a spawn point's settings into spawned mobs and maps GUI choices onto that configuration.
 * applyAction writes a chosen table index or number into the block entity, and trySpawn is the
 * per-round entry that checks limits, calls spawnOne per unit and records UUIDs in the spawner's
 * tracked set. spawnOne builds each unit either from the inserted egg or from the configuration,
 * places it in front of the block, mounts it and binds it to the spawner's route in PathRoutes.
 * countAlive prunes the tracked set and keeps those route bindings in step with which units still
 * live.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.item.CommanderSpawnEggItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.path.PathRoutes;
import com.sytedor.monster_conquest.world.ArmySpawnUtil;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * 造兵点的可选项表 + 生成逻辑（纯逻辑工具类，无状态）。
 *
 * <p>单位、国家、等级都按各表的下标选取。
 */
public final class SpawnPointService {

    /**
     * No instances; every member is static.
     */
    private SpawnPointService() {}

    // ══════════════════ 可选项表 ══════════════════

    /** 首领与巡逻队长，各按 FACTIONS 的国家顺序排列。 */
    public static final List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> COMMANDERS =
            List.of(
                    ModEntities.UNDEAD_COMMANDER,
                    ModEntities.VILLAGER_COMMANDER,
                    ModEntities.ILLAGER_COMMANDER,
                    ModEntities.NETHER_COMMANDER,
                    ModEntities.END_COMMANDER,
                    ModEntities.MONSTER_COMMANDER,
                    ModEntities.NEUTRAL_COMMANDER,
                    ModEntities.UNDEAD_PATROL_CAPTAIN,
                    ModEntities.VILLAGER_PATROL_CAPTAIN,
                    ModEntities.ILLAGER_PATROL_CAPTAIN,
                    ModEntities.NETHER_PATROL_CAPTAIN,
                    ModEntities.END_PATROL_CAPTAIN,
                    ModEntities.MONSTER_PATROL_CAPTAIN,
                    ModEntities.NEUTRAL_PATROL_CAPTAIN);

    /** 兵种 → 实体；飞行单位（{@link #isFlyingIndex}）排在最后。 */
    public static final List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> SOLDIERS =
            List.of(
                    ModEntities.ZOMBIE_SOLDIER, ModEntities.HUSK_SOLDIER,
                    ModEntities.DROWNED_SOLDIER, ModEntities.ZOMBIE_VILLAGER_SOLDIER,
                    ModEntities.SKELETON_SOLDIER, ModEntities.STRAY_SOLDIER,
                    ModEntities.BOGGED_SOLDIER, ModEntities.WITHER_SKELETON_SOLDIER,
                    ModEntities.WITCH_SOLDIER,
                    ModEntities.RIFLE_GUNNER_SOLDIER, ModEntities.SHOTGUN_GUNNER_SOLDIER,
                    ModEntities.ROCKET_GUNNER_SOLDIER, ModEntities.SNIPER_GUNNER_SOLDIER,
                    ModEntities.VINDICATOR_SOLDIER, ModEntities.EVOKER_SOLDIER,
                    ModEntities.VILLAGER_MACE_SOLDIER, ModEntities.VILLAGER_ARCHER_SOLDIER,
                    ModEntities.VILLAGER_PRIEST_SOLDIER,
                    ModEntities.PIGLIN_SHIELD_SOLDIER,
                    ModEntities.VEX_FLYING, ModEntities.ALLAY_FLYING);

    /** 单位列表 = 首领 + 兵种。 */
    public static final List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> UNITS =
            Stream.concat(COMMANDERS.stream(), SOLDIERS.stream()).toList();

    /** 可选国家；首领按下标对应国家（见 {@link #fixedFactionOf}）。 */
    public static final List<ResourceLocation> FACTIONS = List.of(
            FactionIds.UNDEAD, FactionIds.VILLAGER, FactionIds.ILLAGER,
            FactionIds.NETHER, FactionIds.END, FactionIds.MONSTER, FactionIds.NEUTRAL);

    // ── applyAction 的字段编号 ──
    public static final int ACTION_UNIT = 0;
    /**
     * Action codes are the wire values the client sends, so renumbering them breaks existing
     * clients.
     */
    public static final int ACTION_FACTION = 1;
    public static final int ACTION_MOUNTED = 2;
    public static final int ACTION_TIER = 3;
    public static final int ACTION_BATCH = 4;
    public static final int ACTION_INTERVAL = 5;
    public static final int ACTION_MAX_TOTAL = 6;
    public static final int ACTION_MAX_CONCURRENT = 7;
    /** 按钮：重置已造总数（option 忽略）。 */
    public static final int ACTION_RESET_COUNT = 8;
    /** 开关按钮（option 非 0 = 开）。 */
    public static final int ACTION_ENABLED = 9;
    /** 清空路径路线。 */
    public static final int ACTION_CLEAR_PATH = 10;

    /** 服务端落实一个字段修改（option 为对应表的下标或数值）。 */
    public static void applyAction(SpawnPointBlockEntity spawner, int action, int option) {
        // Any code not matched below is ignored, and out-of-range table indices are dropped,
        // leaving the spawner unchanged.
        switch (action) {
            case ACTION_UNIT -> {
                // 放了蛋时兵种由蛋决定，改单位不生效。
                if (spawner.getEgg().isEmpty() && unitAt(option) != null) spawner.setUnitIndex(option);
            }
            // Indexes FACTIONS directly; with seven factions, option 3 selects NETHER and option 7
            // is ignored.
            case ACTION_FACTION -> {
                if (option >= 0 && option < FACTIONS.size()) spawner.setFaction(FACTIONS.get(option));
            }
            // Any nonzero option means on, so 1 and -1 both turn mounting on.
            case ACTION_MOUNTED -> spawner.setMounted(option != 0);
            case ACTION_TIER -> {
                if (tierAt(option) != null) spawner.setTier(option);
            }
            // Numeric options are passed on to the block entity unchecked here.
            case ACTION_BATCH -> spawner.setBatch(option);
            case ACTION_INTERVAL -> spawner.setIntervalSeconds(option);
            case ACTION_MAX_TOTAL -> spawner.setMaxTotal(option);
            case ACTION_MAX_CONCURRENT -> spawner.setMaxConcurrent(option);
            case ACTION_RESET_COUNT -> spawner.resetSpawnedTotal();
            case ACTION_ENABLED -> spawner.setEnabled(option != 0);
            default -> {
            }
        }
    }

    // ══════════════════ 表查询 ══════════════════

    @Nullable
    public static DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> unitAt(int unitIndex) {
        // UNITS holds 14 commanders followed by 21 soldiers, so valid indices are 0 to 34 and
        // index 14 is the zombie soldier.
        return unitIndex >= 0 && unitIndex < UNITS.size() ? UNITS.get(unitIndex) : null;
    }

    /** 该单位下标是首领（含巡逻队长）？ */
    public static boolean isCommanderIndex(int unitIndex) {
        // Commander indices are exactly the first COMMANDERS.size() slots of UNITS, which is why
        // commanders are listed before soldiers.
        return unitIndex >= 0 && unitIndex < COMMANDERS.size();
    }

    /** 首领对应的固定国家；非首领返回 null。 */
    @Nullable
    public static ResourceLocation fixedFactionOf(int unitIndex) {
        // Example: index 9 is the illager patrol captain, and 9 % 7 = 2 selects ILLAGER; this
        // depends on both halves of COMMANDERS following FACTIONS order.
        if (!isCommanderIndex(unitIndex)) return null;
        // 首领与巡逻队长各按 FACTIONS 顺序排列，取模即对应国家
        return FACTIONS.get(unitIndex % FACTIONS.size());
    }

    /** 等级下标 → 等级；越界返回 null。 */
    @Nullable
    public static EquipmentTier tierAt(int tierIndex) {
        // Index follows the declaration order of EquipmentTier, so reordering that enum changes
        // saved tier choices.
        EquipmentTier[] all = EquipmentTier.values();
        return tierIndex >= 0 && tierIndex < all.length ? all[tierIndex] : null;
    }

    /** 该单位下标的等级固定、不可选？ */
    public static boolean isFixedTierIndex(int unitIndex) {
        // Null for an out-of-range index, so such an index counts as not fixed.
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> unit = unitAt(unitIndex);
        return unit == ModEntities.VEX_FLYING || unit == ModEntities.ALLAY_FLYING;
    }

    /** 该单位下标是飞行单位？ */
    public static boolean isFlyingIndex(int unitIndex) {
        // The vex and allay sit at unit indices 33 and 34.
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> unit = unitAt(unitIndex);
        return unit == ModEntities.VEX_FLYING || unit == ModEntities.ALLAY_FLYING;
    }

    // ══════════════════ 生成 ══════════════════

    /** 该物品是否为士兵蛋或首领蛋。 */
    public static boolean isUnitEgg(ItemStack stack) {
        return stack.getItem() instanceof SoldierSpawnEggItem
                || stack.getItem() instanceof CommanderSpawnEggItem;
    }

    /**
     * 一轮生成。非挂起 && 启用 && 未在编辑 && 有生成来源与间隔 && 未达上限 → 造至多 batch 只。
     * 总量上限与同时存活上限为 -1 时表示无限。
     */
    public static void trySpawn(ServerLevel level, BlockPos pos, BlockState state, SpawnPointBlockEntity spawner) {
        // Read once so the whole round uses one value of the global switch.
        boolean globalDisabled = SpawnPointGlobal.isDisabled();
        if (!spawner.isEnabled() || globalDisabled) return;

        // Spawning is frozen while someone is editing, so a half-changed configuration never
        // produces units.
        if (spawner.isBeingEdited()) return; // 编辑中冻结生成

        // 没有生成来源或生成间隔时不生成
        if (!spawner.hasSpawnSource() || !spawner.hasSpawnTiming()) return;

        // 生成前刷新存活数
        int alive = countAlive(level, spawner);
        // Counting before the limit checks also prunes dead units, so the concurrent cap below
        // compares against the current number of living units.
        spawner.setAliveCount(alive);

        // 剩余总量 = 总量上限 - 已造总数；-1 = 无限
        int budget = Integer.MAX_VALUE;
        // Example: maxTotal 10 with 7 already spawned leaves a budget of 3; maxTotal -1 keeps the
        // budget at Integer.MAX_VALUE.
        if (spawner.getMaxTotal() != -1) budget = spawner.getMaxTotal() - spawner.getSpawnedTotal();
        if (budget <= 0) return;

        // 同时存活上限：存活达上限不生成；剩余额度收紧本轮批量
        if (spawner.getMaxConcurrent() != -1) {
            // Continuing the example, maxConcurrent 5 with 4 alive gives min(3, 1) = 1; if alive
            // already exceeds the cap the result is negative and the check below stops the round.
            budget = Math.min(budget, spawner.getMaxConcurrent() - alive);
        }
        if (budget <= 0) return;

        // With batch 4 and budget 1 only one unit is spawned this round.
        int toSpawn = Math.min(spawner.getBatch(), budget);
        // Units face the same way as the block, and that yaw is applied after placement.
        Direction facing = state.getValue(SpawnPointBlock.FACING);
        float yaw = facing.toYRot();

        int spawnedNow = 0;
        for (int i = 0; i < toSpawn; i++) {
            Mob unit = spawnOne(level, pos, facing, yaw, spawner);
            // A failed spawn, usually no free spot, ends the round early rather than retrying, and
            // only the units actually made are counted.
            if (unit == null) break;
            // 记录生成的单位，用于统计存活数
            spawner.getTracked().add(unit.getUUID());
            spawnedNow++;
        }
        // addSpawned runs only with the real count, so failures never consume the total budget.
        if (spawnedNow > 0) {
            spawner.addSpawned(spawnedNow);
            // 生成后重新统计存活数，本轮新兵立刻计入
            spawner.setAliveCount(countAlive(level, spawner));
        }
    }

    /**
     * 统计 tracked 中仍存活的单位。已找不到的 UUID 移出 tracked；已死亡或移除的同时解除路由绑定；
     * 存活的重新绑定到本造兵点。
     */
    public static int countAlive(ServerLevel level, SpawnPointBlockEntity spawner) {
        // Route bindings live in PathRoutes for the level, separate from the spawner's tracked
        // set.
        PathRoutes routes = PathRoutes.get(level);
        int alive = 0;
        // An explicit iterator is used so entries can be removed while walking the set.
        Iterator<UUID> it = spawner.getTracked().iterator();
        while (it.hasNext()) {
            UUID u = it.next();
            // Looks the UUID up among the level's loaded entities.
            Entity e = level.getEntities().get(u);
            // An entity that cannot be found is dropped from tracking without touching its route
            // binding.
            if (e == null) {
                it.remove(); // 找不到该实体，移出列表
                continue;
            }
            // Dead or removed units lose their route binding and stop counting toward the
            // concurrent cap.
            if (e.isRemoved() || !e.isAlive()) {
                routes.unbindSpawnerUnit(u);
                it.remove();
                continue;
            }
            // 活着 → 保持与本造兵点的绑定
            routes.bindSpawnerUnit(u, spawner.getBlockPos());
            // Every surviving unit is rebound on each count, so its binding to this spawner's
            // position stays present.
            alive++;
        }
        return alive;
    }

    /** 造一只单位并放到造兵点前方，设好乘骑与路由，返回该单位；失败返回 null。 */
    @Nullable
    private static Mob spawnOne(ServerLevel level, BlockPos pos, Direction facing, float yaw,
            SpawnPointBlockEntity spawner) {
        // 有蛋用蛋（自带兵种/乘骑/国家），否则用造兵点配置的兵种。
        ItemStack egg = spawner.getEgg();
        // The custom data is copied so reading it never changes the egg stack; with no egg the tag
        // is empty.
        CompoundTag eggTag = egg.isEmpty() ? new CompoundTag()
                : egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Mount intent comes from the egg's Cavalry flag, false when absent, or from the spawner's
        // mounted setting when there is no egg.
        boolean cavalry;
        Mob unit;
        if (!egg.isEmpty()) {
            cavalry = eggTag.getBoolean("Cavalry");
            unit = createFromEgg(level, spawner, egg, eggTag);
        } else {
            cavalry = spawner.isMounted();
            unit = createFromConfig(level, spawner);
        }
        // Null means the configured unit or egg could not produce a mob.
        if (unit == null) return null;

        // 找个落点：面前那格 → 上 → 下 → 上二格 → 方块上方两格；都不行就在附近找安全位。
        Vec3 spot = findSpawnSpot(level, pos, facing, unit);
        // The unit was never added to the level, so discarding it here leaves nothing behind.
        if (spot == null) {
            unit.discard();
            return null;
        }
        // findSpawnSpot moved the unit with yaw 0, so it is moved again to apply the block's
        // facing.
        unit.moveTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        level.addFreshEntity(unit);
        // 加入世界后再处理乘骑
        applyMount(unit, cavalry);
        // 绑定到本造兵点的路由并刷新
        PathRoutes routes = PathRoutes.get(level);
        // Binding uses the spawner's position, the same key that countAlive rebinds with later.
        routes.bindSpawnerUnit(unit.getUUID(), pos);
        routes.refreshSpawnerRoute(unit);
        return unit;
    }

    /** 按造兵点配置创建：兵种、乘骑、等级、国家。 */
    @Nullable
    private static Mob createFromConfig(ServerLevel level, SpawnPointBlockEntity spawner) {
        // A stale or out-of-range unit index yields no unit.
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> unitHolder = unitAt(spawner.getUnitIndex());
        if (unitHolder == null) return null;
        // The cast to Object lets the pattern test compile; it also fails when create returns
        // null.
        if (!((Object) unitHolder.get().create(level) instanceof Mob unit)) return null;

        // Only soldiers take type, tier and the spawner's faction; commanders keep their own
        // faction and get no tier here.
        if (unit instanceof AbstractArmySoldier soldier) {
            // 勾选乘骑时切到对应的骑兵类型
            SoldierType base = soldier.getDefaultSoldierType();
            // Once mounted, the soldier is already a cavalry type, which applyMount later detects
            // so it does not toggle it back to infantry.
            soldier.setSoldierType(spawner.isMounted() ? base.toggleMounted() : base);
            // 等级：固定等级的兵用 TIER_0；其余按配置，无效时也回退 TIER_0。
            EquipmentTier tier = soldier.hasFixedTier() ? EquipmentTier.TIER_0
                    : tierAt(spawner.getTier());
            // Also covers a stored tier index outside the EquipmentTier range.
            if (tier == null) tier = EquipmentTier.TIER_0;
            soldier.setTier(tier);
            soldier.applyEquipment(tier); // 直接穿上该等级的装备
            // Health is reset after the equipment is applied so the unit starts at its full
            // maximum.
            soldier.setHealth(soldier.getMaxHealth());
            soldier.setFactionId(spawner.getFaction());
        } else if (unit instanceof AbstractArmyCommander commander) {
            // 首领：国家固定用首领自己的默认国家。
            commander.setFactionId(commander.getDefaultFactionId());
        }
        // A mob that is neither soldier nor commander is returned unconfigured.
        return unit;
    }

    /** 按蛋创建单位。国家优先用蛋里的 FactionId，否则士兵用造兵点的国家、首领用蛋的默认国家。 */
    @Nullable
    private static Mob createFromEgg(
            ServerLevel level, SpawnPointBlockEntity spawner, ItemStack egg, CompoundTag eggTag) {
        // Null when the tag lacks FactionId or holds an unparsable value.
        ResourceLocation eggFaction = parseFaction(eggTag); // 蛋里记录的国家，可能为空
        if (egg.getItem() instanceof SoldierSpawnEggItem) {
            AbstractArmySoldier soldier = SoldierSpawnEggItem.createSoldierFromEgg(level, egg);
            if (soldier == null) return null;
            // Only soldiers fall back to the spawner's faction and go through player-faction
            // handling.
            ResourceLocation faction = eggFaction != null ? eggFaction : spawner.getFaction();
            applyFaction(soldier, faction);
            return soldier;
        }
        if (egg.getItem() instanceof CommanderSpawnEggItem commanderItem) {
            AbstractArmyCommander commander = CommanderSpawnEggItem.createCommanderFromEgg(level, egg);
            if (commander == null) return null;
            // Commanders ignore the spawner's faction setting and fall back to the egg item's
            // default faction.
            commander.setFactionId(eggFaction != null ? eggFaction : commanderItem.getDefaultFaction());
            return commander;
        }
        // An egg of any other item type creates nothing, which ends the spawn round.
        return null;
    }

    /**
     * Sets the faction and, when that faction belongs to a player, also attaches the soldier to
     * that player.
     */
    private static void applyFaction(AbstractArmySoldier soldier, ResourceLocation factionId) {
        soldier.setFactionId(factionId);
        // A null result marks a non-player faction, which needs no more than the faction id.
        UUID playerUuid = FactionIds.parsePlayer(factionId);
        if (playerUuid == null) return; // 不是玩家国家
        // 玩家国家：确保该玩家的国家已登记，并让士兵归属该玩家。
        FactionRegistry.getOrCreatePlayer(playerUuid);
        // The soldier is owned by the player and placed in squad 0.
        soldier.setCommanderUuid(playerUuid);
        soldier.setSquadId(0);
    }

    /** 需要乘骑时：能骑的士兵先切到骑兵类型再上马；首领直接生成坐骑并骑上。 */
    private static void applyMount(Mob unit, boolean cavalry) {
        // Runs after the unit is in the level; without the cavalry flag the unit stays on foot.
        if (!cavalry) return;
        if (unit instanceof AbstractArmySoldier soldier) {
            // A soldier that cannot ride silently stays on foot even though mounting was
            // requested.
            if (!soldier.canRide()) return;
            // Guarded because toggling an existing cavalry type would turn it back into infantry.
            if (!soldier.getSoldierType().isCavalry()) {
                soldier.setSoldierType(soldier.getSoldierType().toggleMounted());
            }
            soldier.switchToCavalry();
        } else if (unit instanceof AbstractArmyCommander commander) {
            commander.spawnAndMountHorse();
        }
    }

    /** 找个 unit 放得下的落点（会移动 unit 做碰撞判定），找不到返回 null。 */
    @Nullable
    private static Vec3 findSpawnSpot(ServerLevel level, BlockPos pos, Direction facing, Mob unit) {
        // Candidate order is fixed, so the block's front face is tried first and the first spot
        // without collision wins.
        BlockPos front = pos.relative(facing);
        BlockPos[] candidates = {front, front.above(), front.below(), front.above(2), pos.above(2)};
        for (BlockPos c : candidates) {
            // Each candidate is the horizontal center of the block with the unit's feet on its
            // bottom face.
            Vec3 spot = new Vec3(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
            // The unit is moved as a side effect, because noCollision tests the mob's bounding box
            // at its current position.
            unit.moveTo(spot.x, spot.y, spot.z, 0.0F, 0.0F);
            if (level.noCollision(unit)) return spot;
        }
        // 兜底：在门前附近找安全落点，仍需通过碰撞判定。
        Vec3 near = ArmySpawnUtil.findSafeSpawnNear(level, Vec3.atCenterOf(front), 1.0, 3.0, 2, level.random);
        // The fallback searches around the center of the front block using the level's random
        // source and is accepted only if the unit fits there too.
        if (near != null) {
            unit.moveTo(near.x, near.y, near.z, 0.0F, 0.0F);
            if (level.noCollision(unit)) return near;
        }
        // When every candidate collides the caller discards the unit.
        return null;
    }

    // ══════════════════ NBT helpers ══════════════════

    @Nullable
    private static ResourceLocation parseFaction(CompoundTag eggTag) {
        // getString gives an empty string for a missing key, and tryParse gives null for malformed
        // ids, so both paths yield null.
        String s = eggTag.getString("FactionId");
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }
}
