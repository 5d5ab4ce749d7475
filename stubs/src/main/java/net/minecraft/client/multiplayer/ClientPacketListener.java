// Stand-in for Minecraft's ClientPacketListener: the client's connection; answers who is online from the server's player list.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    private List<ServerPlayer> online() { return serverPlayer.getServer().getPlayerList().getPlayers(); }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID uuid) {
        for (ServerPlayer p : online()) if (p.getUUID().equals(uuid)) return new PlayerInfo(p.getGameProfile());
        return null;
    }

}
