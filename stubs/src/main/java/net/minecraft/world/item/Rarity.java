// Stand-in for Minecraft's Rarity: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

public enum Rarity { UNCOMMON, RARE, EPIC }
