/*
 * Holds one server-wide switch that pauses every spawn point, kept in a volatile static field and
 * mirrored into saved data on the overworld so it survives restarts. load copies the stored value
 * into the field, setDisabled writes the field first and then the saved data, and reset clears
 * only the in-memory field. isDisabled reads just the field, so it reflects the saved value only
 * after load has run for the current server.
 */
package com.sytedor.monster_conquest.block;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 造兵点生成的全局开关，存在主世界的持久化数据里：挂起 → 所有造兵点都停止生成新兵；
 * 挂起解除 → 各造兵点按自身 enabled 设置继续生成。
 */
public final class SpawnPointGlobal {

    /**
     * Key of the saved-data file in the overworld's data storage; changing it orphans previously
     * saved values.
     */
    private static final String DATA_NAME = "monster_conquest_spawn_points";
    /**
     * Volatile so a change made through setDisabled is seen by any thread that calls isDisabled.
     */
    private static volatile boolean disabled = false;

    private SpawnPointGlobal() {}

    public static boolean isDisabled() { return disabled; }

    /** 从存档加载全局开关。 */
    public static void load(MinecraftServer server) {
        disabled = data(server).disabled;
    }

    /** 复位为未挂起。 */
    public static void reset() {
        disabled = false;
    }

    /** 切换全局挂起开关，并写入存档。 */
    public static void setDisabled(MinecraftServer server, boolean value) {
        disabled = value;
        // The field is updated even if the saved data already matches, and the data is marked
        // dirty only on a real change, so repeated calls with the same value cause no extra save.
        Data data = data(server);
        if (data.disabled != value) {
            data.disabled = value;
            data.setDirty();
        }
    }

    private static Data data(MinecraftServer server) {
        // Creates an empty Data on first use, which reads as not paused because the field defaults
        // to false.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load), DATA_NAME);
    }

    public static final class Data extends SavedData {
        private boolean disabled;

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // getBoolean yields false when the key is absent, so a tag without Disabled loads as
            // not paused.
            data.disabled = tag.getBoolean("Disabled");
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Disabled", disabled);
            return tag;
        }
    }
}
