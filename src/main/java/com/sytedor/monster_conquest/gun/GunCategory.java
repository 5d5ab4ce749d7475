/*
 * Gun families; GunCombat picks the projectile and shot sound by category, and GunItem picks
 * scoping and the tooltip hint.
 */
package com.sytedor.monster_conquest.gun;

public enum GunCategory {
    RIFLE,
    SHOTGUN,
    SNIPER,
    LAUNCHER
}
