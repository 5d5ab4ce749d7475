/*
 * Describes the undead faction as a single shared instance: a fixed id and display name, nine
 * soldier types, one commander type, and relation sets drawn from FactionConfig's undead lists.
 * The relation sets are rebuilt on each call, so they follow config changes without any refresh
 * step. Faction ids pass through tryParse and unparseable ones are dropped, whereas hostile entity
 * types are copied as unvalidated strings.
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

/** 亡灵阵营：敌对与友好关系取自配置。 */
public final class UndeadFaction implements Faction {
    public static final ResourceLocation ID = FactionIds.UNDEAD;
    public static final UndeadFaction INSTANCE = new UndeadFaction();
    private UndeadFaction() {}

    @Override public ResourceLocation getId() { return ID; }
    @Override public String getDisplayName() { return "亡灵"; }

    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        // The largest roster among these factions. It contains all five monster soldier types plus
        // the nether wither skeleton and skeleton types, while zombie and husk soldiers appear
        // only here. A new immutable list is built on each call.
        return List.of(
                ModEntities.ZOMBIE_SOLDIER.get(),
                ModEntities.DROWNED_SOLDIER.get(),
                ModEntities.HUSK_SOLDIER.get(),
                ModEntities.ZOMBIE_VILLAGER_SOLDIER.get(),
                ModEntities.WITHER_SKELETON_SOLDIER.get(),
                ModEntities.SKELETON_SOLDIER.get(),
                ModEntities.BOGGED_SOLDIER.get(),
                ModEntities.STRAY_SOLDIER.get(),
                ModEntities.WITCH_SOLDIER.get()
        );
    }

    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of(
                ModEntities.UNDEAD_COMMANDER.get()
        );
    }

    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        // A malformed entry such as "Bad Id" makes tryParse return null and is skipped; an entry
        // without a namespace such as "x" becomes minecraft:x.
        for (String s : FactionConfig.factionUndeadHostile) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }

    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        // Returns a fresh mutable copy, so callers may alter it without changing
        // FactionConfig.factionUndeadEnemies.
        return new HashSet<>(FactionConfig.factionUndeadEnemies);
    }

    @Override
    public Set<ResourceLocation> getDefaultAllyFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        // Parsed the same way as the hostile faction list; an empty config list yields an empty
        // set.
        for (String s : FactionConfig.factionUndeadAlly) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
