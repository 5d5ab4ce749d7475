// Stand-in for Minecraft's Camera: position and rotation taken from the camera entity each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    @Nullable private Entity entity;

    /** Puts the camera at the entity's eyes, looking its way. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
    }

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    @Nullable public Entity getEntity() { return entity; }
}
