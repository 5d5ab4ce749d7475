// Stand-in for NeoForge's BlockEvent: a block at a position of a level is broken or placed (cancellable).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** A player breaks the block (state = the block being broken). */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** An entity (or nothing) places a block (state = the placed block). */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final @Nullable Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, @Nullable Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        public @Nullable Entity getEntity() { return entity; }
    }
}
