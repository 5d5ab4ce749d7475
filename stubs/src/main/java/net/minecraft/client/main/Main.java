// Stand-in for the game's start: loads the mod as NeoForge does, runs a flat-world server and its client in this process, reads chat from stdin.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.javafmlmod.AutomaticEventSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * {@code Main [gameDir]}: the mod is loaded once per process ({@link #loadMod}); a server runs the world in
 * {@code gameDir/world} with the mod's configs in {@code gameDir/config} ({@link #startServer}); the player "Player", an
 * operator, joins it with the client. Each line on stdin is typed in chat; end of input saves and stops.
 */
public class Main {
    /** The mod the start loads (NeoForge finds it by its @Mod annotation in the mod's jar). */
    public static final String MOD_CLASS = "com.sytedor.monster_conquest.Monster_conquest";
    private static ModContainer container;

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;

    private Main(MinecraftServer server, ServerPlayer player, Minecraft client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                typed.add(end);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        loadMod(gameDir);
        Main game = startServer(gameDir.resolve("world"));
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; (line = typed.poll()) != null; ) {
                if (line == end) {
                    game.stop();
                    return;
                }
                game.chat(line);
            }
            game.tick(1);
            long wait = next + 50_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /** Loads the mod once, as NeoForge does: construct, subscribers, registration, configs, setup, then the client's registrations. */
    public static synchronized ModContainer loadMod(Path gameDir) {
        if (container != null) return container;
        // vanilla content first, as the game bootstraps it before any mod registers
        for (Object o : new Object[] {Blocks.AIR, Items.AIR, EntityType.PLAYER, Attributes.MAX_HEALTH, MobEffects.REGENERATION,
                Enchantments.SHARPNESS, DamageTypes.GENERIC}) java.util.Objects.requireNonNull(o);
        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("mod class missing", e);
        }
        container = new ModContainer(modClass.getAnnotation(Mod.class).value(), "1.0.0");
        IEventBus modBus = container.getEventBus();
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + MOD_CLASS, e);
        }
        AutomaticEventSubscriber.inject(container, modClass);
        RegisterEvent.fireAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        RegisterSpawnPlacementsEvent placements = modBus.post(new RegisterSpawnPlacementsEvent());
        placements.getPlacements().forEach((type, p) -> register(type, p));
        container.loadConfigs(gameDir.resolve("config"), false);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        Minecraft client = Minecraft.getInstance();
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterClientReloadListenersEvent());
        client.reloadResources();
        return container;
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity> void register(EntityType<?> type, RegisterSpawnPlacementsEvent.Placement<?> p) {
        RegisterSpawnPlacementsEvent.Placement<T> placement = (RegisterSpawnPlacementsEvent.Placement<T>) p;
        SpawnPlacements.register((EntityType<T>) type, placement.placementType(), placement.heightmap(), placement.predicate());
    }

    /** Starts a server on the world folder (made flat when new), builds its commands and joins the operator player and the client. */
    public static Main startServer(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir);
        var dispatcher = server.getCommands().getDispatcher();
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("step").then(Commands.argument("time", IntegerArgumentType.integer(1))
                        .executes(ctx -> step(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time"))))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        server.start();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPermissionLevel(4);
        Minecraft client = Minecraft.getInstance();
        client.join(player); // the connection is up before the log-in event, so what it sends reaches the client
        server.getPlayerList().placeNewPlayer(player);
        current = new Main(server, player, client);
        return current;
    }

    private static Main current;

    private static int step(CommandSourceStack source, int ticks) {
        current.tick(ticks);
        source.sendSuccess(() -> Component.literal("Stepping " + ticks + " tick(s)"), false);
        return 1;
    }

    /** The player types a line in chat: a command when it starts with '/', else a chat message. */
    public void chat(String line) {
        if (line.isBlank()) return;
        if (line.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        else System.out.println("<" + player.getGameProfile().getName() + "> " + line);
    }

    /** Runs n ticks of the server, each followed by one of the client. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            client.tick();
        }
    }

    /** Leaves the world and stops the server, which saves it. */
    public void stop() {
        client.disconnect();
        server.stop();
        if (current == this) current = null;
    }
}
