/*
 * Delivers an RTS command from the client as a world position plus an optional target entity UUID,
 * runs it against the sender's command state, and replies with the updated selection. The
 * hand-written codec writes three doubles, then a presence flag, then the UUID only when it is
 * present. On the server thread, handle looks the UUID up in the sender's level and keeps it only
 * if it names a living LivingEntity. It then passes the target and destination to applyRtsCommand
 * and sends back the selected soldier UUIDs, the move marker and the command's feedback.
 */
package com.sytedor.monster_conquest.network.serverbound.rts;

import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C→S：客户端提交 RTS 命令的目标位置与可选目标生物，由服务端解析目标并执行命令，
 * 再把最新的选择状态和反馈同步回客户端。
 */
public record RtsCommandPayload(
        double x,
        double y,
        double z,
        @Nullable UUID targetUuid
) implements CustomPacketPayload {

    public static final Type<RtsCommandPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "rts_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RtsCommandPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RtsCommandPayload decode(RegistryFriendlyByteBuf buf) {
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    // The flag tells the reader whether a UUID follows, so a null target costs one
                    // byte instead of sixteen.
                    boolean has = buf.readBoolean();
                    UUID uuid = has ? buf.readUUID() : null;
                    return new RtsCommandPayload(x, y, z, uuid);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RtsCommandPayload p) {
                    // The write order must mirror decode: x, y, z, the flag, and then the optional
                    // UUID.
                    buf.writeDouble(p.x());
                    buf.writeDouble(p.y());
                    buf.writeDouble(p.z());
                    boolean has = p.targetUuid() != null;
                    buf.writeBoolean(has);
                    if (has) buf.writeUUID(p.targetUuid());
                }
            };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RtsCommandPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // 在服务端重新解析目标，只接受存活的生物。
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            LivingEntity target = null;
            // If the UUID is absent from the level, or names a non-living or dead entity, target
            // stays null and applyRtsCommand receives only the position.
            if (payload.targetUuid() != null && player.level() instanceof ServerLevel sl) {
                Entity e = sl.getEntities().get(payload.targetUuid());
                if (e instanceof LivingEntity le && le.isAlive()) {
                    target = le;
                }
            }
            Vec3 dest = new Vec3(payload.x(), payload.y(), payload.z());
            PlayerCommandState.RtsCommandResult result = state.applyRtsCommand(player, target, dest);
            // The reply is built after applyRtsCommand, so the client receives the selection and
            // marker as they stand once the command has run.
            PacketDistributor.sendToPlayer(player,
                    new SyncRtsSelectionPayload(state.collectRtsSelectedSoldierUuids(player),
                            state.getRtsMoveMarker(), result.feedback()));
        });
    }
}
