// Stand-in for Minecraft's ModelPart: a pivot with position, rotation, scale and named children; rendering walks the tree and draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;
    private float ix, iy, iz, ixRot, iyRot, izRot;

    /**
     * Takes only the children; the real part also holds a list of cubes.
     */
    public ModelPart(Map<String, ModelPart> children) { this.children = Map.copyOf(children); }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }
    public Map<String, ModelPart> children() { return children; }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    /** Remembers the current pose as the initial one (what resetPose goes back to). */
    public void setInitialPose() { ix = x; iy = y; iz = z; ixRot = xRot; iyRot = yRot; izRot = zRot; }
    public void resetPose() { x = ix; y = iy; z = iz; xRot = ixRot; yRot = iyRot; zRot = izRot; xScale = yScale = zScale = 1.0F; }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z; xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) { render(poseStack, buffer, packedLight, packedOverlay, -1); }

    /**
     * Walks the tree and writes no vertices to the buffer, while the real part draws its cubes.
     */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }
}
