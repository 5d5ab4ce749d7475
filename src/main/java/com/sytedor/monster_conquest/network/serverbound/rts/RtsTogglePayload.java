/*
 * Handles a client request to switch RTS command mode on or off for the sending player. The single
 * boolean travels through the codec. On the server, the handler sets that flag on the player's
 * command state. It then immediately sends back the currently selected soldier UUIDs and the move
 * marker, so the client can highlight them. The reply goes out whether the mode was turned on or
 * off.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端 → 服务端：进入 / 退出 RTS 指挥模式，为操作者建立指挥状态（可选择兵）；
 * 服务端把最新的兵选区回传，用于客户端精确高亮。
 *
 * @param active 是否进入 RTS
 */
public record RtsTogglePayload(boolean active) implements CustomPacketPayload {

    /**
     * Channel id that registration pairs with the codec and handler; client and server must agree
     * on this namespace and path.
     */
    public static final Type<RtsTogglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_toggle"));

    /**
     * The record is encoded as one boolean and decoded back through the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RtsTogglePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RtsTogglePayload::active,
            RtsTogglePayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsTogglePayload payload, IPayloadContext ctx) {
        // The body runs as queued main-thread work rather than on the network thread, so the
        // command state is touched on the game thread.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
                // The flag is written before the reply is built, so the selection and marker sent
                // back are read after the mode change.
                state.setRtsActive(payload.active());
                // 立即回传当前选区兵集与移动标记，客户端据此精确高亮
                PacketDistributor.sendToPlayer(player, new SyncRtsSelectionPayload(
                        state.collectRtsSelectedSoldierUuids(player), state.getRtsMoveMarker()));
            }
        });
    }
}
