package com.sytedor.monster_conquest.army;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

/**
 * Capability contract for anything that can stand a shield guard — its current {@link GuardStance},
 * the brace/recovery timers, and its shield item.
 *
 * <p>{@link ShieldGuardController} depends only on this interface so the shield-guard state machine
 * (brace/recovery cycle, block decision, disable) is shared instead of duplicated.
 */
public interface ShieldGuardUser {
    /** The concrete living entity, for item use, sounds and attribute lookups. */
    LivingEntity shieldGuardEntity();

    /** Current shield-guard stance (warm-up -> ready -> recovery). */
    GuardStance getShieldGuardStance();

    void setShieldGuardStance(GuardStance stance);

    /** Remaining warm-up ticks while {@link GuardStance#BRACING}. */
    int getShieldGuardBraceTicks();

    void setShieldGuardBraceTicks(int ticks);

    /** Remaining recovery/cooldown ticks (&gt; 0 = blocking suppressed). */
    int getShieldGuardRecoveryTicks();

    void setShieldGuardRecoveryTicks(int ticks);

    /** Remaining ticks where an active shield attack locks out shield blocking. */
    default int getShieldGuardAttackLockTicks() {
        return 0;
    }

    default void setShieldGuardAttackLockTicks(int ticks) {
    }

    /** The shield item this user guards with; default reads the off-hand. */
    default ItemStack shieldGuardStack() {
        return shieldGuardEntity().getOffhandItem();
    }

    /** Whether the user is currently holding a shield. */
    default boolean hasShieldGuardStack() {
        return CombatRules.isShieldItem(shieldGuardStack());
    }

    /** Whether this user is eligible to shield-brace now (host supplies its own rules). */
    default boolean isShieldGuardRoleEligible() {
        return true;
    }

    /** Whether this user is currently engaging a live target. */
    default boolean hasShieldGuardTarget() {
        LivingEntity target = shieldGuardEntity() instanceof Mob mob ? mob.getTarget() : null;
        return target != null && target.isAlive();
    }

    /** Whether an active shield action currently locks out shield blocking. */
    default boolean isShieldGuardObstructed() {
        return getShieldGuardAttackLockTicks() > 0;
    }

    /** Active shield-block chance, read from {@link GuardAttributes#SHIELD_GUARD_CHANCE}; 0 when absent. */
    default double getShieldGuardChance() {
        AttributeInstance attr = shieldGuardEntity().getAttribute(GuardAttributes.SHIELD_GUARD_CHANCE);
        return attr == null ? 0.0 : Mth.clamp(attr.getValue(), 0.0, 1.0);
    }

    /** Active shield damage-reduction fraction, read from {@link GuardAttributes#SHIELD_GUARD_REDUCTION}; 0 when absent. */
    default double getShieldGuardReduction() {
        AttributeInstance attr = shieldGuardEntity().getAttribute(GuardAttributes.SHIELD_GUARD_REDUCTION);
        return attr == null ? 0.0 : Mth.clamp(attr.getValue(), 0.0, 1.0);
    }

    /** Active absorb limit, read from {@link GuardAttributes#SHIELD_GUARD_LIMIT}; 0 when absent. */
    default double getShieldGuardLimit() {
        AttributeInstance attr = shieldGuardEntity().getAttribute(GuardAttributes.SHIELD_GUARD_LIMIT);
        return attr == null ? 0.0 : Math.max(0.0, attr.getValue());
    }

    /** Whether the active shield-block stance is raised enough to resolve a combat hit. */
    default boolean isShieldGuardReadyForHit() {
        return hasShieldGuardStack()
                && getShieldGuardStance() == GuardStance.READY
                && !isShieldGuardObstructed();
    }

    /** Whether the user should be warming up toward a raised guard. */
    default boolean isShieldGuardBracePending() {
        GuardStance stance = getShieldGuardStance();
        return hasShieldGuardStack() && (stance == GuardStance.LOWERED || stance == GuardStance.BRACING);
    }

    /** Whether the held-shield pose should read as raised. */
    default boolean isShieldGuardPoseVisible() {
        GuardStance stance = getShieldGuardStance();
        return (stance == GuardStance.BRACING || stance == GuardStance.READY) && !isShieldGuardObstructed();
    }
}
