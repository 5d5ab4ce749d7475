/*
 * Applies one command from a unit control screen to a single unit chosen by entity id. The id must
 * resolve in the sender's level to a ManagedUnit that the sender may open. Clearing equipment
 * works on any such unit and stops there. All other actions need a soldier whose commander is an
 * online server player with an existing command state. Follow-army drops the soldier's overrides.
 * The other actions set one override field, copy it into the soldier's lone squad state, mark the
 * soldier as player-commanded, and reissue the commander's order.
 */
package com.sytedor.monster_conquest.network.serverbound.unit;

import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.UnitAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端 → 服务端：对单个单位下达控制指令（战斗/移动/编队/坐骑/清装备/恢复跟随）。
 *
 * 状态指令写入该士兵自身的覆写与单兵状态，并标记为玩家手操，
 * 随后对其归属玩家的 PlayerCommandState 执行 issueOrder()。
 * action/value 定义见 ACTION_* 常量（见下）。
 *
 * 服务端校验：操作者须能打开该单位（UnitAccess.canOpen）；清装备对所有已管理单位生效；
 * 其余指令仅对归属玩家在线且有指挥状态的士兵生效。
 *
 * @param entityId 单位 entityId
 * @param action   指令类型常量
 * @param value    指令取值（对应各 Mode 的 id，ACTION_CLEAR_EQUIPMENT / ACTION_FOLLOW_ARMY 忽略）
 */
public record UnitControlPayload(int entityId, int action, int value) implements CustomPacketPayload {

    /** 移动指令 */
    public static final int ACTION_MOVEMENT = 0;
    /** 攻击指令 */
    public static final int ACTION_ATTACK = 1;
    /** 编队指令 */
    public static final int ACTION_FORMATION = 2;
    /** 坐骑指令 */
    public static final int ACTION_RIDE = 3;
    /** 清除手动装备 */
    public static final int ACTION_CLEAR_EQUIPMENT = 4;
    /** 恢复跟随队长（清除该兵的手动覆写，回归统一指令）。 */
    public static final int ACTION_FOLLOW_ARMY = 5;

    public static final Type<UnitControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "unit_control"));

    /**
     * The hand-written codec writes entityId, action, value as varints and reads them back in that
     * same order; changing one side alone would misread every packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnitControlPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.entityId());
                buf.writeVarInt(payload.action());
                buf.writeVarInt(payload.value());
            },
            buf -> new UnitControlPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UnitControlPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The lookup uses only the sender's current level, so a unit in another dimension
            // yields null and the packet is dropped.
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            if (!(entity instanceof ManagedUnit unit)) return;

            // Access is checked against the sender, who need not be the soldier's commander; the
            // commander is resolved separately below and owns the state that is reissued.
            if (!UnitAccess.canOpen(player, unit)) return;

            // 清除手动装备：所有已管理单位通用
            if (payload.action() == ACTION_CLEAR_EQUIPMENT) {
                unit.clearManualEquipment();
                return;
            }

            // 以下为士兵专属指令
            if (!(unit instanceof AbstractArmySoldier soldier)) return;

            // 取该士兵的归属玩家状态（不在线或无状态则忽略）
            Player commander = soldier.getCommanderPlayer();
            if (!(commander instanceof ServerPlayer owner)) return;
            PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
            // A commander with no command state ends the handler before any override is touched.
            if (state == null) return;

            // 恢复跟随：清掉该兵的手动覆写，重新下达统一指令
            if (payload.action() == ACTION_FOLLOW_ARMY) {
                soldier.clearStrategyOverrides();
                // The order is stamped with the game time of the sender's level, though the state
                // belongs to the commander.
                state.issueOrder(player.level().getGameTime());
                return;
            }

            // 首次手操：先继承当前适用于该兵的指令状态作为其自身初值
            if (!soldier.hasStrategyOverride()) {
                // On the first manual command, the soldier's overrides are seeded from the state
                // that currently applies to it (via stateForCommand). A single-field change
                // therefore starts from those values, not from whatever the overrides held before.
                soldier.adoptStrategyFrom(PlayerCommandState.stateForCommand(soldier, state));
            }
            // 修改该兵的单项覆写并同步到其单兵状态，之后标记为玩家手操
            PlayerCommandState.SquadState mine = soldier.loneState();
            // An action code outside 0 to 5 falls to the default branch, yet the soldier is still
            // marked player-commanded and the order is reissued below.
            switch (payload.action()) {
                case ACTION_MOVEMENT -> {
                    // Each case decodes the value with the matching byId, then copies the stored
                    // override back into the lone state, so both always hold the same mode.
                    soldier.setMovementOverride(PlayerCommandState.MovementMode.byId(payload.value()));
                    mine.setMovement(soldier.getMovementOverride());
                }
                case ACTION_ATTACK -> {
                    soldier.setAttackOverride(PlayerCommandState.AttackMode.byId(payload.value()));
                    mine.setAttackMode(soldier.getAttackOverride());
                }
                case ACTION_FORMATION -> {
                    soldier.setFormationOverride(PlayerCommandState.FormationMode.byId(payload.value()));
                    mine.setFormation(soldier.getFormationOverride());
                }
                case ACTION_RIDE -> {
                    soldier.setRideOverride(PlayerCommandState.RideMode.byId(payload.value()));
                    mine.setRideMode(soldier.getRideOverride());
                }
                default -> { }
            }
            soldier.markPlayerCommanded();
            state.issueOrder(player.level().getGameTime());
        });
    }
}
