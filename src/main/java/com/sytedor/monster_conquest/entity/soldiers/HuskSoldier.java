/*
 * Defines a melee-infantry soldier whose hits inflict vanilla Hunger scaled by tier, alongside
 * fixed per-tier tables for health, armour, damage and mount armour. applyMeleeEffects is the only
 * behaviour beyond the constants; it acts only on the server and only on living victims this
 * soldier may attack.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * 尸壳兵：近战附加饥饿，时长与等级随层级提升。
 */
public class HuskSoldier extends AbstractArmySoldier {
    private static final int HUNGER_BASE_DURATION = 200;
    private static final int HUNGER_DURATION_PER_TIER = 60;

    public HuskSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() {
        return SoldierType.MELEE_INFANTRY;
    }

    @Override
    public int getRenderIndex() {
        return 2;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            // Health grows faster than linearly, from 22 at TIER_0 to 86 at TIER_4.
            case TIER_0 -> 22.0D;
            case TIER_1 -> 32.0D;
            case TIER_2 -> 44.0D;
            case TIER_3 -> 60.0D;
            case TIER_4 -> 86.0D;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 1.0D;
            case TIER_1 -> 2.0D;
            case TIER_2 -> 3.0D;
            case TIER_3 -> 4.0D;
            case TIER_4 -> 5.0D;
        };
    }

    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 3.5D;
            case TIER_1 -> 5.0D;
            case TIER_2 -> 6.5D;
            case TIER_3 -> 8.5D;
            case TIER_4 -> 12.0D;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the soldier's current tier rather than a parameter, giving 2 per tier index.
        return switch (getTier()) {
            case TIER_0 -> 0.0D;
            case TIER_1 -> 2.0D;
            case TIER_2 -> 4.0D;
            case TIER_3 -> 6.0D;
            case TIER_4 -> 8.0D;
        };
    }

    @Override
    public double getCavalryHorseSpeed() {
        return 0.50D;
    }

    @Override
    public double getMovementSpeed() {
        return 0.29D;
    }

    @Override
    public double getCavalryChargeSpeed() {
        return 0.55D;
    }

    @Override
    public int getXpReward() {
        return 5;
    }

    @Override
    protected void applyMeleeEffects(LivingEntity victim) {
        // The victim must be non-null, since its level is read before any other check; calls on
        // the client return without effect.
        if (!(victim.level() instanceof ServerLevel)) {
            return;
        }
        if (!victim.isAlive() || !canAttack(victim)) {
            return;
        }
        int tierIdx = getTier().ordinal();
        int duration = HUNGER_BASE_DURATION + tierIdx * HUNGER_DURATION_PER_TIER;
        victim.addEffect(new MobEffectInstance(
                MobEffects.HUNGER, duration, tierIdx), this);
    }
}
