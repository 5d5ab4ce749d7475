// Stand-in for Minecraft's UseAnim: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

public enum UseAnim { NONE, BLOCK, BOW, SPEAR }
