package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * The per-player faction. It is keyed by the owning player's UUID (encoded via {@link FactionIds#player})
 * and offers the full ground soldier roster.
 */
public final class PlayerFaction implements Faction {
    private final UUID owner;
    private final ResourceLocation id;

    public PlayerFaction(UUID owner) {
        this.owner = owner;
        this.id = FactionIds.player(owner);
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return "玩家阵营";
    }

    @Override
    public boolean isPlayerFaction() {
        return true;
    }

    @Override
    public UUID getOwnerPlayer() {
        return owner;
    }

    /** The full ground soldier roster. */
    @Override
    public List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes() {
        return List.of(ModEntities.ZOMBIE_SOLDIER.get(), ModEntities.HUSK_SOLDIER.get(),
                ModEntities.DROWNED_SOLDIER.get(), ModEntities.ZOMBIE_VILLAGER_SOLDIER.get(),
                ModEntities.SKELETON_SOLDIER.get(), ModEntities.STRAY_SOLDIER.get(),
                ModEntities.BOGGED_SOLDIER.get(), ModEntities.WITHER_SKELETON_SOLDIER.get(),
                ModEntities.WITCH_SOLDIER.get(), ModEntities.VINDICATOR_SOLDIER.get(),
                ModEntities.EVOKER_SOLDIER.get(),
                ModEntities.VILLAGER_MACE_SOLDIER.get(), ModEntities.VILLAGER_ARCHER_SOLDIER.get(),
                ModEntities.VILLAGER_PRIEST_SOLDIER.get(),
                ModEntities.RIFLE_GUNNER_SOLDIER.get(), ModEntities.SHOTGUN_GUNNER_SOLDIER.get(),
                ModEntities.ROCKET_GUNNER_SOLDIER.get(), ModEntities.SNIPER_GUNNER_SOLDIER.get(),
                ModEntities.PIGLIN_SHIELD_SOLDIER.get());
    }

    /** Players don't field commanders. */
    @Override
    public List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes() {
        return List.of();
    }

    /** Entity-type ids this faction treats as targets by default (a copy of {@code playerFactionEnemies}). */
    @Override
    public Set<String> getDefaultHostileEntityTypes() {
        return new HashSet<>(FactionConfig.playerFactionEnemies);
    }

    /** Factions this faction is hostile to by default (from {@code playerFactionHostile}); unparsable ids are skipped. */
    @Override
    public Set<ResourceLocation> getDefaultHostileFactions() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String key : FactionConfig.playerFactionHostile) {
            ResourceLocation rl = ResourceLocation.tryParse(key);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
