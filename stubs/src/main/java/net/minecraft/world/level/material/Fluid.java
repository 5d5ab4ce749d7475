// Stand-in for Minecraft's Fluid: a kind of fluid (empty, water, lava) with its source state.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
}
