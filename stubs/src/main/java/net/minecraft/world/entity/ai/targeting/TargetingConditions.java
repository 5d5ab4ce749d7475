// Stand-in for Minecraft's TargetingConditions: who may be targeted (range, line of sight, selector).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.combat = combat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }


    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        checkLineOfSight = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return !combat || target.canBeSeenAsEnemy();
        if (combat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        double r = range;
        // Here an unset range becomes the follow range and visibility is ignored; Minecraft skips
        // the check when no range is set, else allows max(range times visibility, 2).
        if (r < 0 && attacker.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE)) r = attacker.getAttributeValue(Attributes.FOLLOW_RANGE);
        if (r >= 0 && attacker.distanceToSqr(target) > r * r) return false;
        return !checkLineOfSight || !(attacker instanceof Mob) || attacker.hasLineOfSight(target);
    }
}
