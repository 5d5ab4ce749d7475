/*
 * An arrow for army units and players that remembers which commander and faction fired it and
 * never strikes, or is turned aside by, an entity those count as friendly. The shooter identity
 * lives both in fields and in synced entity data, so friendliness checks give the same answer on
 * client and server. On the server, a hit on a living target runs the arrow's own damage path,
 * then freezes the target and its mount and riders, and removes the arrow. Once the arrow is stuck
 * in the ground, tick removes it after a configured number of ticks. Shooter identity and freeze
 * ticks are written to and read from save data.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.item.WarmClothesItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 軍隊用箭：不命中友軍。
 * {@link #inGround} 後超過 {@link CombatConfig#arrowLingerTicks} tick 即 {@link #discard()}。
 */
public class ArmyArrow extends Arrow {
	/**
	 * Holds the tickCount at which the arrow was first seen in the ground; it is cleared while the
	 * arrow is airborne, so landing again restarts the linger timer.
	 */
	private static final String KEY_LANDED_AT_TICK = "MC_LandedAtTick";
	/**
	 * The faction is synced as a string, where an empty string means no faction; syncedFaction
	 * parses it back.
	 */
	private static final EntityDataAccessor<String> DATA_SHOOTER_FACTION =
			SynchedEntityData.defineId(ArmyArrow.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Optional<UUID>> DATA_SHOOTER_COMMANDER =
			SynchedEntityData.defineId(ArmyArrow.class, EntityDataSerializers.OPTIONAL_UUID);
	/**
	 * Ticks of freezing this arrow adds on a hit; setFreezeTicks keeps it at zero or more.
	 */
	private static final EntityDataAccessor<Integer> DATA_FREEZE_TICKS =
			SynchedEntityData.defineId(ArmyArrow.class, EntityDataSerializers.INT);
	/** 單體凍結上限 */
	private static final int MAX_TOTAL_FREEZE_TICKS = 800;

	/**
	 * These fields are the fallback when the synced values are empty, and they are what gets
	 * saved.
	 */
	@Nullable private UUID shooterCommanderUuid;
	@Nullable private ResourceLocation shooterFaction;
	@Nullable private ItemStack weapon;

	/**
	 * Used when the entity is created from its type; the shooter fields stay null until
	 * readAdditionalSaveData fills them.
	 */
	public ArmyArrow(EntityType<? extends Arrow> type, Level level) {
		super(type, level);
	}

	/**
	 * The arrow starts 0.1 below the owner's eye height and keeps its own copies of the pickup
	 * stack and weapon.
	 */
	public ArmyArrow(Level level, LivingEntity owner, ItemStack pickupStack, @Nullable ItemStack weapon) {
		super(ModEntities.ARMY_ARROW.get(), level);
		setPickupItemStack(pickupStack.copy());
		setCustomName(pickupStack.get(DataComponents.CUSTOM_NAME));
		setPos(owner.getX(), owner.getEyeY() - 0.1F, owner.getZ());
		setOwner(owner);
		captureShooter(owner);
		this.weapon = weapon == null ? null : weapon.copy();
	}

	@Override
	@Nullable
	public ItemStack getWeaponItem() {
		return weapon;
	}

	/**
	 * A soldier gives its commander's UUID, which may be absent, while a commander or player gives
	 * its own UUID; any other owner leaves both values null, which syncs as empty.
	 */
	private void captureShooter(LivingEntity owner) {
		if (owner instanceof AbstractArmySoldier soldier) {
			shooterCommanderUuid = soldier.getCommanderUuid().orElse(null);
			shooterFaction = soldier.getFactionId();
		} else if (owner instanceof AbstractArmyCommander commander) {
			shooterCommanderUuid = commander.getUUID();
			shooterFaction = commander.getFactionId();
		} else if (owner instanceof Player player) {
			shooterCommanderUuid = player.getUUID();
			shooterFaction = FactionIds.player(player.getUUID());
		}
		entityData.set(DATA_SHOOTER_COMMANDER, Optional.ofNullable(shooterCommanderUuid));
		entityData.set(DATA_SHOOTER_FACTION, shooterFaction == null ? "" : shooterFaction.toString());
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_SHOOTER_COMMANDER, Optional.empty());
		builder.define(DATA_SHOOTER_FACTION, "");
		builder.define(DATA_FREEZE_TICKS, 0);
	}

	/**
	 * Negative input becomes 0, for example -5 gives 0, which applyFreeze treats as no freeze.
	 */
	public void setFreezeTicks(int ticks) {
		this.entityData.set(DATA_FREEZE_TICKS, Math.max(0, ticks));
	}

