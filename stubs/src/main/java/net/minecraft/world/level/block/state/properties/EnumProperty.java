// Stand-in for Minecraft's EnumProperty: a block-state property over enum constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Unlike the game's, no check here rejects empty or duplicate-named values.
     */
    protected EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public List<T> getPossibleValues() { return values; }
}
