/*
 * Handles the crosshair use key on the server by dispatching on the main-hand item. The hatred
 * wand and the retrieval tool ray-cast up to 256 blocks for an entity of the kinds they accept,
 * and act only on a hit. The control tool tries three things in order: an attack on a hit living
 * non-player entity, a follow order when the player looks nearly straight down, and a move order
 * to the looked-at block or to a point ahead. The path tool is handed the player and the stack,
 * and any other item does nothing.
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
 * 准星使用（沿视线方向）。
 * <ul>
 *   <li>厌恨教鞭：对准星指向的有效目标标记仇恨</li>
 *   <li>回收工具：回收准星指向的兵士、指挥官或战马</li>
 *   <li>支援工具：准星指向生物 → 攻击该目标</li>
 *   <li>支援工具：几乎竖直向下看 → 跟随自己</li>
 *   <li>支援工具：否则移动到准星指向的方块（未命中时为视线前方 16 格）</li>
 *   <li>路径工具：交由 PathToolItem 处理右击</li>
 * </ul>
 */
public record CrosshairUsePayload() implements CustomPacketPayload {

    public static final Type<CrosshairUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "crosshair_use")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CrosshairUsePayload> STREAM_CODEC =
            StreamCodec.unit(new CrosshairUsePayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CrosshairUsePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
            if (stack.getItem() instanceof com.sytedor.monster_conquest.item.HatredWandItem wand) {
                Entity target = com.sytedor.monster_conquest.util.RaycastUtil.raycastEntity(
                        player, 256.0, com.sytedor.monster_conquest.item.HatredWandItem::isValidTarget);
                if (target != null) wand.tryMarkHostile(player, target, stack);
            } else if (stack.getItem() instanceof com.sytedor.monster_conquest.item.RetrievalToolItem tool) {
                // The filter accepts only army soldiers, army commanders and war horses, so
                // nothing else is ever passed to tryRetrieve.
                Entity target = com.sytedor.monster_conquest.util.RaycastUtil.raycastEntity(
                        player, 256.0, e -> e instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier
                                || e instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander
                                || e instanceof com.sytedor.monster_conquest.entity.WarHorseEntity);
                if (target != null) tool.tryRetrieve(player, target);
            } else if (stack.getItem() instanceof com.sytedor.monster_conquest.item.ControlToolItem ctrl) {
                // 优先尝试 raycast 命中实体（攻击）
                Entity target = com.sytedor.monster_conquest.util.RaycastUtil.raycastEntity(
                        player, 256.0, e -> e instanceof net.minecraft.world.entity.LivingEntity
                                && !(e instanceof net.minecraft.world.entity.player.Player)
                                && e != player.getVehicle());
                if (target instanceof net.minecraft.world.entity.LivingEntity le) {
                    ctrl.attackTarget(player, le, stack);
                } else {
                    // 视线几乎竖直向下 → 跟随自己
                    net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                    double horizSqr = look.x * look.x + look.z * look.z;
                    // The look vector has unit length, so a horizontal squared length under 0.0001
                    // means a horizontal length under 0.01, which is about half a degree from
                    // straight down. The y < 0 test rules out looking straight up.
                    if (look.y < 0 && horizSqr < 0.0001) {
                        ctrl.commandFollowHere(player, stack);
                    } else {
                        net.minecraft.core.BlockPos pos = com.sytedor.monster_conquest.util.RaycastUtil.raycastBlock(player, 256.0);
                        // When no block is hit, the target is the eye position plus 16 times the
                        // look vector. That point lies 16 blocks ahead and is passed as a Vec3,
                        // not a BlockPos.
                        if (pos != null) ctrl.goTo(player, pos, stack); else ctrl.goTo(player, player.getEyePosition().add(player.getLookAngle().scale(16.0)), stack);
                    }
                }
            } else if (stack.getItem() instanceof com.sytedor.monster_conquest.item.PathToolItem) {
                com.sytedor.monster_conquest.item.PathToolItem.handleRightClick(player, stack);
            }
        });
    }
}
