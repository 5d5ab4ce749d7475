/*
 * Describes the nether faction as a single shared instance with a fixed id, display name, three
 * soldier types and one commander type. Hostile factions, hostile entity types and ally factions
 * are read from FactionConfig's nether lists each time they are requested. Faction ids are parsed
 * and invalid ones discarded, while entity-type strings are copied unchanged.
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

/** 下界阵营：敌对与友好关系取自配置。 */
public final class NetherFaction implements Faction {
    public static final ResourceLocation ID = FactionIds.NETHER;
    public static final NetherFaction INSTANCE = new NetherFaction();
    private NetherFaction() {}

    @Override public ResourceLocation getId() { return ID; }
    @Override public String getDisplayName() { return "下界"; }

    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        // Wither skeleton and skeleton soldier types are shared with the undead faction's roster;
        // piglin shield soldiers are listed only here.
        return List.of(
                ModEntities.WITHER_SKELETON_SOLDIER.get(),
                ModEntities.SKELETON_SOLDIER.get(),
                ModEntities.PIGLIN_SHIELD_SOLDIER.get()
        );
    }

    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of(ModEntities.NETHER_COMMANDER.get());
    }

    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        // Each string is parsed separately: "Bad Id" gives null and is skipped, "x" becomes
        // minecraft:x, and duplicates collapse in the HashSet.
        for (String s : FactionConfig.factionNetherHostile) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }

    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        // A new HashSet copy of the raw config strings, with no parsing, so entries keep whatever
        // form the config holds.
        return new HashSet<>(FactionConfig.factionNetherEnemies);
    }

    @Override
    public Set<ResourceLocation> getDefaultAllyFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        // The ally and hostile sets are built independently from separate config lists, so an id
        // listed in both ends up in both results.
        for (String s : FactionConfig.factionNetherAlly) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
