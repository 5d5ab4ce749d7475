/*
 * Models a bullet or rocket fired by an army soldier, commander or player. It stores the shooter's
 * commander UUID and faction in synced entity data so the hit checks on both server and client
 * pass over friendly entities. On spawn, getAddEntityPacket rescales the motion to a fixed length,
 * recreateFromPacket turns it back into a direction, and onSyncedDataUpdated multiplies that
 * direction by the synced initial speed once. Impacts branch on explosionRadius: zero gives a
 * single bullet hit with headshot and armour-penetration rules, and a positive radius gives a
 * direct hit followed by a falloff blast. tick enforces range and lifetime limits and drives trail
 * particles and flight sounds, which subclasses supply through the abstract and overridable hooks.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.ModSounds;
import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply spawnTrailParticles and may override defaultGravity and the flight-sound
 * hooks to tune each weapon.
 */
public abstract class ArmyGunProjectile extends ThrowableItemProjectile {

    /**
     * Speed passed to shoot, synced so clients can restore the real speed after the spawn packet;
     * 0 means the speed is not known yet.
     */
    private static final EntityDataAccessor<Float> DATA_INITIAL_SPEED =
            SynchedEntityData.defineId(ArmyGunProjectile.class, EntityDataSerializers.FLOAT);
    /**
     * The vanilla spawn packet clamps each velocity component to plus or minus 3.9 blocks per
     * tick, so a faster bullet sent as is would arrive slowed; this fixed length keeps the packet
     * motion within that clamp.
     */
    private static final double PACKET_SPEED_LIMIT = 3.9D;
    /**
     * Client-side latch so the synced speed scales the motion only once, even if
     * DATA_INITIAL_SPEED is updated again later.
     */
    private boolean packetSpeedApplied = false;