	public int getFreezeTicks() {
		return this.entityData.get(DATA_FREEZE_TICKS);
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		if (isFriendly(target)) {
			return false;
		}
		return super.canHitEntity(target);
	}

	/**
	 * 自行搜尋命中實體：以放大 0.3 的碰撞箱與移動線段求交，取最近者，僅命中敵對、忽略友軍。
	 */
	@Nullable
	protected EntityHitResult findHitEntity(Vec3 startVec, Vec3 endVec) {
		Vec3 move = endVec.subtract(startVec);
		// The search box covers the whole path of this tick plus one block of margin, so fast
		// arrows still see targets between start and end.
		AABB search = this.getBoundingBox().expandTowards(move).inflate(1.0D);
		List<Entity> candidates = this.level().getEntities(
				this,
				search,
				candidate -> candidate != null
						&& !candidate.isSpectator()
						&& candidate.isPickable()
						&& candidate.canBeHitByProjectile()
						&& !isFriendly(candidate));
		double bestDistSq = Double.MAX_VALUE;
		Entity bestEntity = null;
		Vec3 bestHit = null;
		for (Entity entity : candidates) {
			AABB box = entity.getBoundingBox().inflate(0.3D);
			Optional<Vec3> clipped = box.clip(startVec, endVec);
			if (clipped.isEmpty()) {
				continue;
			}
			Vec3 hit = clipped.get();
			double distSq = startVec.distanceToSqr(hit);
			// The nearest entry point wins: hits at 1 and 2 blocks along the path give squared
			// distances 1 and 4, so the first entity is chosen.
			if (distSq < bestDistSq) {
				bestDistSq = distSq;
				bestEntity = entity;
				bestHit = hit;
			}
		}
		if (bestEntity == null) {
			return null;
		}
		return new EntityHitResult(bestEntity, bestHit);
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		Entity victim = result.getEntity();
		if (isFriendly(victim)) {
			return;
		}
		if (!(this.level() instanceof ServerLevel)) {
			this.discard();
			return;
		}
		if (victim instanceof LivingEntity living) {
			selfHandleHit(living);
			this.discard();
			return;
		}
		this.discard();
	}

	/**
	 * 自行處理命中傷害與後續效果，不呼叫 {@code super.onHitEntity}。
	 */
	private void selfHandleHit(LivingEntity living) {
		Entity owner = getOwner();
		CombatRules.clearInvulnerabilityForNonManagedAttacker(living, owner);
		double base = this.getBaseDamage();
		DamageSource src = this.damageSources().arrow(this, owner != null ? owner : this);
		if (this.getWeaponItem() != null && this.level() instanceof ServerLevel serverLevel) {
			base = EnchantmentHelper.modifyDamage(serverLevel, this.getWeaponItem(), living, src, (float) base);
		}
		float speed = (float) this.getDeltaMovement().length();
		int dmg = Mth.ceil(Mth.clamp(speed * base, 0.0D, 2.147483647E9D));
		if (this.isCritArrow()) {
			long bonus = this.random.nextInt(dmg / 2 + 2);
			dmg = (int) Math.min(bonus + dmg, 2147483647L);
		}
		if (owner instanceof LivingEntity livingOwner) {
			livingOwner.setLastHurtMob(living);
		}
		boolean isEnderman = living.getType() == EntityType.ENDERMAN;
		int prevFireTicks = living.getRemainingFireTicks();
		// Fire is set before hurt so the hit counts as burning; endermen are neither ignited nor
		// given a stuck-arrow count.
		if (this.isOnFire() && !isEnderman) {
			living.igniteForSeconds(5.0F);
		}
		if (living.hurt(src, dmg)) {
			if (!this.level().isClientSide && !isEnderman) {
				living.setArrowCount(living.getArrowCount() + 1);
			}
			this.doKnockback(living, src);
			if (this.level() instanceof ServerLevel serverLevel) {
				EnchantmentHelper.doPostAttackEffectsWithItemSource(serverLevel, living, src, this.getWeaponItem());
			}
			this.doPostHurtEffects(living);
			this.playSound(this.getHitGroundSoundEvent(), 1.0F, 1.2F / (this.random.nextFloat() * 0.2F + 0.9F));
		} else {
			// If hurt was refused, the fire ticks are put back to their earlier value so a blocked
			// hit does not leave the target burning.
			living.setRemainingFireTicks(prevFireTicks);
		}
		// Freezing is applied whether or not hurt succeeded.
		applyFreeze(living);
	}

