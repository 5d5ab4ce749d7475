/*
 * Defines the fixed, ordered table of soldiers a player can recruit, where each Entry pairs a
 * string id with a deferred entity-type holder from ModEntities and a SoldierType form. Every
 * entry in ALL uses an infantry form or FLYING, so no cavalry type appears here. The holders are
 * DeferredHolder references, so the EntityType behind them can only be read once the registry has
 * been populated. ALL is built with List.of, which makes it unmodifiable and null-free, and its
 * declared order is the order callers see when iterating.
 */
package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.entity.ModEntities;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Canonical list of soldier types a player can recruit. Each entry carries the entry id, the
 * {@link EntityType} to spawn, and its {@link SoldierType}.
 */
public final class RecruitableSoldiers {
    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private RecruitableSoldiers() {}

    /** @param fixedTier when true the soldier always spawns at its base tier; false = normal tier scaling. */
    public record Entry(String id, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
                        SoldierType form, boolean fixedTier) {
        /**
         * Three-argument form for ordinary soldiers: it delegates to the canonical constructor
         * with fixedTier false. Only entries that pass true explicitly, the vex and allay here,
         * keep their base tier.
         */
        public Entry(String id, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
                     SoldierType form) {
            this(id, type, form, false);
        }
    }

    /** All recruitable entries, in order. */
    public static final List<Entry> ALL = List.of(
            new Entry("soldier_zombie", ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY),
            new Entry("soldier_husk", ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY),
            new Entry("soldier_zombie_villager", ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY),
            new Entry("soldier_drowned", ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY),
            new Entry("soldier_skeleton", ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY),
            new Entry("soldier_stray", ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY),
            new Entry("soldier_bogged", ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY),
            new Entry("soldier_villager_archer", ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY),
            new Entry("soldier_witch", ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY),
            new Entry("soldier_villager_priest", ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY),
            new Entry("soldier_vindicator", ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY),
            new Entry("soldier_gunner_rifle", ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY),
            new Entry("soldier_wither_skeleton", ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY),
            new Entry("soldier_gunner_shotgun", ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY),
            new Entry("soldier_gunner_rocket", ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY),
            new Entry("soldier_gunner_sniper", ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY),
            new Entry("soldier_mace", ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY),
            new Entry("soldier_evoker", ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY),
            new Entry("soldier_piglin_shield", ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY),
            // Flying units, always at their base tier.
            new Entry("soldier_vex", ModEntities.VEX_FLYING, SoldierType.FLYING, true),
            new Entry("soldier_allay", ModEntities.ALLAY_FLYING, SoldierType.FLYING, true));
}
