/*
 * Sends one player two snapshots, hostile relations first and then ally relations. Each is a map
 * from a faction id string to the set of id strings it relates to. Keys cover every registered
 * faction, the shared player faction, the viewer's own faction and each online player's personal
 * faction. computeIfAbsent keeps an entry already added by an earlier step. describeFaction turns
 * one faction id into display text for a given viewer.
 */
package com.sytedor.monster_conquest.network;

import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.relation.FactionAllyData;
import com.sytedor.monster_conquest.army.relation.FactionHostilityData;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionAllySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionHostilitySnapshotPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 服务端为某玩家发送 Faction GUI 快照。
 */
public final class FactionGuiNetwork {

    private FactionGuiNetwork() {}

    /** 给玩家发送完整 hostility + alliance 快照。 */
    public static void sendSnapshot(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // With no server, nothing is sent.
        if (server == null) {
            return;
        }

        FactionHostilityData hostData = FactionHostilityData.get(server);
        FactionAllyData allyData = FactionAllyData.get(server);

        // hostility 快照：每个已注册阵营的敌对列表
        Map<String, Set<String>> snapshot = new HashMap<>();
        for (Faction f : FactionRegistry.all()) {
            ResourceLocation fid = f.getId();
            snapshot.put(fid.toString(), copyHostileOf(hostData, fid));
        }
        // 也包含 FactionIds.PLAYER（所有玩家）当前的敌对列表
        snapshot.put(FactionIds.PLAYER.toString(),
                copyHostileOf(hostData, FactionIds.PLAYER));
        // 当前玩家自身的阵营
        ResourceLocation own = PlayerFactionRegistry.factionIdOf(player);
        // computeIfAbsent skips the lookup when the same id string was already added above.
        snapshot.computeIfAbsent(own.toString(), k -> copyHostileOf(hostData, own));
        // 所有在线玩家的个人阵营
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ResourceLocation pid = FactionIds.player(p.getUUID());
            // Online players whose id is already a key, including the viewer, keep the earlier
            // entry.
            snapshot.computeIfAbsent(pid.toString(), k -> copyHostileOf(hostData, pid));
        }

        // The hostility packet is sent before the alliance map is built, so the client receives
        // two separate packets.
        PacketDistributor.sendToPlayer(player,
                new FactionHostilitySnapshotPayload(snapshot));

        // alliance 快照（镜像 hostility 的 key 结构）
        Map<String, Set<String>> allySnap = new HashMap<>();
        for (Faction f : FactionRegistry.all()) {
            ResourceLocation fid = f.getId();
            allySnap.put(fid.toString(), copyAllyOf(allyData, fid));
        }
        allySnap.put(FactionIds.PLAYER.toString(),
                copyAllyOf(allyData, FactionIds.PLAYER));
        allySnap.computeIfAbsent(own.toString(), k -> copyAllyOf(allyData, own));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ResourceLocation pid = FactionIds.player(p.getUUID());
            allySnap.computeIfAbsent(pid.toString(), k -> copyAllyOf(allyData, pid));
        }
        PacketDistributor.sendToPlayer(player,
                new FactionAllySnapshotPayload(allySnap));
    }

    private static Set<String> copyHostileOf(FactionHostilityData data, ResourceLocation id) {
        // Copying into a new set of strings means the snapshot shares no collection with the
        // stored relation data.
        Set<String> out = new HashSet<>();
        for (ResourceLocation other : data.getHostileOf(id)) {
            out.add(other.toString());
        }
        return out;
    }

    private static Set<String> copyAllyOf(FactionAllyData data, ResourceLocation id) {
        Set<String> out = new HashSet<>();
        for (ResourceLocation other : data.getAllyOf(id)) {
            out.add(other.toString());
        }
        return out;
    }

    /**
     * 把一个 faction id 渲染成 GUI 可读文本：
     * <ul>
     *   <li>所有玩家阵营 -> "所有玩家"</li>
     *   <li>viewer 自己的玩家阵营 -> "自己阵营"</li>
     *   <li>其他玩家阵营 -> 在线时返回玩家名；离线时显示 UUID 前 8 位</li>
     *   <li>其他 -> 按 path 取翻译文本，缺失时回退为 id.toString()</li>
     * </ul>
     */
    public static Component describeFaction(ResourceLocation id, ServerPlayer viewer) {
        // The shared player faction is checked before parsePlayer, so it never reaches the
        // per-player branches.
        if (FactionIds.isBigPlayer(id)) {
            return Component.translatable("faction.monster_conquest.player_all");
        }
        UUID owner = FactionIds.parsePlayer(id);
        if (owner != null) {
            if (owner.equals(viewer.getUUID())) {
                return Component.translatable("faction.monster_conquest.player_self");
            }
            // A missing server is treated as offline.
            ServerPlayer online = viewer.getServer() == null ? null
                    : viewer.getServer().getPlayerList().getPlayer(owner);
            if (online != null) {
                return Component.literal(online.getGameProfile().getName());
            }
            // 离线玩家显示 UUID 前 8 位
            return Component.literal("player/" + owner.toString().substring(0, 8));
        }
        // Other ids use their path as the key suffix. For example, path skeletons looks up
        // faction.monster_conquest.skeletons and falls back to the full id text.
        return Component.translatableWithFallback("faction.monster_conquest." + id.getPath(),
                id.toString());
    }
}
