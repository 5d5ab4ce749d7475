// Stand-in for Minecraft's SynchedEntityData: per-entity values keyed by accessors; set() notifies the entity.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final Object[] values;
    private final Consumer<EntityDataAccessor<?>> listener;

    private SynchedEntityData(Object[] values, Consumer<EntityDataAccessor<?>> listener) {
        this.values = values;
        this.listener = listener;
    }

    /** Ids continue from the nearest superclass that defined some, like the game does. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (NEXT_IDS.containsKey(owner)) {
            id = NEXT_IDS.get(owner);
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (NEXT_IDS.containsKey(c)) {
                    id = NEXT_IDS.get(c);
                    break;
                }
            }
        }
        // No upper bound is checked on the id here. The game rejects ids above 254.
        NEXT_IDS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (key.id() >= values.length || values[key.id()] == null) {
            throw new IllegalStateException("Synched entity data not defined: " + key.id());
        }
        return (T) values[key.id()];
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        values[key.id()] = value;
        if (force || !java.util.Objects.equals(old, value)) listener.accept(key);
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();
        private final Consumer<EntityDataAccessor<?>> listener;

        public Builder(Consumer<EntityDataAccessor<?>> listener) {
            this.listener = listener;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate synched data id " + key.id());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // Ids below the highest one that were never defined are left null. The game's build()
            // throws for them; here the failure comes only when get() reaches such an id.
            int size = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] arr = new Object[size];
            values.forEach((k, v) -> arr[k] = v);
            return new SynchedEntityData(arr, listener);
        }
    }
}
