// Stand-in for Minecraft's BooleanOp: how two shapes combine.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    AND;

    public boolean apply(boolean inFirst, boolean inSecond) { return inFirst && inSecond; }
}
