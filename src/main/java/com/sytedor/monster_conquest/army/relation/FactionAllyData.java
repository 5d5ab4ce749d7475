/*
 * Stores directed faction alliances as a map from each faction id to the ids it counts as allies.
 * Writes mark the data dirty for saving. save emits one A/B string pair per directed edge, and
 * load rebuilds the same edges. No edge is mirrored, so isAlly(a, b) being true says nothing about
 * isAlly(b, a).
 */
package com.sytedor.monster_conquest.army.relation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 阵营联盟纯持久化数据（SavedData）。
 * 不变式：
 *  - 联盟按有向关系 a → b 存储。
 *  - 不存在"阵营与自己结盟"的项。
 *  - 不在此处处理生效时机：仅负责"读"和"写"。
 */
public class FactionAllyData extends SavedData {

    private static final String DATA_NAME = "monster_conquest_faction_ally";

    /** 单向存储：阵营 → 其同盟阵营集合。 */
    private final Map<ResourceLocation, Set<ResourceLocation>> ally = new HashMap<>();

    /**
     * Returns the per-server instance from overworld storage, loaded on first access or created
     * empty.
     */
    public static FactionAllyData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FactionAllyData::new, FactionAllyData::load),
                DATA_NAME);
    }

    // ==================== 关系操作 ====================

    public void setAlly(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null || a.equals(b)) return;
        // Writes a → b only; to make an alliance mutual, call again with the arguments swapped.
        ally.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        setDirty();
    }

    public void clearAlly(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null) return;
        Set<ResourceLocation> s = ally.get(a);
        if (s != null) {
            s.remove(b);
            // Removing emptied sets keeps the map limited to factions that have at least one ally.
            if (s.isEmpty()) ally.remove(a);
        }
        setDirty();
    }

    public boolean isAlly(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null || a.equals(b)) return false;
        Set<ResourceLocation> s = ally.get(a);
        return s != null && s.contains(b);
    }

    /** 把该阵营从所有同盟中移除。 */
    public void removeFaction(ResourceLocation id) {
        if (id == null) return;
        ally.remove(id);
        // Besides dropping id's own entry, this strips id from every other set. Sets emptied this
        // way stay in the map as empty entries, which getAllyOf and isAlly treat the same as
        // absent ones.
        for (Set<ResourceLocation> s : ally.values()) s.remove(id);
        setDirty();
    }

    public void clearAll() {
        ally.clear();
        setDirty();
    }

    /** 返回某阵营的全部同盟（只读视图）。 */
    public Set<ResourceLocation> getAllyOf(ResourceLocation id) {
        Set<ResourceLocation> s = ally.get(id);
        // The view reflects later changes to the stored set, and a faction with no entry yields an
        // empty set rather than null.
        return s == null ? Collections.emptySet() : Collections.unmodifiableSet(s);
    }

    // ==================== 序列化 ====================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Each directed edge becomes one compound, so a mutual alliance is saved as two entries.
        for (Map.Entry<ResourceLocation, Set<ResourceLocation>> e : ally.entrySet()) {
            for (ResourceLocation b : e.getValue()) {
                CompoundTag ct = new CompoundTag();
                ct.putString("A", e.getKey().toString());
                ct.putString("B", b.toString());
                list.add(ct);
            }
        }
        tag.put("Pairs", list);
        return tag;
    }

    private static FactionAllyData load(CompoundTag tag, HolderLookup.Provider provider) {
        FactionAllyData data = new FactionAllyData();
        ListTag list = tag.getList("Pairs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            // An entry whose ids fail to parse is skipped instead of aborting the load.
            ResourceLocation a = ResourceLocation.tryParse(ct.getString("A"));
            ResourceLocation b = ResourceLocation.tryParse(ct.getString("B"));
            if (a == null || b == null) continue;
            data.ally.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        }
        return data;
    }
}
