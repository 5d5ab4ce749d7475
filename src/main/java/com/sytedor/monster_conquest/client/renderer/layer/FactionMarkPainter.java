/*
 * Turns a faction's two packed RGB colours into flat, untextured-looking quads in the local space
 * of a model part. Each render call unpacks the colours to 0–1 floats and pushes the pose. It then
 * applies the part's translate and rotate so the flag moves with the animated body or head, and
 * emits a square, a vertical bar and a horizontal bar, each nudged a little further outward than
 * the last. Finally it pops the pose. The colours come from FactionColors, keyed by the faction id
 * of soldiers and commanders.
 */
package com.sytedor.monster_conquest.client.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytedor.monster_conquest.army.FactionColors;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 阵营旗绘制工具：躯干胸/背旗与头顶旗，供 {@link FactionBannerLayer} 使用。
 * 每面旗为外层底色方块（四角色）加内层「+」十字（十字色）。
 *
 * <p>用纯白贴图，以顶点色着色：底色方块 0.25×0.25，十字条厚 0.0625。</p>
 */
public final class FactionMarkPainter {
    private FactionMarkPainter() {}

    private static final ResourceLocation WHITE =
            ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * One model pixel is 1/16. That makes SIZE 0.25, HALF 0.125, BAR 0.0625 and HBAR 0.03125.
     */
    private static final float PX = 1f / 16f;
    private static final float SIZE = 4 * PX;      // 旗面边长 4 像素
    private static final float HALF = SIZE / 2f;
    private static final float BAR = 1 * PX;        // 十字条厚 1 像素
    private static final float HBAR = BAR / 2f;
    // 躯干旗中心高度
    private static final float Y_MID = 0.25f;
    /**
     * With Y_MID = 0.25 and HALF = 0.125, the body flag spans y 0.125 to 0.375 in body space.
     */
    private static final float Y_TOP = Y_MID - HALF;
    private static final float Y_BOT = Y_MID + HALF;
    // 十字横条上下边，实厚 BAR（1 px）
    private static final float Y_H1 = Y_MID - HBAR;
    private static final float Y_H2 = Y_MID + HBAR;

    /**
     * 躯干前后两面旗：前面在 z=frontZ、后面在 z=backZ。
     * 十字的两层分别向面外侧微移 0.001/0.002，避免与底色 z-fight。
     */
    public static void renderBody(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                  ModelPart body, int cornerColor, int crossColor, float frontZ, float backZ) {
        // Only the low 24 bits are read, and any alpha byte is ignored. For example, 0xFF3366
        // unpacks to r 1.0, g 0.2 (51/255) and b 0.4 (102/255).
        float pr = ((cornerColor >> 16) & 255) / 255f;
        float pg = ((cornerColor >> 8) & 255) / 255f;
        float pb = (cornerColor & 255) / 255f;
        float sr = ((crossColor >> 16) & 255) / 255f;
        float sg = ((crossColor >> 8) & 255) / 255f;
        float sb = (crossColor & 255) / 255f;
        // The no-cull cutout type shows each quad from both sides, so the winding order of the
        // four vertices does not decide whether a flag is visible.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        pose.pushPose();
        // Moves the pose to the body part's pivot and rotation, so the fixed flag coordinates
        // below follow the body as it leans or turns.
        body.translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        // 每面先画底色方块，再画十字竖条与横条
        drawCrossY(p, vc, packedLight, pr, pg, pb, sr, sg, sb, frontZ, frontZ - 0.001f, frontZ - 0.002f);
        drawCrossY(p, vc, packedLight, pr, pg, pb, sr, sg, sb, backZ,  backZ + 0.001f, backZ + 0.002f);
        // Popping the pose here leaves the stack as it was found for the layers drawn after this
        // one.
        pose.popPose();
    }

