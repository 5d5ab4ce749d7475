// Stand-in for Minecraft's ThrownTridentRenderer: turns the pose to the trident's flight; the model draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrownTrident;

public class ThrownTridentRenderer extends EntityRenderer<ThrownTrident> {
    public static final ResourceLocation TRIDENT_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/trident.png");

    public ThrownTridentRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(ThrownTrident entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot() - 90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.getXRot() + 90.0F));
        // A buffer is fetched but no model is drawn into it, unlike Minecraft, which renders the
        // trident model here.
        buffer.getBuffer(net.minecraft.client.renderer.RenderType.entityCutout(TRIDENT_LOCATION));
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override public ResourceLocation getTextureLocation(ThrownTrident entity) { return TRIDENT_LOCATION; }
}
