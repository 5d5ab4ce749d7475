// Stand-in for Minecraft's SharedConstants: the game version this stand-in plays (1.21.1).
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.21.1";

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
