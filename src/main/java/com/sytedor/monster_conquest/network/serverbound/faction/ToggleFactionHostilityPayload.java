/*
 * Handles a request to set or clear explicit hostility between two factions. It follows the same
 * flow as the ally toggle but writes to FactionHostility. handle parses both ids and applies the
 * same narrowing to senders who are not both level-2 operators and in creative mode. It then reads
 * the pair's explicit hostility state and flips it. An action-bar message names both factions via
 * FactionGuiNetwork.describeFaction, and the finally block resends the faction snapshot on every
 * exit from the try block.
 */
package com.sytedor.monster_conquest.network.serverbound.faction;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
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
 * C→S：切换两个阵营的敌对 pair。
 *
 * <p>权限收敛（双模并存）：
 * <ul>
 *   <li><b>OP + 创造</b>：可设任意两个阵营的敌对</li>
 *   <li><b>其他玩家</b>：若一端为大玩家阵营而另一端不是玩家阵营，则把该端改写为发送者自己的阵营；
 *       改写后两端都不能是大玩家阵营，且至少一端为自己的阵营，否则拒绝。</li>
 * </ul>
 */
public record ToggleFactionHostilityPayload(String a, String b)
        implements CustomPacketPayload {

    public static final Type<ToggleFactionHostilityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "toggle_faction_hostility"));

    /**
     * Ids are sent as strings and only become ResourceLocations inside handle.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleFactionHostilityPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ToggleFactionHostilityPayload::a,
                    ByteBufCodecs.STRING_UTF8, ToggleFactionHostilityPayload::b,
                    ToggleFactionHostilityPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ToggleFactionHostilityPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            try {
                ResourceLocation a = ResourceLocation.tryParse(payload.a());
                ResourceLocation b = ResourceLocation.tryParse(payload.b());
                // A faction cannot be made hostile to itself. Both this case and parse failures
                // return early, yet the finally block still sends a snapshot.
                if (a == null || b == null || a.equals(b)) return;

                // ===== 权限收敛 =====
                // OP+创造完全解放；其他玩家只能设涉及自己阵营的敌对
                boolean isOpCreative = player.hasPermissions(2) && player.isCreative();
                if (!isOpCreative) {
                    ResourceLocation own = PlayerFactionRegistry
                            .factionIdOf(player);
                    // 收敛：大玩家阵营一端（另一端不是玩家阵营时）改写为 own
                    if (FactionIds.isBigPlayer(a) && !FactionIds.isAnyPlayerFaction(b)) {
                        // Worked case: a is a big player faction and b is MONSTER, so a becomes
                        // own and the request turns into (own, MONSTER). If b were a player
                        // faction, nothing is rewritten and the check below refuses the remaining
                        // big player side.
                        a = own;
                    } else if (FactionIds.isBigPlayer(b) && !FactionIds.isAnyPlayerFaction(a)) {
                        // This branch is reached only when a was not rewritten, so at most one
                        // side changes.
                        b = own;
                    }
                    // 收敛后仍有大玩家阵营，或两端都不是 own → 拒绝
                    if (FactionIds.isBigPlayer(a) || FactionIds.isBigPlayer(b)
                            || (!a.equals(own) && !b.equals(own))) {
                        // A refusal still passes through finally, so the sender receives a
                        // snapshot along with this message.
                        player.displayClientMessage(
                                Component.translatable("gui.monster_conquest.faction.no_permission"),
                                true);
                        return;
                    }
                }

                ResourceLocation first = a;
                ResourceLocation second = b;
                // Only explicit hostility is tested here. When isExplicitHostile is false the pair
                // is set explicitly; otherwise the explicit entry is cleared.
                boolean removed = FactionHostility.isExplicitHostile(first, second);
                if (removed) {
                    FactionHostility.clearHostile(first, second);
                } else {
                    FactionHostility.setHostile(first, second);
                }
                player.displayClientMessage(
                        Component.translatable(removed
                                ? "msg.monster_conquest.faction.hostility_removed"
                                : "msg.monster_conquest.faction.hostility_set",
                                FactionGuiNetwork.describeFaction(first, player),
                                FactionGuiNetwork.describeFaction(second, player)),
                        true);
            } finally {
                // The refreshed snapshot goes only to the sender of this request.
                if (ctx.player() instanceof ServerPlayer sp) {
                    FactionGuiNetwork.sendSnapshot(sp);
                }
            }
        });
    }
}
