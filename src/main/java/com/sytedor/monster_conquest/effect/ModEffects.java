package com.sytedor.monster_conquest.effect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 自定义药水效果注册。
 *
 * <p>① {@link #ARMOR_BREAK} —— 破甲，护甲 / 护甲韧性按 amplifier 降低。
 * <p>② {@link #GRIEVOUS_WOUND} —— 重伤，按 amplifier 削减恢复量。
 */
public class ModEffects {

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "monster_conquest");

    /** 破甲：护甲 / 护甲韧性按 amplifier 降低。 */
    public static final DeferredHolder<MobEffect, ArmorBreakEffect> ARMOR_BREAK =
            EFFECTS.register("armor_break", ArmorBreakEffect::new);

    /** 重伤：每级削弱 10% 的恢复量。 */
    public static final DeferredHolder<MobEffect, GrievousWoundEffect> GRIEVOUS_WOUND =
            EFFECTS.register("grievous_wound", GrievousWoundEffect::new);

    private ModEffects() {}
}
