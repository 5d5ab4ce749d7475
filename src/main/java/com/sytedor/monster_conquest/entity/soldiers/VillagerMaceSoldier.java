/*
 * Defines a melee infantry soldier whose stats come from per-tier tables and whose hits add an
 * area smash around the struck target. Given the victim, applyMeleeEffects picks one impact
 * position for particles and sound and applies armor break to the victim. It then scans nearby
 * living entities and keeps only those it can attack, that lie within a true sphere and that have
 * no block between them and the victim. Those take falloff damage, threat, armor break and an
 * outward push. The weapon is always a mace; Breach is added from the second tier on, and
 * armor-break strength and duration both grow with the tier ordinal.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Villager 重锤兵——近战重锤 + 命中 AoE。
 *
 * <p>AoE 行为：
 * <ul>
 *   <li>半径 3.5 格、击飞系数 0.7</li>
 *   <li>线性衰减 dmg = base × (1 - 0.6 × dist/R)（中心 100% → 边缘 40%）</li>
 *   <li>击飞方向：背离中心的水平方向 × 力度，叠加向上 0.7（通过 push）</li>
 * </ul>
 */
public class VillagerMaceSoldier extends AbstractArmySoldier {

    /**
     * Serves as the box inflation, the spherical cutoff, the falloff denominator and the knockback
     * base (r - d), so at exactly this distance knockback drops to zero.
     */
    private static final double SMASH_RADIUS = 3.5;
    /**
     * Used twice: it scales horizontal knockback and is also the fixed upward push, whatever the
     * distance.
     */
    private static final double SMASH_KNOCKBACK_POWER = 0.7;
    /**
     * Passed as the data argument of the smash level event.
     */
    private static final int SMASH_PARTICLES = 750;
    /**
     * Returned as the melee attack interval in ticks.
     */
    private static final int MACE_ATTACK_INTERVAL = 20;

    /** 破甲基础时长（tick） */
    private static final int ARMOR_BREAK_BASE_DURATION = 200;
    /** 每 tier 加时（tick）：TIER_4 时长 = 200 + 4×60 = 440 tick (22s) */
    private static final int ARMOR_BREAK_DURATION_PER_TIER = 60;

