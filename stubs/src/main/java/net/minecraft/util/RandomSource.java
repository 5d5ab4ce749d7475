// Stand-in for Minecraft's RandomSource: a seeded random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Impl(new Random()); }

    int nextInt(int bound);
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    final class Impl implements RandomSource {
        private final Random r;
        Impl(Random r) { this.r = r; }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
    }
}
