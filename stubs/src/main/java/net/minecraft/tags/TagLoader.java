// Stand-in's tag membership: reads data/<ns>/tags/<registry>/<name>.json files from the classpath, like the game's tag loading.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves a tag by merging every classpath copy of its JSON file, following #references, and
 * caches the result for good; the game binds tags to registries at each data reload instead.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private TagLoader() {}

    /** Whether the entry with this id is in the tag (tag references "#ns:name" followed). */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && entries(tag).contains(id);
    }

    /** Every entry id of the tag, tag references resolved. */
    public static Set<ResourceLocation> entries(TagKey<?> tag) {
        Set<ResourceLocation> cached = CACHE.get(tag);
        if (cached == null) {
            cached = Collections.unmodifiableSet(resolve(tag, new HashSet<>()));
            CACHE.put(tag, cached);
        }
        return cached;
    }

    private static Set<ResourceLocation> resolve(TagKey<?> tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!visiting.add(tag.location())) return out;
        ResourceLocation reg = tag.registry().location();
        String dir = reg.getNamespace().equals("minecraft") ? reg.getPath() : reg.getNamespace() + "/" + reg.getPath();
        String file = "data/" + tag.location().getNamespace() + "/tags/" + dir + "/" + tag.location().getPath() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = TagLoader.class.getClassLoader();
        try {
            Enumeration<URL> urls = cl.getResources(file);
            while (urls.hasMoreElements()) {
                JsonObject json;
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                for (JsonElement e : json.getAsJsonArray("values")) {
                    // An object entry is added by id alone and its required flag is ignored,
                    // whereas the game skips an optional entry whose id is missing.
                    String value = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (value.startsWith("#")) {
                        out.addAll(resolve(new TagKey<>(tag.registry(), ResourceLocation.parse(value.substring(1))), visiting));
                    } else {
                        out.add(ResourceLocation.parse(value));
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Reading tag " + file, ex);
        }
        visiting.remove(tag.location());
        return out;
    }
}
