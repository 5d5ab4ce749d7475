/*
 * Implements a small gun bullet with light gravity, a one-time client-side flyby sound, and a
 * server-side dark-grey trail. playClientFlightSound projects a nearby local player's eye onto the
 * tick's flight segment, plays the sound at that closest point with volume falling off over 6
 * blocks, and then sets flyByPlayed. spawnTrailParticles works on the server from tickCount and
 * the current velocity.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.ModSounds;
import com.sytedor.monster_conquest.Monster_conquest;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 小槍彈。
 *
 * <p>飛行音為 flyby：當非發射者的本機玩家距離飛行線段 6 格內時，以線段上的「最近點」為發聲點播放一次。
 *
 * <p><b>視覺拖影</b>
 * 每 3 ticks 沿飛行方向產出三點深灰色粒子；
 * 每 9 ticks 在尾端附加一次煙。
 */
public class ArmyBullet extends ArmyGunProjectile {
	/** flyby 觸發範圍（格） */
	private static final double FLYBY_RANGE = 6.0D;

	/** 每發小彈僅播一次飛行音，避免多 tick 重複觸發 */
	private boolean flyByPlayed;

	public ArmyBullet(EntityType<? extends ArmyGunProjectile> type, Level level) {
		super(type, level);
	}

	public ArmyBullet(EntityType<? extends ArmyGunProjectile> type, LivingEntity owner, Level level) {
		super(type, owner, level);
	}

	/**
	 * Gravity pulled each tick, so the bullet drops slowly.
	 */
	@Override protected double defaultGravity() { return 0.008D; }

	// ── 飛行音效（flyby） ──────────────────────────────────────────────────────

	@Override
	protected void playClientFlightSound(Vec3 start, Vec3 end) {
		if (flyByPlayed || !isFlightSoundEnabled()) return;

		Vec3 dir = end.subtract(start);
		double segmentLenSq = dir.lengthSqr();
		// Rejects a near-zero segment, which would make the projection below divide by almost
		// zero.
		if (segmentLenSq < 1.0E-6D) return;

		AABB nearby = new AABB(start, end).inflate(FLYBY_RANGE);
		Player nearest = null;
		// Takes the first matching local player in the box, not the closest, and excludes the
		// shooter.
		for (Player p : level().getEntitiesOfClass(Player.class, nearby,
				p -> p.isLocalPlayer() && p != getOwner())) {
			nearest = p;
			break;
		}
		if (nearest == null) return;

		// 聽者位置投影到飛行線段上的最近點
		Vec3 listenerPos = nearest.getEyePosition();
		// Start (0,0,0), end (4,0,0) and listener (1,3,0) give t = 4/16 = 0.25, pass point (1,0,0)
		// and dist 3.
		double t = listenerPos.subtract(start).dot(dir) / segmentLenSq;
		t = Math.max(0.0D, Math.min(1.0D, t));
		Vec3 passPoint = start.add(dir.scale(t));
		double dist = Math.sqrt(passPoint.distanceToSqr(listenerPos));
		if (dist > FLYBY_RANGE) return;

		// 越近越響
		float proximity = (float) (1.0D - dist / FLYBY_RANGE);
		// With dist 3, proximity is 0.5; at full energy the volume is (0.10 + 0.17) * 1.0 = 0.27,
		// and energy is floored at 0.25.
		float energy = Math.max(0.25F, flightEnergyFraction());
		float vol = (0.10F + proximity * 0.34F) * (0.65F + 0.35F * energy);
		float pitch = 1.03F + random.nextFloat() * 0.03F;
		level().playLocalSound(
				passPoint.x, passPoint.y, passPoint.z,
				ModSounds.BULLET_FLYBY.get(), SoundSource.PLAYERS,
				vol, pitch, false);
		// Set only once a sound has actually played, so later ticks keep trying until a listener
		// comes within range.
		flyByPlayed = true;
	}

	@Override protected Item getDefaultItem() { return Monster_conquest.BULLET_PROJECTILE.get(); }

	// ── 視覺拖影 ──────────────────────────────────────────────────────────────

	@Override
	protected void spawnTrailParticles(ServerLevel level) {
		if (tickCount % 3 != 0) return;
		Vec3 v = getDeltaMovement();
		double len = v.length();
		// A nearly stopped bullet has no usable direction to normalise.
		if (len < 0.001D) return;
		double dx = v.x / len, dy = v.y / len, dz = v.z / len;

		// 深灰色粒子：沿飛行方向排成一列
		for (int i = -1; i <= 1; i++) {
			double t = i * 0.8D;
			level.sendParticles(new DustParticleOptions(new Vector3f(0.1F, 0.1F, 0.13F), 0.8F),
					getX() + dx * t, getY() + dy * t, getZ() + dz * t, 1, 0, 0, 0, 0);
		}
		// 煙：位於尾端，每 9 ticks 一次
		if (tickCount % 9 == 0) {
			level.sendParticles(ParticleTypes.SMOKE,
					getX() - dx * 0.5D, getY() - dy * 0.5D, getZ() - dz * 0.5D,
					1, 0, 0, 0, 0);
		}
	}
}
