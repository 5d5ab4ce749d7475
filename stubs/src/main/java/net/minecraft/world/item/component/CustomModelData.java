// Stand-in for Minecraft's CustomModelData: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {}
