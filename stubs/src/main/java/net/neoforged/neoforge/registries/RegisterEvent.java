// Stand-in for NeoForge's RegisterEvent: fired on the mod bus once per registry; listeners add their entries to it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    /** The start's part: one event per registry, in the order the registries were made (blocks before items, ...). */
    public static void fireAll(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // NeoForge's own registries exist before registration starts
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry));
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    /** Registers the supplied value under the id if this event is for that registry (an id already present is kept). */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> supplier) {
        if (!registryKey.equals(registry.key())) return;
        Registry<T> target = (Registry<T>) registry;
        // A repeated id is skipped here; NeoForge passes it on, and the registry rejects
        // duplicates.
        if (!target.containsKey(id)) Registry.register(target, id, supplier.get());
    }
}
