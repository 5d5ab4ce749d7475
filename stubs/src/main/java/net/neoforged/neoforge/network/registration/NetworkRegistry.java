// Stand-in for NeoForge's network registry, in one process: registered payloads are encoded, decoded and handed to their
// handler; work enqueued by handlers waits in a per-side queue that the server tick and the client tick drain.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Queue<Runnable> SERVER_WORK = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private record Context(Player player, Queue<Runnable> queue) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            queue.add(() -> {
                try {
                    task.run();
                    f.complete(null);
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to process a payload's enqueued work", e);
                    f.completeExceptionally(e);
                }
            });
            return f;
        }
    }

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type, new Entry<>(codec, handler));
    }

    /** Throws if the payload type was not registered for that direction (as the real game refuses to send it). */
    public static void checkRegistered(boolean toServer, CustomPacketPayload payload) {
        if (!(toServer ? TO_SERVER : TO_CLIENT).containsKey(payload.type()))
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the "
                    + (toServer ? "server" : "client"));
    }

    /** Writes the payload with its STREAM_CODEC, reads it back and hands the copy to the receiving side's handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(boolean toServer, CustomPacketPayload payload, Player receiver) {
        checkRegistered(toServer, payload);
        Entry<T> e = (Entry<T>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        e.codec().encode(buf, (T) payload);
        T copy = e.codec().decode(buf);
        e.handler().handle(copy, new Context(receiver, toServer ? SERVER_WORK : CLIENT_WORK));
    }

    /** Called once per server tick (MinecraftServer.tickServer): runs the work server-side handlers enqueued. */
    public static void runServerWork() { drain(SERVER_WORK); }

    /** Called once per client tick (Minecraft.tick): runs the work client-side handlers enqueued. */
    public static void runClientWork() { drain(CLIENT_WORK); }

    private static void drain(Queue<Runnable> q) {
        for (int n = q.size(); n > 0; n--) {
            Runnable r = q.poll();
            if (r == null) break;
            r.run();
        }
    }
}
