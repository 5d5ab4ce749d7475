// Stand-in for Minecraft's TooltipFlag: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
