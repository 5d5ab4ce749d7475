/*
 * Sends the position of a recruitment block with a soldier index and a tier index so the server
 * can upgrade a soldier. The codec writes the position followed by two VarInts and reads them back
 * in the same order. The handle method runs on the server thread and passes the raw values to
 * RecruitmentService.upgrade once the sender is confirmed to be a server player.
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

/** C→S：按职业和等级升级士兵 */
public record UpgradeSoldierPayload(
        BlockPos pos,
        int soldierIndex,
        int tierIndex
) implements CustomPacketPayload {

    public static final Type<UpgradeSoldierPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "upgrade_soldier"));

    /**
     * The order of these pairs fixes the byte layout. Swapping the two VarInt pairs would make the
     * server read tierIndex as soldierIndex.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeSoldierPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, UpgradeSoldierPayload::pos,
                    ByteBufCodecs.VAR_INT, UpgradeSoldierPayload::soldierIndex,
                    ByteBufCodecs.VAR_INT, UpgradeSoldierPayload::tierIndex,
                    UpgradeSoldierPayload::new
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UpgradeSoldierPayload payload, IPayloadContext ctx) {
        // enqueueWork defers the upgrade to the server's main thread, because the network thread
        // must not touch world state.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                RecruitmentService.upgrade(player, payload.pos,
                        payload.soldierIndex, payload.tierIndex);
            }
        });
    }
}
