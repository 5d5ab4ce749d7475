// Stand-in for Minecraft's Block: properties, its states (one shared instance per value combination) and overridable shapes.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the block's state definition in the constructor and takes each property's first possible
 * value for the default state. It keeps one shared BlockState per value combination, made by
 * stateOf.
 */
public class Block extends BlockBehaviour implements ItemLike {
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>();
        createBlockStateDefinition(b);
        stateDefinition = b.create();
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>();
        for (Property<?> p : stateDefinition.getProperties()) m.put(p, p.getPossibleValues().get(0));
        defaultState = stateOf(m);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    /** The shared state with these values (made on first use). */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, java.util.Collections.unmodifiableMap(new LinkedHashMap<>(v))));
    }

    public Holder<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }

    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : key.toLanguageKey("block");
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, net.minecraft.world.item.Items.AIR); }

    @Override public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
