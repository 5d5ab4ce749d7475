// Stand-in for Minecraft's DamageType: only what Monster Conquest calls; the id used in death messages.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
