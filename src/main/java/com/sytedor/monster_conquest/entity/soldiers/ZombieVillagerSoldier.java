/*
 * Defines a melee infantry soldier purely through stat values, with no special attack effects.
 * Health, armor and melee damage come from switches over the equipment tier, and the speeds and
 * experience reward are constants.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * 僵尸村民兵/Melee 24/36/48/66/85, A1/2/3/4/5, W base 3/T, R —
 * 与僵尸兵同属MELEE_INFANTRY类型
 */
public class ZombieVillagerSoldier extends AbstractArmySoldier {
    public ZombieVillagerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.MELEE_INFANTRY; }
    @Override public int getRenderIndex() { return 6; }
    /**
     * The health steps widen at higher tiers: +12, +12, +18 and +19, going from 24 to 85.
     */
    @Override public double getMaxHealthForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 24; case TIER_1 -> 36; case TIER_2 -> 48; case TIER_3 -> 66; case TIER_4 -> 85; }; }
    @Override public double getArmorForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 1; case TIER_1 -> 2; case TIER_2 -> 3; case TIER_3 -> 4; case TIER_4 -> 5; }; }
    /**
     * Damage runs 3, 4.5, 6, 8 and 11, so TIER_4 hits for more than three times the TIER_0 damage.
     */
    @Override public double getMeleeDamageForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 3; case TIER_1 -> 4.5; case TIER_2 -> 6; case TIER_3 -> 8; case TIER_4 -> 11; }; }
    /**
     * Reads the soldier's current tier through getTier() instead of a parameter, rising by 2 per
     * tier to 8.
     */
    @Override public double getCavalryHorseArmorBonus() { return switch (getTier()) { case TIER_0 -> 0; case TIER_1 -> 2; case TIER_2 -> 4; case TIER_3 -> 6; case TIER_4 -> 8; }; }
    /**
     * Horse speed (0.5) and charge speed (0.55) both exceed the on-foot movement speed of 0.29.
     */
    @Override public double getCavalryHorseSpeed() { return 0.5; }
    @Override public double getMovementSpeed() { return 0.29; }
    @Override public double getCavalryChargeSpeed() { return 0.55; }
    @Override public int getXpReward() { return 6; }

}
