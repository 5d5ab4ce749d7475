/*
 * A trident thrown by army units that is kept from hurting its own side. setOwner caches the
 * shooter's commander UUID and faction. Each collision hook (canHitEntity, findHitEntity,
 * hitTargetOrDeflectSelf, deflect and onHitEntity) passes those two values to
 * ArmyProjectileUtil.isFriendly, so setOwner must run before the trident flies. On a non-friendly
 * living hit it deals enchantment-adjusted trident damage, runs the optional callback and removes
 * itself. tick removes it once it has lain in the ground longer than the configured linger time.
 * The cached shooter data is saved and reloaded with the entity, so friendliness survives a
 * reload.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 士兵三叉戟投掷体。
 * <ul>
 *     <li>{@link #pickup} 为 {@link AbstractArrow.Pickup#DISALLOWED}——不可拾取，命中实体后消失</li>
 *     <li>{@link #canHitEntity(Entity)} 拒绝友军；
 *         {@link #findHitEntity} 扫描时排除友军</li>
 *     <li>落地停留超过 {@link CombatConfig#arrowLingerTicks} 后自动移除</li>
 * </ul>
 * <p>命中活体后调用可选的 onHitCallback。
 * <p>发射者：士兵取其 {@link AbstractArmySoldier#getCommanderUuid} 与派系；指挥官与玩家取自身 UUID 与派系。
 */
public class ArmyTrident extends ThrownTrident {

    /**
     * Key in the entity's persistent data that holds the tickCount at which the trident first came
     * to rest.
     */
    private static final String KEY_LANDED_AT_TICK = "MC_LandedAtTick";
    @Nullable
    private Consumer<LivingEntity> onHitCallback;
    /**
     * Cached by setOwner and saved to NBT. If the owner is not a soldier, commander or player,
     * this field and the faction stay null, and isFriendly then treats no entity as friendly.
     */
    @Nullable
    private UUID shooterCommanderUuid;
    @Nullable
    private ResourceLocation shooterFaction;

    public ArmyTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        // Set in the constructor, so every instance, however it is spawned, cannot be picked up.
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    public void setOnHitCallback(@Nullable Consumer<LivingEntity> callback) {
        this.onHitCallback = callback;
    }

