/*
 * Defines a bow-armed infantry soldier directly on AbstractArmySoldier, with ARCHER_INFANTRY as
 * its default type. Health grows unevenly across tiers (18, 26, 34, 46, 65), while armor climbs by
 * one from 0 to 4. Ranged damage has its own tier table from 3.5 to 12.5, and melee damage stays
 * at 2 regardless of tier.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * 骷髅士兵：射手步兵，装备弓箭。
 */
public class SkeletonSoldier extends AbstractArmySoldier {

    public SkeletonSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() { return SoldierType.ARCHER_INFANTRY; }

    @Override
    public int getRenderIndex() { return 1; } // 渲染编号 1

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        // The steps between tiers are 8, 8, 12 and 19, so the largest jump is into TIER_4, from 46
        // to 65.
        return switch (tier) {
            case TIER_0 -> 18.0;
            case TIER_1 -> 26.0;
            case TIER_2 -> 34.0;
            case TIER_3 -> 46.0;
            case TIER_4 -> 65.0;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        // TIER_0 gives no armor at all, and each later tier adds 1.
        return switch (tier) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 1.0;
            case TIER_2 -> 2.0;
            case TIER_3 -> 3.0;
            case TIER_4 -> 4.0;
        };
    }

    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        return 2.0;
    }

    @Override
    public float getRangedDamageForTier(EquipmentTier tier) {
        // Returns ranged damage as a float. The TIER_4 value of 12.5 is about 3.6 times the TIER_0
        // value of 3.5.
        return switch (tier) {
            case TIER_0 -> 3.5f;
            case TIER_1 -> 5.0f;
            case TIER_2 -> 7.0f;
            case TIER_3 -> 9.5f;
            case TIER_4 -> 12.5f;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the current tier through getTier() rather than a parameter, and adds 2 horse armor
        // per tier step.
        return switch (getTier()) {
            case TIER_0 -> 0.0; case TIER_1 -> 2.0; case TIER_2 -> 4.0;
            case TIER_3 -> 6.0; case TIER_4 -> 8.0;
        };
    }

    @Override public double getCavalryHorseSpeed() { return 0.42; }
    /**
     * Foot speed 0.31 is lower than the 0.42 mounted speed on the line above.
     */
    @Override public double getMovementSpeed() { return 0.31; }

    /** 骷髅弓骑兵冲锋速度 */
    @Override public double getCavalryChargeSpeed() { return 0.45; }

    @Override
    public int getXpReward() { return 5; }
}
