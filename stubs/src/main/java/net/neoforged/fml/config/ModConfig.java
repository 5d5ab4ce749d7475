// Stand-in for FML's ModConfig: one registered config file of a mod, loaded from / saved to the config folder.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    /** Reads the file under configDir (missing file or keys: defaults), writes it back complete, posts Loading or Reloading on the mod bus. */
    public void load(Path configDir, boolean reload) {
        Path file = configDir.resolve(fileName);
        try {
            spec.load(file);
            spec.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        container.getEventBus().post(reload ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
    }
}
