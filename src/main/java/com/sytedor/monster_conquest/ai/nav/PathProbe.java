/*
 * Answers whether a mob can path to a block, caching one result per mob for a short time. canReach
 * builds a key from the mob's block, the target, the clamped search distance and RoutePlanner's
 * world version, and it reuses the stored result while the key matches and the time has not
 * passed. Otherwise it runs a separate navigation object kept per mob, copying the float, door and
 * fence flags from the mob's own navigation first. The map is weakly keyed by mob, so removed mobs
 * drop out, and clearCaches empties it.
 */
package com.sytedor.monster_conquest.ai.nav;

import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * Short-lived reachability cache for acquisition and state-machine use.
 */
public final class PathProbe {
    private PathProbe() {
    }

    private static final int RESULT_TICKS = 12;
    private static final int DEFAULT_DISTANCE = 64;
    private static final int MAX_DISTANCE = 128;
    /**
     * A change in the mob's block, the target, the distance or the world version gives an unequal
     * key and a cache miss.
     */
    private record ProbeKey(long start, long target, int distance, long worldVersion) {
    }

    private static final class ProbeState {
        private final Level level;
        private final WeakReference<PathNavigation> navigation;
        private ProbeKey key;
        private boolean result;
        /**
         * The last game time at which result may be reused.
         */
        private long until;

        private ProbeState(Level level, PathNavigation navigation) {
            this.level = level;
            this.navigation = new WeakReference<>(navigation);
            // A placeholder that canReach always overwrites before the key is first compared.
            this.key = new ProbeKey(0, 0, 0, Long.MIN_VALUE);
        }
    }

    private static final Map<Mob, ProbeState> STATES = new WeakHashMap<>();

    public static boolean canReach(Mob mover, BlockPos target) {
        return canReach(mover, target, DEFAULT_DISTANCE);
    }

    /**
     * @param maxDistance path search range, clamped to 8..128
     */
    public static boolean canReach(Mob mover, BlockPos target, int maxDistance) {
        if (mover == null || target == null || mover.isRemoved() || !mover.isAlive()) {
            return false;
        }
        // For example, 200 becomes 128 and 3 becomes 8.
        int distance = Math.max(8, Math.min(MAX_DISTANCE, maxDistance));
        long now = mover.level().getGameTime();
        long version = RoutePlanner.worldVersion(mover.level());
        ProbeKey key = new ProbeKey(mover.blockPosition().asLong(), target.asLong(),
                distance, version);
        ProbeState state = STATES.get(mover);
        // Because until is now + 12, a result is reused for 13 consecutive game ticks.
        if (state != null && key.equals(state.key) && now <= state.until) {
            return state.result;
        }
        PathNavigation navigation = state == null ? null : state.navigation.get();
        // Rebuilds the navigation when its weak reference was cleared or the mob has moved to
        // another level.
        if (navigation == null || state.level != mover.level()) {
            navigation = createNavigation(mover);
            state = new ProbeState(mover.level(), navigation);
            STATES.put(mover, state);
        }
        // Copied on every computed probe, so changes to the mob's own navigation settings are
        // picked up.
        copySettings(mover.getNavigation(), navigation);
        Path path;
        try {
            path = navigation.createPath(target, 1, distance);
        } catch (RuntimeException ignored) {
            path = null;
        }
        // A partial path that stops short of the target counts as unreachable.
        boolean result = path != null && path.canReach();
        state.key = key;
        state.result = result;
        state.until = now + RESULT_TICKS;
        return result;
    }

    public static void clearCaches() {
        STATES.clear();
    }

    private static PathNavigation createNavigation(Mob mover) {
        Level level = mover.level();
        // Army soldiers and commanders probe with ClimbPathNavigation; any other mob gets a ground
        // navigation.
        if (mover instanceof AbstractArmySoldier
                || mover instanceof AbstractArmyCommander) {
            return new ClimbPathNavigation(mover, level);
        }
        return new GroundPathNavigation(mover, level);
    }

    private static void copySettings(@Nullable PathNavigation source,
                                     PathNavigation target) {
        // Without a source navigation, the probe keeps its own defaults.
        if (source == null) {
            return;
        }
        target.setCanFloat(source.canFloat());
        NodeEvaluator sourceEvaluator = source.getNodeEvaluator();
        NodeEvaluator targetEvaluator = target.getNodeEvaluator();
        if (sourceEvaluator != null && targetEvaluator != null) {
            targetEvaluator.setCanPassDoors(sourceEvaluator.canPassDoors());
            targetEvaluator.setCanOpenDoors(sourceEvaluator.canOpenDoors());
            targetEvaluator.setCanWalkOverFences(sourceEvaluator.canWalkOverFences());
        }
    }
}
