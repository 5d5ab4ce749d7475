/*
 * Makes a lance-wielding rider on a charging or passing-through war horse hit living entities in
 * front of it. tick returns 0 unless every precondition holds. It then takes entities from a box
 * around the rider and filters them by horizontal radius, height difference, a forward cone around
 * the horse's yaw, a block line-of-sight check and a per-target cooldown, then damages and knocks
 * back each one that remains. The caller owns hitCooldown and the age counter: each entry holds
 * the age at which that entity can be hit again.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.item.LanceItem;

import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 长矛冲锋穿刺：骑着冲锋中的战马并手持长矛时，前方扇形半径内的可攻击目标被长矛刺中，
 * 伤害 = 攻击力 + 冲锋速度×8。
 */
public final class LancePierce {

    private LancePierce() {
    }

    /** 命中半径（方块） */
    public static final double RADIUS = 2.8;
    /**
     * The cosine of 35°, about 0.819. A target's horizontal direction must have at least this dot
     * product with forward.
     */
    private static final double HALF_COS = Math.cos(Math.toRadians(35.0)); // 70° 正面扇
    private static final int PER_TARGET_CD = 10;
    private static final double MAX_PIERCE_Y_DIFF = 2.0;

    /**
     * 冲锋态拿长矛则扫描穿刺，否则不做任何事。
     *
     * @param rider        骑乘者
     * @param chargeSpeed  冲锋速度，决定伤害加成
     * @param age          用于冷却比对的 tick 计数
     * @param hitCooldown  逐目标冷却表
     * @param canAttack    可攻击判定（返回 true=可打）
     * @return 本次命中数
     */
    public static int tick(LivingEntity rider, @Nullable LivingEntity target,
                           double chargeSpeed, int age,
                           Map<UUID, Integer> hitCooldown, Predicate<LivingEntity> canAttack) {
        if (!rider.isPassenger()) return 0;
        if (!(rider.getMainHandItem().getItem() instanceof LanceItem)) return 0;
        // The target only gates the call; the scan hits any entity that passes canAttack, not just
        // this target.
        if (target == null || !target.isAlive()) return 0;
        if (rider.getVehicle() instanceof WarHorseEntity horse) {
            if (!horse.isCharging() && !horse.isPassingThrough()) return 0;
        } else {
            return 0;
        }

        int hits = 0;
        boolean attempted = false;
        Vec3 forward = Vec3.directionFromRotation(0.0F, horse.getYRot());
        // The box reaches 4.3 blocks, wider than RADIUS, and the exact horizontal radius is
        // checked per entity below.
        for (var mob : rider.level().getEntitiesOfClass(LivingEntity.class,
                rider.getBoundingBox().inflate(4.3),
                e -> e.isAlive() && e != rider && canAttack.test(e))) {
            Vec3 to = mob.position().subtract(rider.position());
            double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            if (horiz > RADIUS) continue;
            if (Math.abs(mob.getY() - rider.getY()) > MAX_PIERCE_Y_DIFF) continue;
            // Within 0.5 blocks the direction is unstable, so the cone check is skipped and close
            // entities are always eligible.
            if (horiz > 0.5) {
                Vec3 dir = new Vec3(to.x, 0, to.z).normalize();
                if (dir.dot(forward) < HALF_COS) continue;
            }
            // 墙后的目标不穿
            Vec3 fromCenter = rider.position().add(0, rider.getBbHeight() * 0.5, 0);
            Vec3 toCenter = mob.position().add(0, mob.getBbHeight() * 0.5, 0);
            if (rider.level().clip(new ClipContext(fromCenter, toCenter,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, rider))
                    .getType() != HitResult.Type.MISS) continue;
            // For example, a hit at age 200 stores 210, and the entity is skipped until age
            // reaches 210.
            int cd = hitCooldown.getOrDefault(mob.getUUID(), 0);
            if (age < cd) continue;
            // The cooldown is stored before hurt, so an attempt that deals no damage still starts
            // the cooldown.
            hitCooldown.put(mob.getUUID(), age + PER_TARGET_CD);

            // The shield-guard lock is set only once per call, on the first entity that passes all
            // filters.
            if (!attempted) {
                if (rider instanceof ShieldGuardUser g) {
                    g.setShieldGuardAttackLockTicks(PER_TARGET_CD);
                }
                attempted = true;
            }

            // For example, an attack damage of 6 and a chargeSpeed of 0.5 give 6 + 4 = 10.
            float dmg = (float) (rider.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    + chargeSpeed * 8.0);
            CombatRules.clearInvulnerabilityForNonManagedAttacker(mob, rider);
            if (mob.hurt(rider.damageSources().mobAttack(rider), dmg)) {
                hits++;
                double len = Math.max(0.001, horiz);
                // Uses the negated rider-to-mob vector, which pushes the mob away from the rider.
                mob.knockback(0.8, -to.x / len, -to.z / len);
            }
        }
        // Every 100 ticks, drops entries whose cooldown expired more than 100 ticks ago, so the
        // map does not grow without limit.
        if (age % 100 == 0) hitCooldown.entrySet().removeIf(e -> e.getValue() < age - 100);
        return hits;
    }
}
