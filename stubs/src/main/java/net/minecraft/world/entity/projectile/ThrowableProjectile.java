// Stand-in for Minecraft's ThrowableProjectile: flies by its motion under gravity and hits the first thing on the way.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }

    /**
     * Unlike Minecraft's, this tick does not check the blocks the projectile is inside, and water
     * only slows it, with no bubbles.
     */
    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        double x = getX() + v.x, y = getY() + v.y, z = getZ() + v.z;
        updateRotation();
        setDeltaMovement(v.scale(isInWater() ? 0.8 : 0.99));
        applyGravity();
        setPos(x, y, z);
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }
}
