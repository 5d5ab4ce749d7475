/*
 * Holds the four built-in gun specifications as shared constants, one per GunCategory, each paired
 * with its matching GunAmmoType.
 */
package com.sytedor.monster_conquest.gun;

/**
 * 内置枪械规格。
 */
public final class GunSpecs {
    private GunSpecs() {}

    /**
     * After category and ammo type the arguments are bare positional numbers, so a change must
     * follow GunSpec's constructor order, which is the same for all four constants.
     */
    public static final GunSpec RIFLE = new GunSpec(
            GunCategory.RIFLE,
            GunAmmoType.RIFLE_AMMO,
            30, 40, 2, 5,
            14.0F, 1.75F,
            0.50F,
            12.0, 0.004, 40,
            0.6, 0.15,
            1,
            0.0F, 96.0);

    public static final GunSpec SHOTGUN = new GunSpec(
            GunCategory.SHOTGUN,
            GunAmmoType.SHOTGUN_SHELL,
            2, 33, 5, 5,
            6.0F, 1.5F,
            0.40F,
            8.0, 0.012, 20,
            4.5, 3.2,
            7,
            0.0F, 40.0);

    public static final GunSpec SNIPER = new GunSpec(
            GunCategory.SNIPER,
            GunAmmoType.SNIPER_AMMO,
            5, 40, 18, 18,
            50.0F, 2.0F,
            0.60F,
            22.0, 0.002, 20,
            0.4, 0.0,
            1,
            0.0F, 128.0);

    public static final GunSpec LAUNCHER = new GunSpec(
            GunCategory.LAUNCHER,
            GunAmmoType.ROCKET,
            1, 45, 30, 30,
            60.0F, 1.0F,
            0.60F,
            4.0, 0.02, 60,
            0.2, 0.1,
            1,
            4.5F, 128.0);
}
