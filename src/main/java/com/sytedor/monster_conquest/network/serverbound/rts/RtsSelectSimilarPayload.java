/*
 * Asks the server to select soldiers of the same kind as a reference soldier, with an integer mode
 * picking how they are matched, and returns the resulting selection. The codec writes the UUID and
 * then the mode as a VarInt, and reads them back in the same order. The handle method runs on the
 * server thread and applies the request to the sender's PlayerCommandState. It then sends a
 * SyncRtsSelectionPayload holding the selected soldier UUIDs and the move marker.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：以指定士兵为参照，按 mode 选中同类士兵，并把最新选择同步回客户端。
 */
public record RtsSelectSimilarPayload(UUID soldier, int mode) implements CustomPacketPayload {

    public static final Type<RtsSelectSimilarPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_select_similar"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RtsSelectSimilarPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RtsSelectSimilarPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates constructor arguments left to right, so the UUID is read
                    // before the VarInt, which matches the order in encode.
                    return new RtsSelectSimilarPayload(buf.readUUID(), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RtsSelectSimilarPayload p) {
                    buf.writeUUID(p.soldier());
                    buf.writeVarInt(p.mode());
                }
            };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsSelectSimilarPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            state.applyRtsSelectSimilar(player, payload.soldier(), payload.mode());
            // This reply uses the two-argument form without feedback text. It is sent
            // unconditionally, even when the selection did not change.
            PacketDistributor.sendToPlayer(player,
                    new SyncRtsSelectionPayload(state.collectRtsSelectedSoldierUuids(player),
                            state.getRtsMoveMarker()));
        });
    }
}
