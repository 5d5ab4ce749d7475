/*
 * Defines a melee infantry soldier that uses axes by tier and deals a shield-break damage type.
 * For living targets, doHurtTarget replaces the base attack: it takes the attack attribute,
 * adjusts it for enchantments on the server, and stops there if the hit is rejected. On a
 * successful hit it disables a guarding target's shield, applies knockback, runs post-attack
 * enchantment effects, plays the attack sound, calls applyMeleeEffects and propagates threat.
 * Non-living targets fall through to the superclass attack.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.damage.ModDamageTypes;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * Vindicator 破盾兵——近战斧兵，命中持盾目标时禁用其盾。
 */
public class VindicatorSoldier extends AbstractArmySoldier {

    public VindicatorSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() {
        return SoldierType.MELEE_INFANTRY;
    }

    @Override
    public int getRenderIndex() {
        return 13;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 26.0;
            case TIER_1 -> 36.0;
            case TIER_2 -> 46.0;
            case TIER_3 -> 60.0;
            case TIER_4 -> 78.0;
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
            case TIER_0 -> 5.0;
            case TIER_1 -> 7.0;
            case TIER_2 -> 9.5;
            case TIER_3 -> 12.0;
            case TIER_4 -> 15.0;
        };
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the soldier's current tier rather than a parameter.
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
    public double getMovementSpeed() { return 0.36; }

    @Override
    public double getCavalryChargeSpeed() { return 0.55; }

    @Override
    public int getXpReward() {
        return 10;
    }

    /**
     * 近战武器用斧：木 / 石 / 铁 / 钻石 / 下界合金，随 tier 递进。
     */
    @Override
    public Item getMeleeWeaponForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> Items.WOODEN_AXE;
            case TIER_1 -> Items.STONE_AXE;
            case TIER_2 -> Items.IRON_AXE;
            case TIER_3 -> Items.DIAMOND_AXE;
            case TIER_4 -> Items.NETHERITE_AXE;
        };
    }

    @Override
    public boolean usesLanceInCavalry() {
        return false;   // 骑乘时也不使用骑枪
    }

    /** 近战伤害源：破盾伤害类型。 */
    @Override
    protected DamageSource meleeDamageSource() {
        // Both the damage and the enchantment hooks in doHurtTarget use this source.
        return ModDamageTypes.shieldBreak(this);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // A stopped attack returns before the guard lock is set.
        if (isAttackStopped()) return false;

        // The lock is set before the target type is checked, so it also applies to non-living
        // targets and to rejected hits.
        setShieldGuardAttackLockTicks(10);  // 攻击锁定 10 tick

        if (target instanceof LivingEntity living) {
            // 基础伤害取 ATTACK_DAMAGE，再经附魔修正
            DamageSource src = meleeDamageSource();
            // Starts from the live attribute value, not directly from the tier table.
            float mv = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (level() instanceof ServerLevel srv) {
                // Enchantment damage changes only apply on the server; elsewhere the raw attribute
                // value is used.
                mv = EnchantmentHelper.modifyDamage(srv, getWeaponItem(), target, src, mv);
            }
            // Every follow-up below only runs if hurt returns true.
            boolean hurt = living.hurt(src, mv);
            if (hurt) {
                // 破盾：命中持盾目标时禁用其盾 100 tick
                if (living instanceof ShieldGuardUser sgu && sgu.hasShieldGuardStack()) {
                    ShieldGuardController.disableShield(sgu, 100);
                }
                // 击退：按朝向推开目标，自身水平速度衰减
                float knock = getKnockback(target, src);
                if (knock > 0.0F) {
                    living.knockback(knock * 0.5,
                        Mth.sin(this.getYRot() * 0.017453292F),
                        -Mth.cos(this.getYRot() * 0.017453292F));
                    // After knocking the target back, this soldier's own horizontal speed is cut
                    // to 60%.
                    this.setDeltaMovement(this.getDeltaMovement().multiply(0.6, 1.0, 0.6));
                }
                // 附魔攻击后效
                if (level() instanceof ServerLevel srvPost)
                    EnchantmentHelper.doPostAttackEffects(srvPost, target, src);
                setLastHurtMob(target);
                playAttackSound();
                // Melee effects run only after a successful hit, after damage and knockback.
                applyMeleeEffects(living);
                if (!level().isClientSide) {
                    ThreatDispatcher.propagate(living, this);
                }
            }
            // Returns whether the damage landed, not whether the shield was disabled.
            return hurt;
        }
        // Non-living targets use the superclass attack path instead.
        return super.doHurtTarget(target);
    }

}
