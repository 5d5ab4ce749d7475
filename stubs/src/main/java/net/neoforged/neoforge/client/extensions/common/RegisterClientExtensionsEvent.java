// Stand-in for NeoForge's RegisterClientExtensionsEvent (mod bus): item -> client extensions, read back by IClientItemExtensions.of.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Takes only item extensions, while NeoForge's event also registers block, fluid and mob-effect
 * extensions.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    private final Map<Item, IClientItemExtensions> registered = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike like : items) {
            Item item = like.asItem();
            if (ITEMS.containsKey(item) && ITEMS.get(item) != extensions) throw new IllegalStateException("Duplicate client extensions for " + item);
            ITEMS.put(item, extensions);
            registered.put(item, extensions);
        }
    }

}
