// Stand-in for Minecraft's MinecraftServer: owns the levels, player list, rules, commands and a task queue; ticks and saves them.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running;

    /** A server for the world in {@code worldDir}, with its flat overworld (saved data in {@code worldDir/data}, players in {@code worldDir/playerdata}). */
    public MinecraftServer(Path worldDir) {
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.json"));
        this.playerList = new PlayerList(this, worldDir.resolve("playerdata"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data")));
    }

    /** Marks the calling thread as the server thread, makes this the running server and posts ServerStartedEvent. */
    public void start() {
        serverThread = Thread.currentThread();
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick: ServerTickEvent.Pre, every level, queued tasks and payload work, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(hasTimeLeft);
        runAllTasks();
        NetworkRegistry.runServerWork();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
    public void tick() { tickServer(() -> true); }

    /** Logs every player out, saves every level's data, posts ServerStoppedEvent and clears the running server. */
    public void stop() {
        running = false;
        playerList.removeAll();
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
        profileCache.save();
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }
    private void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public GameRules getGameRules() { return gameRules; }
    public WorldData getWorldData() { return worldData; }
    @Nullable public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }
}
