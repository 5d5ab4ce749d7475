/*
 * Defines a thrown rocket that reuses ArmyGunProjectile's flight and hit handling and only
 * overrides its tuning hooks. These set a gravity of 0.02 for a visible arc, a firework launch
 * sound with an interval of 3 at volume 0.35 and pitch 1.0, the rocket item, and a smoke-and-flame
 * trail drawn behind the rocket on the server.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.Monster_conquest;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 抛掷火箭——低重力弧线飞行，带烟火尾迹。
 */
public class ArmyRocket extends ArmyGunProjectile {

    public ArmyRocket(EntityType<? extends ArmyGunProjectile> type, Level level) {
        super(type, level);
    }

    public ArmyRocket(EntityType<? extends ArmyGunProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    @Override
    protected double defaultGravity() {
        // A lower value than most thrown objects use, so the rocket drops slowly and travels in a
        // long, shallow arc.
        return 0.02; // 低重力，弧线明显
    }

    @Override
    protected SoundEvent getFlightSound() {
        return SoundEvents.FIREWORK_ROCKET_SHOOT;
    }

    @Override
    protected int getFlightSoundInterval() {
        return 3;
    }

    @Override
    protected float getFlightSoundVolume() {
        return 0.35f;
    }

    @Override
    protected float getFlightSoundPitch() {
        return 1.0f;
    }

    @Override
    protected Item getDefaultItem() {
        return Monster_conquest.ROCKET_PROJECTILE.get();
    }

    @Override
    protected void spawnTrailParticles(ServerLevel level) {
        // Particles are offset against the velocity so the trail sits behind the nose. With v =
        // (1, 0, 0), smoke appears 0.3 blocks and flame 0.45 blocks behind the current position.
        // Smoke is also raised by 0.05.
        Vec3 v = this.getDeltaMovement();
        // 尾焰常驻：每 2 tick 一次烟雾，每 4 tick 一次火焰
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    this.getX() - v.x * 0.3, this.getY() - v.y * 0.3 + 0.05, this.getZ() - v.z * 0.3,
                    2, 0.06, 0.06, 0.06, 0.01);
        }
        if (this.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.FLAME,
                    this.getX() - v.x * 0.45, this.getY() - v.y * 0.45, this.getZ() - v.z * 0.45,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
    }
}