    @Override
    public void setOwner(@Nullable Entity owner) {
        // An owner of any other type, or null, leaves the previously cached commander and faction
        // in place.
        super.setOwner(owner);
        if (owner instanceof AbstractArmySoldier s) {
            shooterCommanderUuid = s.getCommanderUuid().orElse(null);
            shooterFaction = s.getFactionId();
        } else if (owner instanceof AbstractArmyCommander c) {
            shooterCommanderUuid = c.getUUID();
            shooterFaction = c.getFactionId();
        } else if (owner instanceof Player p) {
            shooterCommanderUuid = p.getUUID();
            // A player's faction is derived from its UUID through FactionIds.player.
            shooterFaction = FactionIds.player(p.getUUID());
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        if (isFriendly(target)) return false;
        return super.canHitEntity(target);
    }

    @Override
    @Nullable
    protected EntityHitResult findHitEntity(Vec3 startVec, Vec3 endVec) {
        // Searches the box swept along this tick's movement, grown by 1 block. It keeps only
        // entities that are pickable, hittable by projectiles, not spectators and not friendly,
        // then clips the segment against each candidate. The candidate whose entry point is
        // closest to startVec is returned. Because friendly entities are dropped here, a trident
        // passing through an ally keeps flying toward whatever lies behind it.
        Vec3 move = endVec.subtract(startVec);
        AABB search = getBoundingBox().expandTowards(move).inflate(1.0);
        List<Entity> candidates = this.level().getEntities(this, search, e ->
                e != null && !e.isSpectator() && e.isPickable()
                        && e.canBeHitByProjectile() && !isFriendly(e));
        double bestDistSq = Double.MAX_VALUE;
        Entity bestEntity = null;
        Vec3 bestHit = null;
        for (Entity e : candidates) {
            // The 0.3 inflation widens each target so a near miss still counts; a 0.6-wide box
            // becomes 1.2 wide.
            AABB box = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> clip = box.clip(startVec, endVec);
            if (clip.isEmpty()) continue;
            Vec3 hit = clip.get();
            // Squared distance is enough for picking the nearest entry point.
            double d = startVec.distanceToSqr(hit);
            if (d < bestDistSq) {
                bestDistSq = d;
                bestEntity = e;
                bestHit = hit;
            }
        }
        if (bestEntity == null) return null;
        return new EntityHitResult(bestEntity, bestHit);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity victim = result.getEntity();
        // Repeats the friendly test as a last guard before any damage is applied.
        if (isFriendly(victim)) return;
        // On the client the trident is only discarded; damage, effects and the callback happen on
        // the server alone.
        if (!(this.level() instanceof ServerLevel)) {
            this.discard();
            return;
        }
        if (victim instanceof LivingEntity living) {
            Entity owner = getOwner();
            // 清除非受管攻击者留下的无敌状态，使本次命中能造成伤害
            CombatRules.clearInvulnerabilityForNonManagedAttacker(living, owner);
            DamageSource source =
                    damageSources().trident(this, owner != null ? owner : this);
            // Base damage is passed through EnchantmentHelper together with the trident's original
            // item stack, so that item's enchantments can change the amount before hurt is called.
            float dmg = (float) this.getBaseDamage();
            if (this.level() instanceof ServerLevel sl) {
                dmg = EnchantmentHelper.modifyDamage(sl, getPickupItemStackOrigin(), living, source, dmg);
            }
            if (living.hurt(source, dmg)) {
                // Endermen still receive the hurt call but skip post-attack enchantment effects,
                // knockback and post-hurt effects.
                if (living.getType() != EntityType.ENDERMAN) {
                    if (this.level() instanceof ServerLevel sl) {
                        EnchantmentHelper.doPostAttackEffectsWithItemSource(sl, living, source, getPickupItemStackOrigin());
                    }
                    this.doKnockback(living, source);
                    this.doPostHurtEffects(living);
                }
            }
            // The callback runs whether or not hurt succeeded, for example even when the target
            // was invulnerable.
            if (onHitCallback != null) {
                onHitCallback.accept(living);
            }
            this.playSound(SoundEvents.TRIDENT_HIT, 1.0F, 1.0F);
            this.discard();
            return;
        }
        // Hitting a non-living entity removes the trident without dealing damage.
        this.discard();
    }

    @Override
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hitResult) {
        if (hitResult.getType() == HitResult.Type.ENTITY) {
            Entity entity = ((EntityHitResult) hitResult).getEntity();
            // Returning NONE without calling super skips hit handling for a friendly entity
            // entirely.
            if (isFriendly(entity)) return ProjectileDeflection.NONE;
        }
        return super.hitTargetOrDeflectSelf(hitResult);
    }

    @Override
    public boolean deflect(ProjectileDeflection deflection, @Nullable Entity entity, @Nullable Entity owner, boolean forced) {
        // A friendly entity cannot deflect the trident.
        if (entity != null && isFriendly(entity)) return false;
        return super.deflect(deflection, entity, owner, forced);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server tracks how long the trident has been grounded; vanilla motion has
        // already run in super.tick.
        if (this.level().isClientSide) return;
        CompoundTag pd = this.getPersistentData();
        if (this.inGround) {
            // The first grounded tick records tickCount and returns. Later ticks compare against
            // it: if it landed at 100 and arrowLingerTicks is 200, it is removed at tick 301.
            if (!pd.contains(KEY_LANDED_AT_TICK)) {
                pd.putInt(KEY_LANDED_AT_TICK, this.tickCount);
                return;
            }
            int landedAt = pd.getInt(KEY_LANDED_AT_TICK);
            if (this.tickCount - landedAt > CombatConfig.arrowLingerTicks) {
                this.discard();
            }
        } else {
            // Leaving the ground clears the mark, so a new landing restarts the count.
            pd.remove(KEY_LANDED_AT_TICK);
        }
    }

    /**
     * Each friendly check uses the cached shooter values, not the current owner entity.
     */
    private boolean isFriendly(Entity target) {
        return ArmyProjectileUtil.isFriendly(shooterCommanderUuid, shooterFaction, target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (shooterCommanderUuid != null) tag.putUUID("ShooterCommander", shooterCommanderUuid);
        if (shooterFaction != null) tag.putString("ShooterFaction", shooterFaction.toString());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Both keys are optional. A missing key leaves the field unchanged, and an unparsable
        // faction string yields null through tryParse.
        if (tag.hasUUID("ShooterCommander")) shooterCommanderUuid = tag.getUUID("ShooterCommander");
        if (tag.contains("ShooterFaction")) {
            shooterFaction = ResourceLocation.tryParse(tag.getString("ShooterFaction"));
        }
    }
}
