// Stand-in for Minecraft's VertexConsumer: every call returns this and keeps nothing (nothing is drawn).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer NOOP = new VertexConsumer() {};

    default VertexConsumer addVertex(float x, float y, float z) { return this; }
    /**
     * Here the pose is ignored; Minecraft transforms the point by it before adding the vertex.
     */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { return addVertex(x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(x, y, z); }
    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    default VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    default VertexConsumer setColor(int argb) { return this; }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setLight(int light) { return this; }
    default VertexConsumer setNormal(float x, float y, float z) { return this; }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return setNormal(x, y, z); }
}
