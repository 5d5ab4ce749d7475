/*
 * Lets the client pick a squad number. On the server thread the handler stores it as the player's
 * selected squad in PlayerCommandState, echoes it back with SyncSquadPayload and shows an
 * action-bar message. Number 0 gets the "all" message; any other number gets the "selected"
 * message with that number.
 */
package com.sytedor.monster_conquest.network.serverbound.command;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncSquadPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 客户端 → 服务端：切换选中的编队，并回发同步包。 */
public record SelectSquadPayload(int squad) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SelectSquadPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "select_squad"));

    /**
     * The squad number travels as a single VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectSquadPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        SelectSquadPayload::squad,
        SelectSquadPayload::new
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final SelectSquadPayload payload, final IPayloadContext ctx) {
        // Runs on the main server thread, and only when the sender is a ServerPlayer.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
                // PlayerCommandPayload later reads this number to aim move orders and to choose
                // between a normal and a forced squad refresh, where 0 forces the refresh.
                state.setSelectedSquad(payload.squad());
                // The echo goes only to the sending player and carries the same number it sent.
                PacketDistributor.sendToPlayer(player, new SyncSquadPayload(payload.squad()));
                // 0 picks the "all" message with no argument; any other value fills the "selected"
                // message, for example squad 3 is shown as 3.
                Component msg = payload.squad() == 0
                        ? Component.translatable("msg.monster_conquest.squad.all")
                        : Component.translatable("msg.monster_conquest.squad.selected", payload.squad());
                player.displayClientMessage(msg, true);
            }
        });
    }

}
