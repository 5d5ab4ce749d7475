/*
 * Defines a thrower soldier with fixed per-tier stats, plus static helpers that turn a tier
 * ordinal and potion kind into effects. applyToSelf reads the witch's own tier, while applyToAlly
 * and applyToEnemy take the tier from their caller, so all three share the same tables. Healing
 * only reaches self and allies, and harm, poison and weaken only reach enemies.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 女巫兵/Thrower 26/34/40/46/52, A0/1/2/3/4, W 2
 *
 * 药水效应(阶 = EquipmentTier 序号):
 *   heal — 自身与友军
 *   poison / harm / weaken — 敌方
 */
public class WitchSoldier extends AbstractArmySoldier {
    public WitchSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public SoldierType getDefaultSoldierType() { return SoldierType.THROWER_INFANTRY; }
    @Override public int getRenderIndex() { return 8; }
    @Override public double getMaxHealthForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 26; case TIER_1 -> 34; case TIER_2 -> 40; case TIER_3 -> 46; case TIER_4 -> 52; }; }
    @Override public double getArmorForTier(EquipmentTier t) { return switch (t) { case TIER_0 -> 0; case TIER_1 -> 1; case TIER_2 -> 2; case TIER_3 -> 3; case TIER_4 -> 4; }; }
    /**
     * Reads the soldier's current tier through getTier() rather than a tier argument, adding 2
     * armor per tier up to 8 at TIER_4.
     */
    @Override public double getCavalryHorseArmorBonus() { return switch (getTier()) { case TIER_0 -> 0; case TIER_1 -> 2; case TIER_2 -> 4; case TIER_3 -> 6; case TIER_4 -> 8; }; }
    @Override public double getMeleeDamageForTier(EquipmentTier t) { return 2; }
    @Override public double getCavalryHorseSpeed() { return 0.4; }
    @Override public double getMovementSpeed() { return 0.31; }
    @Override public double getCavalryChargeSpeed() { return 0.45; }
    @Override public int getXpReward() { return 8; }

    // --- 药水效应按阶参数表 ---
    // heal: 自身与友军共用
    private static float healAmount(int tier) { return 1.0f + tier; } // T1:+2 ... T4:+5
    /**
     * Durations are in ticks: tier 2 gives 60 + 40 = 100 ticks, and tier 4 gives 140 ticks, which
     * is 7 seconds at 20 ticks per second.
     */
    private static int healRegenDuration(int tier) { return 60 + tier * 20; } // T1:80t ... T4:140t
    /**
     * Code in this class calls it only for tier 2 and up, where min(tier - 1, 1) is always 1,
     * which is Regeneration II.
     */
    private static int healRegenAmplifier(int tier) { return Math.min(tier - 1, 1); } // T2-4:再生II
    private static int healAbsorptionDuration(int tier) { return 200; }
    /**
     * Tier 3 gives amplifier 0 (Absorption I) and tier 4 gives 1 (Absorption II), both for 200
     * ticks.
     */
    private static int healAbsorptionAmplifier(int tier) { return Math.max(0, tier - 3); } // T3:伤害吸收I, T4:II
    // harm: 即时间接魔法伤害
    private static float harmAmount(int tier) { return 4.0f + tier; } // T1:5 ... T4:8
    // poison: 敌方用
    private static int poisonDuration(int tier) { return 100 + tier * 40; } // T1:140t ... T4:260t
    private static int poisonAmplifier(int tier) { return Math.max(0, tier - 2); } // T3:中毒II, T4:中毒III
    private static int poisonSlowDuration(int tier) { return 100; }
    /**
     * Reached only from tier 2: tier 2 gives 1 (Slowness II), and tiers 3 and 4 cap at 2.
     */
    private static int poisonSlowAmplifier(int tier) { return Math.min(tier - 1, 2); } // T2:缓慢II, T3-4:缓慢III
    // weaken: 敌方用
    private static int weakenDuration(int tier) { return 120 + tier * 40; } // T1:160t ... T4:280t
    /**
     * The highest ordinal is 4, so tier - 4 is never positive and Weakness stays at amplifier 0
     * for every tier.
     */
    private static int weakenAmplifier(int tier) { return Math.max(0, tier - 4); } // T0-4:虚弱I
    /**
     * Mining fatigue reuses the weakness duration, so both effects end together, for example after
     * 200 ticks at tier 2.
     */
    private static int weakenDigSlowDuration(int tier) { return weakenDuration(tier); }
    private static int weakenDigSlowAmplifier(int tier) { return Math.min(tier - 1, 2); } // T2:挖掘疲劳II, T3-4:III

    /** 自身治疗: 即时治疗, T2+再生, T3+伤害吸收 */
    public static void applyToSelf(AbstractArmySoldier witch) {
        int t = witch.getTier().ordinal();
        witch.heal(healAmount(t));
        if (t >= 2) witch.addEffect(new MobEffectInstance(MobEffects.REGENERATION, healRegenDuration(t), healRegenAmplifier(t)), witch);
        if (t >= 3) witch.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, healAbsorptionDuration(t), healAbsorptionAmplifier(t)), witch);
    }

    /** 友军效应: 仅治疗药水生效 */
    public static void applyToAlly(LivingEntity ally, int tier, com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity.Kind kind, @Nullable Entity source) {
        // Any kind other than HEAL leaves the ally untouched, so a harmful potion that lands on an
        // ally does nothing.
        switch (kind) {
            case HEAL -> { ally.heal(healAmount(tier));
                // Unlike applyToSelf, the effect source here is the caller's entity, which may be
                // null.
                if (tier >= 2) ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, healRegenDuration(tier), healRegenAmplifier(tier)), source);
                if (tier >= 3) ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, healAbsorptionDuration(tier), healAbsorptionAmplifier(tier)), source); }
            default -> {} // 其他药水对友军无效
        }
    }

    /** 敌方效应 */
    public static void applyToEnemy(LivingEntity target, int tier, com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity.Kind kind, @Nullable Entity effectSrc, @Nullable Entity damageOwner) {
        // 非治疗药水命中存活目标时(服务端)传播威胁
        if (kind != WitchPotionEntity.Kind.HEAL && damageOwner instanceof LivingEntity owner && !target.level().isClientSide() && target.isAlive()) {
            // Clients, dead targets, heal potions and non-living owners are skipped. This runs
            // before the damage below, so a HARM hit that kills the target still propagates
            // threat.
            com.sytedor.monster_conquest.army.threat.ThreatDispatcher.propagate(target, owner);
        }
        switch (kind) {
            case HEAL -> {} // 友军类
            // indirectMagic records effectSrc as the direct source and damageOwner as the
            // attacker. At tier 4 the hit deals 4 + 4 = 8 damage.
            case HARM -> target.hurt(target.damageSources().indirectMagic(effectSrc, damageOwner), harmAmount(tier));
            case POISON -> {
                // At tier 4, poison lasts 100 + 160 = 260 ticks at amplifier 2, which is Poison
                // III.
                target.addEffect(new MobEffectInstance(MobEffects.POISON, poisonDuration(tier), poisonAmplifier(tier)), effectSrc);
                if (tier >= 2) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, poisonSlowDuration(tier), poisonSlowAmplifier(tier)), effectSrc);
            }
            case WEAKEN -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, weakenDuration(tier), weakenAmplifier(tier)), effectSrc);
                if (tier >= 2) target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, weakenDigSlowDuration(tier), weakenDigSlowAmplifier(tier)), effectSrc);
            }
        }
    }
}
