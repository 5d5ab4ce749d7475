/*
 * Handles a client request to change which faction the spawn egg in the sender's main hand is
 * bound to, and turns faction ids into readable names. The payload carries only a direction.
 * handle runs on the server's work queue, throttles each player through LAST_SWITCH, then branches
 * on creative mode and on whether the egg's custom data marks it as coming from the retrieval
 * tool. Creative players step through a list made of their own player faction followed by CYCLE.
 * Survival tool eggs can only be moved from another player's faction to the sender's own. Both
 * changing branches write the FactionId custom-data entry, announce the result through
 * factionDisplayName, and sync the inventory with broadcastChanges.
 */
package com.sytedor.monster_conquest.network.serverbound.egg;

import com.mojang.authlib.GameProfile;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.item.RetrievalToolItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C→S：切换手持召唤蛋的阵营，循环顺序：
 * 亡灵→村民→灾厄→下界→末地→怪物→中立。
 *
 * 交互规则：
 * - 创造玩家可切任意预设阵营及自己的个人阵营；
 * - 生存工具蛋（来自回收工具）可将绑定其他玩家阵营的蛋改写为自己的个人阵营；
 * - 生存非工具蛋：拒绝。
 *
 * 切入 player 阵营时，自动
 * `FactionRegistry.getOrCreatePlayer(uuid)` 创建条目。
 *
 * <p>冷却：所有来源共用 {@code SWITCH_COOLDOWN_TICKS} 作为 per-player 下限。
 * <p>线程安全：内部状态用 {@link ConcurrentHashMap}。
 */
public record CycleEggFactionPayload(int direction) implements CustomPacketPayload {

