/*
 * Sends the client a single block position under the id open_recruit_gui, encoded with the game's
 * BlockPos codec.
 */
package com.sytedor.monster_conquest.network.clientbound.recruit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record OpenRecruitGuiPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<OpenRecruitGuiPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_recruit_gui")
    );

    /**
     * The BlockPos codec packs x, y and z into one long, so the payload body is always eight
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRecruitGuiPayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenRecruitGuiPayload::pos,
            OpenRecruitGuiPayload::new
        );

    @Override @NotNull
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenRecruitGuiPayload payload, IPayloadContext ctx) {
    }
}
