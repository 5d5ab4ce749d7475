/*
 * Cycles the retrieval tool mode on the server when the main-hand item is a retrieval tool. It
 * uses the same per-player cooldown scheme as the hatred wand mode packet, but with its own map,
 * so the two tools do not throttle each other. An accepted request records the game tick before
 * cycleMode runs, and then the inventory menu broadcasts changes.
 */
package com.sytedor.monster_conquest.network.serverbound.item;

import com.sytedor.monster_conquest.item.RetrievalToolItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 回收工具模式切换：服务端对主手回收工具调用 cycleMode。
 */
public record RetrievalToolModePayload() implements CustomPacketPayload {

    public static final Type<RetrievalToolModePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "retrieval_tool_mode")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RetrievalToolModePayload> STREAM_CODEC =
            StreamCodec.unit(new RetrievalToolModePayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** 服务端切换冷却：记录每名玩家上次切换的游戏刻。 */
    private static final Map<UUID, Long> LAST_SWITCH = new ConcurrentHashMap<>();

    private static final int SWITCH_COOLDOWN_TICKS = 3;

    public static void handle(RetrievalToolModePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof RetrievalToolItem)) return;
            long now = player.level().getGameTime();
            Long last = LAST_SWITCH.get(player.getUUID());
            // Requests that come less than 3 ticks after the last accepted one are dropped. With a
            // last tick of 50, a request at 52 is ignored and one at 53 passes.
            if (last != null && now - last < SWITCH_COOLDOWN_TICKS) return;
            // Entries older than 2400 ticks are cleared only once the map holds more than 256
            // players, so the full scan does not run on every request.
            if (LAST_SWITCH.size() > 256) {
                LAST_SWITCH.entrySet().removeIf(e -> now - e.getValue() > 20 * 120);
            }
            LAST_SWITCH.put(player.getUUID(), now);
            RetrievalToolItem.cycleMode(player, stack);
            player.inventoryMenu.broadcastChanges();
        });
    }
}
