// Stand-in for NeoForge's ExplosionEvent: Detonate carries the blocks and entities an explosion affects.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        private final List<Entity> entities;

        /** The lists are the explosion's own: listeners may remove from them. */
        public Detonate(Level level, List<BlockPos> blocks, List<Entity> entities) {
            super(level);
            this.blocks = blocks;
            this.entities = entities;
        }

        public List<BlockPos> getAffectedBlocks() { return blocks; }

    }
}
