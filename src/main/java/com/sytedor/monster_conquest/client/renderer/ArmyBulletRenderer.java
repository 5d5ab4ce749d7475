/*
 * Draws each ArmyBullet as a small textured square that faces the camera, instead of a model.
 * render works out the bullet's position for this frame and skips it within 5 blocks of the
 * camera. Otherwise it rotates the pose toward the camera, scales it, emits one four-vertex quad
 * into a cutout buffer, and then hands off to the base renderer.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.sytedor.monster_conquest.entity.projectile.ArmyBullet;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Bullet を常にカメラ方向に向ける（板状 / billboard）レンダラー。
 * entityRenderDispatcher.cameraOrientation() で向きを決め、
 * 弾テクスチャ（{@code textures/entity/bullet.png}）を 4 頂点の四角形で直接描く。
 */
public class ArmyBulletRenderer extends EntityRenderer<ArmyBullet> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/bullet.png");

    /** 弾の見た目サイズ（世界座標ブロック）。*/
    private static final float SCALE = 0.09f;

    /**
     * プレイヤー視点から弾までの距離が近すぎるときは描画しない。5 ブロック未満で非描画。
     */
    private static final double MIN_CAMERA_DISTANCE_SQ = 25.0;

    public ArmyBulletRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // 影なし
        this.shadowRadius = 0f;
    }

    @Override
    public void render(ArmyBullet bullet, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        // 発射直後など、カメラが弾に近すぎる場合は描画スキップ
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        // Interpolating by partialTicks between the last tick's position (xo) and the current one
        // gives where the bullet is drawn this frame, so the distance test matches what is on
        // screen.
        double bx = Mth.lerp((double) partialTicks, bullet.xo, bullet.getX());
        double by = Mth.lerp((double) partialTicks, bullet.yo, bullet.getY());
        double bz = Mth.lerp((double) partialTicks, bullet.zo, bullet.getZ());
        // Squared distances avoid a square root: a bullet 4 blocks away gives 16 < 25 and is
        // skipped, while one 6 blocks away gives 36 and is drawn.
        if (cam.distanceToSqr(bx, by, bz) < MIN_CAMERA_DISTANCE_SQ) {
            return;
        }

        poseStack.pushPose();
        // billboard 化のためカメラの向きだけを適用する（弾自身のロールは反映しない）。
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // 観測面が +Z を向くように 180° 回転（標準ビルボード規約）
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The quad spans -1 to 1 on each axis, so with SCALE 0.09 it ends up 0.18 blocks across.
        poseStack.scale(SCALE, SCALE, SCALE);
        PoseStack.Pose pose = poseStack.last();
        // The no-cull cutout type keeps the square visible from both sides and leaves fully
        // transparent texels undrawn.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // 反時計回りで 4 頂点 (-1,-1) / (1,-1) / (1,1) / (-1,1) に対応する uv
        addVertex(vc, pose, -1f, -1f, 0f, 0f, 1f, light);
        addVertex(vc, pose, 1f, -1f, 0f, 1f, 1f, light);
        addVertex(vc, pose, 1f, 1f, 0f, 1f, 0f, light);
        addVertex(vc, pose, -1f, 1f, 0f, 0f, 0f, light);
        // The pose is popped before calling super, so the base renderer gets the stack in the
        // state it was passed in.
        poseStack.popPose();
        super.render(bullet, entityYaw, partialTicks, poseStack, buffer, light);
    }

    private static void addVertex(VertexConsumer vc, PoseStack.Pose pose,
                                   float x, float y, float z, float u, float v, int light) {
        // Every vertex is opaque white, so the texture colours show unchanged, and all four share
        // the same +Z normal in the rotated pose.
        vc.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 0f, 1f);
    }

    @Override
    public ResourceLocation getTextureLocation(ArmyBullet entity) {
        return TEXTURE;
    }
}
