/*
 * Carries the server's current RTS selection to the client: a set of soldier UUIDs, an optional
 * move-marker position and an optional feedback text. A hand-written stream codec writes the set
 * as a count followed by each UUID, then a presence flag before each optional part. Decode reads
 * the parts back in exactly that order. Handling is passed straight to ClientboundPayloadRouter.
 */
package com.sytedor.monster_conquest.network.clientbound.sync;

import com.sytedor.monster_conquest.network.ClientboundPayloadRouter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 同步选择态 */
public record SyncRtsSelectionPayload(Set<UUID> soldierUuids, @Nullable Vec3 moveMarker, @Nullable Component feedback)
        implements CustomPacketPayload {

    /**
     * Registered id monster_conquest:sync_rts_selection; both sides must use the same id for the
     * payload to reach this codec and handler.
     */
    public static final CustomPacketPayload.Type<SyncRtsSelectionPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "sync_rts_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRtsSelectionPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public SyncRtsSelectionPayload decode(RegistryFriendlyByteBuf buf) {
                // The count comes off the wire first, and the LinkedHashSet keeps the UUIDs in the
                // order the server wrote them.
                int n = buf.readVarInt();
                Set<UUID> set = new LinkedHashSet<>(n);
                for (int i = 0; i < n; i++) set.add(buf.readUUID());
                // A true flag means three doubles x, y, z follow; false leaves the marker null and
                // reads nothing more for it.
                boolean hasMarker = buf.readBoolean();
                Vec3 m = hasMarker ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
                // Same flag-then-value pattern for the feedback text, decoded with the vanilla
                // component stream codec.
                Component feedback = buf.readBoolean() ? ComponentSerialization.STREAM_CODEC.decode(buf) : null;
                return new SyncRtsSelectionPayload(set, m, feedback);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncRtsSelectionPayload p) {
                Set<UUID> set = p.soldierUuids();
                // Write order must mirror decode exactly: count, UUIDs, marker flag and
                // coordinates, then feedback flag and component; any change here needs the same
                // change in decode.
                buf.writeVarInt(set.size());
                for (UUID u : set) buf.writeUUID(u);
                Vec3 m = p.moveMarker();
                boolean hasMarker = m != null;
                buf.writeBoolean(hasMarker);
                if (hasMarker) {
                    buf.writeDouble(m.x);
                    buf.writeDouble(m.y);
                    buf.writeDouble(m.z);
                }
                Component feedback = p.feedback();
                buf.writeBoolean(feedback != null);
                if (feedback != null) {
                    ComponentSerialization.STREAM_CODEC.encode(buf, feedback);
                }
            }
        };

    /**
     * Two-argument form for syncs without feedback text; only a false flag is written for the
     * missing feedback.
     */
    public SyncRtsSelectionPayload(Set<UUID> soldierUuids, @Nullable Vec3 moveMarker) {
        this(soldierUuids, moveMarker, null);
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final SyncRtsSelectionPayload payload, final IPayloadContext ctx) {
        ClientboundPayloadRouter.dispatch(payload, ctx);
    }

    public @Nullable Vec3 moveMarker() { return moveMarker; }

    public @Nullable Component feedback() { return feedback; }

}
