/*
 * Sends the selected squad number from server to client as a single VarInt. SelectSquadPayload
 * sends it after storing a new selection, and the receiving handler is empty.
 */
package com.sytedor.monster_conquest.network.clientbound.sync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 服务端 → 客户端：同步选中的编队编号（客户端不做处理）。 */
public record SyncSquadPayload(int squad) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncSquadPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "sync_squad"));

    /**
     * VarInt encoding keeps small squad numbers short: values 0 to 127 take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSquadPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        SyncSquadPayload::squad,
        SyncSquadPayload::new
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The body is empty, so arrival of this payload changes nothing through this handler.
     */
    public static void handle(final SyncSquadPayload payload, final IPayloadContext ctx) {
        // no-op
    }

}
