/*
 * Defines a rifle gunner by filling in the hooks of AbstractGunnerSoldier: the gun spec, the held
 * gun item, the projectile and the firing sound. It also sets fixed per-tier tables for health,
 * armour and mount armour. Its spec is GunSpecs.RIFLE, and each projectile is a new ArmyBullet
 * owned by this soldier.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.ModSounds;
import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.projectile.ArmyBullet;
import com.sytedor.monster_conquest.gun.GunSpec;
import com.sytedor.monster_conquest.gun.GunSpecs;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** 步枪炮兵。 */
public class RifleGunnerSoldier extends AbstractGunnerSoldier {

    public RifleGunnerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public GunSpec getGunSpec() {
        return GunSpecs.RIFLE;
    }

    @Override
    public int getRenderIndex() {
        return 9;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 20.0D;
            case TIER_1 -> 30.0D;
            case TIER_2 -> 40.0D;
            case TIER_3 -> 50.0D;
            case TIER_4 -> 60.0D;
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
        // Melee damage stays 3 at every tier; only health and armour scale.
        return 3.0D;
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the current tier rather than a parameter: 2 per tier index, so TIER_3 gives 6.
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
        return 0.42D;
    }

    @Override
    public double getMovementSpeed() {
        return 0.33D;
    }

    @Override
    public double getCavalryChargeSpeed() {
        return 0.46D;
    }

    @Override
    public int getXpReward() {
        return 7;
    }

    /** 步枪最小攻击距离：骑乘 14 格，步行 12 格。 */
    @Override
    public double getMinAttackRange(boolean mounted) {
        return mounted ? 14.0D : 12.0D;
    }

    @Override
    public Item getGunItem() {
        return Monster_conquest.RIFLE.get();
    }

    @Override
    protected Projectile createProjectile() {
        // Each call builds a new bullet owned by this soldier in its level; its life is capped at
        // 45 ticks, shorter than the rocket's 100.
        ArmyBullet bullet = new ArmyBullet(ModEntities.ARMY_BULLET.get(), this, level());
        bullet.setMaxLifeTicks(45);
        return bullet;
    }

    @Override
    protected SoundEvent getShootSound() {
        return ModSounds.RIFLE_SHOOT.get();
    }
}
