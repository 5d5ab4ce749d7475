// Stand-in for Minecraft's MobEffects: the vanilla effects Monster Conquest names, registered in BuiltInRegistries.MOB_EFFECT, with their vanilla behaviour.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.mining_fatigue"), -0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * Hunger does nothing per tick here; in the game it adds 0.005 exhaustion per level to a
     * player every tick.
     */
    public static final Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    /** Heals 1 every 50 >> amplifier ticks. */
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(50, duration, amplifier); }
        @Override public boolean applyEffectTick(LivingEntity e, int amplifier) {
            if (e.getHealth() < e.getMaxHealth()) e.heal(1.0F);
            return true;
        }
    });
    /** 1 magic damage every 25 >> amplifier ticks, never below 1 health. */
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(25, duration, amplifier); }
        @Override public boolean applyEffectTick(LivingEntity e, int amplifier) {
            if (e.getHealth() > 1.0F) e.hurt(e.damageSources().magic(), 1.0F);
            return true;
        }
    });
    /** 1 wither damage every 40 >> amplifier ticks. */
    public static final Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 0x736156) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(40, duration, amplifier); }
        @Override public boolean applyEffectTick(LivingEntity e, int amplifier) {
            e.hurt(e.damageSources().wither(), 1.0F);
            return true;
        }
    });
    /** Grants 4 absorption per level when it starts. */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        // Only the start is handled; the game's absorption also adds 4 max absorption per level as
        // an attribute modifier and ends once the absorption is used up.
        @Override public void onEffectStarted(LivingEntity e, int amplifier) {
            e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), 4.0F * (amplifier + 1)));
        }
    });

    private static boolean every(int interval, int duration, int amplifier) {
        int i = interval >> amplifier;
        return i <= 0 || duration % i == 0;
    }

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id(name), effect);
    }
}
