/*
 * SavedData that is kept in the overworld's data storage under a fixed name and holds one NBT
 * compound per player UUID. It is written as a "States" list of Owner/State compounds and read
 * back through load. putState, removeState and replaceAll mark the data dirty only when its
 * content really changes, and putState and replaceAll store copies of the tags they receive.
 */
package com.sytedor.monster_conquest.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 战场状态持久化数据，负责保存 {@link PlayerCommandState}。
 *
 * 存储结构：
 * <pre>
 * Data:
 *   States: ListTag[
 *     { Owner: UUID, State: CompoundTag }
 *   ]
 * </pre>
 *
 * 使用 Overworld 的 DataStorage（状态本身是玩家级而非维度级，挂在 overworld 即可）。
 */
public class PlayerArmyStateData extends SavedData {

    private static final String DATA_NAME = "monster_conquest_player_army_state";

    /** 所有已持久化的玩家状态（UUID → NBT）。 */
    private final Map<UUID, CompoundTag> states = new HashMap<>();

    /**
     * Returns the instance already held by the overworld's storage, or else one built by load from
     * existing data or by the constructor.
     */
    public static PlayerArmyStateData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PlayerArmyStateData::new, PlayerArmyStateData::load),
                DATA_NAME
        );
    }

    /** 获取指定玩家的持久化状态（没有则返回 null）。 */
    public CompoundTag getState(UUID uuid) {
        CompoundTag t = states.get(uuid);
        // A copy lets callers modify the result without touching the stored tag.
        return t == null ? null : t.copy();
    }

    public void putState(UUID uuid, CompoundTag tag) {
        // 快照化：避免调用方后续修改原 Tag 对象导致内存与磁盘不一致
        CompoundTag copy = tag.copy();
        // 内容与现有完全一致时无需触发写盘
        CompoundTag prev = states.get(uuid);
        // CompoundTag equality compares content, so re-saving an unchanged state does not mark the
        // data dirty.
        if (prev != null && prev.equals(copy)) return;
        states.put(uuid, copy);
        setDirty();
    }

    public void removeState(UUID uuid) {
        // Only an actual removal marks the data dirty.
        if (states.remove(uuid) != null) setDirty();
    }

    public Set<UUID> allUuids() {
        // A copy of the key set, so callers can iterate it while states change.
        return new HashSet<>(states.keySet());
    }

    public void replaceAll(Map<UUID, CompoundTag> newStates) {
        // 结构与内容完全一致时不标脏，避免无意义写盘
        if (states.equals(newStates)) return;
        states.clear();
        for (Map.Entry<UUID, CompoundTag> e : newStates.entrySet()) {
            states.put(e.getKey(), e.getValue().copy());
        }
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> e : states.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.putUUID("Owner", e.getKey());
            // The stored tag is written directly, without copying.
            ct.put("State", e.getValue());
            list.add(ct);
        }
        tag.put("States", list);
        return tag;
    }

    private static PlayerArmyStateData load(CompoundTag tag, HolderLookup.Provider provider) {
        PlayerArmyStateData data = new PlayerArmyStateData();
        // A missing "States" key yields an empty list, which gives empty data.
        ListTag list = tag.getList("States", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            // Entries without an Owner UUID are dropped, and a missing State becomes an empty
            // compound.
            if (ct.hasUUID("Owner")) {
                data.states.put(ct.getUUID("Owner"), ct.getCompound("State"));
            }
        }
        return data;
    }
}
