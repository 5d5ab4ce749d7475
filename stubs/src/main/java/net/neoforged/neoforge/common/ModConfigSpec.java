// Stand-in for NeoForge's ModConfigSpec: a builder of typed config values holding real values (defaults until loaded), with a small file format.
package net.neoforged.neoforge.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Values hold their defaults from the moment they are built. In NeoForge, ConfigValue.get throws
 * before the config is loaded and files are TOML read through NightConfig. Here get returns the
 * default until load, and load and save use the line format described below.
 */
public class ModConfigSpec {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public List<ConfigValue<?>> getValues() { return values; }

    // File format: "# comment" lines and one "full.dotted.path = value" line per value (TOML dotted keys, JSON-style values);
    // load(file) reads it (absent file or key -> default; bad values -> default; numbers clamped, lists filtered), save(file) writes the current values.
    public void load(Path file) throws IOException {
        Map<String, String> lines = new HashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (!line.trim().startsWith("#") && eq > 0) lines.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        for (ConfigValue<?> v : values) {
            String text = lines.get(String.join(".", v.path));
            Object raw = null;
            if (text != null) {
                try { raw = toJava(JsonParser.parseString(text)); } catch (RuntimeException ignored) { }
            }
            v.setRaw(raw);
        }
    }

    public void save(Path file) throws IOException {
        StringBuilder b = new StringBuilder();
        for (ConfigValue<?> v : values) {
            for (String c : v.comment) b.append("# ").append(c).append('\n');
            b.append(String.join(".", v.path)).append(" = ").append(GSON.toJson(v.get())).append("\n\n");
        }
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, b, StandardCharsets.UTF_8);
    }

    private static Object toJava(JsonElement e) {
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(toJava(x)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... lines) { comment.addAll(Arrays.asList(lines)); return this; }
        public Builder push(String name) { path.addAll(Arrays.asList(name.split("\\."))); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }

        private <V extends ConfigValue<?>> V add(V value) {
            comment.clear();
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T def) {
            // The file parser turns every JSON number into a Double, so a generic value with an
            // Integer or Long default fails this class check and falls back to its default on
            // every load. NeoForge reads TOML integers as integers.
            return add(new ConfigValue<>(path(name), comment, def, o -> def.getClass().isInstance(o) ? (T) o : null));
        }
        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(path(name), comment, def)); }
        public IntValue defineInRange(String name, int def, int min, int max) { return add(new IntValue(path(name), comment, def, min, max)); }
        public DoubleValue defineInRange(String name, double def, double min, double max) { return add(new DoubleValue(path(name), comment, def, min, max)); }

        /** A list whose elements must pass {@code elementValidator}; failing elements are dropped. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), comment, def,
                    o -> o instanceof List<?> l ? (List<? extends T>) l.stream().filter(elementValidator).toList() : null));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path, comment;
        private final T def;
        private final Function<Object, T> corrector;
        private T value;

        ConfigValue(List<String> path, List<String> comment, T def, Function<Object, T> corrector) {
            this.path = List.copyOf(path); this.comment = List.copyOf(comment); this.def = def; this.corrector = corrector; this.value = def;
        }

        public List<String> getPath() { return path; }
        @Override public T get() { return value; }
        public void set(T v) { setRaw(v); }

        /** Sets the corrected value, or the default when {@code raw} is null or of the wrong kind. */
        void setRaw(Object raw) {
            T c = raw == null ? null : corrector.apply(raw);
            value = c != null ? c : def;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, List<String> comment, boolean def) { super(path, comment, def, o -> o instanceof Boolean b ? b : null); }
        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, List<String> comment, int def, int min, int max) {
            super(path, comment, def, o -> o instanceof Number n ? (int) Math.max(min, Math.min(max, Math.round(n.doubleValue()))) : null);
        }
        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, List<String> comment, double def, double min, double max) {
            super(path, comment, def, o -> o instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : null);
        }
        public double getAsDouble() { return get(); }
    }
}
