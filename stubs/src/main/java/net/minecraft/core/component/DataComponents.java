// Stand-in for Minecraft's DataComponents: the vanilla component keys in use, registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns");

    private DataComponents() {}

    /**
     * Each type here is an empty object with no codec, unlike the game's, which builds every
     * component type with persistent and network codecs, so nothing can encode or decode component
     * values through these keys.
     */
    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, new DataComponentType<T>());
    }
}
