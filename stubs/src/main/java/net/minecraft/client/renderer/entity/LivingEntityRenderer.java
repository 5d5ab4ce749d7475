// Stand-in for Minecraft's LivingEntityRenderer: poses the model from the entity (rotation, animation) then runs the layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override public M getModel() { return model; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        model.attackTime = getAttackAnim(entity, partialTick);
        model.riding = entity.isPassenger();
        float bodyRot = rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyRot;
        float headPitch = entity.getXRot();
        float age = entity.tickCount + partialTick;
        setupRotations(entity, poseStack, age, bodyRot, partialTick, 1.0F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Limb swing is fixed at zero here, so models never show walking; Minecraft reads it from
        // the entity's walk animation.
        float limbSwing = 0.0F, limbSwingAmount = 0.0F;
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, age, headRot, headPitch);
        // The overlay is always NO_OVERLAY, so the red hurt tint Minecraft shows is absent.
        model.renderToBuffer(poseStack, buffer.getBuffer(model.renderType(getTextureLocation(entity))), packedLight, OverlayTexture.NO_OVERLAY, -1);
        for (RenderLayer<T, M> layer : layers)
            layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, age, headRot, headPitch);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // Only body yaw is applied; Minecraft also turns dying and sleeping entities.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    private static float rotLerp(float t, float from, float to) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + t * d;
    }

    protected float getAttackAnim(T entity, float partialTick) { return entity.getAttackAnim(partialTick); }
}
