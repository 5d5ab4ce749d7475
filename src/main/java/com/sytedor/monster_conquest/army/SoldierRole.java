package com.sytedor.monster_conquest.army;

public enum SoldierRole {
    MELEE,     // 近战 melee
    ARCHER,    // 弓手 bow
    DUAL,      // 近战兼弓手 dual
    THROWER,   // 投手 thrower
    GUNNER,    // 枪手 firearm
    MAGE,      // 法师 mage
    FLYING;    // 飞行 flying

    public boolean isMelee() { return this == MELEE; }
    public boolean isArcher() { return this == ARCHER; }
    public boolean isDual() { return this == DUAL; }
    public boolean isThrower() { return this == THROWER; }
    public boolean isGunner() { return this == GUNNER; }
    public boolean isMage() { return this == MAGE; }
    public boolean isFlying() { return this == FLYING; }
    /** Any long-range role. */
    public boolean isRanged() { return this == ARCHER || this == DUAL || this == THROWER || this == GUNNER || this == MAGE; }
}
