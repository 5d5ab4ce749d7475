// Stand-in for Minecraft's RandomSource: a seeded random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** Seeds come from one fixed sequence, so that a run from the same input is repeatable. */
    Random SEEDS = new Random(0x6D63L);

    static RandomSource create() {
        synchronized (SEEDS) {
            return new Impl(new Random(SEEDS.nextLong()));
        }
    }

    int nextInt(int bound);
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    long nextLong();

    final class Impl implements RandomSource {
        private final Random r;
        Impl(Random r) { this.r = r; }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
        @Override public long nextLong() { return r.nextLong(); }
    }
}
