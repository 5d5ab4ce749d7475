// Stand-in for Minecraft's Tier: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getAttackDamageBonus();
}
