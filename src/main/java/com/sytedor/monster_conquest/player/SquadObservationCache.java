/*
 * Caches, keyed by dimension, commander UUID and squad id, a list of that squad's living soldiers
 * within follow range of the player, plus a flag for whether any of them has a living target. Each
 * public query goes through snapshot, which reuses an entry refreshed at most 15 ticks earlier and
 * otherwise rescans and replaces it. After every rescan prune keeps the cache near 128 entries.
 * The cache is a plain HashMap with no synchronization.
 */
package com.sytedor.monster_conquest.player;

import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 短生命周期的分队观测缓存。
 *
 * <p>这里只缓存“本刷新周期”内的分队成员快照。
 * 目的很简单：一个分队有多少人，就不应该让每个成员都单独做一次
 * {@code getEntitiesOfClass(...)}。同一玩家、同一分队、同一刷新周期内，
 * 扫描一次就够了。</p>
 */
public final class SquadObservationCache {

    /** 分队观测缓存刷新周期。 */
    private static final int REFRESH_TICKS = 15;
    /**
     * Once the cache holds more entries than this, prune removes stale entries and then arbitrary
     * ones.
     */
    private static final int MAX_ENTRIES = 128;

    /**
     * Record keys compare by all three fields, so one player's squads in different dimensions are
     * cached separately.
     */
    private static final Map<Key, Snapshot> CACHE = new HashMap<>();

    private SquadObservationCache() {}

    /** 判断这个分队当前是否已进入交战。 */
    public static boolean anyInCombat(Player player, int squadId) {
        // The result can be up to REFRESH_TICKS old.
        return snapshot(player, squadId).anyInCombat;
    }

    /** 返回 self 与范围内存活分队成员的大致重心。 */
    public static Vec3 centroid(Player player, AbstractArmySoldier self, int squadId) {
        Snapshot snapshot = snapshot(player, squadId);
        double range = GeneralConfig.armyFollowRange;
        double rangeSq = range * range;

        double sx = self.getX();
        double sy = self.getY();
        double sz = self.getZ();
        // Self always counts, so count is at least 1 and never divides by zero.
        int count = 1;

        for (AbstractArmySoldier member : snapshot.members) {
            // Range is measured from self, not from the player. Example: self at x=0 and one mate
            // in range at x=10 give a centroid x of (0+10)/2 = 5.
            if (member == self || !member.isAlive() || member.distanceToSqr(self) > rangeSq) {
                continue;
            }
            sx += member.getX();
            sy += member.getY();
            sz += member.getZ();
            count++;
        }
        return new Vec3(sx / count, sy / count, sz / count);
    }

    /** 返回距 self 最近的、正在交战的分队同僚；没有则返回 null。 */
    @Nullable
    public static AbstractArmySoldier nearestFightingMate(Player player, AbstractArmySoldier self, int squadId) {
        AbstractArmySoldier best = null;
        double bestDist = Double.MAX_VALUE;
        for (AbstractArmySoldier member : snapshot(player, squadId).members) {
            // Alive checks are repeated because snapshot members may have died since the scan.
            if (member == self || !member.isAlive() || member.getTarget() == null || !member.getTarget().isAlive()) {
                continue;
            }
            // Squared distance is enough for comparing and avoids a square root.
            double dist = self.distanceToSqr(member);
            if (dist < bestDist) {
                bestDist = dist;
                best = member;
            }
        }
        return best;
    }

    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * 把该玩家下所有分队的缓存条目主动清掉。
     * MAX_ENTRIES 上限裁剪依然保留。
     */
    public static void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        // Removes this player's entries in every dimension.
        CACHE.keySet().removeIf(key -> key.player.equals(playerId));
    }

    private static Snapshot snapshot(Player player, int squadId) {
        long now = player.level().getGameTime();
        Key key = new Key(player.level().dimension(), player.getUUID(), squadId);
        Snapshot cached = CACHE.get(key);
        // Example: an entry refreshed at tick 100 is reused through tick 115 and rescanned at tick
        // 116.
        if (cached != null && (now - cached.refreshedTick) <= REFRESH_TICKS) {
            return cached;
        }

        List<AbstractArmySoldier> members = new ArrayList<>();
        // The scan area is the player's bounding box grown by the follow range on each side.
        for (AbstractArmySoldier soldier : player.level().getEntitiesOfClass(
                AbstractArmySoldier.class,
                player.getBoundingBox().inflate(GeneralConfig.armyFollowRange),
                s -> s.isAlive()
                        && !s.isRemoved()
                        && player.getUUID().equals(s.getCommanderUuid().orElse(null))
                        && s.getSquadId() == squadId
        )) {
            members.add(soldier);
        }

        boolean inCombat = false;
        for (AbstractArmySoldier member : members) {
            if (member.getTarget() != null && member.getTarget().isAlive()) {
                inCombat = true;
                break;
            }
        }

        // List.copyOf makes the stored member list unmodifiable.
        Snapshot snapshot = new Snapshot(now, List.copyOf(members), inCombat);
        CACHE.put(key, snapshot);
        // The returned snapshot stays usable even if pruning evicts its own entry.
        prune(now);
        return snapshot;
    }

    private static void prune(long now) {
        if (CACHE.size() <= MAX_ENTRIES) return;
        Iterator<Map.Entry<Key, Snapshot>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            // Entries older than 120 ticks (15 × 8) are dropped first.
            if (now - iterator.next().getValue().refreshedTick > REFRESH_TICKS * 8L) {
                iterator.remove();
            }
        }
        // If the cache is still too large, entries are removed in HashMap iteration order, which
        // is not based on age.
        while (CACHE.size() > MAX_ENTRIES) {
            Iterator<Key> keys = CACHE.keySet().iterator();
            if (!keys.hasNext()) return;
            keys.next();
            keys.remove();
        }
    }

    private record Key(ResourceKey<Level> dimension, UUID player, int squad) {}

    private record Snapshot(long refreshedTick, List<AbstractArmySoldier> members, boolean anyInCombat) {}
}
