/*
 * Carries one configuration change from the spawn point screen to the server as an action code and
 * a value. The server applies it only when the sender's open container is a SpawnPointMenu. A
 * packet that arrives after the screen closed, or while another menu is open, therefore does
 * nothing. After the change is applied, the handler refreshes the sender's path tool preview.
 */
package com.sytedor.monster_conquest.network.serverbound.spawn;

import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端 → 服务端：刷兵点 UI 的配置动作。
 * 应用到操作者【当前打开的 SpawnPointMenu】上。
 */
public record SpawnPointConfigPayload(int action, int value) implements CustomPacketPayload {

    public static final Type<SpawnPointConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "spawn_point_config"));

    /**
     * Both ints travel as varints in action-then-value order, matching the record's component
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpawnPointConfigPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpawnPointConfigPayload::action,
            ByteBufCodecs.VAR_INT, SpawnPointConfigPayload::value,
            SpawnPointConfigPayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpawnPointConfigPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The target comes from the server's record of the sender's open menu, not from any
            // position or id supplied by the client.
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof SpawnPointMenu menu) {
                // The preview sync is placed after applyAction, so the preview is built from the
                // changed settings.
                menu.applyAction(payload.action(), payload.value());
                // 配置修改后刷新路径工具的预览
                PathToolItem.syncPreview(player);
            }
        });
    }
}
