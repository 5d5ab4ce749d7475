/*
 * Defines a harmful effect that scales armor and armor toughness down by 10% per level, through
 * two attribute modifiers registered in the constructor.
 */
package com.sytedor.monster_conquest.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 破甲：护甲点数降低 10% / 级，护甲韧性同步降低 10% / 级。
 *
 * <p>降幅用 ADD_MULTIPLIED_TOTAL 操作，修饰值按 amplifier + 1 放大。
 */
public class ArmorBreakEffect extends MobEffect {

    /** 最大可用 amplifier。 */
    public static final int MAX_AMPLIFIER = 9;

    public ArmorBreakEffect() {
        // The second argument sets the colour used for the effect.
        super(MobEffectCategory.HARMFUL, 0x8B0000);
        // 护甲（ADD_MULTIPLIED_TOTAL，multiplier 按 amplifier+1 算）
        addAttributeModifier(
                Attributes.ARMOR,
                ResourceLocation.fromNamespaceAndPath("monster_conquest", "effect.armor_break"),
                -0.1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // 护甲韧性同步降同比例
        addAttributeModifier(
                Attributes.ARMOR_TOUGHNESS,
                ResourceLocation.fromNamespaceAndPath("monster_conquest", "effect.armor_break_toughness"),
                -0.1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
