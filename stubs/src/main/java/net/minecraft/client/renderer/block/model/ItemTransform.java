// Stand-in for Minecraft's ItemTransform: rotation (degrees), translation and scale applied to a pose, mirrored for the left hand.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public final Vector3f rotation, translation, scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation); this.translation = new Vector3f(translation); this.scale = new Vector3f(scale);
    }

    public void apply(boolean leftHand, PoseStack pose) {
        float mirror = leftHand ? -1.0F : 1.0F;
        pose.translate(mirror * translation.x, translation.y, translation.z);
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(rotation.y * mirror), (float) Math.toRadians(rotation.z * mirror)));
        pose.scale(scale.x, scale.y, scale.z);
    }
}
