/*
 * Asks the server to open the tactical equipment slots menu. The packet carries no data, so the
 * unit codec stands for every instance with one empty record. The handler runs on the main thread,
 * checks that the sender is a server player, and then opens TacticalEquipmentSlotsMenu under a
 * translated title.
 */
package com.sytedor.monster_conquest.network.serverbound.gun;

import com.sytedor.monster_conquest.menu.TacticalEquipmentSlotsMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record OpenTacticalEquipmentSlotsPayload() implements CustomPacketPayload {

    public static final Type<OpenTacticalEquipmentSlotsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_tactical_equipment_slots")
    );

    /**
     * StreamCodec.unit writes no bytes and always decodes to this same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTacticalEquipmentSlotsPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenTacticalEquipmentSlotsPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenTacticalEquipmentSlotsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The menu's extra data is a single VarInt of value 0 and nothing else.
            player.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new TacticalEquipmentSlotsMenu(id, inv),
                            Component.translatable("gui.monster_conquest.tactical_equipment_slots")
                    ),
                    buf -> buf.writeVarInt(0)
            );
        });
    }
}
