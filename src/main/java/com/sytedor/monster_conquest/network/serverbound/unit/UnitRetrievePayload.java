/*
 * Handles a client request to retrieve one unit by entity id. The id must name a ManagedUnit in
 * the sender's level. canRetrieve then decides; a refusal shows the not-owner message and stops.
 * Otherwise, the unit's position is saved, retrieveUnit runs, and the result is reported together
 * with the saved position. The open screen closes only when the result is OK.
 */
package com.sytedor.monster_conquest.network.serverbound.unit;

import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.item.RetrievalToolItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端 → 服务端：请求召还指定单位。
 * 经 canRetrieve 校验后执行召还并通知结果，成功后关闭当前界面；无权限时回提示消息。
 *
 * @param entityId 被召还的单位 entityId
 */
public record UnitRetrievePayload(int entityId) implements CustomPacketPayload {

    public static final Type<UnitRetrievePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "unit_retrieve"));

    /**
     * The single field travels as one varint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnitRetrievePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.entityId()),
            buf -> new UnitRetrievePayload(buf.readVarInt())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UnitRetrievePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            // The ManagedUnit check only filters; the calls below receive the plain Entity.
            if (!(entity instanceof ManagedUnit unit)) return;

            if (!RetrievalToolItem.canRetrieve(player, entity)) {
                // Passing true shows the translated message on the action bar instead of in chat.
                player.displayClientMessage(
                        Component.translatable("item.monster_conquest.retrieval_tool.not_owner"), true
                );
                return;
            }

            // 召还前记录单位原坐标，供结果通知使用
            double originX = entity.getX();
            double originY = entity.getY();
            double originZ = entity.getZ();

            RetrievalToolItem.RetrieveResult result = RetrievalToolItem.retrieveUnit(player, entity);
            // The result is reported for every outcome, not only success.
            RetrievalToolItem.notifyRetrieveResult(player, result, originX, originY, originZ);
            // 召还成功则关闭当前界面
            if (result == RetrievalToolItem.RetrieveResult.OK) {
                // Any result other than OK leaves the current screen open.
                player.closeContainer();
            }
        });
    }
}
