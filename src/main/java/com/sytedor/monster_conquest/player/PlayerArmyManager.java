/*
 * Keeps one PlayerCommandState per player UUID in a concurrent in-memory map, backed by
 * PlayerArmyStateData in the overworld's saved data. loadFromDisk rebuilds the map from saved NBT,
 * and saveToDisk or saveOne write it back; these persistence methods do nothing until setServer
 * has stored a non-null server. refreshOccupiedSquads scans the player's nearby commanded soldiers
 * and stores the set of their positive squad ids on the player's state. A per-player game-tick
 * cooldown throttles that scan, and clear, clearAll and loadFromDisk reset the cooldown together
 * with the states.
 */
package com.sytedor.monster_conquest.player;

import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家军队管理器：{@link PlayerCommandState} 的缓存层与持久化入口。
 *
 * 内存中保存玩家的状态对象，持久化数据存放在 {@link PlayerArmyStateData} 中。
 */
public final class PlayerArmyManager {

    /**
     * Entries are created on demand by get or rebuilt by loadFromDisk.
     */
    private static final Map<UUID, PlayerCommandState> STATES = new ConcurrentHashMap<>();

    /** 持有当前服务器引用，用于定位 overworld 的存档数据。 */
    @Nullable
    private static MinecraftServer server;

    /** 玩家 UUID → 上次 refreshOccupiedSquads 的游戏刻，用于冷却。 */
    private static final Map<UUID, Long> LAST_SQUAD_REFRESH = new ConcurrentHashMap<>();

    /** refreshOccupiedSquads 的最小调用间隔（刻），5 = 0.25 秒。 */
    private static final int SQUAD_REFRESH_COOLDOWN_TICKS = 5;

    private PlayerArmyManager() {}

    public static void setServer(@Nullable MinecraftServer s) {
        server = s;
    }

    /** 获取玩家的指挥状态；若缓存中不存在则创建一个空状态并放入缓存。 */
    public static PlayerCommandState get(UUID playerUuid) {
        // ConcurrentHashMap.computeIfAbsent is atomic, so concurrent callers for one UUID share a
        // single new state built from that UUID.
        return STATES.computeIfAbsent(playerUuid, PlayerCommandState::new);
    }

    /** 仅读取：若不存在则返回 null。 */
    @Nullable
    public static PlayerCommandState getIfPresent(UUID playerUuid) {
        // Unlike get this never creates a state, so refreshOccupiedSquads can skip players who
        // have none.
        return STATES.get(playerUuid);
    }

    /** 清空某玩家的内存缓存 + 持久化记录。 */
    public static void clear(UUID playerUuid) {
        // The in-memory entries are always removed, but the saved record is removed only when a
        // server is set.
        STATES.remove(playerUuid);
        LAST_SQUAD_REFRESH.remove(playerUuid);
        if (server != null) {
            PlayerArmyStateData.get(server).removeState(playerUuid);
        }
    }

    /** 清空全部内存缓存（不影响持久化数据）。 */
    public static void clearAll() {
        // Saved data is left intact, so a later loadFromDisk brings these players back.
        STATES.clear();
        LAST_SQUAD_REFRESH.clear();
    }

    /**
     * 只读访问当前缓存映射。返回的是内部映射的直接引用，不要修改。
     */
    public static Map<UUID, PlayerCommandState> all() {
        return STATES;
    }

