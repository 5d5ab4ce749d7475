/*
 * Describes the monster faction as a single shared instance holding a fixed id, display name, five
 * soldier types and one commander type. The three relation sets are rebuilt from FactionConfig's
 * monster lists on each call. The two faction-id sets go through ResourceLocation parsing, and the
 * entity-type set is copied as plain strings. Each call returns a new set the caller can change
 * without touching the config.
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

/**
 * 怪物阵营：例如女巫、溺尸、流浪者等士兵。
 */
public final class MonsterFaction implements Faction {
    public static final ResourceLocation ID = FactionIds.MONSTER;
    public static final MonsterFaction INSTANCE = new MonsterFaction();
    private MonsterFaction() {}

    @Override public ResourceLocation getId() { return ID; }
    @Override public String getDisplayName() { return "怪物"; }

    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        // Builds a new immutable list per call, resolving each entry through get() at that moment.
        // Drowned, stray, zombie villager, witch and bogged soldier types also appear in the
        // undead faction's list, so a soldier type alone does not identify one faction.
        return List.of(
                ModEntities.DROWNED_SOLDIER.get(),
                ModEntities.STRAY_SOLDIER.get(),
                ModEntities.ZOMBIE_VILLAGER_SOLDIER.get(),
                ModEntities.WITCH_SOLDIER.get(),
                ModEntities.BOGGED_SOLDIER.get()
        );
    }

    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of(ModEntities.MONSTER_COMMANDER.get());
    }

    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : FactionConfig.factionMonsterHostile) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }

    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        // Copies the configured strings as they are, without tryParse, so a malformed entry is
        // kept here instead of being dropped as in the two faction sets.
        return new HashSet<>(FactionConfig.factionMonsterEnemies);
    }

    @Override
    public Set<ResourceLocation> getDefaultAllyFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : FactionConfig.factionMonsterAlly) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
