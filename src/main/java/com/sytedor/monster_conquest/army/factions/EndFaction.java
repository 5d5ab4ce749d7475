/*
 * Describes the end faction as one shared instance, since the private constructor leaves INSTANCE
 * as the only object. It gives a fixed id and display name, one commander type and no soldier
 * types. Its hostile-faction, hostile-entity and ally-faction sets are rebuilt from FactionConfig
 * on every call rather than cached, so edits to those config lists show up at the next call.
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
 * 末地阵营。
 */
public final class EndFaction implements Faction {
    public static final ResourceLocation ID = FactionIds.END;
    public static final EndFaction INSTANCE = new EndFaction();
    private EndFaction() {}

    @Override public ResourceLocation getId() { return ID; }
    @Override public String getDisplayName() { return "末地"; }

    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        // Returns an immutable empty list, so iterating it yields zero soldier types; only the
        // commander list has an entry.
        return List.of();
    }

    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of(ModEntities.END_COMMANDER.get());
    }

    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : FactionConfig.factionEndHostile) {
            // tryParse returns null for a malformed entry such as "Bad Id", which is skipped
            // without error; a bare "x" parses as minecraft:x. Repeated entries merge into one
            // element of the set.
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }

    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        return new HashSet<>(FactionConfig.factionEndEnemies);
    }

    @Override
    public Set<ResourceLocation> getDefaultAllyFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : FactionConfig.factionEndAlly) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
