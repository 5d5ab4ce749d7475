/*
 * Defines a thrower-infantry support soldier with per-tier stat tables and static helpers that
 * apply its potion outcomes. applyToSelf, applyToAlly and applyToEnemy take a tier ordinal and use
 * the heal, harm and poison formulas together with the two shared cleanse routines. Allies only
 * react to HEAL; every other kind strips the enemy's beneficial effects, and POISON also deals
 * magic damage and adds poison. Because the helpers are static, they need only a target, a tier
 * and a kind, not a priest instance. The summon limit and interval are exposed here only as
 * constant getters.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Villager 牧师——抛射辅助兵。
 *
 * <p>提供自疗、治疗友军（清除有害效果 + 回血）与对敌效果（驱散有益效果，毒药还造成伤害并施加中毒）。
 */
public class VillagerPriestSoldier extends AbstractArmySoldier {

    /** 召唤兵上限。 */
    private static final int MAX_SUMMONED_UNITS = 3;

    /** 召唤间隔（tick）。 */
    private static final int SUMMON_INTERVAL_TICKS = 60;

    public VillagerPriestSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Its default role is thrower rather than melee, which matches the potion-based helpers below.
     */
    @Override public SoldierType getDefaultSoldierType() { return SoldierType.THROWER_INFANTRY; }

    @Override public int getRenderIndex() { return 17; }

    /** 当前最大召唤兵数上限。 */
    public int getMaxSummonedUnits() { return MAX_SUMMONED_UNITS; }

    /** 当前召唤间隔（tick）。 */
    public int getSummonIntervalTicks() { return SUMMON_INTERVAL_TICKS; }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 26.0;
            case TIER_1 -> 34.0;
            case TIER_2 -> 40.0;
            case TIER_3 -> 46.0;
            case TIER_4 -> 52.0;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 1.0;
            case TIER_2 -> 2.0;
            case TIER_3 -> 3.0;
            case TIER_4 -> 4.0;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        return switch (getTier()) {
            case TIER_0 -> 0.0;
            case TIER_1 -> 2.0;
            case TIER_2 -> 4.0;
            case TIER_3 -> 6.0;
            case TIER_4 -> 8.0;
        };
    }

    /**
     * Returns the same melee damage for every tier.
     */
    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        // 牧师近战伤害固定，不随 tier 变化
        return 2.0;
    }

    @Override public double getCavalryHorseSpeed()     { return 0.40; }
    @Override public double getMovementSpeed()         { return 0.31; }
    @Override public double getCavalryChargeSpeed()    { return 0.45; }
    @Override public int getXpReward()                 { return 8; }

    // ===== 牧师效果的数值表与原语 =====

    /** 回血量：0.5 + tier × 0.5（TIER_4 = 2.5 HP）。 */
    private static float healAmount(int tier) { return 0.5F + tier * 0.5F; }

    /** 伤害量：2 + tier × 0.5（TIER_4 = 4 HP）。 */
    private static float harmAmount(int tier) { return 2.0F + tier * 0.5F; }
    /** 中毒时长：100 tick 基准 + 每 tier +40 tick。 */
    private static int poisonDuration(int tier) { return 100 + tier * 40; }
    /** 中毒等级：max(0, tier - 2)（TIER_4 = amp 2）。 */
    private static int poisonAmplifier(int tier) { return Math.max(0, tier - 2); }

    /** 自疗：清除有害效果并回血。 */
    public static void applyToSelf(AbstractArmySoldier priest) {
        // Uses the priest's own tier ordinal; ordinal 2 heals 0.5 + 1.0 = 1.5 HP.
        int tier = priest.getTier().ordinal();
        // Debuffs and freezing are removed before the heal is applied.
        cleanseHarmfulEffects(priest);
        priest.heal(healAmount(tier));
    }

    /** 治疗友军：仅 HEAL 生效，清除有害效果并回血。 */
    public static void applyToAlly(LivingEntity target, int tier, WitchPotionEntity.Kind kind,
                                   @Nullable Entity effectSource) {
        // Any kind other than HEAL leaves an ally completely untouched.
        if (kind != WitchPotionEntity.Kind.HEAL) return;
        cleanseHarmfulEffects(target);
        target.heal(healAmount(tier));
    }

    /** 对敌效果：非 HEAL 时传播仇恨并驱散有益效果；POISON 另外造成魔法伤害并施加中毒。 */
    public static void applyToEnemy(LivingEntity target, int tier, WitchPotionEntity.Kind kind,
                                    @Nullable Entity effectSource, @Nullable Entity damageOwner) {
        // HEAL kinds never affect enemies, so healing potions cannot buff or hurt them.
        if (kind == WitchPotionEntity.Kind.HEAL) return;   // HEAL 无对敌效果
        // 仇恨归 damageOwner
        if (damageOwner instanceof LivingEntity damageLiving
                && !target.level().isClientSide && target.isAlive()) {
            // Threat is only credited when the owner is a living entity, the code runs server-side
            // and the target is still alive.
            ThreatDispatcher.propagate(target, damageLiving);
        }
        // Every non-HEAL kind strips beneficial effects, even when there is no owner.
        cleanseBeneficialEffects(target);
        if (kind != WitchPotionEntity.Kind.POISON) return;  // 伤害与中毒仅 POISON
        // Damage needs a non-null owner, but poison below is applied either way. At tier 4 that
        // means 4 HP plus 260 ticks of poison at amplifier 2; at tier 0 it is 2 HP plus 100 ticks
        // at amplifier 0.
        if (damageOwner != null)
            target.hurt(target.damageSources().indirectMagic(effectSource, damageOwner), harmAmount(tier));
        // Rechecked after hurt, because the damage may have killed the target.
        if (target.isAlive())
            target.addEffect(new MobEffectInstance(MobEffects.POISON, poisonDuration(tier), poisonAmplifier(tier)), effectSource);
    }

    /** 驱散有益效果（仅服务端）。 */
    public static void cleanseBeneficialEffects(LivingEntity target) {
        if (target.level().isClientSide) return;
        // Effects are collected first and removed afterwards, because removing them inside the
        // loop would change the collection being iterated.
        List<Holder<MobEffect>> buffs = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects()) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)
                buffs.add(inst.getEffect());
        }
        for (Holder<MobEffect> buff : buffs)
            target.removeEffect(buff);
    }

    /** 驱散有害效果并解冻（仅服务端）。 */
    public static void cleanseHarmfulEffects(LivingEntity target) {
        if (target.level().isClientSide) return;
        List<Holder<MobEffect>> debuffs = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects()) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                debuffs.add(inst.getEffect());
        }
        for (Holder<MobEffect> debuff : debuffs)
            target.removeEffect(debuff);
        // Besides debuffs, this also clears any accumulated freezing.
        if (target.getTicksFrozen() > 0) target.setTicksFrozen(0);
    }

}
