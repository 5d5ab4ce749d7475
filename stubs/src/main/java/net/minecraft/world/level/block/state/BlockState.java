// Stand-in for Minecraft's BlockState: a block with property values; one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return block.properties().isAir; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        // Unlike the game, a value outside the property's allowed set is not rejected.
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return block.stateOf(m);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.getCollisionShape(this, level, pos, ctx); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this, level, pos, CollisionContext.empty()); }

    /** Solid like the game's legacy rule: forced by the block, else a collision shape that fills most of the cell. */
    public boolean isSolid() {
        Boolean f = block.properties().forceSolid;
        if (f != null) return f;
        VoxelShape s = block.getCollisionShape(this, null, BlockPos.ZERO, CollisionContext.empty());
        if (s.isEmpty()) return false;
        var b = s.bounds();
        // The game compares the box's mean edge length, not its volume, with about 0.7292, so a 1
        // x 0.25 x 1 box (mean 0.75, volume 0.25) is solid there but not here.
        return b.getXsize() * b.getYsize() * b.getZsize() >= 0.7291 * 0.7291 * 0.7291 || b.getYsize() >= 1.0;
    }
    /**
     * The game also makes cobwebs and bamboo saplings not block motion.
     */
    public boolean blocksMotion() { return isSolid(); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return block.properties().canOcclude && isCollisionShapeFullBlock(level, pos); }
    /**
     * Only the bounding box is tested, so a stair shape spanning the cell counts as full here,
     * while the game needs the shape to be exactly the cube.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        if (s.isEmpty()) return false;
        var b = s.bounds();
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }
    /** Whether the collision shape covers the whole given face of the cell. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= 0; case UP -> b.maxY >= 1; case NORTH -> b.minZ <= 0;
                case SOUTH -> b.maxZ >= 1; case WEST -> b.minX <= 0; case EAST -> b.maxX >= 1;
            };
            boolean full = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            if (touches && full) return true;
        }
        return false;
    }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean canOcclude() { return block.properties().canOcclude; }
    public int getLightEmission() { return block.properties().lightEmission.applyAsInt(this); }
    /** What a right-click with no item use does to this block. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public FluidState getFluidState() { return block.getFluidState(this); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
