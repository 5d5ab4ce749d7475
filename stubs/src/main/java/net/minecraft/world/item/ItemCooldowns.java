// Stand-in for Minecraft's ItemCooldowns: only what Monster Conquest calls; per-item cooldowns counted down by tick().
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    /** Fraction of the cooldown still left (1 just started, 0 none). */
    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0.0F, left / (c[1] - c[0]));
    }

    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
