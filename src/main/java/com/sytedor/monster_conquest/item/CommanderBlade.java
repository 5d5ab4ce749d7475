/*
 * Defines a sword that gives the target the mod's armor-break effect after each hit. The static
 * applyArmorBreak also lets other code apply the same effect with its own source entity.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.effect.ModEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * 将领之剑：命中后给目标附加「护甲碎裂」效果。
 */
public class CommanderBlade extends SwordItem {

    /**
     * Effect amplifiers are zero-based, so 2 gives level III of the effect.
     */
    private static final int ARMOR_BREAK_AMPLIFIER = 2;
    private static final int ARMOR_BREAK_DURATION = 160; // 8 秒

    public CommanderBlade(Tier tier, Properties props) {
        super(tier, props);
    }

    /* 每次命中都施加护甲碎裂。 */
    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The sword's normal post-hit handling runs first, and then the effect is added.
        super.postHurtEnemy(stack, target, attacker);
        applyArmorBreak(target, attacker);
    }

    /** 对目标施加护甲碎裂效果（仅服务端、目标存活时）。 */
    public static void applyArmorBreak(LivingEntity target, Entity source) {
        // Client-side and dead targets are skipped, so the effect is only ever added by the server
        // to a living entity.
        if (!(target.level() instanceof ServerLevel)) return;
        if (!target.isAlive()) return;
        target.addEffect(new MobEffectInstance(
                ModEffects.ARMOR_BREAK, ARMOR_BREAK_DURATION, ARMOR_BREAK_AMPLIFIER), source);
    }
}
