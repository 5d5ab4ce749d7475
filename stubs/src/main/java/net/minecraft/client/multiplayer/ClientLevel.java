// Stand-in for Minecraft's ClientLevel: shows the server level of the same process (blocks, entities, clock); client-added entities stay client-only.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    private final List<Entity> clientEntities = new ArrayList<>();
    @Nullable private LocalPlayer localPlayer;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    /**
     * Blocks, entities and the clock come from the server level through this; the real client
     * level keeps its own copies, filled from packets, and ticks its entities, which tickEntities
     * here only prunes.
     */
    @Override protected Level shared() { return serverLevel; }

    public ServerLevel serverLevel() { return serverLevel; }

    @Override public net.minecraft.world.Difficulty getDifficulty() { return serverLevel.getDifficulty(); }

    public void setLocalPlayer(@Nullable LocalPlayer player) { this.localPlayer = player; }

    /** Drops removed client-only entities. */
    public void tickEntities() { clientEntities.removeIf(Entity::isRemoved); }

    /** Client-side entities stay in this level only. */
    @Override
    public boolean addFreshEntity(Entity e) {
        if (clientEntities.contains(e)) return false;
        e.setLevel(this);
        clientEntities.add(e);
        return true;
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : clientEntities) if (e.getId() == id && !e.isRemoved()) return e;
        return super.getEntity(id);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = super.getEntitiesOfClass(clazz, box, filter);
        for (Entity e : clientEntities) {
            if (!e.isRemoved() && clazz.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(clazz.cast(e))) out.add(clazz.cast(e));
        }
        return out;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = super.getEntities(except, box, filter);
        for (Entity e : clientEntities) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    /** The server level's players, with the local player standing in for its own server player. */
    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Player p : serverLevel.players())
            out.add(localPlayer != null && p.getUUID().equals(localPlayer.getUUID()) ? localPlayer : p);
        return out;
    }
}
