/*
 * Opens the ammo box screen for a box held in a tactical equipment slot, which the client picks
 * with a source and index pair. handle resolves the pair to a stack on the server and checks that
 * the stack really is an ammo box; only then does it open AmmoBoxMenu. The same pair goes to the
 * server-side menu and into the open-menu extra data, so both ends refer to the same slot.
 */
package com.sytedor.monster_conquest.network.serverbound.gun;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.AmmoBoxItem;
import com.sytedor.monster_conquest.menu.AmmoBoxMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 从战术装备栏槽位打开弹药盒 GUI。
 * 槽位由 {@link TacticalEquipmentSlotsData#resolveBox} 按 source / index 解析。
 */
public record OpenAmmoBoxFromSlotPayload(int source, int index) implements CustomPacketPayload {

    public static final Type<OpenAmmoBoxFromSlotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_ammo_box_slot")
    );

    /**
     * Both numbers travel as VarInts, source first and index second.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAmmoBoxFromSlotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenAmmoBoxFromSlotPayload::source,
            ByteBufCodecs.VAR_INT, OpenAmmoBoxFromSlotPayload::index,
            OpenAmmoBoxFromSlotPayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenAmmoBoxFromSlotPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ItemStack box = TacticalEquipmentSlotsData.resolveBox(player, payload.source(), payload.index());
            // An empty stack, or any item that is not an ammo box in the resolved slot, ends the
            // handler, so no menu opens.
            if (!(box.getItem() instanceof AmmoBoxItem)) return;
            final int source = payload.source();
            final int index = payload.index();
            player.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new AmmoBoxMenu(id, inv, source, index),
                            Component.translatable("item.monster_conquest.ammo_box")
                    ),
                    buf -> {
                        // The extra data repeats the codec order, source then index, and anything
                        // reading it must take the two values in that order.
                        buf.writeVarInt(source);
                        buf.writeVarInt(index);
                    }
            );
        });
    }
}
