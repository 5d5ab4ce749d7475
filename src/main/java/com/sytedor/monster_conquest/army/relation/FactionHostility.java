/*
 * Manages hostility between factions, stored in FactionHostilityData and reached through the
 * server set by setServer; without one, writes are skipped and queries answer false. Defaults come
 * from the FactionRegistry. ensureDefaults fills in missing non-player defaults and then
 * per-player defaults for online players, while resetToDefaults wipes the data before writing
 * them. Runtime hostility enters through setHostileLearned, which tags it as learned unless it
 * matches a registry default in either direction, so clearLearnedHostility can tell it apart.
 */
package com.sytedor.monster_conquest.army.relation;

import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营敌对关系查询门面。
 * 内部委托 {@link FactionHostilityData}（SavedData 持久化），所有调用方仍使用此类。
 *
 * <p>无持久化关系则不敌对。默认敌对由 {@link #ensureDefaults} 与 {@link #ensurePlayerDefaults}
 * 写入持久层；运行期学习到的敌对经 {@link #setHostileLearned} 写入并标记为 learned。
 */
public final class FactionHostility {

    @Nullable
    private static MinecraftServer SERVER;

    private FactionHostility() {
    }

    public static void setServer(@Nullable MinecraftServer server) {
        SERVER = server;
    }

    @Nullable
    public static MinecraftServer getServer() {
        return SERVER;
    }

    @Nullable
    private static FactionHostilityData data() {
        return SERVER == null ? null : FactionHostilityData.get(SERVER);
    }

    // ==================== 关系操作 ====================

    public static void setHostile(ResourceLocation a, ResourceLocation b) {
        FactionHostilityData d = data();
        // Direct writes call forgetLearned for the pair, while setHostileLearned calls
        // markLearned, so the two paths differ in that tag.
        if (d != null) { d.setHostile(a, b); d.forgetLearned(a, b); }
    }

    public static void clearHostile(ResourceLocation a, ResourceLocation b) {
        FactionHostilityData d = data();
        if (d != null) { d.clearHostile(a, b); d.forgetLearned(a, b); }
    }

    /**
     * 登记运行期学习到的敌对。写入持久层，并在不属于任一方向的默认敌对时标记为 learned。
     */
    public static void setHostileLearned(ResourceLocation a, ResourceLocation b) {
        FactionHostilityData d = data();
        if (d == null) return;
        d.setHostile(a, b);
        // 默认敌对关系不标记为学习所得
        if (isDefaultHostile(a, b) || isDefaultHostile(b, a)) return;
        d.markLearned(a, b);
    }

    /**
     * {@code a} 的原型默认敌对是否包含 {@code b}。只查注册表中的阵营声明，不依赖持久化状态。
     */
    private static boolean isDefaultHostile(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null) return false;
        Faction faction = FactionRegistry.get(a);
        // An unregistered id counts as having no defaults.
        return faction != null && faction.getDefaultHostileFactions().contains(b);
    }

    /** 清除学习到的敌对关系。 */
    public static void clearLearnedHostility() {
        FactionHostilityData d = data();
        if (d != null) d.clearLearnedHostility();
    }

    /**
     * 判定两阵营是否敌对：按持久化数据判定，数据不可用时不敌对。
     */
    public static boolean isHostile(ResourceLocation a, ResourceLocation b) {
        FactionHostilityData d = data();
        return d != null && d.isHostile(a, b);
    }

    /** 查询显式写入的敌对关系。 */
    public static boolean isExplicitHostile(ResourceLocation a, ResourceLocation b) {
        FactionHostilityData d = data();
        return d != null && d.isExplicitHostile(a, b);
    }

    /**
     * 清掉该阵营相关的所有敌对关系，避免孤儿。
     */
    public static void removeFaction(ResourceLocation id) {
        FactionHostilityData d = data();
        if (d != null) d.removeFaction(id);
    }

    /**
     * 把"默认敌对"写入持久状态。
     * 非玩家阵营按原型 {@link Faction#getDefaultHostileFactions()} 写入；
     * 在线玩家经 {@link #ensurePlayerDefaults} 补全。
     * 只补缺，不覆盖已存在的关系。
     */
    public static void ensureDefaults() {
        FactionHostilityData d = data();
        if (d == null) return;
        for (Faction f : FactionRegistry.all()) {
            if (f.isPlayerFaction()) continue;
            for (ResourceLocation other : f.getDefaultHostileFactions()) {
                // Checking before writing leaves existing pairs untouched.
                if (!d.isHostile(f.getId(), other)) d.setHostile(f.getId(), other);
            }
        }
        // 为在线玩家补全默认敌对
        MinecraftServer server = SERVER;
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                ensurePlayerDefaults(p.getUUID());
            }
        }
    }

    /** 重置为代码默认（清空持久数据，然后补全）。 */
    public static void resetToDefaults() {
        FactionHostilityData d = data();
        if (d == null) return;
        // Drops every stored pair, learned or default, before the defaults are written again.
        d.clearAll();
        // 同时清空已初始化玩家的记录，使玩家默认敌对会被重新写入
        d.clearAllInitializedPlayers();
        for (Faction f : FactionRegistry.all()) {
            if (f.isPlayerFaction()) continue;
            for (ResourceLocation other : f.getDefaultHostileFactions()) {
                d.setHostile(f.getId(), other);
            }
        }
        // 为在线玩家重新写入默认敌对
        MinecraftServer server = SERVER;
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                ensurePlayerDefaults(p.getUUID());
            }
        }
    }

    /**
     * 按玩家阵营的默认敌对集合补全缺失的敌对关系（只补缺，已有关系不覆盖）。
     * 以默认集合的签名记录已应用状态，签名未变化时直接跳过。
     */
    public static void ensurePlayerDefaults(UUID playerUuid) {
        FactionHostilityData d = data();
        if (d == null) return;
        if (playerUuid == null) return;
        // The player's faction comes from getOrCreatePlayer; a null result ends the call with
        // nothing recorded.
        Faction faction = FactionRegistry.getOrCreatePlayer(playerUuid);
        if (faction == null) return;

        Set<ResourceLocation> defaults = faction.getDefaultHostileFactions();
        String signature = signatureOf(defaults);
        String applied = d.getPlayerDefaultSignature(playerUuid);
        // The signature is the sorted, comma-joined default ids, so the loop below runs only when
        // the default set differs from the one last applied. For example, {b, a} and {a, b} both
        // give "a,b" and skip.
        if (signature.equals(applied)) return;  // 默认集合未变化，无需处理

        for (ResourceLocation other : defaults) {
            // Existing pairs are left as they are, and the signature is stored even when every
            // pair already existed, so the next call skips.
            if (!d.isExplicitHostile(faction.getId(), other)) {
                d.setHostile(faction.getId(), other);
            }
        }
        d.setPlayerDefaultSignature(playerUuid, signature);
    }

    /** 默认敌对集合的稳定签名（按 ResourceLocation toString 排序后以逗号连接）。 */
    private static String signatureOf(Set<ResourceLocation> ids) {
        List<String> list = new ArrayList<>(ids.size());
        for (ResourceLocation id : ids) list.add(id.toString());
        // Sorting makes the signature independent of the set's iteration order.
        Collections.sort(list);
        return String.join(",", list);
    }

}
