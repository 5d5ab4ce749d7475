/*
 * Enumerates soldier forms as a role crossed with mounted or unmounted, plus one FLYING form that
 * has no mounted pair. getRole collapses each infantry/cavalry pair onto one SoldierRole, and the
 * role checks forward to it, so both halves of a pair answer alike; only isCavalry and isInfantry
 * tell them apart. toggleMounted swaps within a pair without changing the role.
 */
package com.sytedor.monster_conquest.army;

public enum SoldierType {
    MELEE_INFANTRY,
    MELEE_CAVALRY,
    ARCHER_INFANTRY,
    ARCHER_CAVALRY,
    DUAL_INFANTRY,
    DUAL_CAVALRY,
    /** Potion-throwers. */
    THROWER_INFANTRY,
    THROWER_CAVALRY,
    GUNNER_INFANTRY,
    GUNNER_CAVALRY,
    MAGE_INFANTRY,
    MAGE_CAVALRY,
    /** Flying units; has no mounted variant. */
    FLYING;

    /** The base role this type belongs to. */
    public SoldierRole getRole() {
        // The switch has no default, so a newly added constant fails to compile here until it is
        // mapped to a role.
        return switch (this) {
            case MELEE_INFANTRY, MELEE_CAVALRY -> SoldierRole.MELEE;
            case ARCHER_INFANTRY, ARCHER_CAVALRY -> SoldierRole.ARCHER;
            case DUAL_INFANTRY, DUAL_CAVALRY -> SoldierRole.DUAL;
            case THROWER_INFANTRY, THROWER_CAVALRY -> SoldierRole.THROWER;
            case GUNNER_INFANTRY, GUNNER_CAVALRY -> SoldierRole.GUNNER;
            case MAGE_INFANTRY, MAGE_CAVALRY -> SoldierRole.MAGE;
            case FLYING -> SoldierRole.FLYING;
        };
    }

    /**
     * Unlike getRole, this switch has a default branch, so a newly added constant returns false
     * (infantry) unless it is listed here.
     */
    public boolean isCavalry() { return switch (this) {
        case MELEE_CAVALRY, ARCHER_CAVALRY, DUAL_CAVALRY, THROWER_CAVALRY, GUNNER_CAVALRY, MAGE_CAVALRY -> true;
        default -> false;
    }; }
    /**
     * FLYING is not cavalry, so it counts as infantry here.
     */
    public boolean isInfantry() { return !isCavalry(); }

    public boolean isMelee() { return getRole().isMelee(); }
    public boolean isArcher() { return getRole().isArcher(); }
    public boolean isDual() { return getRole().isDual(); }
    public boolean isThrower() { return getRole().isThrower(); }
    public boolean isGunner() { return getRole().isGunner(); }
    public boolean isMage() { return getRole().isMage(); }
    public boolean isFlying() { return getRole().isFlying(); }

    /** Any long-range role. */
    public boolean isRanged() { return getRole().isRanged(); }

    /** Same as {@link #isThrower()}. */
    public boolean isWitch() { return isThrower(); }

    /**
     * Applying this twice returns the starting value; for example, ARCHER_INFANTRY gives
     * ARCHER_CAVALRY and back again, with getRole returning ARCHER throughout. FLYING maps to
     * itself, so a flying soldier stays unmounted.
     */
    public SoldierType toggleMounted() {
        return switch (this) {
            case MELEE_INFANTRY -> MELEE_CAVALRY;
            case MELEE_CAVALRY -> MELEE_INFANTRY;
            case ARCHER_INFANTRY -> ARCHER_CAVALRY;
            case ARCHER_CAVALRY -> ARCHER_INFANTRY;
            case DUAL_INFANTRY -> DUAL_CAVALRY;
            case DUAL_CAVALRY -> DUAL_INFANTRY;
            case THROWER_INFANTRY -> THROWER_CAVALRY;
            case THROWER_CAVALRY -> THROWER_INFANTRY;
            case GUNNER_INFANTRY -> GUNNER_CAVALRY;
            case GUNNER_CAVALRY -> GUNNER_INFANTRY;
            case MAGE_INFANTRY -> MAGE_CAVALRY;
            case MAGE_CAVALRY -> MAGE_INFANTRY;
            case FLYING -> FLYING;
        };
    }
}
