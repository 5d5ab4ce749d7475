package com.sytedor.monster_conquest.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 重伤：削减生物的恢复量。
 *
 * <p>削弱率 = 10% × (amplifier + 1)；amplifier 0→10%，9→100%，再高 clamp 到 100%
 * （取最大削弱使回血 ×0）。
 */
public class GrievousWoundEffect extends MobEffect {

    /** 最大可用 amplifier。 */
    public static final int MAX_AMPLIFIER = 9;

    /** 每级削弱的恢复量比例。 */
    public static final float REDUCTION_PER_LEVEL = 0.1f;

    public GrievousWoundEffect() {
        super(MobEffectCategory.HARMFUL, 0x7A0B0B);
    }

    /** 根据 amplifier 计算"回血乘数"——amplifier 0 = 0.9（削弱 10%），9 = 0（完全禁止）。 */
    public static float healingMultiplier(int amplifier) {
        int amp = Math.max(0, Math.min(amplifier, MAX_AMPLIFIER));
        return Math.max(0f, 1f - REDUCTION_PER_LEVEL * (amp + 1));
    }
}
