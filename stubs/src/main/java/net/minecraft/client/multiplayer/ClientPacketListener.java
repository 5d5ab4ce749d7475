// Stand-in for Minecraft's ClientPacketListener: the client's connection; answers who is online from the server's player list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) { this.minecraft = minecraft; this.serverPlayer = serverPlayer; }

    private List<ServerPlayer> online() { return serverPlayer.getServer().getPlayerList().getPlayers(); }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID uuid) {
        for (ServerPlayer p : online()) if (p.getUUID().equals(uuid)) return new PlayerInfo(p.getGameProfile());
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer p : online()) out.add(new PlayerInfo(p.getGameProfile()));
        return out;
    }

    @Nullable public ClientLevel getLevel() { return minecraft.level; }
}
