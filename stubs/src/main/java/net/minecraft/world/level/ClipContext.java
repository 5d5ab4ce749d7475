// Stand-in for Minecraft's ClipContext: a ray from one point to another and which shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.of(entity));
    }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> state.getCollisionShape(level, pos, collisionContext);
            case OUTLINE -> state.getShape(level, pos);
        };
    }
    public VoxelShape getFluidShape(FluidState state) {
        // Any non-empty fluid counts as a full block here, unlike Minecraft, which uses the
        // fluid's own height shape.
        return fluid == Fluid.ANY && !state.isEmpty() ? Shapes.block() : Shapes.empty();
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, ANY }
}
