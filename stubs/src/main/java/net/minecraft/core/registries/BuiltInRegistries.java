// Stand-in for Minecraft's BuiltInRegistries: the registry objects. The game's data-driven registries
// (damage types, enchantments, banner patterns, biomes) live here too, as the stand-in loads no data packs.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** Every registry, by its key's location, in creation order (the order registration events fire in). */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    /**
     * Every registry here is a plain MappedRegistry; in the game the block, item, fluid and
     * entity-type registries are defaulted and answer an unknown id with their default entry (air,
     * air, empty, pig).
     */
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DamageType> DAMAGE_TYPE = create(Registries.DAMAGE_TYPE);
    public static final Registry<Enchantment> ENCHANTMENT = create(Registries.ENCHANTMENT);
    public static final Registry<BannerPattern> BANNER_PATTERN = create(Registries.BANNER_PATTERN);
    public static final Registry<Biome> BIOME = create(Registries.BIOME);

    private BuiltInRegistries() {}

    /** Makes a registry and lists it in REGISTRY (NeoForge's own registries use this too). */
    public static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        // No bootstrap runs and no freeze is called here, so each registry starts empty and stays
        // open; the game fills its built-in registries at startup and freezes them after loading.
        Registry<T> registry = new MappedRegistry<>(key);
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }
}
