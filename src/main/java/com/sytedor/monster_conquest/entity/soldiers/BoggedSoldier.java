/*
 * Defines an archer soldier whose health, armour and arrow damage grow with EquipmentTier while
 * its melee damage stays at 2.0. applyArrowEffects attaches Poison to the ArmyArrow it is given,
 * scaled by the soldier's current tier. The cavalry overrides give its horse armour that also
 * rises with that tier.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class BoggedSoldier extends AbstractArmySoldier {

    public BoggedSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    // ── Identity & rendering ──────────────────────────────────────────────────

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.ARCHER_INFANTRY; }
    @Override public int         getRenderIndex()         { return 7; }

    // ── Stats ─────────────────────────────────────────────────────────────────

    @Override public double getMaxHealthForTier(EquipmentTier tier) {
        // A switch expression without a default must cover every constant, so these five cases are
        // all of EquipmentTier. Adding a tier stops this switch and the others below from
        // compiling until each gets a value.
        return switch (tier) {
            case TIER_0 -> 16.0;
            case TIER_1 -> 24.0;
            case TIER_2 -> 32.0;
            case TIER_3 -> 44.0;
            case TIER_4 -> 62.0;
        };
    }

    @Override public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 1.0;
            case TIER_2 -> 2.0;
            case TIER_3 -> 3.0;
            case TIER_4 -> 4.0;
        };
    }

    @Override public double getMeleeDamageForTier(EquipmentTier tier) { return 2.0; }

    // Arrow body damage per tier.
    @Override public float getRangedDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 3.0f;
            case TIER_1 -> 4.5f;
            case TIER_2 -> 6.5f;
            case TIER_3 -> 9.0f;
            case TIER_4 -> 12.0f;
        };
    }

    // ── Cavalry ───────────────────────────────────────────────────────────────

    @Override public double getCavalryHorseArmorBonus() {
        // This reads the soldier's own current tier rather than taking a parameter, and adds 2.0
        // per tier step; TIER_3 gives 6.0.
        return switch (getTier()) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 4.0;
            case TIER_3 -> 6.0;
            case TIER_4 -> 8.0;
        };
    }

    @Override public double getCavalryHorseSpeed()  { return 0.42; }

    @Override public double getMovementSpeed() { return 0.31; }
    @Override public double getCavalryChargeSpeed() { return 0.45; }

    // ── Poison arrows ─────────────────────────────────────────────────────────
    // Poison lasts 4 s plus 2 s per tier; the amplifier follows the tier, capped at 3.

    @Override
    protected void applyArrowEffects(ArmyArrow arrow) {
        // Ordinal follows the enum declaration order, so reordering the EquipmentTier constants
        // changes both numbers below.
        int tier = getTier().ordinal();  // 0..4
        // At 20 ticks per second, TIER_0 gives (4+0)*20 = 80 ticks and TIER_4 gives (4+8)*20 = 240
        // ticks, which is 12 s.
        int durationTicks = (4 + tier * 2) * 20;
        // TIER_3 and TIER_4 both yield 3, which is Poison IV; TIER_0 yields 0, which is Poison I.
        int amplifier = Math.min(tier, 3);
        arrow.addEffect(new MobEffectInstance(MobEffects.POISON, durationTicks, amplifier));
    }
}
