/*
 * Sends the position of a recruitment block with a soldier index and a tier index so the server
 * can recruit a new soldier. The codec writes the position first and then both indices as VarInts,
 * and it decodes them in the same order. The handle method runs on the server thread and passes
 * the raw values to RecruitmentService.recruit once the sender is confirmed to be a server player.
 */
package com.sytedor.monster_conquest.network.serverbound.recruit;

import com.sytedor.monster_conquest.block.RecruitmentService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** C→S：选择职业和等级后征募新士兵 */
public record RecruitSoldierPayload(
        BlockPos pos,
        int soldierIndex,
        int tierIndex
) implements CustomPacketPayload {

    public static final Type<RecruitSoldierPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "recruit_soldier"));

    /**
     * The order of these pairs fixes the byte layout. Swapping the two VarInt pairs would make the
     * server read tierIndex as soldierIndex.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecruitSoldierPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RecruitSoldierPayload::pos,
                    ByteBufCodecs.VAR_INT, RecruitSoldierPayload::soldierIndex,
                    ByteBufCodecs.VAR_INT, RecruitSoldierPayload::tierIndex,
                    RecruitSoldierPayload::new
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RecruitSoldierPayload payload, IPayloadContext ctx) {
        // enqueueWork defers the call to the server's main thread, because the network thread must
        // not touch world state.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                RecruitmentService.recruit(player, payload.pos,
                        payload.soldierIndex, payload.tierIndex);
            }
        });
    }
}
