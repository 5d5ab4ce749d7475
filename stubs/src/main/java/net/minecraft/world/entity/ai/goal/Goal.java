// Stand-in for Minecraft's Goal: one AI behaviour with the control flags it needs.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flagSet) {
        flags.clear();
        flags.addAll(flagSet);
    }

    public EnumSet<Flag> getFlags() { return flags; }



    @Override
    public String toString() { return getClass().getSimpleName(); }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
