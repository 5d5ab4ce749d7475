// Stand-in for NeoForge's IPayloadContext: the receiving side's player and its main-thread work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Server side: the ServerPlayer that sent the payload; client side: the local player. */
    Player player();

    /** Runs the work on the receiving side's next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
