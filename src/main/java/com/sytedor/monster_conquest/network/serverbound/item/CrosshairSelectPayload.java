/*
 * Handles the crosshair select key on the server and chooses what to do from the main-hand item.
 * With the control tool held while sneaking, it cycles the stored target squad and shows the
 * result on the action bar without looking at any entity. Otherwise the hatred wand or the control
 * tool ray-casts up to 256 blocks for an entity that passes its own filter, and asks the item to
 * select it. Any other item makes the packet do nothing.
 */
package com.sytedor.monster_conquest.network.serverbound.item;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 准星选取。
 * <ul>
 *   <li>厌恨教鞭：选中准星指向的有效目标实体</li>
 *   <li>支援工具：选中准星指向的生物</li>
 *   <li>支援工具 + shift：循环切换目标小队 1 → 2 → ... → maxPlayerSquads → 0（默认指令小队）</li>
 * </ul>
 */
public record CrosshairSelectPayload() implements CustomPacketPayload {

    public static final Type<CrosshairSelectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "crosshair_select")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CrosshairSelectPayload> STREAM_CODEC =
            StreamCodec.unit(new CrosshairSelectPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CrosshairSelectPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
            // 支援工具 + shift：循环切换目标小队（不选实体）
            if (stack.getItem() instanceof com.sytedor.monster_conquest.item.ControlToolItem && player.isShiftKeyDown()) {
                com.sytedor.monster_conquest.player.PlayerCommandState s =
                        com.sytedor.monster_conquest.player.PlayerArmyManager.get(player.getUUID());
                // The config value is clamped to at least 1, so a setting of 0 or less still
                // allows squad 1, and the cycle becomes 0 → 1 → 0.
                int max = Math.max(1, com.sytedor.monster_conquest.config.PlayerConfig.maxPlayerSquads);
                int cur = s.getControlToolSelectedSquad();
                // With max 3 the stored value goes 0 → 1 → 2 → 3 → 0, and a negative stored value
                // also restarts at 1.
                int next = cur < 0 ? 1 : cur + 1;  // 从 0（默认）跳到 1；超过 max 回到 0
                if (next > max) next = 0;
                s.setControlToolSelectedSquad(next);
                net.minecraft.network.chat.Component msg = next == 0
                        ? net.minecraft.network.chat.Component.translatable("msg.monster_conquest.control_tool.squad.default")
                        : net.minecraft.network.chat.Component.translatable("msg.monster_conquest.control_tool.squad.set", next);
                // Passing true shows the message on the action bar instead of in chat.
                player.displayClientMessage(msg, true);
                return;
            }
            if (stack.getItem() instanceof com.sytedor.monster_conquest.item.HatredWandItem wand) {
                Entity target = com.sytedor.monster_conquest.util.RaycastUtil.raycastEntity(
                        player, 256.0, com.sytedor.monster_conquest.item.HatredWandItem::isValidTarget);
                if (target != null) {
                    wand.trySelect(player, target, stack);
                    // Sends any slot changes that trySelect made to the client; this is skipped
                    // when the ray hit nothing.
                    player.inventoryMenu.broadcastChanges();
                }
            } else if (stack.getItem() instanceof com.sytedor.monster_conquest.item.ControlToolItem ctrl) {
                Entity target = com.sytedor.monster_conquest.util.RaycastUtil.raycastEntity(
                        player, 256.0, e -> e instanceof net.minecraft.world.entity.LivingEntity);
                if (target != null) {
                    ctrl.trySelect(player, target, stack);
                    player.inventoryMenu.broadcastChanges();
                }
            }
        });
    }
}
