/*
 * Lets the client ask the server to open the backpack the player has equipped; the payload carries
 * no data at all. On the server thread the handler passes the player to BackpackMenu.openEquipped,
 * which decides what is opened.
 */
package com.sytedor.monster_conquest.network.serverbound.backpack;

import com.sytedor.monster_conquest.menu.BackpackMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 客户端 → 服务端：打开装备中的背包。 */
public record OpenEquippedBackpackPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenEquippedBackpackPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_equipped_backpack"));
    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEquippedBackpackPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenEquippedBackpackPayload());

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final OpenEquippedBackpackPayload payload, final IPayloadContext ctx) {
        // Runs on the main server thread; senders that are not a ServerPlayer fail the instanceof
        // check and nothing happens.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BackpackMenu.openEquipped(player);
            }
        });
    }

}
