// Stand-in for Minecraft's Biome: a biome entry (the flat world is all plains); tags come from its registry key.
package net.minecraft.world.level.biome;

public class Biome {}
