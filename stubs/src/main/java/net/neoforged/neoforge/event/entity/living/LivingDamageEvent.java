// Stand-in for NeoForge's LivingDamageEvent: Pre may change the damage about to be applied, Post reports what was applied.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike NeoForge's Pre, Pre here has no setNewDamage, so listeners cannot change the damage
 * before it is applied.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    protected float newDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float newDamage) {
        super(entity);
        this.source = source;
        this.newDamage = newDamage;
    }

    public DamageSource getSource() { return source; }

    public float getNewDamage() { return newDamage; }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source, float damage) { super(entity, source, damage); }

    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float newDamage) { super(entity, source, newDamage); }
    }
}
