package com.sytedor.monster_conquest.army;

/**
 * The brace cycle for a shield guard. A guard only holds the shield up (and can block) once BRACING
 * has run its few ticks and reached READY; a shield-disable drops it into RECOVERING, and it must
 * re-brace (re-burning the warm-up) before it can block again.
 *
 * <p>Readiness for block resolution is derived by {@link ShieldGuardUser#isShieldGuardReadyForHit()}
 * ({@link #READY} and not attack-locked).
 */
public enum GuardStance {
    /** Lowered and waiting to see a target incoming. */
    LOWERED(0),
    /** Raising the shield; becomes READY after the brace ticks. */
    BRACING(1),
    /** Held up and able to block. */
    READY(2),
    /** Recovering after a disable; must re-brace before raising again. */
    RECOVERING(3);

    private final int id;

    GuardStance(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static GuardStance byId(int id) {
        for (GuardStance stance : values()) {
            if (stance.id == id) return stance;
        }
        return LOWERED;
    }
}
