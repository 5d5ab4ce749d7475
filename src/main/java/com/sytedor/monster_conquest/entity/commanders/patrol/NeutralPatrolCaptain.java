/*
 * Neutral-faction patrol captain that inherits squad spawning and patrol behavior and only
 * supplies fixed numbers through overrides of the commander stat getters, covering health, damage,
 * armor, speeds, equipment tier and mount.
 */
package com.sytedor.monster_conquest.entity.commanders.patrol;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class NeutralPatrolCaptain extends AbstractPatrolCaptain {

    public NeutralPatrolCaptain(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation getDefaultFactionId() {
        return FactionIds.NEUTRAL;
    }

    @Override
    public double getCommanderMaxHealth() {
        return 60.0D;
    }

    @Override
    public double getCommanderAttackDamage() {
        return 11.5D;
    }

    @Override
    public double getCommanderArmor() {
        return 2.0D;
    }

    @Override
    public double getCommanderKnockbackResistance() {
        return 0.3D;
    }

    /**
     * Returned as a float, unlike the other stats, which are doubles.
     */
    @Override
    public float getCommanderRangedDamage() {
        return 2.5F;
    }

    @Override
    public EquipmentTier getCommanderTier() {
        // Fourth equipment tier, paired with golden armor on the horse.
        return EquipmentTier.TIER_4;
    }

    @Override
    public double getCommanderHorseSpeed() {
        return 0.4D;
    }

    @Override
    public double getCommanderMovementSpeed() {
        return 0.33D;
    }

    /**
     * Charge speed 0.48 is about 1.45 times the walking speed of 0.33.
     */
    @Override
    public double getCommanderChargeSpeed() {
        return 0.48D;
    }

    @Override
    public double getCommanderHorseMaxHealth() {
        // The horse gets the same 60.0 maximum health as the captain.
        return 60.0D;
    }

    @Override
    public Item getCommanderHorseArmor() {
        return Items.GOLDEN_HORSE_ARMOR;
    }

    @Override
    public double getCommanderHorseArmorBonus() {
        // Bonus of 4.0 tied to the horse armor, kept apart from the captain's own armor of 2.0.
        return 4.0D;
    }
}
