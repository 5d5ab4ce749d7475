/*
 * Carries a mode-cycle request for the path tool held in the main hand from client to server and
 * applies it on the server thread. The codec writes the kind as a single VarInt. On arrival,
 * handle checks that the sender is a server player holding a PathToolItem, cycles either the
 * select mode or the path mode, then sends the changed inventory back.
 */
package com.sytedor.monster_conquest.network.serverbound.path;

import com.sytedor.monster_conquest.item.PathToolItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：切换主手路径工具的路径模式或选择模式。
 */
public record PathToolModePayload(int kind) implements CustomPacketPayload {

    /** 循环切换路径模式 */
    public static final int KIND_PATH = 0;
    /** 循环切换选择模式 */
    public static final int KIND_SELECT = 1;

    /**
     * Identifies this payload on the wire, so both sides must use the same id for packets to be
     * matched to this codec and handler.
     */
    public static final Type<PathToolModePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "path_tool_mode"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PathToolModePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, PathToolModePayload::kind, PathToolModePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PathToolModePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof PathToolItem)) return;
            // Only KIND_SELECT chooses the select mode. Every other value falls through to cycling
            // the path mode, including KIND_PATH and unknown numbers such as 7.
            if (payload.kind() == KIND_SELECT) {
                PathToolItem.cycleSelectMode(player, stack);
            } else {
                PathToolItem.cyclePathMode(player, stack);
            }
            // Pushes slot changes made to the held stack by the cycle call back to the client.
            player.inventoryMenu.broadcastChanges();
        });
    }
}
