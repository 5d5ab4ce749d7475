/*
 * Static predicates shared by damage handling: they classify a damage source as magic,
 * shield-bypassing or combat, find the living entity to blame, recognise shield items, and decide
 * whether two entities are friendly. bypassesShieldBlock builds on isMagicDamage, and
 * isCombatDamage falls back on damageAttacker. isFriendly checks, in order, identity, a shared
 * army UUID, the same faction, and an alliance in either direction.
 */
package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.threat.ArmyThreatUtil;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ManagedUnit;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.neoforge.common.ItemAbilities;

import org.jetbrains.annotations.Nullable;

/**
 * 战斗相关的通用判定：魔法伤害、盾牌、伤害归属与友方判断。
 */
public final class CombatRules {

    private CombatRules() {}

    /** 魔法类伤害标签。 */
    public static final TagKey<DamageType> MAGIC_DAMAGE = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "magic_damage"));

    /** 直接战斗伤害标签。 */
    public static final TagKey<DamageType> COMBAT_DAMAGE = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "combat_damage"));

    public static final TagKey<Item> SHIELD_ITEMS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "shields"));

    public static boolean isMagicDamage(DamageSource source) {
        // Any one of these six checks is enough for the source to count as magic.
        return source.is(MAGIC_DAMAGE)
                || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.SONIC_BOOM)
                || source.is(DamageTypes.DRAGON_BREATH)
                || source.is(DamageTypes.WITHER);
    }

    /**
     * 绕过盾牌格挡的伤害：原版 BYPASSES_SHIELD 标签与魔法伤害。
     */
    public static boolean bypassesShieldBlock(DamageSource source) {
        return source.is(DamageTypeTags.BYPASSES_SHIELD)
                || isMagicDamage(source);
    }

    /** 是否为战斗伤害：战斗伤害标签、弹射物，或有生物攻击者。 */
    public static boolean isCombatDamage(DamageSource source) {
        // Only this method accepts a null source; the other predicates here call the source
        // directly.
        if (source == null) {
            return false;
        }
        return source.is(COMBAT_DAMAGE)
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() instanceof Projectile
                || damageAttacker(source) != null;
    }

    public static boolean isShieldItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Four routes are accepted: the vanilla shield, any ShieldItem subclass, items that
        // declare the shield-block ability, and the mod's shields item tag.
        return stack.is(Items.SHIELD)
                || stack.getItem() instanceof ShieldItem
                || stack.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                || stack.is(SHIELD_ITEMS);
    }

    /**
     * @return 伤害应归责的生物来源（弹射物取其发射者）；无生物来源时为 null。
     */
    @Nullable
    public static LivingEntity damageAttacker(DamageSource source) {
        // The causing entity is preferred, and the direct entity is used only when there is no
        // cause.
        Entity attacker = source.getEntity();
        if (attacker == null) {
            attacker = source.getDirectEntity();
        }
        // A projectile whose owner is missing or not living stays the attacker, and since it is
        // not living the method returns null.
        if (attacker instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity owner) {
            attacker = owner;
        }
        return attacker instanceof LivingEntity living ? living : null;
    }

    /**
     * 攻击者不是本模组单位时，清除受击者的无敌时间。
     */
    public static void clearInvulnerabilityForNonManagedAttacker(LivingEntity target, @Nullable Entity attacker) {
        if (attacker instanceof ManagedUnit) {
            return;
        }
        // Resetting invulnerableTime lets the next hit land without the usual post-damage
        // cooldown; attackers that are mod units keep the cooldown.
        target.invulnerableTime = 0;
    }

    /**
     * 友方判定：同一实体、同一军队、同一阵营或结盟阵营。
     */
    public static boolean isFriendly(@Nullable Entity a, @Nullable Entity b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        UUID armyA = AbstractArmySoldier.resolveArmyUuid(a, a.level());
        UUID armyB = AbstractArmySoldier.resolveArmyUuid(b, b.level());
        // A null army on the first entity never matches, and a null army on the second fails
        // equals.
        if (armyA != null && armyA.equals(armyB)) {
            return true;
        }
        ResourceLocation facA = ArmyThreatUtil.factionOf(a);
        ResourceLocation facB = ArmyThreatUtil.factionOf(b);
        // If either entity has no faction, the pair is not friendly unless identity or army
        // already matched.
        if (facA == null || facB == null) {
            return false;
        }
        if (facA.equals(facB)) {
            return true;
        }
        // Both directions are checked, so an alliance recorded on only one side still counts.
        return FactionAlly.isAlly(facA, facB) || FactionAlly.isAlly(facB, facA);
    }
}
