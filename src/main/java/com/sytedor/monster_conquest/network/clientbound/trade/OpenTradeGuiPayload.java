/*
 * Server-to-client payload carrying one block position, encoded with the vanilla BlockPos codec.
 * Its handler body is empty.
 */
package com.sytedor.monster_conquest.network.clientbound.trade;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 服务端 → 客户端：打开指定方块位置的交易界面。 */
public record OpenTradeGuiPayload(BlockPos pos) implements CustomPacketPayload {

    /**
     * Registered id monster_conquest:open_trade_gui; it must match on both sides.
     */
    public static final CustomPacketPayload.Type<OpenTradeGuiPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_trade_gui"));

    /**
     * Single-field composite: encode writes pos with BlockPos.STREAM_CODEC, decode passes the read
     * position to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTradeGuiPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenTradeGuiPayload::pos,
                    OpenTradeGuiPayload::new);

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * No statements run here, so the received position is not used by this handler.
     */
    public static void handle(final OpenTradeGuiPayload payload, final IPayloadContext ctx) {
        // no-op
    }

}
