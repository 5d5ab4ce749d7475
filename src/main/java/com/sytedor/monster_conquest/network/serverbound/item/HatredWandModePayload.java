/*
 * Lets the player holding the hatred wand either reset hostility or toggle the wand mode, chosen
 * by one boolean in the packet. A static map keyed by player UUID stores the game tick of each
 * accepted request. Requests that arrive too soon are rejected, so both actions share one
 * throttle. After either action the inventory menu broadcasts changes, so stack updates reach the
 * client.
 */
package com.sytedor.monster_conquest.network.serverbound.item;

import com.sytedor.monster_conquest.item.HatredWandItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 厌恨教鞭：reset 为 true 时重置仇恨，否则切换模式。
 */
public record HatredWandModePayload(boolean reset) implements CustomPacketPayload {

    public static final Type<HatredWandModePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "hatred_wand_mode")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HatredWandModePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, HatredWandModePayload::reset,
            HatredWandModePayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** 服务端切换冷却（3 游戏 tick）：记录每名玩家上次操作的游戏刻。 */
    private static final Map<UUID, Long> LAST_SWITCH = new ConcurrentHashMap<>();

    private static final int SWITCH_COOLDOWN_TICKS = 3;

    public static void handle(HatredWandModePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof HatredWandItem wand)) return;
            long now = player.level().getGameTime();
            Long last = LAST_SWITCH.get(player.getUUID());
            // With a cooldown of 3, a request at tick 100 blocks ticks 101 and 102 and allows tick
            // 103. A rejected request does not refresh the stored tick.
            if (last != null && now - last < SWITCH_COOLDOWN_TICKS) return;
            // 简单内存回收：超过 256 条记录时清理过期项
            if (LAST_SWITCH.size() > 256) {
                // Pruning runs only when more than 256 players are recorded. It removes entries
                // older than 2400 ticks, which is 120 seconds at 20 ticks per second.
                LAST_SWITCH.entrySet().removeIf(e -> now - e.getValue() > 20 * 120);
            }
            LAST_SWITCH.put(player.getUUID(), now);
            if (payload.reset()) {
                Level level = player.level();
                // The cooldown tick has already been stored, even if the level is not a
                // ServerLevel and no reset happens.
                if (level instanceof ServerLevel sl) wand.resetHostility(player, sl);
            } else {
                HatredWandItem.toggleMode(player, stack);
            }
            player.inventoryMenu.broadcastChanges();
        });
    }
}
