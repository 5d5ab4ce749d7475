// Stand-in for Minecraft's MappedRegistry: the one Registry implementation (id map, value map, id list).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> idByValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Registration has no frozen check in this stub, so it succeeds at any time. The game's
     * MappedRegistry rejects registration once the registry is frozen.
     */
    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> k, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + k);
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Duplicate registration " + k);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        idByValue.put(value, byId.size());
        byId.add(value);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public synchronized @Nullable T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? null : r.value();
    }
    @Override public @Nullable T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public synchronized @Nullable ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }
    @Override public synchronized int getId(@Nullable T value) {
        Integer id = value == null ? null : idByValue.get(value);
        return id == null ? -1 : id;
    }
    @Override public synchronized @Nullable T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public synchronized boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId).iterator(); }
    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
