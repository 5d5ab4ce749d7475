// Stand-in for Minecraft's BlockBehaviour: a block's properties (strength, sound, collision, solidity, light).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    /**
     * A block without collision that does not override this gets an empty outline here, while the
     * game's default outline is always a full cube.
     */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }

    /**
     * Holds no suffocation predicate as the game's settings do; BlockState.isSuffocating derives
     * it from canOcclude and the collision shape instead.
     */
    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public SoundType soundType = SoundType.STONE;
        public float destroyTime, explosionResistance;
        public boolean requiresCorrectTool, hasCollision = true, canOcclude = true, replaceable, isAir;
        public Boolean forceSolid;
        public ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties strength(float f) { return strength(f, f); }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties forceSolidOn() { forceSolid = true; return this; }
        public Properties forceSolidOff() { forceSolid = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
    }
}
