// Stand-in for Minecraft's RandomSource: a seeded random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Impl(new Random()); }
    static RandomSource create(long seed) { return new Impl(new Random(seed)); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int origin, int bound) { return origin + nextInt(bound - origin); }

    final class Impl implements RandomSource {
        private final Random r;
        Impl(Random r) { this.r = r; }
        @Override public void setSeed(long seed) { r.setSeed(seed); }
        @Override public int nextInt() { return r.nextInt(); }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public long nextLong() { return r.nextLong(); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
    }
}
