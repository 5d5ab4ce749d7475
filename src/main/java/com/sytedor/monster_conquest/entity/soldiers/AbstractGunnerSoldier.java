package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.gun.GunSpec;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Common base for all Gunner-family soldiers.
 *
 * <p>
 * The whole family is driven by each concrete subclass's {@link #getGunSpec()}, so damage,
 * range, projectile speed and gravity, pellet count, spread, cooldown, reload time and
 * magazine size all come from a single source of truth.
 */
public abstract class AbstractGunnerSoldier extends AbstractArmySoldier {
    protected AbstractGunnerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** The firearm spec for this soldier. The single source of truth. */
    @Override
    public abstract GunSpec getGunSpec();

    // ── Identity ──────────────────────────────────────────────────────────────

    @Override
    public SoldierType getDefaultSoldierType() {
        return SoldierType.GUNNER_INFANTRY;
    }

    // ── Ranged combat ─────────────────────────────────────────────────────────

    @Override
    protected boolean usesDirectFire() {
        return true;
    }

    @Override
    public float getRangedDamageForTier(EquipmentTier tier) {
        // The tier is ignored, so every tier deals the gun's damage.
        return getGunSpec().damage();
    }

    @Override
    protected double getProjectileSpeed() {
        return getGunSpec().projectileSpeed();
    }

    @Override
    protected double getProjectileGravity() {
        return getGunSpec().projectileGravity();
    }

    // Ranged attack reaches the weapon range — no extra margin here.
    @Override
    public double getMaxAttackRange(boolean mounted) {
        return getGunSpec().rangeBlocks();
    }

    @Override
    protected int getProjectilesPerShot() {
        return getGunSpec().pellets();
    }

    @Override
    protected double getShotSpreadDegrees() {
        return getGunSpec().hipSpreadDegrees();
    }

    // Chase no further than the gun's range, capped by the configured army follow range.
    @Override
    public double getFollowRange() {
        // Example: a range of 64 with a configured follow range of 48 gives 48.
        return Math.min(getGunSpec().rangeBlocks(), GeneralConfig.armyFollowRange);
    }

    // Re-shoot cadence follows the weapon.
    @Override
    public int getRangedAttackCooldownTicks() {
        return getGunSpec().cooldownTicks();
    }

    // ── Magazine / reload ─────────────────────────────────────────────────────

    /** Bullets the soldier can fire before having to reload. */
    private int magazine = -1;   // -1 = not yet initialised (lazy, set on first shot)

    /** Ticks until reload completes. 0 = ready to fire. */
    private int reloadTicks = 0;

    /** gameTime of the last shot fired. Used for idle-based magazine top-up. */
    private long lastShotGameTime = -1000L;

    /** Idle ticks without a shot before a partly used magazine is refilled. */
    private static final int TOP_UP_IDLE_TICKS = 25;

    private int magazineSize() { return getGunSpec().magazineSize(); }

    /** Current bullets loaded in the magazine; a full magazine before it is initialised. */
    public int getMagazineAmmo() {
        // Before the first shot this reports a full magazine, so callers never see -1.
        return magazine < 0 ? magazineSize() : magazine;
    }

    /** Whether a reload is in progress. */
    public boolean isReloadingGun() {
        return reloadTicks > 0;
    }

    private void startReload() {
        reloadTicks = getGunSpec().reloadTicks();
        level().playSound(null, getX(), getEyeY(), getZ(),
                SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 0.8f, 1.6f);
    }

    // ── Shooting ──────────────────────────────────────────────────────────────

    @Override
    public boolean tryPerformRangedAttack(LivingEntity target) {
        if (reloadTicks > 0) return false; // locked mid-reload

        if (magazine < 0) magazine = magazineSize(); // lazy init
        // An empty magazine spends this attempt starting the reload, so nothing is fired and false
        // is returned.
        if (magazine <= 0) {
            startReload(); // dry — begin reload instead of firing
            return false;
        }

        boolean fired = super.tryPerformRangedAttack(target);
        // Only shots the superclass reports as fired consume a round; a multi-pellet shot still
        // uses one.
        if (fired) {
            magazine--;
            lastShotGameTime = level().getGameTime();
        }
        return fired;
    }

    @Override
    public void performVolleyShot(Vec3 targetPos) {
        if (reloadTicks > 0) return;
        if (magazine < 0) magazine = magazineSize();
        if (magazine <= 0) { startReload(); return; }
        super.performVolleyShot(targetPos);
        // Each volley call uses one round, since the superclass returns no fired flag here.
        magazine--;
        lastShotGameTime = level().getGameTime();
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();

        // Magazine and reload state advance only on the server; a client-side copy is never
        // counted down here.
        if (level().isClientSide) return;

        // Active reload in progress
        if (reloadTicks > 0) {
            reloadTicks--;
            // The magazine refills on the tick the countdown reaches zero; returning right after
            // keeps the idle top-up from also running on a reload tick.
            if (reloadTicks == 0) {
                magazine = magazineSize();
                level().playSound(null, getX(), getEyeY(), getZ(),
                        SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 0.8f, 1.6f);
            }
            return;
        }

        // Idle top-up: refill a partly used magazine after enough ticks without a shot
        if (magazine > 0 && magazine < magazineSize()
                && level().getGameTime() - lastShotGameTime >= TOP_UP_IDLE_TICKS) {
            magazine = magazineSize();
            level().playSound(null, getX(), getEyeY(), getZ(),
                    SoundEvents.CROSSBOW_LOADING_END, SoundSource.HOSTILE, 0.7f, 1.7f);
        }
    }
}
