/*
 * Handles a request to add or remove an alliance between two factions. handle parses both ids and
 * narrows what senders may change unless they are level-2 operators in creative mode. It then
 * toggles the pair in FactionAlly, clearing an existing alliance or setting a missing one, and
 * reports the result. On every exit from the try block, including refusal, an invalid id or an
 * exception, the finally block sends the sender a fresh faction snapshot so the screen matches
 * server state.
 */
package com.sytedor.monster_conquest.network.serverbound.faction;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.network.FactionGuiNetwork;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S：切换两个阵营的同盟对。
 *
 * <p>同 {@link ToggleFactionHostilityPayload} 但写入 {@code FactionAlly} 集合。
 * 非 OP+创造 玩家使用与敌对相同的权限收敛逻辑：只能设置涉及自己阵营的同盟对。
 */
public record ToggleFactionAllyPayload(String a, String b)
        implements CustomPacketPayload {

    public static final Type<ToggleFactionAllyPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "toggle_faction_ally"));

    /**
     * Both ids are sent as raw strings, in the order a, b.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleFactionAllyPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ToggleFactionAllyPayload::a,
                    ByteBufCodecs.STRING_UTF8, ToggleFactionAllyPayload::b,
                    ToggleFactionAllyPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ToggleFactionAllyPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            try {
                ResourceLocation a = ResourceLocation.tryParse(payload.a());
                ResourceLocation b = ResourceLocation.tryParse(payload.b());
                // Unparseable or identical ids end the request, but the finally block still sends
                // a snapshot.
                if (a == null || b == null || a.equals(b)) return;

                // Only operators at level 2 who are also in creative mode skip the narrowing
                // below.
                boolean isOpCreative = player.hasPermissions(2) && player.isCreative();
                if (!isOpCreative) {
                    ResourceLocation own = PlayerFactionRegistry
                            .factionIdOf(player);
                    // 同 ToggleFactionHostilityPayload 的收敛逻辑
                    if (FactionIds.isBigPlayer(a) && !FactionIds.isAnyPlayerFaction(b)) {
                        a = own;
                    } else if (FactionIds.isBigPlayer(b) && !FactionIds.isAnyPlayerFaction(a)) {
                        b = own;
                    }
                    // After rewriting, the request is refused if a big player faction remains or
                    // if neither side is the sender's own. For example, (UNDEAD, NETHER) is
                    // refused because neither side is own.
                    if (FactionIds.isBigPlayer(a) || FactionIds.isBigPlayer(b)
                            || (!a.equals(own) && !b.equals(own))) {
                        player.displayClientMessage(
                                Component.translatable("gui.monster_conquest.faction.no_permission"),
                                true);
                        return;
                    }
                }

                ResourceLocation first = a;
                ResourceLocation second = b;
                // The current alliance state decides the action, so sending the same pair twice
                // sets the alliance and then clears it.
                boolean removed = FactionAlly.isAlly(first, second);
                if (removed) {
                    FactionAlly.clearAlly(first, second);
                } else {
                    FactionAlly.setAlly(first, second);
                }
                // The message names the ids after rewriting, so the player sees the pair that was
                // actually changed.
                player.displayClientMessage(
                        Component.translatable(removed
                                ? "msg.monster_conquest.faction.ally_removed"
                                : "msg.monster_conquest.faction.ally_set",
                                FactionGuiNetwork.describeFaction(first, player),
                                FactionGuiNetwork.describeFaction(second, player)),
                        true);
            } finally {
                // Runs on every exit from the try, so the client's view is refreshed even after a
                // refused or failed request.
                if (ctx.player() instanceof ServerPlayer sp) {
                    FactionGuiNetwork.sendSnapshot(sp);
                }
            }
        });
    }
}
