/*
 * Manages faction alliances, stored in the persisted FactionAllyData, plus a queue that clears
 * army hostility once two factions become allies. setAlly records the pair and queues it. A later
 * call to processPendingCleanups drains the queue: for each pair it collects army UUIDs of both
 * factions from loaded levels and online players, then calls ArmyRelations.clearHostile for every
 * cross pair. Until setServer supplies a server, writes do nothing and queries return false or an
 * empty set.
 */
package com.sytedor.monster_conquest.army.relation;

import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营联盟查询门面。内部委托 {@link FactionAllyData}（SavedData 持久化）。
 * 新建立同盟时，两阵营间已有的军队敌对关系会被排队清除。
 */
public final class FactionAlly {

    @Nullable
    private static MinecraftServer SERVER;

    private FactionAlly() {
    }

    public static void setServer(@Nullable MinecraftServer server) {
        SERVER = server;
    }

    @Nullable
    public static MinecraftServer getServer() {
        return SERVER;
    }

    @Nullable
    private static FactionAllyData data() {
        return SERVER == null ? null : FactionAllyData.get(SERVER);
    }

    // ==================== 关系操作 ====================

    /** 阵营 ID 的无序对，规范化为字典序小在前。 */
    private record FactionPair(ResourceLocation a, ResourceLocation b) {
        /**
         * Orders by string form so (x, y) and (y, x) become equal records, and the queue holds one
         * entry per unordered pair.
         */
        static FactionPair of(ResourceLocation a, ResourceLocation b) {
            return a.toString().compareTo(b.toString()) <= 0
                    ? new FactionPair(a, b) : new FactionPair(b, a);
        }
    }

    /**
     * 新结盟、待清除军队敌对关系的阵营对；由 {@link #setAlly} 入队，
     * 由 {@link #processPendingCleanups} 批次消费。
     */
    private static final Set<FactionPair> PENDING_CLEANUPS = ConcurrentHashMap.newKeySet();

    public static void setAlly(ResourceLocation a, ResourceLocation b) {
        // Only the a → b direction is written to storage, while the queued cleanup pair is
        // unordered and clears army hostility both ways.
        if (a == null || b == null || a.equals(b)) return;
        FactionAllyData d = data();
        if (d != null) d.setAlly(a, b);
        // The pair is queued even without a server; processPendingCleanups then discards it.
        PENDING_CLEANUPS.add(FactionPair.of(a, b));
    }

    public static void clearAlly(ResourceLocation a, ResourceLocation b) {
        FactionAllyData d = data();
        if (d != null) d.clearAlly(a, b);
    }

    public static boolean isAlly(ResourceLocation a, ResourceLocation b) {
        FactionAllyData d = data();
        return d != null && d.isAlly(a, b);
    }

    public static Set<ResourceLocation> getAllyOf(ResourceLocation id) {
        FactionAllyData d = data();
        // Gives a read-only view from the data, or an immutable empty set when there is no server.
        return d == null ? Set.of() : d.getAllyOf(id);
    }

    public static void removeFaction(ResourceLocation id) {
        FactionAllyData d = data();
        if (d != null) d.removeFaction(id);
    }

    public static void clearAll() {
        FactionAllyData d = data();
        if (d != null) d.clearAll();
        // Pending cleanups are dropped too, so a reset does not later clear army hostility for
        // alliances that no longer exist.
        PENDING_CLEANUPS.clear();
    }

    /**
     * 把阵营原型的 {@link Faction#getDefaultAllyFactions()} 默认同盟写入持久状态。
     * 只补缺，不覆盖已存在的设置；玩家阵营跳过。
     */
    public static void ensureDefaults() {
        FactionAllyData d = data();
        if (d == null) return;
        for (Faction f : FactionRegistry.all()) {
            if (f.isPlayerFaction()) continue;
            for (ResourceLocation other : f.getDefaultAllyFactions()) {
                // Checking first keeps an existing entry from being marked dirty again. Defaults
                // go straight to the data, so no army cleanup is queued for them.
                if (!d.isAlly(f.getId(), other)) d.setAlly(f.getId(), other);
            }
        }
    }

