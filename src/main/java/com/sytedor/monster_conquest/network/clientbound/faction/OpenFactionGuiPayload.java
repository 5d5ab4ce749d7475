/*
 * Defines a server-to-client message with no fields, registered under the id open_faction_gui, so
 * the message type alone is its content.
 */
package com.sytedor.monster_conquest.network.clientbound.faction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenFactionGuiPayload() implements CustomPacketPayload {

    public static final Type<OpenFactionGuiPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_faction_gui")
    );

    /**
     * A unit codec writes no bytes and decodes to this single shared instance, which works because
     * a record without components holds no state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenFactionGuiPayload> STREAM_CODEC =
        StreamCodec.unit(new OpenFactionGuiPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenFactionGuiPayload payload, IPayloadContext ctx) {
    }
}
