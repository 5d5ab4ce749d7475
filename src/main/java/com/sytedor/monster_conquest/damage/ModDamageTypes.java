/*
 * Holds the registry key of the shield break damage type and builds damage sources of that type.
 * The attacker is always the causing entity, and the direct entity is either the attacker or a
 * given entity.
 */
package com.sytedor.monster_conquest.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * 模组自定义伤害类型的 ResourceKey 与构造 helper。
 */
public final class ModDamageTypes {

    private ModDamageTypes() {}

    /** 破盾伤害类型；attacker 必须是 LivingEntity。 */
    public static final ResourceKey<DamageType> SHIELD_BREAK = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "shield_break"));

    /** 构造 "{@code attacker} 主动破盾" 伤害来源；directEntity 为 {@code attacker} 自身。 */
    public static DamageSource shieldBreak(LivingEntity attacker) {
        // The single-entity form of source sets the attacker as both the direct and the causing
        // entity.
        return attacker.damageSources().source(SHIELD_BREAK, attacker);
    }

    /** 与 {@link #shieldBreak(LivingEntity)} 类似，但可单独指定 directEntity（允许为 null）。 */
    public static DamageSource shieldBreak(LivingEntity attacker, @Nullable Entity directEntity) {
        // The argument order is direct entity first, then causing entity, so a projectile would go
        // first and its shooter second.
        return attacker.damageSources().source(SHIELD_BREAK, directEntity, attacker);
    }
}