    /**
     * 重新统计玩家范围内的“在场分队”ID 集合。
     *
     * 带冷却：同一玩家 5 tick 内最多执行一次。
     *
     * @param player 服务器端玩家；方法会扫描其周围
     *               {@link GeneralConfig#armyFollowRange} 格内的 AbstractArmySoldier 实体
     */
    public static void refreshOccupiedSquads(ServerPlayer player) {
        PlayerCommandState state = getIfPresent(player.getUUID());
        // Without a state nothing is scanned and no cooldown timestamp is recorded.
        if (state == null) return;

        long now = player.level().getGameTime();
        Long last = LAST_SQUAD_REFRESH.get(player.getUUID());
        // Example: if the last scan ran at tick 100, calls at 101 through 104 give a difference
        // below 5 and return, and the call at 105 scans again.
        if (last != null && (now - last) < SQUAD_REFRESH_COOLDOWN_TICKS) {
            return;
        }
        // The tick is recorded before scanning, so the cooldown applies even when the scan finds
        // no soldiers.
        LAST_SQUAD_REFRESH.put(player.getUUID(), now);

        // 统计当前玩家周围仍在场的分队 ID
        java.util.Set<Integer> occupied = new java.util.HashSet<>();
        double range = GeneralConfig.armyFollowRange;
        // Soldiers with no commander yield null from orElse, which never equals the player's UUID,
        // so they are excluded.
        java.util.List<AbstractArmySoldier> nearby = player.level().getEntitiesOfClass(
                AbstractArmySoldier.class,
                player.getBoundingBox().inflate(range),
                s -> s.isAlive()
                        && player.getUUID().equals(s.getCommanderUuid().orElse(null))
        );
        for (AbstractArmySoldier s : nearby) {
            // Squad id 0 and negative ids are not counted as squads.
            if (s.getSquadId() > 0) {
                occupied.add(s.getSquadId());
            }
        }
        // 单士兵分队自动解除隐藏（与 occupied 同一频率）
        if (player.level() instanceof ServerLevel sl) {
            state.normalizeLoneHiddenSquads(player, sl, now);
        }
        state.setOccupiedSquads(occupied);
    }

    /**
     * 强制刷新分队存在性缓存：忽略冷却立刻执行一次扫描。
     */
    public static void forceRefreshOccupiedSquads(ServerPlayer player) {
        // Removing the timestamp makes last null, so the cooldown check passes.
        LAST_SQUAD_REFRESH.remove(player.getUUID());
        refreshOccupiedSquads(player);
    }

    // ===== 持久化 =====

    /**
     * 清空并重新加载所有已持久化的玩家战场状态。
     */
    public static void loadFromDisk() {
        // With no server, the current cache is kept as it is.
        if (server == null) return;
        // Clearing first drops players who have no saved entry.
        STATES.clear();
        LAST_SQUAD_REFRESH.clear();
        PlayerArmyStateData data = PlayerArmyStateData.get(server);
        for (UUID uuid : data.allUuids()) {
            CompoundTag tag = data.getState(uuid);
            // Skips UUIDs whose stored tag is null.
            if (tag == null) continue;
            PlayerCommandState s = new PlayerCommandState(uuid);
            s.load(tag);
            STATES.put(uuid, s);
        }
    }

    /** 把所有内存状态写回 SavedData。 */
    public static void saveToDisk() {
        if (server == null) return;
        PlayerArmyStateData data = PlayerArmyStateData.get(server);
        // Every cached state is serialized into a fresh map. replaceAll then substitutes the whole
        // saved set, so saved players absent from memory are removed from the saved data.
        java.util.Map<UUID, CompoundTag> snapshot = new java.util.HashMap<>();
        for (Map.Entry<UUID, PlayerCommandState> e : STATES.entrySet()) {
            snapshot.put(e.getKey(), e.getValue().save());
        }
        data.replaceAll(snapshot);
    }

    /**
     * 保存某个玩家的状态，并通过 {@link PlayerArmyStateData#putState}
     * 的脏标记机制避免未变化的状态被重复落盘。
     */
    public static void saveOne(UUID uuid) {
        if (server == null) return;
        PlayerArmyStateData data = PlayerArmyStateData.get(server);
        PlayerCommandState s = STATES.get(uuid);
        // A UUID with no cached state has its saved record deleted, which keeps disk in line with
        // memory after clear.
        if (s == null) {
            data.removeState(uuid);
        } else {
            data.putState(uuid, s.save());
        }
    }
}
