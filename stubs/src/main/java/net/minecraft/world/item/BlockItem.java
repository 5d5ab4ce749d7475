// Stand-in for Minecraft's BlockItem: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties props) {
        super(props);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** Places the block where the click points (if that spot can be replaced; EntityPlaceEvent may undo it); block-entity data on the stack goes to the new block entity. */
    @Override public InteractionResult useOn(UseOnContext ctx) {
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        // The game also refuses the spot when the state cannot survive there or an entity's box is
        // in the way, and neither is checked here.
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(place);
        BlockState before = level.getBlockState(pos);
        if (state == null || !level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        if (!level.isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, state, place.getPlayer())).isCanceled()) {
            level.setBlock(pos, before, 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = place.getItemInHand();
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        BlockEntity be = level.getBlockEntity(pos);
        if (data != null && be != null) be.loadWithComponents(data.copyTag(), level.registryAccess());
        // Unlike the game, placing plays no sound and calls no setPlacedBy on the block.
        Player player = place.getPlayer();
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return "block." + id.getNamespace() + "." + id.getPath();
    }
}
