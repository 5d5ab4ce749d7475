// Stand-in for Minecraft's Projectile: owner, shooting, and what happens on hitting an entity or block.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;
    private boolean leftOwner, hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel sl) {
            cachedOwner = sl.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    public void tick() {
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) return true;
        return !getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0).intersects(owner.getBoundingBox());
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(v);
        hasImpulse = true;
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }


    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1.0E-7) return;
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(v.y, v.horizontalDistance()) * 180.0 / Math.PI));
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile() || target.isSpectator() || !target.isAlive() || !target.isPickable()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || target != owner && target.getVehicle() != owner && owner.getVehicle() != target;
    }

    /** Entities turn projectiles away only when a mod says so; otherwise the hit happens. */
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        onHit(result);
        return ProjectileDeflection.NONE;
    }

    public boolean deflect(ProjectileDeflection deflection, @Nullable Entity deflector, @Nullable Entity owner, boolean fromAttack) {
        deflection.deflect(this, deflector, random);
        if (!level().isClientSide) {
            setOwner(owner);
            hasImpulse = true;
        }
        return true;
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    /**
     * Empty in this stub; the game's projectile passes the hit to the struck block's state, so
     * blocks such as targets and bells react.
     */
    protected void onHitBlock(BlockHitResult result) {
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
