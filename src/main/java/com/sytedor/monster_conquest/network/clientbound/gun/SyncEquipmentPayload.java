/*
 * Sends the client a list of item stacks under the id sync_equipment, using the game's item-stack
 * list codec.
 */
package com.sytedor.monster_conquest.network.clientbound.gun;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SyncEquipmentPayload(List<ItemStack> items) implements CustomPacketPayload {

    public static final Type<SyncEquipmentPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("monster_conquest", "sync_equipment"));

    /**
     * The optional list codec writes the list size and then each stack, and it accepts empty
     * stacks. Empty slots therefore keep their positions, so index i on the client matches index i
     * on the server.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncEquipmentPayload> STREAM_CODEC =
        StreamCodec.composite(
            ItemStack.OPTIONAL_LIST_STREAM_CODEC, SyncEquipmentPayload::items,
            SyncEquipmentPayload::new
        );

    @Override @NotNull
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SyncEquipmentPayload payload, IPayloadContext ctx) {
    }
}
