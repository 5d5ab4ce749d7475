/*
 * Lets the client ask the server to open a backpack that sits in a tactical equipment slot, named
 * by a source and an index. On the server thread the handler resolves that slot with
 * TacticalEquipmentSlotsData.resolveBox and opens a BackpackMenu only when the stack there is a
 * BackpackItem. The same source and index go to the server-side menu and into the open-menu
 * buffer, so the client can build the matching menu.
 */
package com.sytedor.monster_conquest.network.serverbound.backpack;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.menu.BackpackMenu;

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

/** 从战术装备槽打开对应背包；同时校验该槽确实是背包物品。 */
public record OpenBackpackFromSlotPayload(int source, int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenBackpackFromSlotPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "open_backpack_slot"));
    /**
     * Both fields are VarInts, source first and index second, and the record constructor receives
     * them in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBackpackFromSlotPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenBackpackFromSlotPayload::source,
                    ByteBufCodecs.VAR_INT, OpenBackpackFromSlotPayload::index,
                    OpenBackpackFromSlotPayload::new);

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final OpenBackpackFromSlotPayload payload, final IPayloadContext ctx) {
        // enqueueWork moves the body onto the main server thread, where inventories and menus may
        // be read and opened.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The client's numbers are checked here: if the resolved stack holds anything
                // other than a BackpackItem, including an empty stack, the handler returns without
                // opening a menu.
                ItemStack bag = TacticalEquipmentSlotsData.resolveBox(player, payload.source(), payload.index());
                if (!(bag.getItem() instanceof BackpackItem)) return;
                // Copied into locals so the menu factory and the buffer writer capture plain ints.
                int source = payload.source(), index = payload.index();
                // The factory builds the server menu from the window id and inventory; the buffer
                // writer sends source then index to the client, whose menu has to read them in
                // that same order.
                player.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new BackpackMenu(id, inv, source, index),
                                Component.translatable("item.monster_conquest.backpack")),
                        buf -> { buf.writeVarInt(source); buf.writeVarInt(index); });
            }
        });
    }

}
