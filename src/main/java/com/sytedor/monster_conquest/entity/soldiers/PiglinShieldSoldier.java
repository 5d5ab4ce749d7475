/*
 * Defines a melee-infantry soldier that reports a preference for shield guard before attacking and
 * fights mounted without a lance. While a shield guard is held and not recovering, its melee
 * interval uses its own fixed values and slows further below half health. Otherwise the base class
 * interval applies.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.GuardStance;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * 猪灵盾兵：保留猪灵近战，优先盾防。
 */
public class PiglinShieldSoldier extends AbstractArmySoldier {
    /**
     * Tick intervals used only during an active guard: 100 normally, 160 once wounded.
     */
    private static final int NORMAL_ATTACK_INTERVAL = 100;
    private static final int WOUNDED_ATTACK_INTERVAL = 160;
    private static final float WOUNDED_HEALTH_RATIO = 0.5F;

    public PiglinShieldSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() {
        return SoldierType.MELEE_INFANTRY;
    }

    @Override
    public int getRenderIndex() {
        return 18;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 30.0D;
            case TIER_1 -> 42.0D;
            case TIER_2 -> 54.0D;
            case TIER_3 -> 68.0D;
            case TIER_4 -> 86.0D;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 3.0D;
            case TIER_1 -> 4.0D;
            case TIER_2 -> 6.0D;
            case TIER_3 -> 8.0D;
            case TIER_4 -> 10.0D;
        };
    }

    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 4.0D;
            case TIER_1 -> 5.5D;
            case TIER_2 -> 6.0D;
            case TIER_3 -> 7.0D;
            case TIER_4 -> 8.0D;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        return switch (getTier()) {
            case TIER_0 -> 0.0D;
            case TIER_1 -> 2.0D;
            case TIER_2 -> 4.0D;
            case TIER_3 -> 6.0D;
            case TIER_4 -> 8.0D;
        };
    }

    @Override
    public double getMovementSpeed() {
        return 0.30D;
    }

    @Override
    public double getCavalryHorseSpeed() {
        return 0.45D;
    }

    @Override
    public double getCavalryChargeSpeed() {
        return 0.48D;
    }

    @Override
    public int getXpReward() {
        return 9;
    }

    /**
     * Reports a preference for shield guard before attacking, which pairs with the guard-dependent
     * interval below.
     */
    @Override
    public boolean prefersShieldGuardBeforeAttack() {
        return true;
    }

    @Override
    public boolean usesLanceInCavalry() {
        return false;
    }

    @Override
    public int getMeleeAttackIntervalTicks() {
        // A guard that is recovering, or no guard stack at all, falls back to the base interval,
        // so the slow values apply only while guarding.
        if (getShieldGuardStance() == GuardStance.RECOVERING || !hasShieldGuardStack()) {
            return super.getMeleeAttackIntervalTicks();
        }
        // Wounded means strictly below half of max health: at max 54, health 26 is below 27 and
        // gives 160 ticks, while 27 gives 100.
        return getHealth() < getMaxHealth() * WOUNDED_HEALTH_RATIO ? WOUNDED_ATTACK_INTERVAL : NORMAL_ATTACK_INTERVAL;
    }
}
