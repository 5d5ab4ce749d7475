/*
 * Defines the villager faction's commander with the same overridden stat getters as the undead
 * one, but trades attack for defence. It has 7.0 damage and 5.0 armor, against the undead 9.0 and
 * 3.0, and walks at a slower 0.31. Only the follow range is computed, from
 * GeneralConfig.armyFollowRange capped at 128.
 */
package com.sytedor.monster_conquest.entity.commanders;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * 村民阵营指挥官。
 */
public class VillagerCommander extends AbstractArmyCommander {

    /**
     * Hands the type and level to the base constructor unchanged.
     */
    public VillagerCommander(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation getDefaultFactionId() {
        return FactionIds.VILLAGER;
    }

    @Override
    public double getCommanderMaxHealth() {
        return 110.0D;
    }

    @Override
    public double getCommanderAttackDamage() {
        return 7.0D;
    }

    @Override
    public double getCommanderArmor() {
        return 5.0D;
    }

    @Override
    public double getCommanderKnockbackResistance() {
        return 0.6D;
    }

    @Override
    public float getCommanderRangedDamage() {
        return 3.0f;
    }

    @Override
    public double getCommanderFollowRange() {
        // Uses the same cap as the undead commander: a configured 100 passes through, and 300 is
        // cut to 128.
        return Math.min(128.0D, GeneralConfig.armyFollowRange);
    }

    @Override
    public int getCommanderXpReward() {
        return 50;
    }

    @Override
    public EquipmentTier getCommanderTier() {
        return EquipmentTier.TIER_4;
    }

    @Override
    public double getCommanderHorseSpeed() {
        return 0.38D;
    }

    @Override
    public double getCommanderMovementSpeed() {
        return 0.31D;
    }

    @Override
    public double getCommanderChargeSpeed() {
        return 0.48D;
    }

    @Override
    public double getCommanderHorseMaxHealth() {
        // At 150 the horse's health exceeds the rider's own 110, unlike the undead pairing of 120
        // and 120.
        return 150.0D;
    }

    @Override
    public Item getCommanderHorseArmor() {
        // The gold armor item comes with the same 8.0 bonus as the undead iron one, returned by
        // the getter below.
        return Items.GOLDEN_HORSE_ARMOR;
    }

    @Override
    public double getCommanderHorseArmorBonus() {
        return 8.0D;
    }
}
