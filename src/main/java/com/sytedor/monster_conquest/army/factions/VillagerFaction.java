/*
 * Describes the villager faction as a single shared instance with a fixed id, display name, seven
 * soldier types and one commander type. The hostile-faction, hostile-entity and ally-faction sets
 * are built from FactionConfig's villager lists at each call. Faction ids are parsed and invalid
 * entries skipped, and entity types are copied as strings.
 */
package com.sytedor.monster_conquest.army.factions;

import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** 村民阵营：敌对与友好关系取自配置。 */
public final class VillagerFaction implements Faction {
    public static final ResourceLocation ID = FactionIds.VILLAGER;
    public static final VillagerFaction INSTANCE = new VillagerFaction();
    private VillagerFaction() {}

    @Override public ResourceLocation getId() { return ID; }
    @Override public String getDisplayName() { return "村民"; }

    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        // None of these seven types appear in the end, monster, nether or undead rosters. The
        // immutable list is rebuilt through get() on every call.
        return List.of(
                ModEntities.VILLAGER_MACE_SOLDIER.get(),
                ModEntities.VILLAGER_PRIEST_SOLDIER.get(),
                ModEntities.VILLAGER_ARCHER_SOLDIER.get(),
                ModEntities.RIFLE_GUNNER_SOLDIER.get(),
                ModEntities.SHOTGUN_GUNNER_SOLDIER.get(),
                ModEntities.ROCKET_GUNNER_SOLDIER.get(),
                ModEntities.SNIPER_GUNNER_SOLDIER.get()
        );
    }

    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of(ModEntities.VILLAGER_COMMANDER.get());
    }

    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        // A fresh HashSet on every call, so callers may add or remove ids without altering
        // FactionConfig.factionVillagerHostile or other callers' results.
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : FactionConfig.factionVillagerHostile) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            // tryParse returns null for entries like "Bad Id", which are dropped silently; "x" is
            // kept as minecraft:x.
            if (rl != null) out.add(rl);
        }
        return out;
    }

    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        // Strings are copied without parsing, so unlike the faction sets a malformed value stays
        // in the result.
        return new HashSet<>(FactionConfig.factionVillagerEnemies);
    }

    @Override
    public Set<ResourceLocation> getDefaultAllyFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        // Same parse-and-skip handling as the hostile list; an id repeated in the config appears
        // once in the set.
        for (String s : FactionConfig.factionVillagerAlly) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
