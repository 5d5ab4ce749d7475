/*
 * Draws an in-world preview of a path while the player holds a PathToolItem in either hand. Once
 * per frame it reads the point list from ClientPathPreview and draws a wireframe box at each
 * point. It also draws an arrow to the next point, and in patrol mode a closing arrow back to the
 * first. These shapes go out as coloured line segments in one batch, followed by a 1-based number
 * label floating above each point.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytedor.monster_conquest.client.path.ClientPathPreview;
import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.path.PathMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class PathPreviewRenderer {

    /**
     * RGBA colour shared by every segment that line emits.
     */
    private static final float R = 0.35f;
    private static final float G = 1.0f;
    private static final float B = 0.45f;
    private static final float A = 0.9f;
    /**
     * Half-width of each point box, so a box is 0.36 blocks across.
     */
    private static final float BOX = 0.18f;
    /**
     * Arrowhead wings start this far back from the tip along the shaft.
     */
    private static final double ARROW_LEN = 1.1;
    /**
     * Sideways offset of each wing from the arrowhead base.
     */
    private static final double ARROW_WING = 0.45;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so drawing at only one stage keeps the
        // shapes from being drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (!(mc.player.getMainHandItem().getItem() instanceof PathToolItem)
                && !(mc.player.getOffhandItem().getItem() instanceof PathToolItem)) return;

        List<Vec3> points = ClientPathPreview.points();
        if (points.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();

        pose.pushPose();
        // Points are world coordinates, and subtracting the camera position makes them
        // camera-relative for the pose stack.
        pose.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose entry = pose.last();
        VertexConsumer vc = buffer.getBuffer(RenderType.lines());

        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            box(vc, entry, point);
            boolean last = i == points.size() - 1;
            if (!last) {
                arrow(vc, entry, point, points.get(i + 1));
            } else if (ClientPathPreview.mode() == PathMode.PATROL && points.size() > 1) {
                arrow(vc, entry, point, points.get(0));
            }
        }
        pose.popPose();
        buffer.endBatch(RenderType.lines());

        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            pose.pushPose();
            // Labels sit 0.65 above the point, clear of the box top at 0.25.
            pose.translate(point.x - cam.x, point.y - cam.y + 0.65, point.z - cam.z);
            pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            // The negative x and y flip the glyphs right side up in world space, and 0.025 maps
            // font pixels to blocks, so 10 pixels become 0.25 blocks.
            pose.scale(-0.025f, -0.025f, 0.025f);
            Matrix4f matrix = pose.last().pose();
            Component text = Component.literal(String.valueOf(i + 1));
            // Centres the label on the point; a 12-pixel-wide label starts at x = -6.
            float x = -mc.font.width(text) / 2.0f;
            mc.font.drawInBatch(text, x, 0, 0xFFFFFF, false, matrix, buffer,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        buffer.endBatch();
    }

    /**
     * Emits the 12 edges of a box (four bottom, four top, four upright) spanning 0.02 to 0.25
     * above the point.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, Vec3 p) {
        float x1 = (float) (p.x - BOX), x2 = (float) (p.x + BOX);
        float y1 = (float) (p.y + 0.02), y2 = (float) (p.y + 0.25);
        float z1 = (float) (p.z - BOX), z2 = (float) (p.z + BOX);
        line(vc, pose, x1, y1, z1, x2, y1, z1); line(vc, pose, x2, y1, z1, x2, y1, z2);
        line(vc, pose, x2, y1, z2, x1, y1, z2); line(vc, pose, x1, y1, z2, x1, y1, z1);
        line(vc, pose, x1, y2, z1, x2, y2, z1); line(vc, pose, x2, y2, z1, x2, y2, z2);
        line(vc, pose, x2, y2, z2, x1, y2, z2); line(vc, pose, x1, y2, z2, x1, y2, z1);
        line(vc, pose, x1, y1, z1, x1, y2, z1); line(vc, pose, x2, y1, z1, x2, y2, z1);
        line(vc, pose, x2, y1, z2, x2, y2, z2); line(vc, pose, x1, y1, z2, x1, y2, z2);
    }

    private static void arrow(VertexConsumer vc, PoseStack.Pose pose, Vec3 from, Vec3 to) {
        // Lifting by 0.12 runs the shaft through the middle of the box height.
        Vec3 start = from.add(0, 0.12, 0);
        Vec3 end = to.add(0, 0.12, 0);
        line(vc, pose, (float) start.x, (float) start.y, (float) start.z, (float) end.x, (float) end.y, (float) end.z);
        Vec3 dir = end.subtract(start);
        // For coincident points the zero-length shaft is still emitted, but the head is skipped
        // because the direction cannot be normalized.
        if (dir.lengthSqr() < 1.0E-6) return;
        dir = dir.normalize();
        // The reference axis must not be nearly parallel to the direction, or the cross product
        // would be near zero.
        Vec3 up = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up).normalize().scale(ARROW_WING);
        // With the tip at (10, 0.12, 0) and dir (1, 0, 0), the base is (8.9, 0.12, 0) and the
        // wings are at z = ±0.45.
        Vec3 base = end.subtract(dir.scale(ARROW_LEN));
        Vec3 wing1 = base.add(side);
        Vec3 wing2 = base.subtract(side);
        line(vc, pose, (float) end.x, (float) end.y, (float) end.z, (float) wing1.x, (float) wing1.y, (float) wing1.z);
        line(vc, pose, (float) end.x, (float) end.y, (float) end.z, (float) wing2.x, (float) wing2.y, (float) wing2.z);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose, float x1, float y1, float z1,
                             float x2, float y2, float z2) {
        // Both vertices carry the unit segment direction as their normal, and a zero-length
        // segment keeps a zero normal.
        float nx = x2 - x1, ny = y2 - y1, nz = z2 - z1;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0) { nx /= len; ny /= len; nz /= len; }
        vc.addVertex(pose.pose(), x1, y1, z1).setColor(R, G, B, A).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose.pose(), x2, y2, z2).setColor(R, G, B, A).setNormal(pose, nx, ny, nz);
    }
}
