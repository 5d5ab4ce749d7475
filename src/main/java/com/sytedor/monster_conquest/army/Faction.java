/*
 * Contract for a faction: its ID, its display name, and the soldier and commander entity types it
 * can supply, plus default relation sets that implementations may override. By default the
 * relation sets are empty, the faction is not a player faction, and it has no owner.
 * containsSoldier and containsCommander delegate to the type lists, so membership follows list
 * equality.
 */
package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * 势力：阵营身份 + 可提供的士兵/指挥官实体类型，以及默认的敌对与结盟关系。
 */
public interface Faction {

    ResourceLocation getId();

    String getDisplayName();

    /** 此势力能提供的士兵实体类型。 */
    List<EntityType<? extends AbstractArmySoldier>> getSoldierTypes();

    /** 此势力能提供的指挥官实体类型。 */
    List<EntityType<? extends AbstractArmyCommander>> getCommanderTypes();

    /**
     * 默认敌对阵营。默认空。
     */
    default Set<ResourceLocation> getDefaultHostileFactions() {
        // Set.of() is immutable, so callers must not add entries to these defaults.
        return Set.of();
    }

    /**
     * 默认敌对实体类型（以字符串 ID 表示）。默认空。
     */
    default Set<String> getDefaultHostileEntityTypes() {
        return Set.of();
    }

    /**
     * 默认结盟阵营。默认空。
     */
    default Set<ResourceLocation> getDefaultAllyFactions() {
        return Set.of();
    }

    /**
     * 是否为玩家势力。默认 false。
     */
    default boolean isPlayerFaction() {
        return false;
    }

    /**
     * 玩家势力的拥有者；非玩家势力返回 null。
     */
    @Nullable
    default UUID getOwnerPlayer() {
        return null;
    }

    default boolean containsSoldier(EntityType<?> type) {
        // The parameter takes any EntityType so callers can test types of unknown kind; a
        // non-soldier type simply returns false.
        return getSoldierTypes().contains(type);
    }

    default boolean containsCommander(EntityType<?> type) {
        return getCommanderTypes().contains(type);
    }
}
