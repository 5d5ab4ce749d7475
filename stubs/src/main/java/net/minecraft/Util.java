// Stand-in for Minecraft's Util: only what Monster Conquest calls.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Monotonic milliseconds. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
