/*
 * Stores symmetric hostility between army UUIDs as a map from each UUID to the set of UUIDs it is
 * hostile to. Every mutation writes both directions and calls setDirty so the data gets saved.
 * save writes each unordered pair once, and load rebuilds both directions from those pairs. There
 * is one instance per server, created in or fetched from the overworld's data storage.
 */
package com.sytedor.monster_conquest.army.relation;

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
 * 敌对关系纯持久化数据（SavedData）。
 * 不变式：
 *  - 关系是对称的，两端都会记录。
 *  - 不存在自对自的关系。
 *  - 通过 {@link ArmyRelations} 门面操作；ArmyRelations 内部委托给此类。
 */
public class ArmyRelationsData extends SavedData {

    private static final String DATA_NAME = "monster_conquest_army_relations";

    /**
     * Adjacency map: an entry exists only while its set is non-empty, because removals drop any
     * set they leave empty.
     */
    private final Map<UUID, Set<UUID>> hostile = new HashMap<>();

    /**
     * Returns the instance kept in overworld storage under DATA_NAME, loading it from disk or
     * creating an empty one on first access.
     */
    public static ArmyRelationsData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ArmyRelationsData::new, ArmyRelationsData::load),
                DATA_NAME);
    }

    // ==================== 关系操作 ====================

    public void setHostile(UUID a, UUID b) {
        // Nulls and self-pairs are ignored, so no UUID can become hostile to itself.
        if (a == null || b == null || a.equals(b)) return;
        hostile.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        hostile.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        setDirty();
    }

    public void clearHostile(UUID a, UUID b) {
        if (a == null || b == null) return;
        Set<UUID> sa = hostile.get(a);
        Set<UUID> sb = hostile.get(b);
        if (sa != null) {
            sa.remove(b);
            if (sa.isEmpty()) hostile.remove(a);
        }
        if (sb != null) {
            sb.remove(a);
            if (sb.isEmpty()) hostile.remove(b);
        }
        setDirty();
    }

    public boolean isHostile(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) return false;
        Set<UUID> s = hostile.get(a);
        return s != null && s.contains(b);
    }

    public void clearAll() {
        hostile.clear();
        setDirty();
    }

    /** 移除某一军队 UUID 相关的全部敌对关系。 */
    public void clearAll(UUID a) {
        if (a == null) return;
        // Removing a's own set first gives the partners whose back-links must go; if a had no
        // entry, nothing is marked dirty.
        Set<UUID> others = hostile.remove(a);
        if (others == null) return;
        for (UUID b : others) {
            Set<UUID> s = hostile.get(b);
            if (s == null) continue;
            s.remove(a);
            if (s.isEmpty()) hostile.remove(b);
        }
        setDirty();
    }

    // ==================== 序列化 ====================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        Set<String> written = new HashSet<>();
        for (Map.Entry<UUID, Set<UUID>> e : hostile.entrySet()) {
            for (UUID other : e.getValue()) {
                String a = e.getKey().toString();
                String b = other.toString();
                // Orders the two UUID strings so a pair seen from either end yields one key. For
                // example, x and y give x|y whether the entry was x→{y} or y→{x}, and the second
                // sighting is skipped.
                String key = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
                if (!written.add(key)) continue;
                CompoundTag ct = new CompoundTag();
                ct.putUUID("A", e.getKey());
                ct.putUUID("B", other);
                list.add(ct);
            }
        }
        tag.put("Pairs", list);
        return tag;
    }

    private static ArmyRelationsData load(CompoundTag tag, HolderLookup.Provider provider) {
        ArmyRelationsData data = new ArmyRelationsData();
        ListTag list = tag.getList("Pairs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            // Entries missing either UUID are skipped instead of failing the whole load.
            if (!ct.hasUUID("A") || !ct.hasUUID("B")) continue;
            UUID a = ct.getUUID("A");
            UUID b = ct.getUUID("B");
            // Both directions are restored here because save wrote each pair only once.
            data.hostile.computeIfAbsent(a, k -> new HashSet<>()).add(b);
            data.hostile.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        }
        return data;
    }
}
