/*
 * Defines a dual-role soldier that fights in melee and throws ArmyTrident projectiles, with stats
 * that rise per EquipmentTier. Both attack paths end in applyArmorBreak. Melee hits reach it
 * through applyMeleeEffects, and each thrown trident carries it as its hit callback, so the same
 * tier-scaled ARMOR_BREAK effect and the same checks apply either way. It also moves through water
 * like a vanilla Drowned, with zero water path cost and a swimming flag set on the server from the
 * block at its feet.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.projectile.ArmyTrident;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

public class DrownedSoldier extends AbstractArmySoldier {

    // ── Armour Crack (on-hit debuff) ──────────────────────────────────────────
    // Duration and amplifier grow with the tier; the amplifier is capped at 9.
    private static final int ARMOR_BREAK_BASE_DURATION = 200;   // 10 s
    /**
     * These ticks are added per tier ordinal, so TIER_4 gives 200 + 4*60 = 440 ticks, which is 22
     * s.
     */
    private static final int ARMOR_BREAK_DURATION_PER_TIER = 60;
    /**
     * The tier ordinal is added to this base, so TIER_0 applies amplifier 0 (level I) and TIER_4
     * applies amplifier 4.
     */
    private static final int ARMOR_BREAK_BASE_AMPLIFIER = 0;

    public DrownedSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Treat water as passable, like a vanilla Drowned.
        setPathfindingMalus(PathType.WATER, 0.0F);
    }

    // ── Identity & rendering ──────────────────────────────────────────────────

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.DUAL_INFANTRY; }
    @Override public int         getRenderIndex()         { return 3; }
    @Override protected boolean  usesTridentForDual()     { return true; }
    @Override public boolean     usesLanceInCavalry()     { return false; }

    // ── Stats ─────────────────────────────────────────────────────────────────

    @Override public double getMaxHealthForTier(EquipmentTier tier) {
        // Health rises by 12, 12, 16 and 20 across the tiers, from 22 at TIER_0 to 82 at TIER_4.
        return switch (tier) {
            case TIER_0 -> 22.0;
            case TIER_1 -> 34.0;
            case TIER_2 -> 46.0;
            case TIER_3 -> 62.0;
            case TIER_4 -> 82.0;
        };
    }

    @Override public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 1.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 3.0;
            case TIER_3 -> 4.0;
            case TIER_4 -> 5.0;
        };
    }

    @Override public double getMeleeDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 4.0;
            case TIER_1 -> 5.5;
            case TIER_2 -> 7.0;
            case TIER_3 -> 9.0;
            case TIER_4 -> 12.0;
        };
    }

    // Trident throw damage per tier.
    @Override public float getRangedDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 7.0f;
            case TIER_1 -> 8.5f;
            case TIER_2 -> 10.0f;
            case TIER_3 -> 12.0f;
            case TIER_4 -> 14.0f;
        };
    }

    // ── Cavalry ───────────────────────────────────────────────────────────────

    @Override public double getCavalryHorseArmorBonus() {
        return switch (getTier()) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 4.0;
            case TIER_3 -> 6.0;
            case TIER_4 -> 8.0;
        };
    }

    @Override public double getCavalryHorseSpeed()  { return 0.38; }
    @Override public double getMovementSpeed() { return 0.29; }
    @Override public double getCavalryChargeSpeed() { return 0.48; }

    // ── Move like a Vanilla Drowned ───────────────────────────────────────────

    // Server side: swim while standing in a water block and not riding anything.
    public void updateSwimming() {
        if (level().isClientSide) return;
        // Only the block at the entity's own block position is checked, so a soldier with water at
        // its head but not at that block stops swimming; riding always clears the flag.
        boolean inWaterBlock = !isPassenger()
                && level().getBlockState(blockPosition()).getFluidState().is(FluidTags.WATER);
        this.setSwimming(inWaterBlock);
    }

    // The swim pose follows the swimming flag.
    public boolean isVisuallySwimming() { return this.isSwimming(); }

    // ── Bring the Trident ─────────────────────────────────────────────────────

    @Override protected Projectile createProjectile() {
        ArmyTrident trident = new ArmyTrident(ModEntities.ARMY_TRIDENT.get(), level());
        trident.setOwner(this);
        // The trident spawns at the soldier's x and z, 0.1 blocks below eye height.
        trident.setPos(getX(), getEyeY() - 0.1, getZ());
        // The callback routes trident hits into the same applyArmorBreak used for melee, so a
        // thrown trident applies the debuff under the same server, alive and canAttack checks.
        trident.setOnHitCallback(this::applyArmorBreak);
        return trident;
    }

    @Override protected double getProjectileSpeed() { return 3.0; }

    // Vanilla trident throw sound.
    @Override protected net.minecraft.sounds.SoundEvent getShootSound() {
        return SoundEvents.TRIDENT_THROW.value();
    }

    // ── Melee: armor break on hit ─────────────────────────────────────────────

    @Override protected void applyMeleeEffects(LivingEntity victim) {
        applyArmorBreak(victim);
    }

    // ── Armor break helper ────────────────────────────────────────────────────
    // Shared by the melee and trident-throw paths — same gate, same scaled debuff.

    private void applyArmorBreak(LivingEntity victim) {
        // Client-side calls return here without effect, so the debuff is only ever added on the
        // server.
        if (!(victim.level() instanceof ServerLevel)) return;
        if (!victim.isAlive()) return;
        // Targets this soldier may not attack are skipped, so a swing or trident that lands on
        // such an entity adds no debuff.
        if (!canAttack(victim)) return;
        int tier = getTier().ordinal();
        int amplifier = ARMOR_BREAK_BASE_AMPLIFIER + tier;
        if (amplifier > 9) amplifier = 9;
        int duration = ARMOR_BREAK_BASE_DURATION + tier * ARMOR_BREAK_DURATION_PER_TIER;
        // Passing this as the source entity ties the effect to the soldier. At TIER_2 the result
        // is amplifier 2 for 200 + 2*60 = 320 ticks.
        victim.addEffect(new MobEffectInstance(ModEffects.ARMOR_BREAK, duration, amplifier), this);
    }
}
