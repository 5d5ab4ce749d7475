/*
 * Turns a faction id into a chat Component for display. Player factions become a translatable
 * short label that carries the first eight characters of the owner's UUID. The big-player faction
 * becomes a fixed translatable label, and any other id becomes a translation key built from its
 * path. displayNameOrId shows the raw id text when the id is neither a player faction nor
 * registered, and both methods return "-" for null.
 */
package com.sytedor.monster_conquest.util;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营 ID 的本地化显示名（随客户端语言变化）。
 * 玩家阵营带上 uuid 前 8 位，大玩家阵营显示为全体。
 */
public final class FactionDisplay {

    private FactionDisplay() {}

    public static Component displayName(@Nullable ResourceLocation id) {
        if (id == null) {
            return Component.literal("-");
        }
        if (FactionIds.isPlayer(id)) {
            UUID owner = FactionIds.parsePlayer(id);
            // A UUID string starts with eight hex digits before its first hyphen, so substring(0,
            // 8) keeps exactly that group; if no UUID can be parsed, the id's path is shown
            // instead.
            String shortId = owner != null ? owner.toString().substring(0, 8) : id.getPath();
            return Component.translatable("faction.monster_conquest.player_short", shortId);
        }
        if (FactionIds.isBigPlayer(id)) {
            return Component.translatable("faction.monster_conquest.player_all");
        }
        // An id whose path is "foo" maps to the key faction.monster_conquest.foo; the namespace is
        // dropped, so ids that differ only in namespace share a key.
        return Component.translatable("faction.monster_conquest." + id.getPath());
    }

    /**
     * 阵营显示名：玩家阵营与已注册阵营走 {@link #displayName(ResourceLocation)}，
     * 其余直接显示 ID。
     */
    public static Component displayNameOrId(@Nullable ResourceLocation id) {
        if (id == null) {
            return Component.literal("-");
        }
        // Without this check, an unregistered id would go through displayName and get a key built
        // from its path; here the full namespace:path text is shown instead.
        if (FactionIds.isAnyPlayerFaction(id) || FactionRegistry.get(id) != null) {
            return displayName(id);
        }
        return Component.literal(id.toString());
    }
}
