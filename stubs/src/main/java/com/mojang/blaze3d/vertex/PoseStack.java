// Stand-in for Minecraft's PoseStack: a real stack of pose/normal matrices (joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { Pose p = last(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    public void popPose() { if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow"); stack.removeLast(); }
    public Pose last() { return stack.getLast(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x == y && y == z) { if (x < 0) p.normal.scale(-1); return; }
        float ix = 1 / x, iy = 1 / y, iz = 1 / z, s = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(s * ix, s * iy, s * iz);
    }

    public void mulPose(Quaternionf q) { Pose p = last(); p.pose.rotate(q); p.normal.rotate(q); }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        Pose p = last();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
