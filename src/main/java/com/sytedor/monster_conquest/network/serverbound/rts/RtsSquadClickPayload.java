/*
 * Reports a click on a squad entry, optionally narrowed to one soldier, along with whether the
 * click adds to or replaces the current selection. The codec writes the squad id as a VarInt, then
 * the additive flag, then a presence flag, and then the soldier UUID only when it is present. On
 * the server thread, handle passes these values to applyRtsSquadClick on the sender's
 * PlayerCommandState. It then syncs the selected soldier UUIDs and the move marker back to the
 * client.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C→S：点击小队条目，按小队（可附带单个士兵）更新选择；
 * additive 为真时追加，否则覆盖当前所选。
 */
public record RtsSquadClickPayload(int squadId, boolean additive, @Nullable UUID soldierUuid) implements CustomPacketPayload {

    public static final Type<RtsSquadClickPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_squad_click"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RtsSquadClickPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RtsSquadClickPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reading must follow the order in encode exactly: squad id, additive,
                    // presence flag, then the optional UUID. For example, a click on squad 3 with
                    // no soldier is a one-byte VarInt and two booleans, three bytes in all.
                    int squadId = ByteBufCodecs.VAR_INT.decode(buf);
                    boolean additive = buf.readBoolean();
                    boolean hasSoldier = buf.readBoolean();
                    UUID soldier = hasSoldier ? buf.readUUID() : null;
                    return new RtsSquadClickPayload(squadId, additive, soldier);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RtsSquadClickPayload p) {
                    ByteBufCodecs.VAR_INT.encode(buf, p.squadId());
                    buf.writeBoolean(p.additive());
                    // A null soldierUuid is encoded as a false flag with nothing after it, and
                    // decode turns that back into null.
                    boolean hasSoldier = p.soldierUuid() != null;
                    buf.writeBoolean(hasSoldier);
                    if (hasSoldier) {
                        buf.writeUUID(p.soldierUuid());
                    }
                }
            };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsSquadClickPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            state.applyRtsSquadClick(player, payload.squadId(), payload.additive(), payload.soldierUuid());
            // The reply is built after the click is applied, so the client receives the selection
            // the server now holds.
            PacketDistributor.sendToPlayer(player,
                    new SyncRtsSelectionPayload(state.collectRtsSelectedSoldierUuids(player),
                            state.getRtsMoveMarker()));
        });
    }
}
