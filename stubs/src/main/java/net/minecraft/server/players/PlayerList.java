// Stand-in for Minecraft's PlayerList: the players online, operators, joining and leaving (with NeoForge's log-in/out events), player data saved in playerdata/.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    private final Path playerDataDir;

    public PlayerList(MinecraftServer server, Path playerDataDir) {
        this.server = server;
        this.playerDataDir = playerDataDir;
    }

    private Path dataFile(ServerPlayer player) { return playerDataDir.resolve(player.getUUID() + ".dat"); }

    public MinecraftServer getServer() { return server; }

    /** A player joins: its saved data read back, listed, put in its level, remembered in the profile cache, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        try {
            if (Files.exists(dataFile(player))) player.load(NbtIo.readCompressed(dataFile(player)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, its data saved, then it is taken out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try {
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), dataFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLevel level = player.serverLevel();
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        level.removeEntityFromStorage(player);
        players.remove(player);
    }
    public void removeAll() { for (ServerPlayer p : new ArrayList<>(players)) remove(p); }

    public List<ServerPlayer> getPlayers() { return players; }
    /** Chunk radius around players that entities tick in (the game's default). */
    public int getSimulationDistance() { return 10; }
    @Nullable public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void op(GameProfile profile) { ops.add(profile.getId()); }
}
