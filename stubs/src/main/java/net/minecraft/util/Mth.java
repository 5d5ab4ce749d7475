// Stand-in for Minecraft's Mth: the maths helpers Monster Conquest calls, computed for real.
package net.minecraft.util;

/**
 * Gives the game's maths helpers with the same formulas, except that sin and cos call Math
 * directly rather than reading the game's precomputed table, so their results can differ slightly
 * from the game's.
 */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {}

    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** HSV (each 0..1) to packed 0xRRGGBB. */
    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6f) % 6;
        float f = h * 6f - (float) Math.floor(h * 6f);
        float p = v * (1f - s), q = v * (1f - f * s), t = v * (1f - (1f - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return clamp((int) (r * 255f), 0, 255) << 16 | clamp((int) (g * 255f), 0, 255) << 8 | clamp((int) (b * 255f), 0, 255);
    }

    public static java.util.UUID createInsecureUUID(RandomSource random) {
        return new java.util.UUID(random.nextLong() & -61441L | 16384L, random.nextLong() & 4611686018427387903L | Long.MIN_VALUE);
    }
}
