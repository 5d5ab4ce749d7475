// Stand-in for NeoForge's DeferredHolder: names a registry entry before it exists; resolves it from the registry once registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null) value = (T) registry.get(key.location());
        }
        return value;
    }

    @Override public T get() {
        T v = lookup();
        if (v == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return v;
    }
    @Override public T value() { return get(); }
    @Override public boolean isBound() { return lookup() != null; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    public ResourceLocation getId() { return key.location(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof DeferredHolder<?, ?> h && h.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
