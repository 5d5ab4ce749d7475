/*
 * Draws ArmyRocket with the item-sprite renderer at 0.7 scale, but returns without drawing when
 * the rocket's frame-interpolated position lies within 8 blocks of the camera.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytedor.monster_conquest.entity.projectile.ArmyRocket;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Rocket は ThrownItemRenderer をそのまま使う。
 * ただしプレイヤー視点から近い（8 ブロック未満）ときは描画しない（Bullet と同じ処理）。
 */
public class ArmyRocketRenderer extends ThrownItemRenderer<ArmyRocket> {

    /** 8 ブロック以内は描画しない。 */
    private static final double MIN_CAMERA_DISTANCE_SQ = 64.0;

    public ArmyRocketRenderer(EntityRendererProvider.Context ctx) {
        // 0.7 倍サイズ、fullBright なし
        super(ctx, 0.7f, false);
    }

    @Override
    public void render(ArmyRocket rocket, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        // The position is interpolated by partialTicks between the last and current tick, so the
        // test uses the position actually drawn.
        double rx = Mth.lerp((double) partialTicks, rocket.xo, rocket.getX());
        double ry = Mth.lerp((double) partialTicks, rocket.yo, rocket.getY());
        double rz = Mth.lerp((double) partialTicks, rocket.zo, rocket.getZ());
        // 64 is 8 squared; for example, a rocket 7 blocks away gives 49 and is not drawn.
        if (cam.distanceToSqr(rx, ry, rz) < MIN_CAMERA_DISTANCE_SQ) {
            return;
        }
        super.render(rocket, entityYaw, partialTicks, poseStack, buffer, light);
    }
}
