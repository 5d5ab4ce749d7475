/*
 * Defines the undead faction's commander by overriding the AbstractArmyCommander stat getters with
 * fixed numbers, except follow range, which reads GeneralConfig.armyFollowRange and caps it at
 * 128. The getters hold no state, so they can be called in any order, and that config field is the
 * only outside input they read.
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
 * 亡灵阵营指挥官。
 */
public class UndeadCommander extends AbstractArmyCommander {

    /**
     * Passes the entity type and level straight to the base constructor and sets up no extra state
     * of its own.
     */
    public UndeadCommander(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation getDefaultFactionId() {
        return FactionIds.UNDEAD;
    }

    @Override
    public double getCommanderMaxHealth() {
        return 120.0D;
    }

    @Override
    public double getCommanderAttackDamage() {
        return 9.0D;
    }

    @Override
    public double getCommanderArmor() {
        return 3.0D;
    }

    @Override
    public double getCommanderKnockbackResistance() {
        return 0.5D;
    }

    @Override
    public float getCommanderRangedDamage() {
        return 3.5f;
    }

    /**
     * Clamps the configured range to at most 128. A setting of 200 yields 128, while 64 stays 64.
     */
    @Override
    public double getCommanderFollowRange() {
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
        return 0.4D;
    }

    @Override
    public double getCommanderMovementSpeed() {
        return 0.33D;
    }

    @Override
    public double getCommanderChargeSpeed() {
        return 0.5D;
    }

    @Override
    public double getCommanderHorseMaxHealth() {
        return 120.0D;
    }

    /**
     * The iron armor item is chosen independently of the 8.0 bonus returned below, since each
     * getter returns its own constant.
     */
    @Override
    public Item getCommanderHorseArmor() {
        return Items.IRON_HORSE_ARMOR;
    }

    @Override
    public double getCommanderHorseArmorBonus() {
        return 8.0D;
    }
}
