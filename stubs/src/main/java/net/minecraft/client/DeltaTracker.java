// Stand-in for Minecraft's DeltaTracker: partial tick and ticks since the last frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    /** Fixed timer the client steps by hand: each frame is {@code frameTicks} ticks after the last one. */
    final class Timer implements DeltaTracker {
        public float partialTick = 1.0F;
        public float frameTicks = 1.0F;
        @Override public float getGameTimeDeltaTicks() { return frameTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        @Override public float getRealtimeDeltaTicks() { return frameTicks; }
    }
}
