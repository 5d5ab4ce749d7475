// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, read from and written to <dir>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    /** The data under this name: already loaded, else read from its file, else made new (and kept). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        T data = factory.deserializer().apply(read(file).getCompound("data"), registries);
        cache.put(name, data);
        return data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> { if (data.isDirty()) data.save(dataFolder.resolve(name + ".dat"), registries); });
    }

    /** Reads gzip-compressed NBT, or plain binary NBT when the file is not compressed. */
    private static CompoundTag read(Path file) {
        try {
            boolean gzip;
            try (InputStream in = Files.newInputStream(file)) { gzip = in.read() == 0x1f && in.read() == 0x8b; }
            if (gzip) return NbtIo.readCompressed(file);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) { return NbtIo.read(in); }
        } catch (IOException e) {
            throw new UncheckedIOException("Reading saved data " + file, e);
        }
    }
}
