/*
 * Handles a client request to flip the held spawn egg between infantry and cavalry by inverting
 * the Cavalry flag in the stack's custom data. The payload carries no data. handle checks, in
 * order, the held item type, the soldier egg's canToggleCavalry, creative mode and a per-player
 * 3-tick cooldown. It then writes the flag back, reports the new form on the action bar and syncs
 * the inventory.
 */
package com.sytedor.monster_conquest.network.serverbound.egg;

import com.sytedor.monster_conquest.item.CommanderSpawnEggItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：切换手持 {@link SoldierSpawnEggItem} / {@link CommanderSpawnEggItem} 的步兵/骑兵形态。
 *
 * <p><b>统一门槛</b>：只有创造玩家可切。
 *
 * <p>兵型存在 {@code custom_data.Cavalry} 布尔位；默认 false = 步兵。服务端 handler 读取后
 * 写回相反值，再 broadcastChanges 让客户端 tooltip 最新状态。
 */
public record ToggleEggCavalryPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ToggleEggCavalryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "toggle_egg_cavalry"));

    /**
     * The unit codec writes nothing and decodes to this same instance, since the request has no
     * arguments.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleEggCavalryPayload> STREAM_CODEC =
            StreamCodec.unit(new ToggleEggCavalryPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    // ===== Server-side 防抖（同 cycle 逻辑）=====
    private static final Map<UUID, Long> LAST_SWITCH =
            new ConcurrentHashMap<>();

    /**
     * Minimum number of game ticks between accepted toggles for one player. This payload keeps its
     * own LAST_SWITCH map, separate from the faction-cycle one, so the two requests are throttled
     * independently.
     */
    private static final int SWITCH_COOLDOWN_TICKS = 3;

    public static void handle(ToggleEggCavalryPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            // 手持物分流：SoldierSpawnEggItem（需 canToggleCavalry）/ CommanderSpawnEggItem（无此限）。
            var stack = player.getMainHandItem();
            boolean isSoldier = stack.getItem() instanceof SoldierSpawnEggItem;
            boolean isCommander = stack.getItem() instanceof CommanderSpawnEggItem;
            if (!isSoldier && !isCommander) return;
            // Soldier eggs whose item reports canToggleCavalry as false are ignored silently.
            // Commander eggs skip this check.
            if (isSoldier && !((SoldierSpawnEggItem) stack.getItem()).canToggleCavalry()) return;

            // 仅创造玩家可切换。
            if (!player.isCreative()) {
                player.displayClientMessage(
                        Component.translatable("gui.monster_conquest.egg.creative_only"), true);
                // Refusal returns before the cooldown is read or written, so a survival player's
                // rejected attempts never record a timestamp.
                return;
            }

            long now = player.level().getGameTime();
            Long last = LAST_SWITCH.get(player.getUUID());
            if (last != null && now - last < SWITCH_COOLDOWN_TICKS) return;
            // Once more than 256 players are tracked, entries older than 2400 ticks are dropped to
            // keep the map bounded.
            if (LAST_SWITCH.size() > 256) {
                LAST_SWITCH.entrySet().removeIf(e -> now - e.getValue() > 2400L);
            }
            LAST_SWITCH.put(player.getUUID(), now);

            var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // getBoolean yields false when the key is missing. An egg with no flag therefore
            // counts as infantry, and its first toggle makes it cavalry.
            boolean cavalry = tag.getBoolean("Cavalry");
            boolean nowCav = !cavalry;
            tag.putBoolean("Cavalry", nowCav);
            // The edited copy replaces the stack's custom-data component, so any other keys in the
            // tag are kept.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            player.displayClientMessage(
                    Component.translatable("gui.monster_conquest.egg.cavalry_toggled",
                            Component.translatable(nowCav
                                    ? "tooltip.monster_conquest.form.cavalry"
                                    : "tooltip.monster_conquest.form.infantry")),
                    true);
            // Synced unconditionally, because every path that reaches this line has already
            // changed the stack.
            player.inventoryMenu.broadcastChanges();
        });
    }
}
