// Stand-in for Minecraft's DoubleBlockHalf: which half of a two-block-high block (doors).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER, LOWER;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
