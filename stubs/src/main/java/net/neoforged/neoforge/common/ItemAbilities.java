// Stand-in for NeoForge's ItemAbilities: the abilities Monster Conquest asks items about.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");

    private ItemAbilities() {}
}
