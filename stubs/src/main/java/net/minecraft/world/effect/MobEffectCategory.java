// Stand-in for Minecraft's MobEffectCategory: only what Monster Conquest calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
