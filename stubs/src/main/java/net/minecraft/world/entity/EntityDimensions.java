// Stand-in for Minecraft's EntityDimensions: width, height, eye height and rider seat height of an entity type.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The real record holds an EntityAttachments object where this stub keeps one passenger height.
 */
public record EntityDimensions(float width, float height, float eyeHeight, float passengerAttachmentHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, height, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, height, true);
    }

    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, passengerAttachmentHeight, fixed); }

    public EntityDimensions withPassengerHeight(float h) { return new EntityDimensions(width, height, eyeHeight, h, fixed); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