	/**
	 * 凍結命中目標，並連帶凍結其載具與直接乘客。
	 */
	private void applyFreeze(LivingEntity hit) {
		// Only the target, its living vehicle and its direct living passengers are frozen; riders
		// of those entities are not.
		int freeze = getFreezeTicks();
		if (freeze <= 0) {
			return;
		}
		applyFreezeTo(hit, freeze);
		Entity vehicle = hit.getVehicle();
		if (vehicle instanceof LivingEntity v && v != hit) {
			applyFreezeTo(v, freeze);
		}
		for (Entity p : hit.getPassengers()) {
			if (p instanceof LivingEntity pl) {
				applyFreezeTo(pl, freeze);
			}
		}
	}

	private void applyFreezeTo(LivingEntity target, int freeze) {
		if (WarmClothesItem.isFrostImmune(target)) {
			return;
		}
		// Frozen ticks add up to at most 800, so 700 plus 300 gives 800.
		int total = Math.min(target.getTicksFrozen() + freeze, MAX_TOTAL_FREEZE_TICKS);
		target.setTicksFrozen(total);
	}

	@Override
	protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hitResult) {
		// A friendly entity returns NONE without calling super, so it neither turns the arrow
		// aside nor goes through super's hit handling.
		if (hitResult.getType() == HitResult.Type.ENTITY) {
			Entity entity = ((EntityHitResult)hitResult).getEntity();
			if (this.isFriendly(entity)) {
				return ProjectileDeflection.NONE;
			}
		}
		return super.hitTargetOrDeflectSelf(hitResult);
	}

	@Override
	public boolean deflect(ProjectileDeflection deflection, @Nullable Entity deflector, @Nullable Entity owner, boolean fromAttack) {
		// A friendly deflector leaves the arrow on its course.
		if (deflector != null && this.isFriendly(deflector)) {
			return false;
		}
		return super.deflect(deflection, deflector, owner, fromAttack);
	}

	@Override
	public void tick() {
		// The timer runs on the server only. The first tick in the ground only records the tick;
		// with landing at 100 and a linger of 200, the arrow is discarded at tick 301, the first
		// tick where the difference is over 200.
		super.tick();
		if (this.level().isClientSide) {
			return;
		}
		CompoundTag tag = this.getPersistentData();
		if (this.inGround) {
			if (!tag.contains(KEY_LANDED_AT_TICK)) {
				tag.putInt(KEY_LANDED_AT_TICK, this.tickCount);
				return;
			}
			int landedAt = tag.getInt(KEY_LANDED_AT_TICK);
			if (this.tickCount - landedAt > CombatConfig.arrowLingerTicks) {
				this.discard();
			}
		} else {
			tag.remove(KEY_LANDED_AT_TICK);
		}
	}

	/**
	 * Uses the synced values so the client, whose shooter fields are null, agrees with the server.
	 */
	private boolean isFriendly(Entity target) {
		return ArmyProjectileUtil.isFriendly(syncedCommander(), syncedFaction(), target);
	}

	@Nullable
	private UUID syncedCommander() {
		// An empty synced UUID falls back to the field.
		Optional<UUID> synced = this.entityData.get(DATA_SHOOTER_COMMANDER);
		return synced.isPresent() ? synced.get() : shooterCommanderUuid;
	}

	@Nullable
	private ResourceLocation syncedFaction() {
		// An empty or unparsable synced string falls back to the field.
		String id = this.entityData.get(DATA_SHOOTER_FACTION);
		if (id != null && !id.isEmpty()) {
			ResourceLocation parsed = ResourceLocation.tryParse(id);
			if (parsed != null) {
				return parsed;
			}
		}
		return shooterFaction;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// The commander and faction keys are written only when they are set, but freeze ticks are
		// always written.
		super.addAdditionalSaveData(tag);
		if (shooterCommanderUuid != null) {
			tag.putUUID("ShooterCommander", shooterCommanderUuid);
		}
		if (shooterFaction != null) {
			tag.putString("ShooterFaction", shooterFaction.toString());
		}
		tag.putInt("MC_FreezeTicks", getFreezeTicks());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		// A missing key leaves its field as it was, and a faction string that cannot be parsed
		// becomes null.
		super.readAdditionalSaveData(tag);
		if (tag.hasUUID("ShooterCommander")) {
			shooterCommanderUuid = tag.getUUID("ShooterCommander");
		}
		if (tag.contains("ShooterFaction")) {
			shooterFaction = ResourceLocation.tryParse(tag.getString("ShooterFaction"));
		}
		setFreezeTicks(tag.getInt("MC_FreezeTicks"));
	}
}