    /**
     * Network id monster_conquest:cycle_egg_faction, returned by type() to identify this payload.
     */
    public static final CustomPacketPayload.Type<CycleEggFactionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "cycle_egg_faction"));

    /**
     * Encodes only direction, as a variable-length int. handle looks only at its sign, so zero or
     * any positive value counts as forward.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleEggFactionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    CycleEggFactionPayload::direction,
                    CycleEggFactionPayload::new
            );

    /**
     * Convenience constructors for the two values a client sends: 1 steps forward and -1 steps
     * back.
     */
    public static CycleEggFactionPayload next() { return new CycleEggFactionPayload(1); }

    public static CycleEggFactionPayload previous() { return new CycleEggFactionPayload(-1); }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** 静态切换顺序。个人阵营不在此列表中，创造模式切换时另行放在首位。 */
    private static final List<ResourceLocation> CYCLE = List.of(
            FactionIds.UNDEAD, FactionIds.VILLAGER, FactionIds.ILLAGER,
            FactionIds.NETHER, FactionIds.END, FactionIds.MONSTER,
            FactionIds.NEUTRAL
    );

    // ===== Server-side 防抖 =====
    private static final Map<UUID, Long> LAST_SWITCH = new ConcurrentHashMap<>();

    /**
     * 切换冷却（游戏 tick）。
     */
    private static final int SWITCH_COOLDOWN_TICKS = 3;

    public static void handle(CycleEggFactionPayload payload, IPayloadContext ctx) {
        // enqueueWork moves the body onto the server's main thread, so the held stack and the
        // faction registries are read and changed there rather than on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ItemStack stack = player.getMainHandItem();
            // A request made while any other item is held is dropped with no message and without
            // touching the cooldown.
            if (!(stack.getItem() instanceof SoldierSpawnEggItem)) return;

            long now = player.level().getGameTime();
            Long last = LAST_SWITCH.get(player.getUUID());
            // A request within 3 ticks of the last accepted one is ignored silently. For example,
            // with last = 100, now = 102 gives 2 < 3 and is dropped, while now = 103 passes.
            if (last != null && now - last < SWITCH_COOLDOWN_TICKS) return;
            // 条目超过 256 个时顺路清理陈旧条目
            if (LAST_SWITCH.size() > 256) {
                // Pruning runs only after the map grows past 256 players, and then drops entries
                // older than 2400 ticks. This keeps the map bounded without sweeping it on every
                // request.
                LAST_SWITCH.entrySet().removeIf(e -> now - e.getValue() > 2400L);
            }
            // The timestamp is stored before any permission check, so a refused survival request
            // also starts the cooldown.
            LAST_SWITCH.put(player.getUUID(), now);

            CompoundTag stackTag = stack
                    .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // This copied tag is only read to tell whether the egg came from the retrieval tool.
            // Writes below take their own fresh copy.
            boolean fromTool = RetrievalToolItem.isFromTool(stackTag);
            ResourceLocation currentFaction = SoldierSpawnEggItem.getEggFaction(stack);
            boolean changed = false;

            if (player.isCreative()) {
                // 创造：向前/向后推进预设阵营列表（玩家 first）。
                // direction >= 0 前进，< 0 后退。玩家阵营放首位。
                List<ResourceLocation> cycle = new ArrayList<>(CYCLE.size() + 1);
                cycle.add(PlayerFactionRegistry.factionIdOf(player));
                cycle.addAll(CYCLE);
                // A null faction counts as sitting on the own faction at index 0. From a blank
                // egg, forward lands on UNDEAD and backward lands on NEUTRAL.
                int idx = currentFaction == null ? 0 : cycle.indexOf(currentFaction);
                int next;
                // An egg bound to another player's faction, or to any id outside the list, jumps
                // to the sender's own faction whatever the direction.
                if (idx < 0) {
                    next = 0;  // 当前阵营不在循环内 → 从头开始
                } else {
                    int step = payload.direction() >= 0 ? 1 : -1;
                    // floorMod wraps both ways over the eight entries. From NEUTRAL at index 7,
                    // forward gives floorMod(8, 8) = 0, the player's own faction. From index 0,
                    // backward gives floorMod(-1, 8) = 7.
                    next = Math.floorMod(idx + step, cycle.size());
                }
                ResourceLocation target = cycle.get(next);
                // 玩家阵营 → 确保 FactionRegistry 有条目
                if (FactionIds.isPlayer(target)) {
                    FactionRegistry.getOrCreatePlayer(player.getUUID());
                }
                // The tag is copied, edited and stored back as a new CustomData, so other keys
                // already in the egg's custom data are kept alongside the new FactionId.
                var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                tag.putString("FactionId", target.toString());
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                changed = true;
                Component displayTarget = factionDisplayName(target, player.getServer());
                player.displayClientMessage(
                        Component.translatable("gui.monster_conquest.egg.switched", displayTarget), true);
            } else if (!fromTool) {
                // 生存非工具蛋：拒绝
                player.displayClientMessage(
                        Component.translatable("gui.monster_conquest.egg.creative_only"), true);
            } else {
                // 生存工具蛋
                //   · 当前绑着别人 → overwrite 为自己的个人阵营（taken over）
                //   · 当前已是自己 → 提示已是自己的阵营
                //   · 当前绑着非玩家阵营 → 提示不是玩家阵营
                if (currentFaction != null && FactionIds.isPlayer(currentFaction)) {
                    // A player-faction id whose owner UUID cannot be parsed is treated like the
                    // sender's own faction and left unchanged.
                    UUID currentOwner = FactionIds.parsePlayer(currentFaction);
                    if (currentOwner == null || currentOwner.equals(player.getUUID())) {
                        player.displayClientMessage(
                                Component.translatable("gui.monster_conquest.egg.already_own"), true);
                    } else {
                        // The egg is rewritten to the sender's faction, never to the previous
                        // owner's. The registry entry is created before the id is written into the
                        // stack.
                        ResourceLocation own = PlayerFactionRegistry.factionIdOf(player);
                        FactionRegistry.getOrCreatePlayer(player.getUUID());  // 确保条目存在
                        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                        tag.putString("FactionId", own.toString());
                        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                        changed = true;
                        Component displayOwn = factionDisplayName(own, player.getServer());
                        player.displayClientMessage(
                                Component.translatable("gui.monster_conquest.egg.taken_over", displayOwn), true);
                    }
                } else {
                    // Eggs bound to a preset faction, or with no faction at all, cannot be changed
                    // in survival even when they came from the tool.
                    player.displayClientMessage(
                            Component.translatable("gui.monster_conquest.egg.not_player_faction"), true);
                }
            }

            // Only a stack that was actually rewritten is pushed to the client, so the client's
            // copy of the held egg matches the new faction right away.
            if (changed) player.inventoryMenu.broadcastChanges();
        });
    }

    /**
     * 把任意阵营 id 渲染成可读 Component。
     * 玩家阵营 → 查在线/缓存名字；
     * 其它落到 {@link FactionDisplay#displayName}。
     *
     * <p>在线时优先用 playerList 拿，否则查 GameProfileCache。
     */
    public static Component factionDisplayName(@Nullable ResourceLocation id, MinecraftServer server) {
        // A null id yields a literal question mark instead of failing.
        if (id == null) return Component.literal("?");
        UUID owner = FactionIds.parsePlayer(id);
        // Name lookup runs only when the id parses to a player UUID and a server is available.
        // Every other case falls through to FactionDisplay.displayName.
        if (owner != null && server != null) {
            ServerPlayer online =
                    server.getPlayerList().getPlayer(owner);
            if (online != null) {
                return Component.translatable(
                        "faction.monster_conquest.player_short",
                        online.getGameProfile().getName());
            }
            // An offline owner is looked up in the profile cache. If the cache is missing or holds
            // no profile for that UUID, the raw id is rendered by FactionDisplay.
            GameProfileCache cache = server.getProfileCache();
            if (cache != null) {
                Optional<GameProfile> opt = cache.get(owner);
                if (opt.isPresent()) {
                    return Component.translatable(
                            "faction.monster_conquest.player_short",
                            opt.get().getName());
                }
            }
        }
        return FactionDisplay.displayName(id);
    }
}
