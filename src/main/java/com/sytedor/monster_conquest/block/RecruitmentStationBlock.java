/*
 * A block that faces its placer and, when used with an empty hand, tells the player's client to
 * open the recruitment screen. Placement stores the horizontal facing in the block state, and the
 * server side sends an OpenRecruitGuiPayload carrying the block position.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.network.clientbound.recruit.OpenRecruitGuiPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 招募台：右键打开招募界面（服务端发送 {@link OpenRecruitGuiPayload}）。
 * 正面朝向放置者，招募的士兵生成在正面（见 {@link RecruitmentService}）。
 */
public class RecruitmentStationBlock extends Block {

    /**
     * Horizontal facing kept in the block state. It is registered in createBlockStateDefinition so
     * setValue can use it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RecruitmentStationBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's looking direction, so the front faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Only the server-side player gets the payload. On the client the method just returns.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new OpenRecruitGuiPayload(pos));
        }
        // Returns SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
