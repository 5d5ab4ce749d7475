// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: mod-bus event where the mod sets the spawn rules of its entity types.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation { OR, AND, REPLACE }

    /** One registered rule. */
    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {}

    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        placements.put(type, new Placement<>(placementType, heightmap, predicate, operation));
    }

    /** What the mod registered, by entity type (the start may hand these to the game's spawn placements). */
    public Map<EntityType<?>, Placement<?>> getPlacements() { return placements; }
}
