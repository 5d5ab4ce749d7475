/*
 * Builds and parses faction IDs in the monster_conquest namespace: fixed built-in IDs, the shared
 * PLAYER ID, and one ID per player of the form player/<uuid>. parsePlayer is the single test for
 * per-player IDs, and isPlayer and isAnyPlayerFaction go through it. PLAYER has the path "player"
 * with no slash, so parsePlayer returns null for it and isBigPlayer checks it separately.
 */
package com.sytedor.monster_conquest.army;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营 ID 约定：内置常量（undead 等）与玩家势力
 * {@code <namespace>:player/<uuid>}。
 */
public final class FactionIds {

    private FactionIds() {}

    public static final ResourceLocation UNDEAD = mc("undead");
    public static final ResourceLocation VILLAGER = mc("villager");
    public static final ResourceLocation ILLAGER = mc("illager");
    public static final ResourceLocation NETHER = mc("nether");
    public static final ResourceLocation END = mc("end");
    public static final ResourceLocation MONSTER = mc("monster");
    /** 中立阵营 */
    public static final ResourceLocation NEUTRAL = mc("neutral");
    /**
     * 玩家大区阵营。
     */
    public static final ResourceLocation PLAYER = mc("player");

    public static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("monster_conquest", path);
    }

    /** 玩家自身势力 ID */
    public static ResourceLocation player(UUID uuid) {
        // UUID.toString yields lowercase hex with hyphens, all of which are valid path characters.
        return ResourceLocation.fromNamespaceAndPath("monster_conquest", "player/" + uuid.toString());
    }

    /** 若 id 为玩家势力则返回 UUID，否则 null */
    @Nullable
    public static UUID parsePlayer(@Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        if (!"monster_conquest".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        if (!path.startsWith("player/")) {
            return null;
        }
        try {
            // A malformed or empty remainder makes fromString throw, which the catch turns into
            // null.
            return UUID.fromString(path.substring("player/".length()));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPlayer(@Nullable ResourceLocation id) {
        return parsePlayer(id) != null;
    }

    /**
     * 是否为玩家大区（{@link #PLAYER}）。
     */
    public static boolean isBigPlayer(@Nullable ResourceLocation id) {
        // Calling equals on the constant makes a null id return false.
        return PLAYER.equals(id);
    }

    /**
     * 是否为玩家大区（{@link #PLAYER}）或单个玩家的势力（{@link #isPlayer}）。
     */
    public static boolean isAnyPlayerFaction(@Nullable ResourceLocation id) {
        return isBigPlayer(id) || isPlayer(id);
    }
}
