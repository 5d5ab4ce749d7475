// Stand-in for Minecraft's Enchantment: only what Monster Conquest calls (entries of the ENCHANTMENT registry; effects live in EnchantmentHelper).
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
}
