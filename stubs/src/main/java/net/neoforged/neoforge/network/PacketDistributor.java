// Stand-in for NeoForge's PacketDistributor: sends payloads between the one client and the server in this process.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Client to server: handled as sent by the ServerPlayer with the local player's UUID (dropped if there is none). */
    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.checkRegistered(true, payload);
        Player local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = local == null || server == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) NetworkRegistry.deliver(true, payload, sender);
    }

    /** Server to one player: reaches the client only if that player is the local player (the one client of this process). */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.checkRegistered(false, payload);
        Player local = Minecraft.getInstance().player;
        // Other players get nothing here, unlike NeoForge, which sends to that player's
        // connection.
        if (local != null && local.getUUID().equals(player.getUUID())) NetworkRegistry.deliver(false, payload, local);
    }
}
