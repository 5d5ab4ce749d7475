/*
 * Keeps registered factions in a static map keyed by ID, in insertion order. Registering an ID
 * that already exists replaces the faction but keeps its original position. Player factions are
 * created on first request and then cached.
 */
package com.sytedor.monster_conquest.army;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营注册表：按 ID 保存已注册的势力（保持注册顺序）。
 *
 * <p>玩家势力按需创建。</p>
 */
public final class FactionRegistry {

    private static final Map<ResourceLocation, Faction> FACTIONS = new LinkedHashMap<>();

    private FactionRegistry() {}

    public static void register(Faction faction) {
        FACTIONS.put(faction.getId(), faction);
    }

    /** 按 ID 取消注册，返回是否确有移除。 */
    public static boolean unregister(ResourceLocation id) {
        return id != null && FACTIONS.remove(id) != null;
    }

    @Nullable
    public static Faction get(ResourceLocation id) {
        return id == null ? null : FACTIONS.get(id);
    }

    /** 按 UUID 取/建玩家势力 */
    public static Faction getOrCreatePlayer(@Nullable UUID player) {
        if (player == null) {
            return null;
        }
        ResourceLocation id = FactionIds.player(player);
        // computeIfAbsent returns the cached faction when one exists, so repeated calls for the
        // same UUID give the same instance; a null UUID returns null.
        return FACTIONS.computeIfAbsent(id, k -> new PlayerFaction(player));
    }

    public static Collection<Faction> all() {
        // The view is read-only but backed by the map, so later registrations show up in it.
        return Collections.unmodifiableCollection(FACTIONS.values());
    }
}
