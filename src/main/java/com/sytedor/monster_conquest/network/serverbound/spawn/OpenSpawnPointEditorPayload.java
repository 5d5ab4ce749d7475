/*
 * Lets the client ask the server to open the spawn point editor for the sender's main hand. The
 * payload has no fields. The server alone decides what opens, by passing the sending player and
 * the main hand to the item's editor helper.
 */
package com.sytedor.monster_conquest.network.serverbound.spawn;

import com.sytedor.monster_conquest.item.SpawnPointBlockItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端 → 服务端：请求为主手物品打开刷兵点编辑 UI。
 * 无载荷。
 */
public record OpenSpawnPointEditorPayload() implements CustomPacketPayload {

    public static final Type<OpenSpawnPointEditorPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_spawn_point_editor"));

    /**
     * A unit codec writes and reads no bytes, so every received packet of this type decodes to
     * this same shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSpawnPointEditorPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenSpawnPointEditorPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenSpawnPointEditorPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The hand is always the main hand; the packet gives the client no way to choose
                // the off hand.
                SpawnPointBlockItem.openEditor(player, InteractionHand.MAIN_HAND);
            }
        });
    }
}