    public VillagerMaceSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.MELEE_INFANTRY; }
    @Override public int getRenderIndex() { return 15; }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 24.0;
            case TIER_1 -> 34.0;
            case TIER_2 -> 44.0;
            case TIER_3 -> 56.0;
            case TIER_4 -> 72.0;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 1.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 3.0;
            case TIER_3 -> 4.0;
            case TIER_4 -> 5.0;
        };
    }

    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 13.0;
            case TIER_1 -> 16.0;
            case TIER_2 -> 19.0;
            case TIER_3 -> 22.0;
            case TIER_4 -> 26.0;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the soldier's current tier rather than taking a tier parameter like the other
        // tables.
        return switch (getTier()) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 4.0;
            case TIER_3 -> 6.0;
            case TIER_4 -> 8.0;
        };
    }

    @Override
    public double getCavalryHorseSpeed() { return 0.45; }

    @Override
    public double getMovementSpeed() { return 0.30; }

    @Override
    public double getCavalryChargeSpeed() { return 0.52; }

    @Override
    public int getXpReward() {
        return 8;
    }

    @Override
    public Item getMeleeWeaponForTier(EquipmentTier tier) {
        // Ignores the tier, so every tier wields a mace; tier only affects the Breach level in
        // buildMeleeWeapon.
        return Items.MACE;
    }

    @Override
    public boolean allowsCustomWeapons() {
        return false;
    }

    @Override
    public boolean usesLanceInCavalry() {
        return false;
    }

    @Override
    public int getMeleeAttackIntervalTicks() {
        return MACE_ATTACK_INTERVAL;
    }

    @Override
    protected ItemStack buildMeleeWeapon(ItemStack base, EquipmentTier tier,
                                            HolderLookup.RegistryLookup<Enchantment> enchants,
                                            RandomSource rand) {
        // TIER_1~TIER_4 附 Breach，等级 = tier（上限 4）
        int lvl = tier.ordinal();
        // Ordinal 0 skips the enchantment, and Math.min keeps the Breach level at or below 4 even
        // if more tiers follow.
        if (lvl > 0) {
            base.enchant(enchants.getOrThrow(Enchantments.BREACH), Math.min(lvl, 4));
        }
        // The passed-in stack is enchanted in place and returned as-is.
        return base;
    }

    /**
     * mace 进攻附带 AoE 击飞——半径 3.5 格 / 系数 0.7 / 中心 100% → 边缘 40% 线性衰减。
     *
     * <p>命中位置判断：
     * <ul>
     *   <li>victim（或坐骑）着地 → 地面重击音效</li>
     *   <li>victim 空中 → 空中重击音效</li>
     * </ul>
     * 两种情况都播放 levelEvent 2013 粒子。
     */
    @Override
    protected void applyMeleeEffects(LivingEntity victim) {
        // All smash effects run server-side only; on the client the method does nothing.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (victim == null) return;

        // 判断着地语义的单一来源——粒子 / 音效共用一个 impact 坐标
        Entity mount = victim.getVehicle();
        // Counts as grounded when either the victim or its vehicle stands on the ground.
        boolean onGround = victim.onGround() || (mount != null && mount.onGround());
        // Uses the mount's block only when the rider is airborne but the mount is grounded. For a
        // rider on a grounded horse, the impact is the block under the horse; in every other case
        // it is the victim's own block.
        BlockPos impact = (onGround && mount != null && !victim.onGround()) ? mount.getOnPos() : victim.getOnPos();

        // Fires the same level event in both the grounded and airborne cases.
        serverLevel.levelEvent(2013, impact, SMASH_PARTICLES);

        // 音效：着地重击 / 空中重击二选一
        if (onGround) {
            // Adds 0.5 to each coordinate to centre the ground sound in the impact block.
            serverLevel.playSound(null, impact.getX() + 0.5, impact.getY() + 0.5, impact.getZ() + 0.5,
                SoundEvents.MACE_SMASH_GROUND, getSoundSource(), 1f, 1f);
        } else {
            serverLevel.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.MACE_SMASH_AIR, getSoundSource(), 1f, 1f);
        }

        // The direct victim gets armor break here. The loop's predicate excludes it, so it takes
        // no extra AoE damage or push.
        applyArmorBreak(victim);

        // AoE 范围伤害 + 击飞 + 透墙过滤
        float baseDmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Distances are measured from the victim's feet position to each entity's feet position.
        Vec3 center = victim.position();
        double r = SMASH_RADIUS;
        double rSq = r * r;

        // Inflating by r on every side gives a cube that contains the whole sphere; the exact cut
        // happens below.
        AABB box = victim.getBoundingBox().inflate(r);
        for (LivingEntity e : serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                t -> t.isAlive() && t != this && t != victim)) {
            // Entities this soldier cannot attack get neither damage nor knockback.
            if (!canAttack(e)) continue;

            // 球形而非立方：精确距离过滤裁掉 box 四角的假命中
            double dSq = center.distanceToSqr(e.position());
            // Equal to the radius still counts as a hit: an entity 3.5 blocks away gives dSq
            // 12.25, which is not greater than rSq.
            if (dSq > rSq) continue;

            // 透墙过滤：center → e 中点级射线必须无碰撞才命中
            Vec3 clipFrom = center.add(0, victim.getBbHeight() * 0.5, 0);
            Vec3 clipTo = e.position().add(0, e.getBbHeight() * 0.5, 0);
            HitResult ray = serverLevel.clip(new ClipContext(clipFrom, clipTo,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (ray.getType() != HitResult.Type.MISS) continue;

            double d = Math.sqrt(dSq);
            // 线性衰减：中心 100% → 半径边缘 40%
            float dmg = (float) (baseDmg * (1.0 - 0.6 * (d / r)));

            // Damage is built from the current ATTACK_DAMAGE attribute. Since d ≤ r, the factor
            // stays between 0.4 and 1. With base 26, d = 1.75 gives 26 × 0.7 = 18.2, and the edge
            // gives 10.4.
            if (dmg > 0) {
                // Called right before hurt so that its adjustment of the target's invulnerability
                // state applies to this AoE hit.
                CombatRules.clearInvulnerabilityForNonManagedAttacker(e, this);
                // The result of hurt is not checked, so threat, armor break and knockback follow
                // even if the damage is rejected.
                e.hurt(meleeDamageSource(), dmg);
                // 仇恨传播
                if (!level().isClientSide) {
                    ThreatDispatcher.propagate(e, this);
                }
                // 破甲——时长随 tier 增加（每 tier +60 tick）
                applyArmorBreak(e);
            }

            // 击飞：方向背离中心，力度随距离递减并受击退抗性削减，叠加向上 0.7
            double kb = r - d;
            // Knockback shrinks with distance and resistance. With d = 1.5 and no resistance, kb =
            // 2.0 × 0.7 = 1.4; full resistance (1.0) makes kb 0, so no push is applied.
            kb *= SMASH_KNOCKBACK_POWER * (1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (kb > 0) {
                Vec3 dir = e.position().subtract(center);
                // A target standing exactly at the centre gets no horizontal component but still
                // receives the upward push.
                Vec3 horiz = (dir.lengthSqr() < 1e-6) ? Vec3.ZERO : dir.normalize().scale(kb);
                e.push(horiz.x, SMASH_KNOCKBACK_POWER, horiz.z);
            }
        }
    }

    /**
     * 施加破甲效果：amp = min(tier, 9)，时长 = 200 + tier × 60 tick；仅对存活且可攻击的目标生效。
     */
    private void applyArmorBreak(LivingEntity e) {
        // Checks the target's level, not this soldier's.
        if (!(e.level() instanceof ServerLevel)) return;
        // The target may already have died from the hit before this call; dead or unattackable
        // targets get no effect.
        if (!e.isAlive() || !canAttack(e)) return;
        int tier = getTier().ordinal();
        // Tier ordinal 4 gives amplifier 4 and duration 200 + 240 = 440 ticks; the cap of 9 only
        // matters for higher ordinals.
        int amp = Math.min(tier, 9);
        int duration = ARMOR_BREAK_BASE_DURATION + tier * ARMOR_BREAK_DURATION_PER_TIER;
        e.addEffect(new MobEffectInstance(
            ModEffects.ARMOR_BREAK, duration, amp), this);
    }

}
