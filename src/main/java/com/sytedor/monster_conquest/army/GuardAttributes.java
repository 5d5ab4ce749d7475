package com.sytedor.monster_conquest.army;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Shield-guard combat attributes. Defaults: an 80% block chance, 100% of a blocked hit absorbed,
 * and an absorb limit of 20.
 */
public final class GuardAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "monster_conquest");

    public static final double DEFAULT_GUARD_CHANCE = 0.8;
    public static final double DEFAULT_GUARD_REDUCTION = 1.0;
    public static final double DEFAULT_GUARD_LIMIT = 20.0;
    /** Extra absorb limit per shield tier step. */
    public static final double DEFAULT_GUARD_LIMIT_PER_TIER = 10.0;

    /** Probability [0,1] a received combat hit is blocked while braced. */
    public static final DeferredHolder<Attribute, Attribute> SHIELD_GUARD_CHANCE =
            ATTRIBUTES.register("shield_guard_chance",
                    () -> new RangedAttribute("attribute.monster_conquest.shield_guard_chance",
                            DEFAULT_GUARD_CHANCE, 0.0, 1.0));

    /** Fraction [0,1] of a blocked hit's damage that is absorbed (rest still hurts). */
    public static final DeferredHolder<Attribute, Attribute> SHIELD_GUARD_REDUCTION =
            ATTRIBUTES.register("shield_guard_reduction",
                    () -> new RangedAttribute("attribute.monster_conquest.shield_guard_reduction",
                            DEFAULT_GUARD_REDUCTION, 0.0, 1.0));

    /** Absorb limit of the shield guard, range [0,1000]. */
    public static final DeferredHolder<Attribute, Attribute> SHIELD_GUARD_LIMIT =
            ATTRIBUTES.register("shield_guard_limit",
                    () -> new RangedAttribute("attribute.monster_conquest.shield_guard_limit",
                            DEFAULT_GUARD_LIMIT, 0.0, 1000.0));

    private GuardAttributes() {}
}
