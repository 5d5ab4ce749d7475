/*
 * Checks whether an attacker is close enough in height to melee a target, and raises the limit
 * when the target is a flying soldier.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import net.minecraft.world.entity.LivingEntity;

public final class MeleeReach {
    private MeleeReach() {
    }

    public static boolean canReachVertically(LivingEntity attacker, LivingEntity target, double normalLimit) {
        return canReachVertically(attacker, attacker.getY(), target, normalLimit);
    }

    /**
     * The attacker's Y is a parameter, so callers can test a position other than the current one.
     */
    public static boolean canReachVertically(LivingEntity attacker, double attackerY,
                                             LivingEntity target, double normalLimit) {
        // For example, an attacker 1.8 high and a flyer 0.9 high give 3.2, which replaces a
        // normalLimit of 2.0.
        double limit = target instanceof AbstractFlyingSoldier
                ? Math.max(normalLimit, attacker.getBbHeight() + target.getBbHeight() + 0.5D)
                : normalLimit;
        return Math.abs(attackerY - target.getY()) <= limit;
    }
}
