// Stand-in for Minecraft's Language: the en_us translations of every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path dir;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    dir = fs.getPath("/assets");
                } else dir = Paths.get(uri);
                try (Stream<Path> ns = Files.list(dir)) {
                    for (Path file : ns.map(p -> p.resolve("lang/en_us.json")).filter(Files::isRegularFile).sorted().toList()) {
                        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                            // Values are stored exactly as written. The game's loader rewrites %d
                            // and %f style placeholders to %s, but this stub does not.
                            // MutableComponent.resolve therefore returns such a format
                            // unformatted.
                            for (Map.Entry<String, JsonElement> e : o.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the language files", e);
        }
        return map;
    }
}
