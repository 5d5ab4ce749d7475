/*
 * Carries a shot direction from the client to the server as three floats, and fires with whatever
 * the player holds in the main hand. The codec writes and reads dx, dy and dz in that order.
 * handle rebuilds the vector and passes it, with the main-hand stack, to GunCombat.tryFire, which
 * decides whether a shot happens.
 */
package com.sytedor.monster_conquest.network.serverbound.gun;

import com.sytedor.monster_conquest.gun.GunCombat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 枪械开火：客户端发送射击方向 (dx, dy, dz)。
 * 服务端以主手物品按 {@link com.sytedor.monster_conquest.gun.GunCombat#tryFire} 执行。
 */
public record GunFirePayload(float dx, float dy, float dz) implements CustomPacketPayload {

    public static final Type<GunFirePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "gun_fire")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, GunFirePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, GunFirePayload::dx,
            ByteBufCodecs.FLOAT, GunFirePayload::dy,
            ByteBufCodecs.FLOAT, GunFirePayload::dz,
            GunFirePayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The work is queued onto the main game thread, and a context whose player is not a
     * ServerPlayer is ignored.
     */
    public static void handle(GunFirePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The vector is built from the received floats as they are; it is not normalized here.
            GunCombat.tryFire(player, player.getMainHandItem(),
                    new Vec3(payload.dx(), payload.dy(), payload.dz()));
        });
    }
}
