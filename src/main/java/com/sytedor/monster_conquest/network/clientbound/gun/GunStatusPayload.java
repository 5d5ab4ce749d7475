/*
 * Sends the client a gun's reload state: whether it is reloading, the reload's total length in
 * ticks, and the ticks left. The composite codec below turns the three record components into a
 * boolean and two VarInts.
 */
package com.sytedor.monster_conquest.network.clientbound.gun;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S→C：枪械装填进度状态同步（reloading / totalTicks / ticksLeft）。
 */
public record GunStatusPayload(
        boolean reloading,
        int totalTicks,
        int ticksLeft) implements CustomPacketPayload {

    public static final Type<GunStatusPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest",
                    "gun_status"));

    /**
     * Components are written in declaration order, so both sides must agree on that order. VarInts
     * keep small counts short: for example, a 40-tick reload with 12 ticks left costs one byte for
     * each count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GunStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,    GunStatusPayload::reloading,
                    ByteBufCodecs.VAR_INT, GunStatusPayload::totalTicks,
                    ByteBufCodecs.VAR_INT, GunStatusPayload::ticksLeft,
                    GunStatusPayload::new
            );

    @NotNull
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GunStatusPayload payload, IPayloadContext ctx) {
    }
}
