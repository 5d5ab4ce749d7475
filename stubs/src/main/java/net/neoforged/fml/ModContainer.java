// Stand-in for FML's ModContainer: the loaded mod's id, version, mod event bus and registered configs.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final ModInfo info;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new ArrayList<>();

    /** Makes the container (with its own mod bus) and adds it to ModList. */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.info = new ModInfo(version);
        // The container adds itself to ModList here; in FML the constructor does not.
        ModList.get().add(this);
    }

    public String getModId() { return modId; }

    public ModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** The start's part: load every registered config from configDir and post ModConfigEvent.Loading (or Reloading). */
    public void loadConfigs(Path configDir, boolean reload) {
        for (ModConfig c : configs) c.load(configDir, reload);
    }

    /** The mod's metadata (as in neoforge.mods.toml). */
    public record ModInfo(String getVersion) {}
}
