/*
 * Empty client-to-server signal asking the server to run the select action of the held path tool.
 * It has no fields, so the codec writes nothing and decodes to the same instance. On the server
 * thread, handle checks that the sender is a server player holding a PathToolItem before calling
 * PathToolItem.select with that stack.
 */
package com.sytedor.monster_conquest.network.serverbound.path;

import com.sytedor.monster_conquest.item.PathToolItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** C→S：用主手路径工具执行选择 */
public record PathToolSelectPayload() implements CustomPacketPayload {

    public static final Type<PathToolSelectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "path_tool_select"));

    /**
     * StreamCodec.unit writes zero bytes, and all context comes from the sending player and their
     * main-hand item.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PathToolSelectPayload> STREAM_CODEC =
            StreamCodec.unit(new PathToolSelectPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PathToolSelectPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                if (player.getMainHandItem().getItem() instanceof PathToolItem) {
                    PathToolItem.select(player, player.getMainHandItem());
                }
            }
        });
    }
}
