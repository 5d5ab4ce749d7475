// Stand-in for Minecraft's ServerEntity: the server's record of what it last sent about an entity.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) { this.entity = entity; }

    public Vec3 getPositionBase() { return entity.position(); }
    public Vec3 getLastSentMovement() { return entity.getDeltaMovement(); }
    public float getLastSentXRot() { return entity.getXRot(); }
    public float getLastSentYRot() { return entity.getYRot(); }
    public float getLastSentYHeadRot() { return entity.getYHeadRot(); }
}
