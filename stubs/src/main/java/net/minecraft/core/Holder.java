// Stand-in for Minecraft's Holder: a value that may carry its registry key (reference) or not (direct).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Holder<T> {
    T value();
    boolean isBound();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k.equals(key)).orElse(false); }
    /** Membership from the tag JSON files on the classpath. */
    default boolean is(TagKey<T> tag) { return unwrapKey().map(k -> TagLoader.contains(tag, k.location())).orElse(false); }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registry entry: its key, and the value once registered. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
