/*
 * Bumps RoutePlanner's change marker for a dimension whenever a block is broken, placed by an
 * entity, or destroyed by an explosion on the server. Client-side events are ignored because their
 * level is not a ServerLevel. PathProbe includes RoutePlanner's world version in its cache key, so
 * these notifications make its cached reachability results miss.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Notify RoutePlanner of world changes when blocks break, get placed or explode. */
@EventBusSubscriber(modid = "monster_conquest")
public final class NavWorldEvents {
    private NavWorldEvents() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            RoutePlanner.noteWorldChanged(level.dimension().location());
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            RoutePlanner.noteWorldChanged(level.dimension().location());
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only explosions that actually list affected blocks count as a world change.
        if (event.getLevel() instanceof ServerLevel level
                && !event.getAffectedBlocks().isEmpty()) {
            RoutePlanner.noteWorldChanged(level.dimension().location());
        }
    }
}
