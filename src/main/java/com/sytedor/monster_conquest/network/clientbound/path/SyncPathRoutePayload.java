/*
 * Sends the client a path mode and the ordered route points that belong to it. The custom codec
 * writes the mode, then the point count, then three doubles for each point. Decode reads them back
 * in the same order into a new ArrayList. The mode is a plain int passed through unchanged, and
 * the codec gives it no meaning of its own.
 */
package com.sytedor.monster_conquest.network.clientbound.path;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server->client payload carrying a path mode and its route points.
 */
public record SyncPathRoutePayload(
        int mode,
        List<Vec3> points) implements CustomPacketPayload {

    public static final Type<SyncPathRoutePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "sync_path_route"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPathRoutePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SyncPathRoutePayload decode(RegistryFriendlyByteBuf buf) {
                    int mode = buf.readVarInt();
                    int count = buf.readVarInt();
                    // Math.max stops a negative count read from a malformed buffer from making the
                    // ArrayList constructor throw. In that case the loop below runs zero times,
                    // giving an empty route.
                    List<Vec3> points = new ArrayList<>(Math.max(0, count));
                    for (int i = 0; i < count; i++) {
                        // Java evaluates constructor arguments left to right, so the three reads
                        // take x, y and z in the same order that encode writes them.
                        points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
                    }
                    return new SyncPathRoutePayload(mode, points);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SyncPathRoutePayload payload) {
                    buf.writeVarInt(payload.mode());
                    // The count goes out before the points. A route of two points with a small
                    // mode takes 1 + 1 + 2 × 24 = 50 bytes.
                    buf.writeVarInt(payload.points().size());
                    for (Vec3 point : payload.points()) {
                        buf.writeDouble(point.x);
                        buf.writeDouble(point.y);
                        buf.writeDouble(point.z);
                    }
                }
            };

    @Override
    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SyncPathRoutePayload payload, IPayloadContext ctx) {
    }
}