    private static final EntityDataAccessor<String> DATA_SHOOTER_FACTION =
            SynchedEntityData.defineId(ArmyGunProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> DATA_SHOOTER_COMMANDER =
            SynchedEntityData.defineId(ArmyGunProjectile.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Client copy of flightSoundEnabled, read through isFlightSoundEnabled.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLIGHT_SOUND_ENABLED =
            SynchedEntityData.defineId(ArmyGunProjectile.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-side shooter identity; clients build the entity through the type constructor, so
     * there these stay null and the synced values are used instead.
     */
    @Nullable
    private UUID shooterCommanderUuid;
    @Nullable
    private ResourceLocation shooterFaction;

    private float baseDamage = 6.0F;
    /**
     * Always at least 1; the value 1 turns headshots off.
     */
    private float headshotMultiplier = 1.0F;
    /**
     * Fraction from 0 to 1 of the armour reduction that is ignored.
     */
    private float armorPenetration = 0.0F;
    /**
     * Zero selects the bullet path in the hit handlers; any positive value selects the explosive
     * path.
     */
    private float explosionRadius = 0.0F;
    private int maxLifeTicks = 100;
    /**
     * NaN means defaultGravity applies.
     */
    private double gravityOverride = Double.NaN;
    /**
     * Zero turns the range limit off.
     */
    private double maxRange = 0.0D;
    /**
     * Distance flown so far, summed each tick and compared with maxRange.
     */
    private double traveled = 0.0D;

    /**
     * Used when the entity is created from its type alone, such as on a client or when loading;
     * the shooter fields are then filled from NBT or read from synced data.
     */
    protected ArmyGunProjectile(EntityType<? extends ArmyGunProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * captureShooter runs after super, so the entity data has already been defined and can be
     * written.
     */
    protected ArmyGunProjectile(EntityType<? extends ArmyGunProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
        captureShooter(shooter);
    }

    /**
     * A soldier gives its commander's UUID, which can be absent, and its own faction. A commander
     * gives itself, and a player gives its own UUID and a per-player faction from FactionIds. Any
     * other shooter leaves both null, which is synced as an empty Optional and an empty string.
     */
    private void captureShooter(LivingEntity shooter) {
        if (shooter instanceof AbstractArmySoldier soldier) {
            this.shooterCommanderUuid = soldier.getCommanderUuid().orElse(null);
            this.shooterFaction = soldier.getFactionId();
        } else if (shooter instanceof AbstractArmyCommander commander) {
            this.shooterCommanderUuid = commander.getUUID();
            this.shooterFaction = commander.getFactionId();
        } else if (shooter instanceof Player player) {
            this.shooterCommanderUuid = player.getUUID();
            this.shooterFaction = FactionIds.player(player.getUUID());
        }
        this.entityData.set(DATA_SHOOTER_COMMANDER, this.shooterCommanderUuid == null
                ? Optional.empty() : Optional.of(this.shooterCommanderUuid));
        this.entityData.set(DATA_SHOOTER_FACTION,
                this.shooterFaction == null ? "" : this.shooterFaction.toString());
    }

    /**
     * Defaults: no shooter, speed 0 meaning unknown, flight sound on.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SHOOTER_COMMANDER, Optional.empty());
        builder.define(DATA_SHOOTER_FACTION, "");
        builder.define(DATA_INITIAL_SPEED, 0.0F);
        builder.define(DATA_FLIGHT_SOUND_ENABLED, true);
    }

    /**
     * The floor of 0.001 keeps the synced speed positive, so the division in getAddEntityPacket
     * and the greater-than-zero check on the client both work; only the server writes it because
     * clients receive it through sync.
     */
    @Override
    public void shoot(double xd, double yd, double zd, float velocity, float inaccuracy) {
        super.shoot(xd, yd, zd, velocity, inaccuracy);
        if (!this.level().isClientSide) {
            this.entityData.set(DATA_INITIAL_SPEED, Math.max(0.001F, velocity));
        }
    }

    /**
     * Example: with speed 6 and last sent motion of length 6, the motion is scaled by 3.9/6 =
     * 0.65, so the packet carries length 3.9. The client divides by 3.9 to get a unit direction,
     * then multiplies by the synced 6.
     */
    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        Entity owner = this.getOwner();
        Vec3 packetPos = serverEntity.getPositionBase();
        Vec3 packetMotion = serverEntity.getLastSentMovement();
        float inferredSpeed = this.entityData.get(DATA_INITIAL_SPEED);
        // A value below 0.01 catches the default of 0 when shoot was never called; the speed is
        // then taken from the length of the last sent movement.
        if (inferredSpeed < 0.01F) {
            inferredSpeed = (float) Math.max(0.001D, packetMotion.length());
            // Stored so the client's speed multiply and flightEnergyFraction use the same value
            // that scaled the packet.
            this.entityData.set(DATA_INITIAL_SPEED, inferredSpeed);
        }
        // Normalise the motion so the packet always carries PACKET_SPEED_LIMIT; the real speed follows via synced data
        Vec3 clampedPacketMotion = packetMotion.scale(PACKET_SPEED_LIMIT / inferredSpeed);
        // An owner id of 0 in the packet stands for no owner.
        return new ClientboundAddEntityPacket(
                this.getId(),
                this.getUUID(),
                packetPos.x(),
                packetPos.y(),
                packetPos.z(),
                serverEntity.getLastSentXRot(),
                serverEntity.getLastSentYRot(),
                this.getType(),
                owner != null ? owner.getId() : 0,
                clampedPacketMotion,
                serverEntity.getLastSentYHeadRot()
        );
    }

    /**
     * Dividing by PACKET_SPEED_LIMIT turns the packet motion back into a direction of about length
     * 1, ready for the speed multiply in onSyncedDataUpdated.
     */
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        Vec3 packetVelocity = new Vec3(packet.getXa(), packet.getYa(), packet.getZa());
        this.setDeltaMovement(packetVelocity.scale(1.0D / PACKET_SPEED_LIMIT));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Runs only on the client and only once. It scales whatever motion is present when the
        // speed arrives, so it relies on recreateFromPacket having set the direction first.
        if (DATA_INITIAL_SPEED.equals(key) && this.level().isClientSide && !packetSpeedApplied) {
            float inferredSpeed = this.entityData.get(DATA_INITIAL_SPEED);
            // A speed of 0 is still the default, so the latch stays open until a real value
            // arrives.
            if (inferredSpeed > 0.0F) {
                this.setDeltaMovement(this.getDeltaMovement().scale(inferredSpeed));
                packetSpeedApplied = true;
            }
        }
    }

    public void setBaseDamage(float baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setHeadshotMultiplier(float headshotMultiplier) {
        this.headshotMultiplier = Math.max(1.0F, headshotMultiplier);
    }

    public void setArmorPenetration(float armorPenetration) {
        this.armorPenetration = Math.max(0.0F, Math.min(1.0F, armorPenetration));
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = Math.max(0.0F, explosionRadius);
    }

    public void setMaxLifeTicks(int maxLifeTicks) {
        this.maxLifeTicks = Math.max(1, maxLifeTicks);
    }

    /**
     * Not clamped; passing NaN makes getDefaultGravity fall back to defaultGravity again.
     */
    public void setGravity(double gravity) {
        this.gravityOverride = gravity;
    }

    /**
     * Negative values become 0, which turns the range check off.
     */
    public void setMaxRange(double maxRange) {
        this.maxRange = Math.max(0.0, maxRange);
    }

    /**
     * Downward pull per tick used when no override is set.
     */
    protected double defaultGravity() { return 0.01D; }

    @Override
    protected double getDefaultGravity() {
        return Double.isNaN(this.gravityOverride) ? defaultGravity() : this.gravityOverride;
    }

    /**
     * Allies are dropped from the hit scan itself, so the projectile flies through them; this also
     * works on the client because isFriendly reads synced data.
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        if (isFriendly(target)) return false;
        return super.canHitEntity(target);
    }

    /**
     * Returning NONE for a friendly target means it neither hits nor bounces off allies.
     */
    @Override
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hitResult) {
        if (hitResult.getType() == HitResult.Type.ENTITY) {
            Entity target = ((EntityHitResult) hitResult).getEntity();
            if (isFriendly(target)) {
                return ProjectileDeflection.NONE;
            }
        }
        return super.hitTargetOrDeflectSelf(hitResult);
    }

    /**
     * Returning false lets a friendly entity neither reflect nor redirect the shot.
     */
    @Override
    public boolean deflect(ProjectileDeflection deflection, @Nullable Entity deflector,
                           @Nullable Entity owner, boolean isFirst) {
        if (deflector != null && isFriendly(deflector)) return false;
        return super.deflect(deflection, deflector, owner, isFirst);
    }

    /**
     * Friendliness is checked again here as well. The client only discards and never deals damage.
     * The explosive path hits the struck living entity directly and then excludes it from the
     * blast so it is not damaged twice.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity victim = result.getEntity();
        if (isFriendly(victim)) return;

        if (!(this.level() instanceof ServerLevel)) {
            this.discard();
            return;
        }

        if (this.explosionRadius > 0.0F) {
            if (victim instanceof LivingEntity living) {
                applyDirectHit(living);
            }
            explode(victim);
            this.discard();
            return;
        }

        if (victim instanceof LivingEntity living) {
            Entity owner = this.getOwner();
            // The attacker is null when the owner is missing or not a LivingEntity.
            LivingEntity attacker = owner instanceof LivingEntity livingOwner ? livingOwner : null;
            CombatRules.clearInvulnerabilityForNonManagedAttacker(living, attacker);
            // With no living attacker the damage is typed as an explosion caused by the projectile
            // itself.
            DamageSource source = attacker != null
                    ? this.damageSources().mobProjectile(this, attacker)
                    : this.damageSources().explosion(this, this);

            Vec3 impactPoint = resolveImpactPoint(living);
            // Example: a target 1.8 tall standing at y=64 has a cut-off of 64 + 1.44 = 65.44, so
            // an impact at y=65.5 counts as a headshot. Targets under 1.3 tall never take
            // headshots.
            boolean headshot = headshotMultiplier > 1.0F
                    && living.getBbHeight() >= 1.3
                    && impactPoint.y >= living.getY() + living.getBbHeight() * 0.8;
            float damage = headshot ? this.baseDamage * headshotMultiplier : this.baseDamage;
            // Penetration raises the raw value so that after hurt applies armour the result lands
            // near the intended damage.
            damage = applyArmorPenetration(living, damage, source);
            // 源头认定
            if (attacker != null) {
                attacker.setLastHurtMob(living);
                ThreatDispatcher.propagate(living, attacker);
            }
            // hurt returns false when the damage is refused, and knockback is applied only on a
            // real hit.
            boolean hit = living.hurt(source, damage);
            // 战马不受击退
            if (hit && !(living instanceof WarHorseEntity)) {
                Vec3 dir = this.getDeltaMovement();
                // Vanilla knockback pushes away from the given vector, so passing the negated
                // flight direction pushes the target along the bullet's path. The length check
                // skips nearly vertical shots that would divide by about zero.
                double horizontalDirLen = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
                if (horizontalDirLen > 0.001D) {
                    living.knockback(0.25D, -dir.x / horizontalDirLen, -dir.z / horizontalDirLen);
                }
            }
            if (headshot && this.level() instanceof ServerLevel hitServerLevel) {
                hitServerLevel.sendParticles(ParticleTypes.CRIT, impactPoint.x, impactPoint.y, impactPoint.z,
                        8, 0.12D, 0.12D, 0.12D, 0.25D);
                hitServerLevel.sendParticles(ParticleTypes.ENCHANTED_HIT, impactPoint.x, impactPoint.y, impactPoint.z,
                        4, 0.08D, 0.08D, 0.08D, 0.15D);
            }
            // Dividing by a random factor between 0.9 and 1.1 varies the pitch; headshots sound
            // louder and higher.
            this.playSound(ModSounds.BULLET_HIT.get(),
                    headshot ? 1.3F : 1.0F, (headshot ? 1.75F : 1.2F) / (this.random.nextFloat() * 0.2F + 0.9F));
            this.discard();
            return;
        }

        // A non-living entity, such as a boat, only stops the projectile.
        this.discard();
    }

    /**
     * Clips this tick's motion segment against the target box grown by 0.3 on each side to find
     * where the shot entered.
     */
    private Vec3 resolveImpactPoint(LivingEntity target) {
        Vec3 start = this.position();
        Vec3 velocity = this.getDeltaMovement();
        Vec3 end = start.add(velocity);
        AABB expandedTarget = target.getBoundingBox().inflate(0.3D);
        Optional<Vec3> clip = expandedTarget.clip(start, end);
        if (clip.isPresent()) {
            return clip.get();
        }

        // No clip: take the point on this tick's path closest to the target's centre
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        double lengthSquared = velocity.lengthSqr();
        double t = lengthSquared > 1.0E-6D
                ? targetCenter.subtract(start).dot(velocity) / lengthSquared
                : 0.0D;
        return start.add(velocity.scale(Mth.clamp(t, 0.0D, 1.0D)));
    }

    /**
     * Returns the raw damage unchanged when penetration is off, the target has no armour, or
     * armour absorbs everything. Otherwise it aims for a final damage between the armoured and
     * unarmoured values, weighted by armorPenetration.
     */
    private float applyArmorPenetration(LivingEntity target, float rawDamage, DamageSource source) {
        if (armorPenetration <= 0.0F) return rawDamage;
        float armor = target.getArmorValue();
        if (armor <= 0.0F) return rawDamage;
        float toughness = (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float afterArmor = net.minecraft.world.damagesource.CombatRules
                .getDamageAfterAbsorb(target, rawDamage, source, armor, toughness);
        if (afterArmor <= 0.0F || rawDamage <= 0.0F) return rawDamage;

        // Example: raw 10 reduced to 6 by armour with penetration 0.5 gives a desired damage of 8
        // after armour.
        float desiredDamage = afterArmor + (rawDamage - afterArmor) * armorPenetration;
        // Capping at raw damage means the search below starts from a bound of at least
        // desiredDamage.
        if (desiredDamage > rawDamage) return rawDamage;

        // Find the raw damage whose post-armor value equals desiredDamage: grow an upper bound, then bisect
        float low = desiredDamage;
        float high = rawDamage;
        for (int i = 0; i < 8; i++) {
            float highAfterArmor = net.minecraft.world.damagesource.CombatRules
                    .getDamageAfterAbsorb(target, high, source, armor, toughness);
            if (highAfterArmor >= desiredDamage) break;
            high *= 1.5F;
        }

        for (int i = 0; i < 24; i++) {
            float mid = (low + high) * 0.5F;
            float afterMid = net.minecraft.world.damagesource.CombatRules
                    .getDamageAfterAbsorb(target, mid, source, armor, toughness);
            if (afterMid < desiredDamage) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }

    /**
     * The explosive path gives a direct hit to the nearest non-friendly living entity, if any, and
     * excludes it from the blast; a null target excludes nothing. The bullet path only adds sound
     * and debris on the server. Both paths then run the vanilla block hit and discard.
     */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.explosionRadius > 0.0F) {
            Entity directTarget = findNearbyDirectTarget(result.getLocation());
            if (directTarget instanceof LivingEntity living) {
                applyDirectHit(living);
            }
            explode(directTarget);
        } else {
            if (this.level() instanceof ServerLevel) {
                this.playSound(ModSounds.BULLET_HIT.get(), 1.0F, 1.2F / (this.random.nextFloat() * 0.2F + 0.9F));
                if (this.level() instanceof ServerLevel blockServerLevel) {
                    BlockState state = this.level().getBlockState(result.getBlockPos());
                    // Air has no texture to show as block particles.
                    if (!state.isAir()) {
                        Vec3 pos = result.getLocation();
                        blockServerLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                pos.x, pos.y, pos.z, 12, 0.12D, 0.12D, 0.12D, 0.12D);
                    }
                }
            }
        }
        super.onHitBlock(result);
        this.discard();
    }

    /**
     * The direct hit uses base damage with no headshot bonus and no knockback, and only on the
     * server.
     */
    private void applyDirectHit(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        Entity owner = this.getOwner();
        LivingEntity attacker = owner instanceof LivingEntity livingOwner ? livingOwner : null;
        DamageSource source = attacker != null
                ? this.damageSources().mobProjectile(this, attacker)
                : this.damageSources().explosion(this, this);
        CombatRules.clearInvulnerabilityForNonManagedAttacker(target, attacker);
        if (attacker != null) {
            attacker.setLastHurtMob(target);
            ThreatDispatcher.propagate(target, attacker);
        }
        float damage = applyArmorPenetration(target, this.baseDamage, source);
        target.hurt(source, damage);
        this.playSound(ModSounds.BULLET_HIT.get(), 1.1F, 0.9F);
    }

    @Nullable
    private Entity findNearbyDirectTarget(Vec3 hitPoint) {
        AABB searchBox = new AABB(hitPoint, hitPoint).inflate(1.3D, 1.0D, 1.3D);
        Entity owner = this.getOwner();
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, searchBox)) {
            if (!living.isAlive() || living == owner || isFriendly(living)) continue;
            double distance = living.getBoundingBox().getCenter().distanceToSqr(hitPoint);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = living;
            }
        }
        return best;
    }

    /**
     * Lets subclasses detonate without excluding any entity.
     */
    protected void explode() {
        explode(null);
    }

    /**
     * Candidates come from a cube, and distanceTo then trims them to a sphere. Example: radius 4
     * and base 10 give a factor of 1 - 0.5*0.7 = 0.65 at distance 2, for 6.5 damage, and a factor
     * of 0.3, for 3 damage, at the edge. Damage can fall to zero or below only when baseDamage is
     * zero or negative.
     */
    protected void explode(@Nullable Entity exclude) {
        if (!(this.level() instanceof ServerLevel)) return;
        float radius = this.explosionRadius;
        Entity owner = this.getOwner();
        LivingEntity attacker = owner instanceof LivingEntity livingOwner ? livingOwner : null;
        DamageSource source = attacker != null
                ? this.damageSources().mobProjectile(this, attacker)
                : this.damageSources().explosion(this, this);

        AABB blast = new AABB(
                this.getX() - radius, this.getY() - radius, this.getZ() - radius,
                this.getX() + radius, this.getY() + radius, this.getZ() + radius);
        List<LivingEntity> list = this.level().getEntitiesOfClass(LivingEntity.class, blast,
                e -> e.isAlive() && e != owner && e != exclude && !isFriendly(e));

        for (LivingEntity living : list) {
            double dist = living.distanceTo(this);
            if (dist > radius) continue;
            double factor = Math.max(0.0, 1.0 - (dist / radius) * 0.7);
            float dmg = (float) (this.baseDamage * factor);
            if (dmg <= 0) continue;
            dmg = applyArmorPenetration(living, dmg, source);
            CombatRules.clearInvulnerabilityForNonManagedAttacker(living, attacker);
            if (attacker != null) {
                attacker.setLastHurtMob(living);
                ThreatDispatcher.propagate(living, attacker);
            }
            boolean hit = living.hurt(source, dmg);
            if (hit) {
                double dx = living.getX() - this.getX();
                double dz = living.getZ() - this.getZ();
                double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                // Strength falls from 1.0 at the centre to 0.2 at the edge; the negated offset
                // pushes targets away from the blast, and the floor of 0.001 avoids dividing by
                // zero for a target straight above.
                double strength = 0.8 * (1.0 - dist / radius) + 0.2;
                living.knockback(strength, -dx / len, -dz / len);
            }
        }

        ServerLevel sl = (ServerLevel) this.level();
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                this.getX(), this.getY(), this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        // Particle counts grow with radius but have minimums: radius 4 gives 8 explosion, 6 flame
        // and 4 smoke particles.
        sl.sendParticles(ParticleTypes.EXPLOSION,
                this.getX(), this.getY() + 0.2, this.getZ(),
                Math.max(3, (int) (radius * 2.0)), radius * 0.3, radius * 0.25, radius * 0.3, 0.15);
        sl.sendParticles(ParticleTypes.FLAME,
                this.getX(), this.getY() + 0.2, this.getZ(),
                Math.max(3, (int) (radius * 1.5)), radius * 0.25, radius * 0.2, radius * 0.25, 0.05);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX(), this.getY() + 0.4, this.getZ(),
                Math.max(2, (int) (radius * 1.2)), radius * 0.35, radius * 0.3, radius * 0.35, 0.02);
        // A null player means every nearby player hears the blast.
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ROCKET_EXPLODE.get(),
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    @Override
    public void tick() {
        // The position before super.tick moves the entity gives this tick's path for the range
        // total and the client sound hook.
        double prevX = this.getX();
        double prevY = this.getY();
        double prevZ = this.getZ();

        super.tick();

        if (this.level().isClientSide && !this.isRemoved()) {
            playClientFlightSound(new Vec3(prevX, prevY, prevZ), new Vec3(this.getX(), this.getY(), this.getZ()));
        }

        // Runs on both sides. Example: at 3 blocks per tick with maxRange 30, the total reaches 33
        // on the eleventh tick and the projectile is removed.
        if (maxRange > 0.0D && !this.isRemoved()) {
            traveled += Math.sqrt((this.getX() - prevX) * (this.getX() - prevX)
                    + (this.getY() - prevY) * (this.getY() - prevY)
                    + (this.getZ() - prevZ) * (this.getZ() - prevZ));
            if (traveled > maxRange) {
                this.discard();
                return;
            }
        }

        if (this.level().isClientSide) return;
        // Only the server applies the lifetime limit; the removal then reaches clients.
        if (this.tickCount > maxLifeTicks) {
            this.discard();
            return;
        }

        if (trailEnabled && this.level() instanceof ServerLevel sl) {
            spawnTrailParticles(sl);
        }
        SoundEvent flightSound = getFlightSound();
        // The interval is floored at 1 to avoid a modulo by zero; the default plays the sound
        // every 4 ticks.
        if (flightSoundEnabled && flightSound != null && this.tickCount % Math.max(1, getFlightSoundInterval()) == 0) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    flightSound, SoundSource.PLAYERS, getFlightSoundVolume(), getFlightSoundPitch());
        }
    }

    /**
     * Called each server tick while trailEnabled is true.
     */
    protected abstract void spawnTrailParticles(ServerLevel sl);

    @Nullable
    protected SoundEvent getFlightSound() { return null; }
    protected int getFlightSoundInterval() { return 4; }
    protected float getFlightSoundVolume() { return 0.3F; }
    protected float getFlightSoundPitch() { return 1.0F; }

    /**
     * Server-side flag; clients read its synced copy.
     */
    private boolean flightSoundEnabled = true;

    /**
     * Only the server writes the synced value; a call on a client changes the local field alone.
     */
    public void setFlightSoundEnabled(boolean flightSoundEnabled) {
        this.flightSoundEnabled = flightSoundEnabled;
        if (!this.level().isClientSide) {
            this.entityData.set(DATA_FLIGHT_SOUND_ENABLED, flightSoundEnabled);
        }
    }

    protected final boolean isFlightSoundEnabled() {
        return this.level().isClientSide ? this.entityData.get(DATA_FLIGHT_SOUND_ENABLED) : flightSoundEnabled;
    }

    /**
     * Squared ratio of current speed to initial speed. Example: an initial speed of 4 and a
     * current speed of 2 give 0.25. It returns 1 when the speed is unknown and is capped at 1 if
     * the projectile speeds up.
     */
    protected final float flightEnergyFraction() {
        float initialSpeed = this.entityData.get(DATA_INITIAL_SPEED);
        double currentSpeed = this.getDeltaMovement().length();
        if (initialSpeed <= 0.0F) return 1.0F;
        double speedRatio = currentSpeed / (double) initialSpeed;
        return Mth.clamp((float) (speedRatio * speedRatio), 0.0F, 1.0F);
    }

    /**
     * Client hook, empty by default, called each client tick with the positions before and after
     * moving.
     */
    protected void playClientFlightSound(Vec3 previousPos, Vec3 currentPos) {
    }

    /**
     * Server-only flag that is not synced.
     */
    private boolean trailEnabled = true;

    public void setTrailEnabled(boolean trailEnabled) {
        this.trailEnabled = trailEnabled;
    }

    private boolean isFriendly(Entity target) {
        return ArmyProjectileUtil.isFriendly(syncedCommander(), syncedFaction(), target);
    }

    /**
     * Synced values come first because they are the only source on a client; the plain field is
     * the fallback when nothing has been synced, such as after loading from NBT.
     */
    @Nullable
    private UUID syncedCommander() {
        Optional<UUID> synced = this.entityData.get(DATA_SHOOTER_COMMANDER);
        return synced.isPresent() ? synced.get() : shooterCommanderUuid;
    }

    @Nullable
    private ResourceLocation syncedFaction() {
        String synced = this.entityData.get(DATA_SHOOTER_FACTION);
        if (synced != null && !synced.isEmpty()) {
            // A string that fails to parse falls back to the stored field.
            ResourceLocation parsed = ResourceLocation.tryParse(synced);
            return parsed != null ? parsed : shooterFaction;
        }
        return shooterFaction;
    }

    /**
     * The shooter and gravity keys are left out when their value is null or NaN.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (shooterCommanderUuid != null) tag.putUUID("ShooterCommander", shooterCommanderUuid);
        if (shooterFaction != null) tag.putString("ShooterFaction", shooterFaction.toString());
        tag.putFloat("BaseDamage", baseDamage);
        tag.putFloat("HeadshotMultiplier", headshotMultiplier);
        tag.putFloat("ArmorPenetration", armorPenetration);
        tag.putFloat("ExplosionRadius", explosionRadius);
        tag.putInt("MaxLifeTicks", maxLifeTicks);
        if (!Double.isNaN(gravityOverride)) tag.putDouble("Gravity", gravityOverride);
    }

    /**
     * Missing keys keep their current values; synced data is not rewritten here, so identity
     * checks after a load rely on the field fallbacks.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("ShooterCommander")) shooterCommanderUuid = tag.getUUID("ShooterCommander");
        if (tag.contains("ShooterFaction")) shooterFaction = ResourceLocation.tryParse(tag.getString("ShooterFaction"));
        if (tag.contains("BaseDamage")) baseDamage = tag.getFloat("BaseDamage");
        if (tag.contains("HeadshotMultiplier")) headshotMultiplier = tag.getFloat("HeadshotMultiplier");
        if (tag.contains("ArmorPenetration")) armorPenetration = tag.getFloat("ArmorPenetration");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getFloat("ExplosionRadius");
        if (tag.contains("MaxLifeTicks")) maxLifeTicks = tag.getInt("MaxLifeTicks");
        if (tag.contains("Gravity")) gravityOverride = tag.getDouble("Gravity");
    }
}
