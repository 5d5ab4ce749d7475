// Stand-in for Minecraft's GoalSelector: runs goals by priority and control flags, like the game in spirit.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() { return false; }
    }) {
        @Override
        public boolean isRunning() { return false; }
    };
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }



    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }


    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag f : goal.getFlags()) if (flags.contains(f)) return true;
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag f : goal.getFlags()) {
            if (!lockedFlags.getOrDefault(f, NO_GOAL).canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    /**
     * Stops running goals that may not continue (or whose flags got disabled), then starts every usable goal
     * whose flags are free or held by an interruptible goal of lower priority (higher number), then ticks.
     */
    public void tick() {
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (w.isRunning() && (goalContainsAnyFlags(w, disabledFlags) || !w.canContinueToUse())) w.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (!w.isRunning() && !goalContainsAnyFlags(w, disabledFlags) && goalCanBeReplacedForAllFlags(w) && w.canUse()) {
                for (Goal.Flag f : w.getFlags()) {
                    WrappedGoal old = lockedFlags.getOrDefault(f, NO_GOAL);
                    old.stop();
                    lockedFlags.put(f, w);
                }
                w.start();
            }
        }
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (w.isRunning()) w.tick();
        }
    }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }

    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) enableControlFlag(flag);
        else disableControlFlag(flag);
    }
}
