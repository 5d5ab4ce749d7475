// Stand-in for Minecraft's Raid: a village raid with its raiders by wave (made by the level's Raids).
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class Raid {
    private final int id;
    private final ServerLevel level;
    private final BlockPos center;
    private final Set<Raider> raiders = new HashSet<>();
    private int groupsSpawned;
    private boolean started, active = true, over;

    public Raid(int id, ServerLevel level, BlockPos center) {
        this.id = id;
        this.level = level;
        this.center = center;
    }

    public int getId() { return id; }

    public ServerLevel getLevel() { return level; }

    public BlockPos getCenter() { return center; }

    public boolean isStarted() { return started; }

    public boolean isActive() { return active; }

    public boolean isOver() { return over; }

    /**
     * Here stopping also marks the raid as over; in the game a stopped raid is neither won nor
     * lost.
     */
    public void stop() {
        active = false;
        over = true;
    }

    public int getGroupsSpawned() { return groupsSpawned; }

    public Set<Raider> getAllRaiders() { return Set.copyOf(raiders); }

    public void joinRaid(int wave, Raider raider, @Nullable BlockPos pos, boolean isRecruited) {
        started = true;
        groupsSpawned = Math.max(groupsSpawned, wave);
        raiders.add(raider);
        raider.setCurrentRaid(this);
        raider.setWave(wave);
        if (!isRecruited && pos != null) {
            raider.setPos(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
            level.addFreshEntity(raider);
        }
    }

    public void removeFromRaid(Raider raider, boolean wanderedOutOfRaid) {
        if (raiders.remove(raider)) raider.setCurrentRaid(null);
    }

    /**
     * This does nothing here, while the game updates the boss bar's progress.
     */
    public void updateBossbar() {
    }
}
