/*
 * Draws faction flags on a humanoid model by taking two colours for the entity from
 * FactionMarkPainter and passing the parent model's body and head parts to it, so the flags follow
 * those parts' current pose. A managed unit loses the flag of any part whose gear slot reports
 * manual gear. Every other entity always gets both flags.
 */
package com.sytedor.monster_conquest.client.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytedor.monster_conquest.entity.ManagedUnit;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 阵营旗渲染层：在躯干前后各画一面十字旗，头顶画一面十字旗。
 *
 * <p>颜色由 {@link FactionMarkPainter#cornerColor}/{@link FactionMarkPainter#crossColor} 按实体阵营取得。
 * 对 {@link ManagedUnit}，对应部位装有手动装备（hasManualGear(1) 躯干 / hasManualGear(0) 头）时不画该部位的旗。</p>
 */
public class FactionBannerLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    // 躯干旗前后面的 Z 偏移；头顶旗所在的 Y（模型空间，负 Y 朝上）
    private static final float BODY_Z = 0.2f;
    /**
     * Sits 0.568 above the head part's pivot, because negative Y points up in the head's local
     * space.
     */
    private static final float HEAD_TOP_Y = -0.568f;

    public FactionBannerLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Both colours are looked up once per frame and shared by the body and head flags.
        int corner = FactionMarkPainter.cornerColor(entity);
        int cross = FactionMarkPainter.crossColor(entity);
        // 躯干（槽 1）/头（槽 0）装有手动装备时不画该部位的旗
        boolean renderBody = true;
        boolean renderHead = true;
        // Only managed units can hide a flag. Slot 1 gates the chest and back flags together, and
        // slot 0 gates the head flag.
        if (entity instanceof ManagedUnit unit) {
            renderBody = !unit.hasManualGear(1);
            renderHead = !unit.hasManualGear(0);
        }
        if (renderBody) {
            // The front flag goes at z = -0.2 and the back at +0.2. The painter pushes the cross
            // layers further from zero on each side, so they land on the outer face.
            FactionMarkPainter.renderBody(pose, buffer, packedLight, this.getParentModel().body,
                    corner, cross, -BODY_Z, BODY_Z);
        }
        if (renderHead) {
            FactionMarkPainter.renderHead(pose, buffer, packedLight, this.getParentModel().head,
                    corner, cross, HEAD_TOP_Y);
        }
    }
}
