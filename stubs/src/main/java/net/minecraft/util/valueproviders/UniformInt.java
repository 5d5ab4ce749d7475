// Stand-in for Minecraft's UniformInt: a uniformly sampled int in [min, max].
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class UniformInt extends IntProvider {
    private final int min, max;

    private UniformInt(int min, int max) { this.min = min; this.max = max; }
    public static UniformInt of(int min, int maxInclusive) { return new UniformInt(min, maxInclusive); }
    @Override public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
    @Override public int getMinValue() { return min; }
    @Override public int getMaxValue() { return max; }
}
