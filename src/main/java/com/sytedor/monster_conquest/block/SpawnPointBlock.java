/*
 * A block owning a SpawnPointBlockEntity that faces its placer, runs the entity's serverTick on
 * the server, and opens the spawn point editor for creative players only. getTicker hands out the
 * ticker only on the server and only for the registered spawn point type. useWithoutItem opens
 * SpawnPointMenu in block mode and sends the mode and position as extra menu data.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 出兵点方块：持有 {@link SpawnPointBlockEntity}，服务端每 tick 运行其 {@code serverTick}。
 * 正面朝向放置者，单位在正面生成（见 {@link SpawnPointService}）。
 * 右键打开方块模式的 {@link SpawnPointMenu}，仅创造模式可用。
 */
public class SpawnPointBlock extends Block implements EntityBlock {

    /**
     * Horizontal facing in the block state, which decides which side counts as the front.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SpawnPointBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Stores the opposite of the placer's looking direction, so the front faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets its own entity, created with its position and state.
        return new SpawnPointBlockEntity(pos, state);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returning null on the client means the entity is never ticked there. The type check lets
        // the unchecked cast below hold.
        if (level.isClientSide || type != Monster_conquest.SPAWN_POINT_BE.get()) return null;
        BlockEntityTicker<SpawnPointBlockEntity> ticker = SpawnPointBlockEntity::serverTick;
        return (BlockEntityTicker<T>) ticker;
    }

    /** 仅创造模式可打开编辑界面（与 {@link com.sytedor.monster_conquest.item.SpawnPointBlockItem#openEditor} 相同）。 */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Non-creative players get an action-bar message and no menu.
            if (!serverPlayer.isCreative()) {
                serverPlayer.displayClientMessage(
                        Component.translatable("msg.monster_conquest.spawn_point.creative_only"), true);
            } else {
                // The server-side menu is built directly from the block position.
                serverPlayer.openMenu(new SimpleMenuProvider(
                                (id, inventory, p) -> new SpawnPointMenu(id, inventory, pos),
                                Component.translatable("gui.monster_conquest.spawn_point.title")),
                        buffer -> {
                            // Extra data is written mode first, then position. The reading side
                            // must read in the same order.
                            buffer.writeVarInt(SpawnPointMenu.MODE_BLOCK);
                            buffer.writeBlockPos(pos);
                        });
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server, whether or not a menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
