/*
 * Sends a purchase request for one offer at a trade station. It names the station's block
 * position, the offer's index and the quantity. The server handler only unpacks these and passes
 * them, with the sending player, to TradeStationService.buy on the main thread. Every check on the
 * position, index and quantity therefore happens inside that service.
 */
package com.sytedor.monster_conquest.network.serverbound.trade;

import com.sytedor.monster_conquest.block.TradeStationService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 客户端请求在交易站购买一个报价 */
public record BuyTradeOfferPayload(BlockPos pos, int offerIndex, int quantity) implements CustomPacketPayload {
    public static final Type<BuyTradeOfferPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "buy_trade_offer"));

    /**
     * Wire order is position, offer index, then quantity, with both ints as varints; encoder and
     * decoder follow the record's component order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyTradeOfferPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BuyTradeOfferPayload::pos,
            ByteBufCodecs.VAR_INT, BuyTradeOfferPayload::offerIndex,
            ByteBufCodecs.VAR_INT, BuyTradeOfferPayload::quantity,
            BuyTradeOfferPayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BuyTradeOfferPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The three values are forwarded exactly as the client sent them.
                TradeStationService.buy(player, payload.pos(), payload.offerIndex(), payload.quantity());
            }
        });
    }
}
