/*
 * Answers a client's request to open the faction editing screen. handle first sends the requester
 * the current faction snapshot through FactionGuiNetwork, then sends an OpenFactionGuiPayload that
 * tells the client to open the screen.
 */
package com.sytedor.monster_conquest.network.serverbound.faction;

import com.sytedor.monster_conquest.network.FactionGuiNetwork;
import com.sytedor.monster_conquest.network.clientbound.faction.OpenFactionGuiPayload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S：客户端请求打开阵营编辑 GUI。
 *
 * <p>服务器收到后先推一份最新快照，再发
 * {@link OpenFactionGuiPayload} 通知客户端打开 GUI。
 */
public record RequestOpenFactionGuiPayload() implements CustomPacketPayload {

    public static final Type<RequestOpenFactionGuiPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "request_open_faction_gui"));

    /**
     * Carries no data, so the unit codec writes nothing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFactionGuiPayload> STREAM_CODEC =
            StreamCodec.unit(new RequestOpenFactionGuiPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestOpenFactionGuiPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Opening the screen needs no permission. The toggle and delete payloads run their own
            // checks when a change is actually requested.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The snapshot is queued ahead of the open request, so the client already holds
            // current data when it opens the screen.
            FactionGuiNetwork.sendSnapshot(player);
            PacketDistributor.sendToPlayer(
                    player, new OpenFactionGuiPayload());
        });
    }
}