    /** 重置为代码默认（清空持久数据，然后补全）。 */
    public static void resetToDefaults() {
        FactionAllyData d = data();
        if (d == null) return;
        // Unlike ensureDefaults, this first wipes every alliance, including ones added at runtime,
        // then rewrites only the registry defaults without queuing cleanups.
        d.clearAll();
        for (Faction f : FactionRegistry.all()) {
            if (f.isPlayerFaction()) continue;
            for (ResourceLocation other : f.getDefaultAllyFactions()) {
                d.setAlly(f.getId(), other);
            }
        }
    }

    /**
     * 批次消费待清理阵营对：清除每对阵营之间军队（含玩家）的敌对关系。
     */
    public static void processPendingCleanups() {
        if (PENDING_CLEANUPS.isEmpty()) return;
        // 服务器不可用时直接丢弃队列
        if (SERVER == null) { PENDING_CLEANUPS.clear(); return; }
        // Copies the queue, then removes only the copied pairs, so a pair added during the copy
        // stays queued for the next call.
        Set<FactionPair> batch = new HashSet<>(PENDING_CLEANUPS);
        PENDING_CLEANUPS.removeAll(batch);

        for (FactionPair p : batch) {
            clearArmyRelationsBetweenFactions(p.a(), p.b());
        }
    }

    /**
     * 清空指定两阵营间的军队互敌关系：收集两方已加载的指挥官、士兵所属军队以及相关玩家，
     * 再逐对清除敌对。
     */
    private static void clearArmyRelationsBetweenFactions(ResourceLocation a, ResourceLocation b) {
        MinecraftServer server = SERVER;
        if (server == null || a == null || b == null || a.equals(b)) return;

        Set<UUID> armiesA = new HashSet<>();
        Set<UUID> armiesB = new HashSet<>();
        // 覆盖整个世界范围的包围盒
        AABB worldBox = new AABB(-30_000_000, -1000, -30_000_000, 30_000_000, 1000, 30_000_000);
        // getEntitiesOfClass only sees entities that are loaded, so armies outside loaded areas
        // keep their hostility. The box spans ±30,000,000 horizontally and -1000 to 1000
        // vertically.
        for (ServerLevel level : server.getAllLevels()) {
            for (AbstractArmyCommander c : level.getEntitiesOfClass(AbstractArmyCommander.class, worldBox)) {
                ResourceLocation f = c.getFactionId();
                if (f == null) continue;
                if (f.equals(a)) { armiesA.add(c.getUUID()); continue; }
                if (f.equals(b)) { armiesB.add(c.getUUID()); }
            }
            for (AbstractArmySoldier s : level.getEntitiesOfClass(AbstractArmySoldier.class, worldBox)) {
                ResourceLocation f = s.getFactionId();
                if (f == null) continue;
                // A soldier maps to its commander's UUID, or to its own UUID when it has no
                // commander, so many soldiers collapse into one army entry.
                UUID army = s.getCommanderUuid().orElse(s.getUUID());
                if (f.equals(a)) { armiesA.add(army); continue; }
                if (f.equals(b)) { armiesB.add(army); }
            }
        }
        // 玩家
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ResourceLocation pf = FactionIds.player(p.getUUID());
            // A player joins a side when that side is the player's own faction id or the shared
            // FactionIds.PLAYER id; with the shared id, every online player is added.
            if (a.equals(pf) || a.equals(FactionIds.PLAYER)) armiesA.add(p.getUUID());
            if (b.equals(pf) || b.equals(FactionIds.PLAYER)) armiesB.add(p.getUUID());
        }

        // Clears every cross pair; with 3 armies on one side and 4 on the other, that makes 12
        // clearHostile calls.
        for (UUID ua : armiesA) {
            for (UUID ub : armiesB) {
                ArmyRelations.clearHostile(ua, ub);
            }
        }
    }
}
