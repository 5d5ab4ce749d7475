/*
 * Keeps the world's faction hostility in one SavedData object on the overworld's data storage. It
 * holds three things: a symmetric map of hostile faction pairs, a per-player marker that records
 * whether default setup has run, and a set of "learned" pair keys that lets a group of hostile
 * pairs be wiped together. Mutators keep both directions of a pair in the map and call setDirty so
 * the storage writes the data back. markLearned only records the key and does not make the pair
 * hostile by itself; clearLearnedHostility later uses those keys to delete the matching hostile
 * entries. save writes each pair once, and load rebuilds both directions.
 */
package com.sytedor.monster_conquest.army.relation;

import com.sytedor.monster_conquest.army.FactionIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * 无向敌对对的世界存储 SavedData
 * <p>存三份：敌对对 {@link #hostile} + 玩家默认铭刻标记 {@link #playerDefaultSignatures} + 习得敌对对 {@link #learnedPairs}。
 * 敌对对格式：{A, B} NBT Tag。
 */
public class FactionHostilityData extends SavedData {

    /**
     * Key the data storage files this object under; a different name would make existing worlds
     * open a fresh, empty instance.
     */
    private static final String DATA_NAME = "monster_conquest_faction_hostility";


    /**
     * A → 与之敌对的势力集合
     */
    private final Map<ResourceLocation, Set<ResourceLocation>> hostile = new HashMap<>();

    /**
     * 玩家 UUID → 初始化标记（有值即已初始化过）
     */
    private final Map<UUID, String> playerDefaultSignatures = new HashMap<>();

    /**
     * 当前"习得敌对对"集合。
     * 存 "A|B" 字符串 key（按 toString 字典序排序保证顺序不敏感）。
     */
    private final Set<String> learnedPairs = new HashSet<>();

    /**
     * 从世界取出，没有则创建
     */
    public static FactionHostilityData get(MinecraftServer server) {
        // Returns the cached instance, or else reads one through load, or else builds an empty
        // one. It always goes through the overworld, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        FactionHostilityData::new,
                        FactionHostilityData::load
                ),
                DATA_NAME);
    }


    // ===========================================================
    // 敌对对管理
    // ===========================================================

    /**
     * 标记 a 与 b 敌对（无向，双向自动存储）
     */
    public void setHostile(ResourceLocation a, ResourceLocation b) {
        // Null and self pairs are dropped; isHostile reports false for equal ids anyway.
        if (a == null || b == null || a.equals(b)) return;
        // Both directions are stored so that a lookup from either faction only needs its own set.
        hostile.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        hostile.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        setDirty();
    }

    /**
     * 清除 a 与 b 之间的敌对关系
     */
    public void clearHostile(ResourceLocation a, ResourceLocation b) {
        // Removing a pair can leave an empty set in the map, which save simply skips. Any learned
        // key for the pair stays in learnedPairs.
        if (a == null || b == null) return;
        Set<ResourceLocation> sa = hostile.get(a);
        Set<ResourceLocation> sb = hostile.get(b);
        if (sa != null) sa.remove(b);
        if (sb != null) sb.remove(a);
        // Marks dirty even when neither set held the other id.
        setDirty();
    }

    /**
     * 标记 (a, b)（规范化 key）为"习得敌对对"。
     * <p>幂等：重复标记不会刷新 setDirty。
     */
    public void markLearned(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null || a.equals(b)) return;
        String key = pairKey(a, b);
        // Set.add returns false for a key already present, so repeats do not dirty the data.
        if (learnedPairs.add(key)) {
            setDirty();
        }
    }

    /**
     * 从"习得敌对对"集合移除 (a, b)（幂等）。
     */
    public void forgetLearned(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null) return;
        String key = pairKey(a, b);
        if (learnedPairs.remove(key)) {
            setDirty();
        }
    }

    /**
     * 清除所有"习得敌对对"记录——含从 {@link #learnedPairs} 集合中对应的 hostile 对。
     */
    public void clearLearnedHostility() {
        if (learnedPairs.isEmpty()) return;
        // 同步从 hostile 清除对应条目
        for (String key : new ArrayList<>(learnedPairs)) {
            // Splits at the first '|', which is the separator added by pairKey. For "a:x|b:y",
            // split is 3, giving "a:x" and "b:y".
            int split = key.indexOf('|');
            // A value of -1 (no separator) or 0 (empty first half) cannot form a pair.
            if (split <= 0) continue;
            ResourceLocation a = ResourceLocation.tryParse(key.substring(0, split));
            ResourceLocation b = ResourceLocation.tryParse(key.substring(split + 1));
            // Keys that do not parse back into resource locations are skipped, but they are still
            // cleared below.
            if (a == null || b == null) continue;
            Set<ResourceLocation> sa = hostile.get(a);
            Set<ResourceLocation> sb = hostile.get(b);
            if (sa != null) sa.remove(b);
            if (sb != null) sb.remove(a);
        }
        learnedPairs.clear();
        setDirty();
    }

    /** 规范化 key（按 toString 字典序固定顺序，{@code a|b}）。 */
    private static String pairKey(ResourceLocation a, ResourceLocation b) {
        String sa = a.toString();
        String sb = b.toString();
        // The two ids are ordered so that (b, a) and (a, b) give the same key. For a="mc:z" and
        // b="mc:a", the result is "mc:a|mc:z" either way, so forgetLearned matches markLearned in
        // either argument order.
        return sa.compareTo(sb) <= 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    /**
     * 两势力是否敌对（实体级默认敌对判断用）
     * <p>支持通配 {@code player:*}：
     * <ul>
     *   <li>a 的敌对集合含 b → true</li>
     *   <li>b 是 player:* 且 a 含 {@code player:*} 敌对 → true</li>
     *   <li>a 是 player:* 且 b 含 {@code player:*} 敌对 → true（对称）</li>
     * </ul>
     */
    public boolean isHostile(ResourceLocation a, ResourceLocation b) {
        // Only a's set is checked for b, which relies on setHostile and load storing both
        // directions.
        if (a == null || b == null || a.equals(b)) return false;
        Set<ResourceLocation> sa = hostile.get(a);
        Set<ResourceLocation> sb = hostile.get(b);
        if (sa != null && sa.contains(b)) return true;
        // Wildcard case: if a is hostile to FactionIds.PLAYER, then every faction that
        // FactionIds.isPlayer accepts counts as hostile to a, with no explicit pair needed.
        if (FactionIds.isPlayer(b) && sa != null && sa.contains(FactionIds.PLAYER)) return true;
        if (FactionIds.isPlayer(a) && sb != null && sb.contains(FactionIds.PLAYER)) return true;
        return false;
    }

    /**
     * 严格敌对判断——只查显式敌对对，不应用 {@code player:*} 通配。
     */
    public boolean isExplicitHostile(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null || a.equals(b)) return false;
        Set<ResourceLocation> sa = hostile.get(a);
        // Checks both sets, so an entry stored in only one direction is still found.
        if (sa != null && sa.contains(b)) return true;
        Set<ResourceLocation> sb = hostile.get(b);
        return sb != null && sb.contains(a);
    }

    /** 返回该势力的所有敌对势力（只读视图） */
    public Set<ResourceLocation> getHostileOf(ResourceLocation id) {
        Set<ResourceLocation> s = hostile.get(id);
        // The view wraps the live set, so later changes to this faction show through it.
        return s == null ? Collections.emptySet() : Collections.unmodifiableSet(s);
    }

    /** 清空所有敌对对 */
    public void clearAll() {
        // Player initialization markers are kept; clearAllInitializedPlayers clears those.
        hostile.clear();
        // 同时清空 learnedPairs
        learnedPairs.clear();
        setDirty();
    }

    /** 移除某势力——在其 hostile 集合里的所有反向引用删掉 */
    public void removeFaction(ResourceLocation id) {
        if (id == null) return;
        // Learned keys that name this faction are not removed.
        hostile.remove(id);
        for (Set<ResourceLocation> s : hostile.values()) {
            s.remove(id);
        }
        setDirty();
    }

    // ===========================================================
    // 玩家默认铭刻初始化记录
    // ===========================================================

    /**
     * 返回玩家的初始化标记（null 即尚未初始化）。
     * <p>调用方通常只关心 null 还是非 null：<pre>
     * boolean firstTime = data.getPlayerDefaultSignature(uuid) == null
     * </pre>
     */
    @Nullable
    public String getPlayerDefaultSignature(UUID uuid) {
        // A null uuid reads as "not yet initialized".
        return uuid == null ? null : playerDefaultSignatures.get(uuid);
    }

    /**
     * 记录玩家的初始化标记（覆盖旧值，值变化时才 setDirty）。
     */
    public void setPlayerDefaultSignature(UUID uuid, String signature) {
        if (uuid == null) return;
        // put returns the previous value, which is null on the first insert, so the first call
        // always marks dirty. signature must be non-null because equals is called on it.
        if (!signature.equals(playerDefaultSignatures.put(uuid, signature))) {
            setDirty();
        }
    }

    /**
     * 清空所有玩家的"已初始化"标记。
     */
    public void clearAllInitializedPlayers() {
        if (playerDefaultSignatures.isEmpty()) return;
        playerDefaultSignatures.clear();
        setDirty();
    }

    // ===========================================================
    // NBT IO
    // ===========================================================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // 敌对对：{A, B}，按字典序规范化 key 去重
        ListTag list = new ListTag();
        // Every pair appears under both of its ends, so the canonical key lets the pair be written
        // once. For example, {x:[y], y:[x]} yields a single A/B tag. A and B keep map order rather
        // than canonical order; this is harmless because load adds both directions.
        Set<String> written = new HashSet<>();
        for (Map.Entry<ResourceLocation, Set<ResourceLocation>> e : hostile.entrySet()) {
            for (ResourceLocation other : e.getValue()) {
                String a = e.getKey().toString();
                String b = other.toString();
                String key = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
                if (!written.add(key)) continue;
                CompoundTag ct = new CompoundTag();
                ct.putString("A", a);
                ct.putString("B", b);
                list.add(ct);
            }
        }
        tag.put("Pairs", list);

        // 已初始化玩家列表：{U(UUID), S(标记值)}
        ListTag initList = new ListTag();
        for (Map.Entry<UUID, String> e : playerDefaultSignatures.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.putUUID("U", e.getKey());
            ct.putString("S", e.getValue());
            initList.add(ct);
        }
        tag.put("InitPlayers", initList);

        // 习得敌对对列表——{K: "a|b"}
        ListTag learnedList = new ListTag();
        // Keys are written as stored, in pairKey form.
        for (String key : learnedPairs) {
            CompoundTag ct = new CompoundTag();
            ct.putString("K", key);
            learnedList.add(ct);
        }
        tag.put("LearnedPairs", learnedList);

        return tag;
    }

    private static FactionHostilityData load(CompoundTag tag, HolderLookup.Provider provider) {
        FactionHostilityData data = new FactionHostilityData();

        // 10 is the NBT compound tag type. getList returns an empty list when the key is missing
        // or has another type, so data without this field loads as having no pairs.
        ListTag list = tag.getList("Pairs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            ResourceLocation a = ResourceLocation.tryParse(ct.getString("A"));
            ResourceLocation b = ResourceLocation.tryParse(ct.getString("B"));
            // Ids that do not parse are dropped silently.
            if (a == null || b == null) continue;
            data.hostile.computeIfAbsent(a, k -> new HashSet<>()).add(b);
            data.hostile.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        }

        ListTag initList = tag.getList("InitPlayers", 10);
        for (int i = 0; i < initList.size(); i++) {
            CompoundTag ct = initList.getCompound(i);
            // Entries without a U UUID are skipped. A missing S reads as an empty string, which is
            // still non-null and so still counts as initialized.
            if (ct.hasUUID("U")) {
                data.playerDefaultSignatures.put(ct.getUUID("U"), ct.getString("S"));
            }
        }

        // 习得敌对对——缺此字段时为空集合
        ListTag learnedList = tag.getList("LearnedPairs", 10);
        for (int i = 0; i < learnedList.size(); i++) {
            String key = learnedList.getCompound(i).getString("K");
            // Empty keys are skipped; other keys are not checked, since clearLearnedHostility
            // checks them when it parses.
            if (!key.isEmpty()) data.learnedPairs.add(key);
        }

        return data;
    }
}
