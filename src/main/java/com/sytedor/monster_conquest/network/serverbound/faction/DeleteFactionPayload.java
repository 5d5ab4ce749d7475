/*
 * Handles a request to delete a player-owned faction and the data that refers to it. handle
 * checks, in order, operator level 2 plus creative mode, that the id parses, that it is a player
 * faction, and that an owner UUID can be read from it. Only after all four checks does it
 * unregister the faction, remove it from the hostility and ally pair sets, clear the owner's
 * relations, and send the requester a fresh snapshot. Unparseable ids and ids without an owner are
 * dropped silently, while permission and scope failures get an action-bar message.
 */
package com.sytedor.monster_conquest.network.serverbound.faction;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.network.FactionGuiNetwork;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S：请求删除一个"玩家阵营"。
 *
 * <p><b>权限</b>：仅 OP（等级 2）+ 创造模式双重校验。
 *
 * <p><b>范围限制</b>：只允许操作 {@link FactionIds#isPlayer(ResourceLocation)} 为真的
 * 玩家阵营；预设 / 自定义阵营不能从这里删除。
 *
 * <p><b>级联清理</b>：删除阵营时同步调用
 * <ul>
 *   <li>{@link FactionRegistry#unregister(ResourceLocation)} —— 删除注册条目</li>
 *   <li>{@link FactionHostility#removeFaction(ResourceLocation)} —— 清掉所有包含该阵营的敌对 pair</li>
 *   <li>{@link FactionAlly#removeFaction(ResourceLocation)} —— 清掉所有包含该阵营的同盟 pair</li>
 *   <li>{@link ArmyRelations#clear(UUID)} —— 清除该主人的关系</li>
 * </ul>
 */
public record DeleteFactionPayload(String factionId) implements CustomPacketPayload {

    public static final Type<DeleteFactionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("monster_conquest", "delete_faction"));

    /**
     * The id is sent as plain UTF-8 text and parsed on the server, so malformed input is handled
     * in handle rather than in the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteFactionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    DeleteFactionPayload::factionId,
                    DeleteFactionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(DeleteFactionPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // 双层权限校验：vanilla OP 等级 2 + 创造模式
            if (!player.hasPermissions(2) || !player.isCreative()) {
                player.displayClientMessage(
                        Component.translatable("gui.monster_conquest.faction.delete_no_permission"),
                        true);
                return;
            }
            ResourceLocation id = ResourceLocation.tryParse(payload.factionId());
            // tryParse returns null for text that is not a valid id. Such a request ends with no
            // message and no snapshot.
            if (id == null) return;
            if (!FactionIds.isPlayer(id)) {
                player.displayClientMessage(
                        Component.translatable("gui.monster_conquest.faction.delete_only_player"),
                        true);
                return;
            }
            UUID owner = FactionIds.parsePlayer(id);
            // The owner UUID is needed for ArmyRelations.clear. An id that passes isPlayer but
            // yields no UUID is therefore abandoned before anything is removed.
            if (owner == null) return;

            // 删除注册条目
            FactionRegistry.unregister(id);
            // 级联清敌对图 + ally 图
            FactionHostility.removeFaction(id);
            FactionAlly.removeFaction(id);
            // 级联清主人关系
            ArmyRelations.clear(owner);

            // The confirmation and the snapshot below go only to the requesting player.
            player.displayClientMessage(
                    Component.translatable("gui.monster_conquest.faction.deleted"),
                    true);
            // 推送最新快照
            FactionGuiNetwork.sendSnapshot(player);
        });
    }
}