    /**
     * 头顶旗（水平面，位于 y=headTopY）：底色方块加十字两条，
     * 十字两层各向上错开 0.001 避免 z-fight。
     */
    public static void renderHead(PoseStack pose, MultiBufferSource buffer, int packedLight,
                                  ModelPart head, int cornerColor, int crossColor, float headTopY) {
        float pr = ((cornerColor >> 16) & 255) / 255f;
        float pg = ((cornerColor >> 8) & 255) / 255f;
        float pb = (cornerColor & 255) / 255f;
        float sr = ((crossColor >> 16) & 255) / 255f;
        float sg = ((crossColor >> 8) & 255) / 255f;
        float sb = (crossColor & 255) / 255f;
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        pose.pushPose();
        head.translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        // A horizontal square of side 0.25 centred on the head's vertical axis. It spans x and z
        // from -0.125 to 0.125 at headTopY.
        quad(vc, p, packedLight, pr, pg, pb,
                -HALF, headTopY, -HALF, HALF, headTopY, -HALF, HALF, headTopY, HALF, -HALF, headTopY, HALF);
        // Subtracting from Y moves up. The bar running along Z sits 0.001 above the square, and
        // the bar along X sits 0.002 above it, so each later layer is drawn on top.
        quad(vc, p, packedLight, sr, sg, sb,
                -HBAR, headTopY - 0.001f, -HALF, HBAR, headTopY - 0.001f, -HALF, HBAR, headTopY - 0.001f, HALF, -HBAR, headTopY - 0.001f, HALF);
        quad(vc, p, packedLight, sr, sg, sb,
                -HALF, headTopY - 0.002f, -HBAR, HALF, headTopY - 0.002f, -HBAR, HALF, headTopY - 0.002f, HBAR, -HALF, headTopY - 0.002f, HBAR);
        pose.popPose();
    }

    /** 躯干 XY 平面（法线 Z）的一面旗：底色方块在 z，十字竖条在 zMid，横条在 zBar */
    private static void drawCrossY(PoseStack.Pose p, VertexConsumer vc, int packedLight,
                                   float pr, float pg, float pb,
                                   float sr, float sg, float sb,
                                   float z, float zMid, float zBar) {
        // The base square. Its four corners go A→B→C→D around the rectangle, so quad() maps them
        // onto the texture corners in that order.
        quad(vc, p, packedLight, pr, pg, pb, -HALF, Y_TOP, z, HALF, Y_TOP, z, HALF, Y_BOT, z, -HALF, Y_BOT, z);
        quad(vc, p, packedLight, sr, sg, sb, -HBAR, Y_TOP, zMid, HBAR, Y_TOP, zMid, HBAR, Y_BOT, zMid, -HBAR, Y_BOT, zMid);
        // The horizontal bar is submitted last and lies furthest out, so it covers the vertical
        // bar where the two cross at the centre.
        quad(vc, p, packedLight, sr, sg, sb, -HALF, Y_H1, zBar, HALF, Y_H1, zBar, HALF, Y_H2, zBar, -HALF, Y_H2, zBar);
    }

    // 按 A→B→C→D 顺序提交四个顶点，UV 铺满整张贴图
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int packedLight,
                             float r, float g, float b,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // UVs run over the full 0–1 range, so every quad samples only the white texture. The
        // visible colour comes entirely from the vertex colour.
        vertex(vc, p, packedLight, ax, ay, az, 0, 0, r, g, b);
        vertex(vc, p, packedLight, bx, by, bz, 1, 0, r, g, b);
        vertex(vc, p, packedLight, cx, cy, cz, 1, 1, r, g, b);
        vertex(vc, p, packedLight, dx, dy, dz, 0, 1, r, g, b);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, int packedLight,
                               float x, float y, float z, float u, float v, float r, float g, float b) {
        // Every vertex has alpha 1 and the same +Z normal transformed by the pose, whichever plane
        // the quad lies in. Lighting comes only from packedLight.
        vc.addVertex(p.pose(), x, y, z)
                .setColor(r, g, b, 1F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(p, 0F, 0F, 1F);
    }

    /** 旗面四角色：兵/指挥官按阵营；其它实体以 null 阵营查询 */
    public static int cornerColor(LivingEntity e) {
        // Soldiers and commanders pass their faction id. Any other entity passes null to
        // FactionColors.
        return FactionColors.bannerCornerColor(factionOf(e));
    }

    /** 旗面十字色：取色方式同 {@link #cornerColor} */
    public static int crossColor(LivingEntity e) {
        return FactionColors.bannerCrossColor(factionOf(e));
    }

    /**
     * A soldier is checked before a commander. Every other LivingEntity yields null.
     */
    private static ResourceLocation factionOf(LivingEntity e) {
        if (e instanceof AbstractArmySoldier s) return s.getFactionId();
        if (e instanceof AbstractArmyCommander c) return c.getFactionId();
        return null;
    }
}
