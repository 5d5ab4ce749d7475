/*
 * A block with no state properties that, when used, sends the server player an OpenTradeGuiPayload
 * with the block position. Every player who uses it gets the payload, whatever their game mode.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.network.clientbound.trade.OpenTradeGuiPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/** 贸易站：右键打开交易界面（服务端发送 {@link OpenTradeGuiPayload}），商品见 {@link TradeStationService}。 */
public class TradeStationBlock extends Block {

    public TradeStationBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Only server players are sent the payload. On the client the method just reports success,
        // so the hand swings.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new OpenTradeGuiPayload(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
