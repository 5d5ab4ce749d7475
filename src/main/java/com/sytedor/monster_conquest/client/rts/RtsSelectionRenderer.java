/*
 * Draws RTS-mode selection feedback each frame on the client: a flat square outline under each
 * selected living soldier and a wireframe cube around the block holding the move marker.
 * onRenderLevel runs at the after-translucent-blocks stage. It first hands the projection matrix,
 * model-view matrix and camera position to RtsClientState, then reads the selected UUIDs and the
 * marker back from it. The drawing helpers send every edge through line into one lines buffer,
 * which is flushed once at the end.
 */
package com.sytedor.monster_conquest.client.rts;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 渲染所选兵种的「身下大脚板」、地面移动标记框。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class RtsSelectionRenderer {

    // 身下大脚板（浅绿）
    private static final float SR = 0.2F;
    private static final float SG = 1.0F;
    private static final float SB = 0.2F;
    private static final float SA = 0.9F;
    // 方块高亮 1:1 纯黄描边（几乎无透明）
    private static final float MR = 1.0F;
    private static final float MG = 0.9F;
    private static final float MB = 0.2F;
    private static final float MA = 0.95F;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Outside RTS mode the matrices in RtsClientState are not refreshed at all.
        if (!RtsClientState.isRtsMode()) return;
        // The event fires once per render stage, so without this filter the matrices would be
        // overwritten and the outlines drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Stored before the level and selection checks, so the matrices stay current even on
        // frames that draw nothing.
        RtsClientState.setMatrices(event.getProjectionMatrix(), event.getModelViewMatrix(),
                event.getCamera().getPosition());

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        Set<UUID> selected = RtsClientState.getRenderSelected();
        Vec3 marker = RtsClientState.getMoveMarker();
        // Returning here, before pushPose, leaves the pose stack and buffer untouched when there
        // is nothing to show.
        if (selected.isEmpty() && marker == null) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // Shifting by minus the camera position lets every vertex below be given in absolute world
        // coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose entry = pose.last();
        VertexConsumer vc = buffer.getBuffer(RenderType.lines());

        // 身下大脚板
        if (!selected.isEmpty()) {
            // A cube 512 blocks wide centred on the camera; a selected soldier more than 256
            // blocks away on any axis gets no foot box.
            AABB search = new AABB(cam.x - 256, cam.y - 256, cam.z - 256,
                    cam.x + 256, cam.y + 256, cam.z + 256);
            for (AbstractArmySoldier s : mc.level.getEntitiesOfClass(
                    AbstractArmySoldier.class, search,
                    s -> s.isAlive() && selected.contains(s.getUUID()))) {
                drawFootBox(vc, entry, s.getBoundingBox());
            }
        }
        // 地面移动标记（放大一圈对准格子）
        if (marker != null) {
            BlockPos bp = BlockPos.containing(marker);
            // Growing the block's unit box by 0.02 puts the outline just outside its faces. For
            // example, block x 3 gives edges at 2.98 and 4.02.
            AABB box = new AABB(bp).inflate(0.02);
            drawBox(vc, entry, box);
        }

        pose.popPose();
        // Flushed after popPose; this is safe because positions were already multiplied by the
        // pose when each vertex was added.
        buffer.endBatch(RenderType.lines());
    }

    private static void drawFootBox(VertexConsumer vc, PoseStack.Pose pose, AABB bb) {
        // Half-widths get a 0.15 margin, so a hitbox 0.6 wide yields a square 0.9 wide, drawn 0.05
        // above the feet.
        float ex = (float) bb.getXsize() * 0.5F + 0.15F;
        float ez = (float) bb.getZsize() * 0.5F + 0.15F;
        double cx = (bb.minX + bb.maxX) * 0.5;
        double cz = (bb.minZ + bb.maxZ) * 0.5;
        float y = (float) (bb.minY + 0.05);
        float x1 = (float) (cx - ex), x2 = (float) (cx + ex);
        float z1 = (float) (cz - ez), z2 = (float) (cz + ez);
        line(vc, pose, x1, y, z1, x2, y, z1, SR, SG, SB, SA);
        line(vc, pose, x2, y, z1, x2, y, z2, SR, SG, SB, SA);
        line(vc, pose, x2, y, z2, x1, y, z2, SR, SG, SB, SA);
        line(vc, pose, x1, y, z2, x1, y, z1, SR, SG, SB, SA);
    }

    /**
     * Twelve edges: the four of the bottom face, the four of the top face, then the four
     * verticals.
     */
    private static void drawBox(VertexConsumer vc, PoseStack.Pose pose, AABB bb) {
        float x1 = (float) bb.minX, y1 = (float) bb.minY, z1 = (float) bb.minZ;
        float x2 = (float) bb.maxX, y2 = (float) bb.maxY, z2 = (float) bb.maxZ;
        line(vc, pose, x1, y1, z1, x2, y1, z1, MR, MG, MB, MA);
        line(vc, pose, x2, y1, z1, x2, y1, z2, MR, MG, MB, MA);
        line(vc, pose, x2, y1, z2, x1, y1, z2, MR, MG, MB, MA);
        line(vc, pose, x1, y1, z2, x1, y1, z1, MR, MG, MB, MA);
        line(vc, pose, x1, y2, z1, x2, y2, z1, MR, MG, MB, MA);
        line(vc, pose, x2, y2, z1, x2, y2, z2, MR, MG, MB, MA);
        line(vc, pose, x2, y2, z2, x1, y2, z2, MR, MG, MB, MA);
        line(vc, pose, x1, y2, z2, x1, y2, z1, MR, MG, MB, MA);
        line(vc, pose, x1, y1, z1, x1, y2, z1, MR, MG, MB, MA);
        line(vc, pose, x2, y1, z1, x2, y2, z1, MR, MG, MB, MA);
        line(vc, pose, x2, y1, z2, x2, y2, z2, MR, MG, MB, MA);
        line(vc, pose, x1, y1, z2, x1, y2, z2, MR, MG, MB, MA);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float r, float g, float b, float a) {
        // The normalized edge direction becomes both vertices' normal. For example, an edge from
        // (0,0,0) to (2,0,0) gives (1,0,0).
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len; dy /= len; dz /= len;
        // setNormal with the pose transforms the direction by the pose's normal matrix.
        vc.addVertex(pose.pose(), x1, y1, z1).setColor(r, g, b, a).setNormal(pose, dx, dy, dz);
        vc.addVertex(pose.pose(), x2, y2, z2).setColor(r, g, b, a).setNormal(pose, dx, dy, dz);
    }
}
