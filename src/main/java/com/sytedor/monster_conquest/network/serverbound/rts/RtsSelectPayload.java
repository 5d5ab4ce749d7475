/*
 * Carries a box-selection request from client to server and applies it to the sender's command
 * state. The codec writes a VarInt count, that many UUIDs, then the additive flag, and decode
 * reads them back in that order. The handle method queues work that updates the selection, may
 * clear the move marker, and replies with a SyncRtsSelectionPayload holding the resulting
 * selection and marker.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.ArrayList;
import java.util.List;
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
 * C→S：框选后提交客户端计算好的士兵 UUID 列表；空列表且非追加时同时清除移动标记。
 * <p>选中状态由 {@link com.sytedor.monster_conquest.player.PlayerCommandState#applyRtsBoxSelection} 维护。</p>
 */
public record RtsSelectPayload(List<UUID> soldierUuids, boolean additive) implements CustomPacketPayload {

    public static final Type<RtsSelectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RtsSelectPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RtsSelectPayload decode(RegistryFriendlyByteBuf buf) {
                    int n = buf.readVarInt();
                    // Each UUID takes 16 bytes, so capacity is capped by what the buffer can still
                    // hold. For example, n = 3 with 40 readable bytes preallocates 2 slots and the
                    // list grows as needed. A negative n gives capacity 0 and the loop does not
                    // run.
                    List<UUID> list = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / 16)));
                    for (int i = 0; i < n; i++) {
                        list.add(buf.readUUID());
                    }
                    // The flag comes after the UUIDs, matching the order encode writes them.
                    boolean add = buf.readBoolean();
                    return new RtsSelectPayload(list, add);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RtsSelectPayload p) {
                    List<UUID> list = p.soldierUuids();
                    buf.writeVarInt(list.size());
                    for (UUID u : list) {
                        buf.writeUUID(u);
                    }
                    buf.writeBoolean(p.additive());
                }
            };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsSelectPayload payload, IPayloadContext ctx) {
        // Runs on the main server thread, where player state and entities are touched.
        ctx.enqueueWork(() -> {
            // Only server-side players have army state, so any other sender is ignored.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            state.applyRtsBoxSelection(player, payload.soldierUuids(), payload.additive());
            if (payload.soldierUuids().isEmpty() && !payload.additive()) {
                state.clearRtsMoveMarker();
            }
            // Sent after the selection update and marker clear, so the client gets the state the
            // server now holds rather than the list it submitted.
            PacketDistributor.sendToPlayer(player,
                    new SyncRtsSelectionPayload(state.collectRtsSelectedSoldierUuids(player),
                            state.getRtsMoveMarker()));
        });
    }
}
