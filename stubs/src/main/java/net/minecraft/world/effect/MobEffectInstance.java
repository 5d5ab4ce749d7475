// Stand-in for Minecraft's MobEffectInstance: only what Monster Conquest calls; an effect with duration (ticks, -1 = infinite) and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick: applies the effect when due and counts down; false once it has run out. */
    public boolean tick(LivingEntity entity, Runnable onExpiration) {
        if (isInfiniteDuration() || duration > 0) {
            // An infinite effect passes -1 here where the game passes the entity's tickCount, so
            // an infinite regeneration I, with its 50-tick interval, never heals in this stub.
            if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) duration = 0;
            if (duration > 0) duration--;
        }
        boolean remaining = isInfiniteDuration() || duration > 0;
        if (!remaining) onExpiration.run();
        return remaining;
    }

    @Override public String toString() { return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
