// Stand-in for Minecraft's LevelEntityGetter: finds a level's entities by id or UUID.
package net.minecraft.world.level.entity;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface LevelEntityGetter<T> {
    @Nullable T get(int id);
    @Nullable T get(UUID uuid);
}
