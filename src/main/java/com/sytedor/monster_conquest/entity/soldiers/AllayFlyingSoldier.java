/*
 * Defines a flying soldier that gets all of its combat behaviour from AbstractFlyingSoldier. Every
 * override here returns a constant, so its health, armour, damage, speed and reach are the same
 * whatever EquipmentTier it is given. It opts out of army equipment and custom weapons. Instead it
 * supplies a fixed diamond sword for the flying main hand and allay sounds at reduced volume.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Flying melee specialist. Inherits the flying AI from {@link AbstractFlyingSoldier};
 * this class only carries the fixed stats, diamond-sword look and allay ambience.
 */
public class AllayFlyingSoldier extends AbstractFlyingSoldier {

    public AllayFlyingSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.FLYING; }
    /**
     * This pairs with the stat overrides below, each of which ignores its tier argument, so TIER_0
     * and TIER_4 produce identical numbers.
     */
    @Override public boolean hasFixedTier()              { return true; }

    // ── Identity & rendering ──────────────────────────────────────────────────

    @Override public int getRenderIndex() { return 20; }

    // ── Stats (flat across tiers) ─────────────────────────────────────────────

    @Override public double getMaxHealthForTier(EquipmentTier tier) { return 20.0; }
    @Override public double getArmorForTier(EquipmentTier tier)     { return 10.0; }

    @Override public double getMeleeDamageForTier(EquipmentTier tier) { return 6.0; }

    @Override public double getMovementSpeed() { return 0.66; }

    /**
     * At Minecraft's 20 ticks per second this is one melee attack per second, so with 6.0 damage
     * the sustained output is about 6 damage per second before armour.
     */
    @Override public int getMeleeAttackIntervalTicks() { return 20; }

    @Override public int getXpReward() { return 3; }

    // ── Equipment ─────────────────────────────────────────────────────────────
    // No army equipment and no custom weapons.

    @Override protected boolean usesArmyEquipment() { return false; }
    @Override public boolean allowsCustomWeapons()  { return false; }

    // ── Flying melee appearance ───────────────────────────────────────────────

    @Override protected ItemStack createFlyingMainHandItem() {
        // A new stack is built on every call, so callers never share one mutable instance.
        return new ItemStack(Items.DIAMOND_SWORD);
    }

    @Override public double getFlyingAttackReach() { return 2.0; }

    // ── Sounds (allay ambience) ───────────────────────────────────────────────

    @Override protected SoundEvent getAmbientSound()                  { return SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.ALLAY_HURT; }
    @Override protected SoundEvent getDeathSound()                   { return SoundEvents.ALLAY_DEATH; }
    @Override protected float getSoundVolume()                       { return 0.4f; }

    // ── Lighting ──────────────────────────────────────────────────────────────

    @Override public float getLightLevelDependentMagicValue() { return 1.0f; }
}
