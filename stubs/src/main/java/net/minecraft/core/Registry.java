// Stand-in for Minecraft's Registry: a real two-way map of ids and values, with numeric ids and holders.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable T get(@Nullable ResourceLocation id);
    @Nullable T get(@Nullable ResourceKey<T> key);
    @Nullable ResourceLocation getKey(T value);
    /** Numeric id in registration order, -1 if not registered. */
    int getId(@Nullable T value);
    @Nullable T byId(int id);
    boolean containsKey(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    /** The reference holder of a registered value, a direct holder otherwise. */
    Holder<T> wrapAsHolder(T value);
    HolderLookup.RegistryLookup<T> asLookup();
    /** Adds an entry; a second entry under the same id is an error. */
    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    default Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, ResourceLocation.withDefaultNamespace(name), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }
}
