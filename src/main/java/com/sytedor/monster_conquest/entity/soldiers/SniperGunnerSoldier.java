/*
 * Defines a long-range gun soldier on AbstractGunnerSoldier, using the sniper gun spec and the
 * sniper rifle item. Health grows by 10 per tier from 18 to 58, armor grows by 1 from 1 to 5, and
 * melee damage is a flat 3. Each shot creates a bullet with a 60-tick lifetime and plays the
 * sniper sound. The minimum attack range is 20 blocks on foot and 24 when mounted.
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

/**
 * 狙击手：持狙击枪的远程枪兵。
 */
public class SniperGunnerSoldier extends AbstractGunnerSoldier {

    public SniperGunnerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public GunSpec getGunSpec()  { return GunSpecs.SNIPER; }
    @Override public int getRenderIndex()  { return 12; }

    /**
     * Health is 18 plus 10 per tier, so TIER_2 gives 38. At every tier this is 4 below the shotgun
     * soldier.
     */
    @Override public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 18.0; case TIER_1 -> 28.0; case TIER_2 -> 38.0;
            case TIER_3 -> 48.0; case TIER_4 -> 58.0;
        };
    }

    @Override public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 1.0; case TIER_1 -> 2.0; case TIER_2 -> 3.0;
            case TIER_3 -> 4.0; case TIER_4 -> 5.0;
        };
    }

    /**
     * Ignores the tier argument and returns 3.0 at every tier.
     */
    @Override public double getMeleeDamageForTier(EquipmentTier tier) { return 3.0; }

    /**
     * Reads the current tier through getTier(), adding 2 horse armor per tier step from 0 up to 8.
     */
    @Override public double getCavalryHorseArmorBonus() {
        return switch (getTier()) {
            case TIER_0 -> 0.0; case TIER_1 -> 2.0; case TIER_2 -> 4.0;
            case TIER_3 -> 6.0; case TIER_4 -> 8.0;
        };
    }

    /**
     * Mounted speed 0.38 is below the 0.42 used by the shotgun and skeleton soldiers.
     */
    @Override public double getCavalryHorseSpeed() { return 0.38; }

    /** 狙击手移动较慢 */
    @Override public double getMovementSpeed() { return 0.31; }

    /** 狙击手骑兵冲锋速度 */
    @Override public double getCavalryChargeSpeed() { return 0.42; }

    @Override public int getXpReward() { return 10; }

    /** 最小攻击距离：步兵 20 格，骑兵 24 格 */
    @Override public double getMinAttackRange(boolean mounted) {
        // Mounting adds 4 blocks to the 20-block minimum.
        return mounted ? 24.0 : 20.0;
    }

    @Override public Item getGunItem() {
        return Monster_conquest.SNIPER_RIFLE.get();
    }

    @Override
    protected Projectile createProjectile() {
        // Every call builds a new ArmyBullet owned by this soldier in its current level.
        var bullet = new ArmyBullet(ModEntities.ARMY_BULLET.get(),
                this, level());
        // A 60-tick lifetime is twice the shotgun bullet's 30, which gives the bullet a longer
        // flight.
        bullet.setMaxLifeTicks(60);
        return bullet;
    }

    @Override protected SoundEvent getShootSound() {
        return ModSounds.SNIPER_SHOOT.get();
    }
}
