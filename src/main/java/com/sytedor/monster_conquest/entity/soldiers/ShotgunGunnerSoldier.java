/*
 * Defines a short-range gun soldier by giving AbstractGunnerSoldier fixed per-tier stats, speeds,
 * the shotgun gun spec and the shotgun item. The stats scale evenly with tier: health rises by 10
 * from 22 to 62, armor by 1 from 1 to 5, and horse armor bonus by 2 from 0 to 8. Each shot creates
 * a bullet with a 30-tick lifetime and plays the shotgun sound.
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
 * 散弹枪手：持散弹枪的近距离枪兵。
 */
public class ShotgunGunnerSoldier extends AbstractGunnerSoldier {

    public ShotgunGunnerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public GunSpec getGunSpec()  { return GunSpecs.SHOTGUN; }
    @Override public int getRenderIndex()  { return 10; } // 渲染编号 10（散弹枪手）

    /**
     * Health starts at 22 at TIER_0 and adds 10 per tier, so TIER_3 gives 22 + 3 * 10 = 52. The
     * switch expression has no default, so it must list every EquipmentTier constant to compile.
     */
    @Override public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 22.0; case TIER_1 -> 32.0; case TIER_2 -> 42.0;
            case TIER_3 -> 52.0; case TIER_4 -> 62.0;
        };
    }

    @Override public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 1.0; case TIER_1 -> 2.0; case TIER_2 -> 3.0;
            case TIER_3 -> 4.0; case TIER_4 -> 5.0;
        };
    }

    /**
     * Ignores the tier argument, so melee damage is 3.0 at every tier.
     */
    @Override public double getMeleeDamageForTier(EquipmentTier tier) { return 3.0; }

    /**
     * Unlike the per-tier stat methods, this reads the soldier's own current tier through
     * getTier() and takes no parameter. Each tier step adds 2 armor to the mount.
     */
    @Override public double getCavalryHorseArmorBonus() {
        return switch (getTier()) {
            case TIER_0 -> 0.0; case TIER_1 -> 2.0; case TIER_2 -> 4.0;
            case TIER_3 -> 6.0; case TIER_4 -> 8.0;
        };
    }

    @Override public double getCavalryHorseSpeed() { return 0.42; }

    @Override public double getMovementSpeed() { return 0.33; } // 霰弹枪手略快于狙击手

    /** 散弹枪手骑兵冲锋速度 */
    @Override public double getCavalryChargeSpeed() { return 0.46; }

    @Override public int getXpReward() { return 7; }

    /**
     * 散弹枪有效范围近：步兵 4 格，骑兵 5 格
     */
    @Override public double getMinAttackRange(boolean mounted) {
        // Returns 5 blocks when mounted and 4 on foot.
        return mounted ? 5.0 : 4.0;
    }

    /**
     * Returns the same values as getMinAttackRange in both cases, so the minimum and preferred
     * ranges are equal.
     */
    @Override public double getPreferredAttackRange(boolean mounted) { return mounted ? 5.0 : 4.0; }

    @Override public Item getGunItem() {
        return Monster_conquest.SHOTGUN.get();
    }

    /** 散弹枪子弹：飞行寿命短（30 tick），超时后自毁 */
    @Override
    protected Projectile createProjectile() {
        // Every call builds a new ArmyBullet owned by this soldier in its current level.
        var bullet = new ArmyBullet(ModEntities.ARMY_BULLET.get(),
                this, level());
        // A 30-tick lifetime is half the sniper bullet's 60, so shotgun bullets expire after a
        // shorter flight.
        bullet.setMaxLifeTicks(30);
        return bullet;
    }

    @Override
    protected SoundEvent getShootSound() {
        return ModSounds.SHOTGUN_SHOOT.get();
    }
}
