// Stand-in for Minecraft's GameRules: named boolean and integer rules with their default values.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps named boolean rules, with each GameRules instance holding fresh values made from the
 * registered default suppliers.
 */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value>> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = bool("doPatrolSpawning", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);

    private final Map<Key<?>, Value> rules = new LinkedHashMap<>();

    public GameRules() { DEFAULTS.forEach((k, v) -> rules.put(k, v.get())); }

    private static Key<BooleanValue> bool(String id, boolean def) {
        Key<BooleanValue> k = new Key<>(id);
        DEFAULTS.put(k, () -> new BooleanValue(def));
        return k;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value> T getRule(Key<T> key) { return (T) rules.get(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public record Key<T extends Value>(String getId) {
        @Override public String toString() { return getId; }
    }

    public abstract static class Value {}

    public static class BooleanValue extends Value {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * The server argument is ignored here, whereas vanilla's setter also fires the rule's
         * change callback with it.
         */
        public void set(boolean v, @Nullable MinecraftServer server) { value = v; }
    }
}
