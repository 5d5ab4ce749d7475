// Stand-in for Minecraft's ItemEnchantments: only what Monster Conquest calls; an immutable enchantment -> level map.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = levels; }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) {
            if (e.getKey() == enchantment || e.getKey().unwrapKey().isPresent() && e.getKey().unwrapKey().equals(enchantment.unwrapKey())) return e.getValue();
        }
        return 0;
    }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    public int size() { return levels.size(); }

    /** A copy with the enchantment at this level (level 0 or less removes it). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        m.keySet().removeIf(h -> h == enchantment || h.unwrapKey().isPresent() && h.unwrapKey().equals(enchantment.unwrapKey()));
        if (level > 0) m.put(enchantment, Math.min(level, 255));
        return new ItemEnchantments(Collections.unmodifiableMap(m));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        levels.forEach((h, lvl) -> tag.putInt(h.getRegisteredName(), lvl));
        return tag;
    }

    public static ItemEnchantments load(CompoundTag tag) {
        ItemEnchantments out = EMPTY;
        for (String key : tag.getAllKeys()) {
            Holder<Enchantment> h = Enchantments.holder(ResourceLocation.parse(key));
            if (h != null) out = out.with(h, tag.getInt(key));
        }
        return out;
    }

    /**
     * Only the levels are compared, since this stub has no show-in-tooltip flag, while Minecraft's
     * ItemEnchantments carries and compares one.
     */
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
