// Stand-in for Minecraft's BundleContents: the type of the BUNDLE_CONTENTS component (Monster Conquest only asks whether a stack has it).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {}
