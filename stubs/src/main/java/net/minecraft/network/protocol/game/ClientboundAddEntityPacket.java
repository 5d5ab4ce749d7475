// Stand-in for Minecraft's ClientboundAddEntityPacket: the spawn data of an entity that is read back (id, uuid, position, rotation, motion).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x, y, z, xa, ya, za;
    private final float xRot, yRot;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
                                      EntityType<?> type, int data, Vec3 motion, double yHeadRot) {
        // The type, data and yHeadRot arguments are dropped, while the game's packet keeps and
        // returns them.
        this.id = id; this.uuid = uuid; this.x = x; this.y = y; this.z = z; this.xRot = xRot; this.yRot = yRot;
        this.xa = motion.x; this.ya = motion.y; this.za = motion.z;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
}
