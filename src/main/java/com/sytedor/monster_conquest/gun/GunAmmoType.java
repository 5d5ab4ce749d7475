/*
 * Lists the kinds of ammo guns use; ammoItem resolves each kind to its registered item, and
 * matches tests a stack against that item.
 */
package com.sytedor.monster_conquest.gun;

import com.sytedor.monster_conquest.Monster_conquest;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum GunAmmoType {
    RIFLE_AMMO,
    SHOTGUN_SHELL,
    SNIPER_AMMO,
    ROCKET;

    public Item ammoItem() {
        // The switch expression is exhaustive, so a new constant will not compile until it is
        // mapped to an item.
        return switch (this) {
            case RIFLE_AMMO -> Monster_conquest.RIFLE_AMMO.get();
            case SHOTGUN_SHELL -> Monster_conquest.SHOTGUN_SHELL.get();
            case SNIPER_AMMO -> Monster_conquest.SNIPER_AMMO.get();
            case ROCKET -> Monster_conquest.ROCKET_AMMO.get();
        };
    }

    public boolean matches(ItemStack stack) {
        return stack.is(ammoItem());
    }
}
