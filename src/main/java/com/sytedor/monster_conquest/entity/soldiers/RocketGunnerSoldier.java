/*
 * Defines a rocket gunner by filling in the AbstractGunnerSoldier hooks with GunSpecs.LAUNCHER,
 * the rocket launcher item, an ArmyRocket projectile and the launch sound. Per-tier tables set
 * health, armour and mount armour, while melee damage, speeds and experience are constants. Its
 * minimum attack ranges are two blocks longer than the rifle gunner's.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.ModSounds;
import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.projectile.ArmyRocket;
import com.sytedor.monster_conquest.gun.GunSpec;
import com.sytedor.monster_conquest.gun.GunSpecs;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** 火箭炮兵。 */
public class RocketGunnerSoldier extends AbstractGunnerSoldier {

    public RocketGunnerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public GunSpec getGunSpec() {
        return GunSpecs.LAUNCHER;
    }

    @Override
    public int getRenderIndex() {
        return 11;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            // Health rises by 10 per tier, from 24 to 64.
            case TIER_0 -> 24.0D;
            case TIER_1 -> 34.0D;
            case TIER_2 -> 44.0D;
            case TIER_3 -> 54.0D;
            case TIER_4 -> 64.0D;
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
        return 3.0D;
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the current tier rather than a parameter: 2 per tier index, up to 8 at TIER_4.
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
        return 0.40D;
    }

    @Override
    public double getMovementSpeed() {
        return 0.32D;
    }

    @Override
    public double getCavalryChargeSpeed() {
        return 0.44D;
    }

    @Override
    public int getXpReward() {
        return 8;
    }

    @Override
    public double getMinAttackRange(boolean mounted) {
        // Mounted range is 2 more than on foot, the same gap as the rifle gunner's 14 and 12.
        return mounted ? 16.0D : 14.0D;
    }

    @Override
    public Item getGunItem() {
        return Monster_conquest.ROCKET_LAUNCHER.get();
    }

    @Override
    protected Projectile createProjectile() {
        ArmyRocket rocket = new ArmyRocket(ModEntities.ARMY_ROCKET.get(), this, level());
        // The explosion radius is read from the launcher spec on each shot, so changing
        // GunSpecs.LAUNCHER changes the blast; lifetime is capped at 100 ticks.
        rocket.setExplosionRadius(getGunSpec().explosionRadius());
        rocket.setMaxLifeTicks(100);
        return rocket;
    }

    @Override
    protected SoundEvent getShootSound() {
        return ModSounds.ROCKET_LAUNCH.get();
    }
}
