// Stand-in for Minecraft's Enchantments: the keys Monster Conquest names; the entries (vanilla max levels) go in BuiltInRegistries.ENCHANTMENT on class init.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5);
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1);
    public static final ResourceKey<Enchantment> IMPALING = register("impaling", 5);
    public static final ResourceKey<Enchantment> BREACH = register("breach", 4);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);

    /**
     * Each entry goes into the built-in registry at class load, unlike Minecraft, whose
     * enchantments are data-driven and live in the world's dynamic registry.
     */
    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.ENCHANTMENT, key, new Enchantment(maxLevel));
        return key;
    }

    /** The registered holder with this id (calling it registers the entries above first). */
    static Holder<Enchantment> holder(ResourceLocation id) {
        return BuiltInRegistries.ENCHANTMENT.getHolder(id).orElse(null);
    }
}
