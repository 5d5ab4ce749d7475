/*
 * Sends one integer action code from client to server to issue an order to the sender's currently
 * selected soldiers. The codec is a single VarInt. On the server thread, handle looks up the
 * sender's PlayerCommandState by player UUID and passes the code to applyRtsOrder unchanged. No
 * selection sync is sent back from this handler.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：对当前选中的士兵下达 RTS 命令，由 action 指定命令种类。
 */
public record RtsOrderPayload(int action) implements CustomPacketPayload {

    public static final Type<RtsOrderPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_order"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RtsOrderPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RtsOrderPayload::action,
                    RtsOrderPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsOrderPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            // The action number is forwarded exactly as received, and its meaning is defined by
            // applyRtsOrder.
            state.applyRtsOrder(player, payload.action());
        });
    }
}
