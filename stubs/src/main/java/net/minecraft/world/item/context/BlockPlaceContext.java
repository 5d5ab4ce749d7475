// Stand-in for Minecraft's BlockPlaceContext: only what Monster Conquest calls; where a block item puts its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(),
                new net.minecraft.world.phys.BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(), ctx.getClickedPos(), false));
        this.replaceClicked = ctx.getLevel().getBlockState(ctx.getClickedPos()).canBeReplaced();
    }

    /** The clicked block when it can be replaced, else the block next to the clicked face. */
    @Override public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }
}
