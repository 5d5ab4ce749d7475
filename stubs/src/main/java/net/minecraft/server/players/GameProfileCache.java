// Stand-in for Minecraft's GameProfileCache: profiles of players seen, by UUID and by name, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps profiles in memory by UUID and lower-cased name and saves only name and uuid; unlike the
 * game's cache it stores no expiry time and never asks the online profile service for an unknown
 * name.
 */
public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                add(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    public void save() {
        JsonArray arr = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            arr.add(o);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, arr.toString(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
