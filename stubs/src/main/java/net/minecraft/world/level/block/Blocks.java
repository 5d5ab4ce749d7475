// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the flat world name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers each block under the default namespace in BuiltInRegistries.BLOCK when the class
 * loads. Liquids and fixed-shape blocks are anonymous Block subclasses that override one method to
 * return a fixed fluid state or shape.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f, 3600000f)));
    public static final Block WATER = register("water", liquid(Fluids.WATER, Properties.of()));
    public static final Block LAVA = register("lava", liquid(Fluids.LAVA, Properties.of().lightLevel(s -> 15)));
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission().replaceable().lightLevel(s -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollission().replaceable().lightLevel(s -> 10)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5f).lightLevel(s -> 3)));
    public static final Block CAMPFIRE = register("campfire", shaped(Shapes.box(0, 0, 0, 1, 7 / 16.0, 1), Properties.of().strength(2f).noOcclusion().lightLevel(s -> 15)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", shaped(Shapes.box(0, 0, 0, 1, 7 / 16.0, 1), Properties.of().strength(2f).noOcclusion().lightLevel(s -> 10)));
    public static final Block CACTUS = register("cactus", shaped(Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0), Properties.of().strength(0.4f).noOcclusion()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollission()));
    /**
     * A plain block with no collision for any entity, while vanilla powder snow gives a shape to
     * entities that can walk on it or that fall onto it.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(0.25f).noCollission().forceSolidOff()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", shaped(Shapes.box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 1, 11 / 16.0), Properties.of().noOcclusion().strength(1.5f, 3f)));
    public static final Block CHEST = register("chest", shaped(Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0), Properties.of().strength(2.5f)));
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().forceSolidOff().strength(0.4f).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, Properties.of().strength(3f).noOcclusion().forceSolidOn()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, Properties.of().strength(5f).noOcclusion().forceSolidOn()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(BlockSetType.OAK, Properties.of().strength(3f).noOcclusion()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(BlockSetType.IRON, Properties.of().strength(5f).noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.of().strength(2f, 3f).forceSolidOn()));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Block liquid(Fluid fluid, Properties p) {
        return new Block(p.noCollission().replaceable()) {
            // Every state gives the fluid's default state, while vanilla liquid blocks carry a
            // level property that also maps to flowing states.
            @Override protected FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
        };
    }

    private static Block shaped(VoxelShape shape, Properties p) {
        return new Block(p) {
            @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return shape; }
        };
    }
}
