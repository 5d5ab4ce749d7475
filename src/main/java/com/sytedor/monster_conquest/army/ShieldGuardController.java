package com.sytedor.monster_conquest.army;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared shield-guard state machine (LOWERED/BRACING/READY/RECOVERING). It owns the brace-up warm-up,
 * the recovery lockout, and shield-disable handling. Host code supplies facts through
 * {@link ShieldGuardUser} and applies results; the shared rules live here.
 */
public final class ShieldGuardController {
    /** Warm-up ticks spent bracing before the shield is held up and can block. */
    public static final int BRACE_TICKS = 5;
    /** How long after an attack starts the active shield stays locked before blocking can resume. */
    public static final int ATTACK_LOCK_TICKS = 10;
    /** Recovery/cooldown ticks imposed when a shield-guarding soldier is shield-disabled. */
    public static final int BREAK_RECOVERY_TICKS = 100;

    private ShieldGuardController() {
    }

    /**
     * Server tick the guard: advance timers, then drive the brace warm-up LOWERED ->
     * BRACING -> READY while engaged, or fall back to LOWERED otherwise. Starts/stops off-hand item
     * use while bracing or ready.
     */
    public static void tick(ShieldGuardUser user) {
        LivingEntity entity = user.shieldGuardEntity();
        if (entity.level().isClientSide || !entity.isAlive()) return;

        int attackLockTicks = user.getShieldGuardAttackLockTicks();
        if (attackLockTicks > 0) user.setShieldGuardAttackLockTicks(attackLockTicks - 1);

        int recoveryTicks = user.getShieldGuardRecoveryTicks();
        if (recoveryTicks > 0) {
            user.setShieldGuardRecoveryTicks(recoveryTicks - 1);
            user.setShieldGuardStance(GuardStance.RECOVERING);
            user.setShieldGuardBraceTicks(0);
        }

        boolean eligible = user.hasShieldGuardStack() && user.isShieldGuardRoleEligible();
        boolean engaged = eligible && user.hasShieldGuardTarget();

        // A recovering shield can't be raised. Re-checked after the decrement above.
        if (user.getShieldGuardRecoveryTicks() > 0) {
            user.setShieldGuardStance(GuardStance.RECOVERING);
            stopShieldGuardItem(entity);
            return;
        }
        if (!engaged) {
            // No engagement -> stand down entirely; re-engaging re-braces from scratch.
            user.setShieldGuardStance(GuardStance.LOWERED);
            user.setShieldGuardBraceTicks(0);
            stopShieldGuardItem(entity);
            return;
        }

        switch (user.getShieldGuardStance()) {
            // Lowered or just out of recovery: start a fresh warm-up toward READY.
            case LOWERED, RECOVERING -> startBrace(user);
            case BRACING -> advanceBrace(user);
            case READY -> {
                // Stays READY.
            }
        }

        // Keep the shield raised whenever bracing or ready.
        if (user.getShieldGuardStance() == GuardStance.BRACING || user.getShieldGuardStance() == GuardStance.READY) {
            entity.startUsingItem(InteractionHand.OFF_HAND);
        }
    }

    private static void startBrace(ShieldGuardUser user) {
        user.setShieldGuardStance(GuardStance.BRACING);
        user.setShieldGuardBraceTicks(BRACE_TICKS);
    }

    private static void advanceBrace(ShieldGuardUser user) {
        int brace = user.getShieldGuardBraceTicks() - 1;
        if (brace <= 0) {
            user.setShieldGuardBraceTicks(0);
            user.setShieldGuardStance(GuardStance.READY);
        } else {
            user.setShieldGuardBraceTicks(brace);
        }
    }

    /**
     * Whether a shield-guarding host can block this combat damage now; the caller applies block
     * chance + damage reduction.
     */
    public static boolean canBlock(ShieldGuardUser user, DamageSource source) {
        return user.isShieldGuardReadyForHit()
                && CombatRules.isCombatDamage(source)
                && !CombatRules.bypassesShieldBlock(source);
    }

    /** Play the block sound and apply the shield-disable rule: a direct attacker that can disable shields
     *  knocks the guard into RECOVERING. */
    public static void onBlocked(ShieldGuardUser user, DamageSource source) {
        LivingEntity entity = user.shieldGuardEntity();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SHIELD_BLOCK, entity.getSoundSource(), 1f, 0.8f + entity.getRandom().nextFloat() * 0.4f);
        if (source.getDirectEntity() instanceof LivingEntity attacker && attacker.canDisableShield()) {
            // The shield sits lowered for BREAK_RECOVERY_TICKS, then warms up again before it can block.
            disableShield(user, BREAK_RECOVERY_TICKS);
        }
    }

    /** Imposes the recovery lockout (at least {@code cooldownTicks}) and stops blocking. */
    public static void disableShield(ShieldGuardUser user, int cooldownTicks) {
        LivingEntity entity = user.shieldGuardEntity();
        user.setShieldGuardRecoveryTicks(Math.max(user.getShieldGuardRecoveryTicks(), Math.max(0, cooldownTicks)));
        user.setShieldGuardBraceTicks(0);
        user.setShieldGuardStance(GuardStance.RECOVERING);
        stopShieldGuardItem(entity);
    }

    /** Clear all guard state. */
    public static void reset(ShieldGuardUser user) {
        user.setShieldGuardStance(GuardStance.LOWERED);
        user.setShieldGuardBraceTicks(0);
        user.setShieldGuardRecoveryTicks(0);
        user.setShieldGuardAttackLockTicks(0);
        stopShieldGuardItem(user.shieldGuardEntity());
    }

    private static void stopShieldGuardItem(LivingEntity entity) {
        if (entity.isUsingItem() && entity.getUsedItemHand() == InteractionHand.OFF_HAND) {
            entity.stopUsingItem();
        }
    }
}
