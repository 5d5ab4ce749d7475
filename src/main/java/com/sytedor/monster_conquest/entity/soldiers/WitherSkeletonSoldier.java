/*
 * Defines a dual infantry soldier with fixed per-tier health, armor, melee, ranged and horse
 * values. It also overrides the melee hook so that every hit withers the victim, with strength and
 * length growing with the soldier's current tier ordinal.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * 凋灵骷髅/Dual 26/38/52/62/72, A1/2/3/4/5, W 5/6.5/8/10/13.5, R 4.5/6/8/10.5/13.5
 *
 * 近战命中施加凋灵效果, 时长3/5/7/9/11s, 等级最高III.
 */
public class WitherSkeletonSoldier extends AbstractArmySoldier {
    public WitherSkeletonSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.DUAL_INFANTRY; }
    @Override public int getRenderIndex() { return 5; }
    @Override public double getMaxHealthForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 26; case TIER_1 -> 38; case TIER_2 -> 52; case TIER_3 -> 62; case TIER_4 -> 72; }; }
    @Override public double getArmorForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 1; case TIER_1 -> 2; case TIER_2 -> 3; case TIER_3 -> 4; case TIER_4 -> 5; }; }
    @Override public double getMeleeDamageForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 5; case TIER_1 -> 6.5; case TIER_2 -> 8; case TIER_3 -> 10; case TIER_4 -> 13.5; }; }
    @Override public float getRangedDamageForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 4.5f; case TIER_1 -> 6f; case TIER_2 -> 8f; case TIER_3 -> 10.5f; case TIER_4 -> 13.5f; }; }
    /**
     * Uses the current tier rather than a parameter, adding 2 horse armor per tier up to 8.
     */
    @Override public double getCavalryHorseArmorBonus() { return switch (getTier()) { case TIER_0 -> 0; case TIER_1 -> 2; case TIER_2 -> 4; case TIER_3 -> 6; case TIER_4 -> 8; }; }
    @Override public double getCavalryHorseSpeed() { return 0.38; }
    @Override public double getMovementSpeed() { return 0.29; }
    @Override public double getCavalryChargeSpeed() { return 0.46; }

    /** 命中目标施加凋灵, 时长3s +2s/阶, 等级随阶提升, 最高III */
    @Override
    protected void applyMeleeEffects(LivingEntity victim) {
        int t = getTier().ordinal();
        // Seconds are converted at 20 ticks each: TIER_0 gives 3 s, or 60 ticks, and TIER_4 gives
        // (3 + 8) * 20 = 220 ticks.
        int duration = (3 + t * 2) * 20;
        // The cap at 2 means tiers 2, 3 and 4 all apply Wither III, and only the duration keeps
        // growing.
        int amplifier = Math.min(t, 2); // 0->I, 1->II, 2->III
        // The soldier itself is passed as the effect source.
        victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.WITHER, duration, amplifier), this);
    }
}
