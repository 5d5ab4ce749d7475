// Stand-in for Minecraft's AbstractArrow: flies under gravity, damages the first entity hit, sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0;
    private boolean crit;
    private ItemStack pickupItemStack;
    @Nullable private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, @Nullable ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        pickupItemStack = pickup.copy();
        firedFromWeapon = weapon == null ? null : weapon.copy();
        if (owner instanceof net.minecraft.world.entity.player.Player) this.pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    public void tick() {
        super.tick();
        // An arrow stays stuck until its life runs out; in the game it starts falling again once
        // the block it sits in is gone.
        if (inGround) {
            inGroundTime++;
            if (shakeTime > 0) shakeTime--;
            if (++life >= 1200) discard();
            return;
        }
        inGroundTime = 0;
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = ProjectileUtil.clipBlocks(level(), from, to);
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult eh = findHitEntity(from, to);
        if (eh != null) hit = eh;
        if (hit.getType() != HitResult.Type.MISS && !noPhysics) {
            hitTargetOrDeflectSelf(hit);
            hasImpulse = true;
        }
        if (isRemoved() || inGround) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        setDeltaMovement(v.scale(isInWater() ? 0.6 : 0.99));
        applyGravity();
    }

    @Nullable
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level(), this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (crit) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity lo) lo.setLastHurtMob(target);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) {
                doKnockback(living, source);
                doPostHurtEffects(living);
            }
            playSound(getHitGroundSoundEvent(), 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 v = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(v);
        Vec3 back = v.normalize().scale(0.05);
        setPos(result.getLocation().x - back.x, result.getLocation().y - back.y, result.getLocation().z - back.z);
        playSound(getHitGroundSoundEvent(), 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
        inGround = true;
        shakeTime = 7;
        crit = false;
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Empty in this stub; the game pushes the target back by the knockback enchanted on the
     * weapon.
     */
    protected void doKnockback(LivingEntity target, DamageSource source) {
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    /**
     * Null in this stub, so hits play no sound; the game's arrows play the arrow hit sound by
     * default.
     */
    @Nullable
    protected SoundEvent getHitGroundSoundEvent() { return null; }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }


    public boolean isCritArrow() { return crit; }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }


    public void setPickupItemStack(ItemStack stack) { pickupItemStack = stack.isEmpty() ? getDefaultPickupItem() : stack; }

    @Nullable
    @Override
    public ItemStack getWeaponItem() { return firedFromWeapon; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("life", life);
        tag.putBoolean("inGround", inGround);
        tag.putInt("pickup", pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", crit);
        if (!pickupItemStack.isEmpty()) tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getInt("life");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Mth.clamp(tag.getInt("pickup"), 0, 2)];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        crit = tag.getBoolean("crit");
        if (tag.contains("item")) setPickupItemStack(ItemStack.parseOptional(registryAccess(), tag.getCompound("item")));
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
