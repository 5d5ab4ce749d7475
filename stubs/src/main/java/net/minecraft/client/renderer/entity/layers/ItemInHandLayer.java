// Stand-in for Minecraft's ItemInHandLayer: draws the held items at the model's arms.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightMain = entity.getMainArm() == HumanoidArm.RIGHT;
        renderArm(entity, rightMain ? entity.getOffhandItem() : entity.getMainHandItem(), true, poseStack, buffer, packedLight);
        renderArm(entity, rightMain ? entity.getMainHandItem() : entity.getOffhandItem(), false, poseStack, buffer, packedLight);
    }

    private void renderArm(T entity, ItemStack stack, boolean left, PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();
        if (getParentModel() instanceof ArmedModel armed) armed.translateToHand(left ? HumanoidArm.LEFT : HumanoidArm.RIGHT, poseStack);
        // Minecraft turns the pose −90° about X and 180° about Y before this shift; this stub
        // skips both turns.
        poseStack.translate((left ? 1.0F : -1.0F) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.renderItem(entity, stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, poseStack, buffer, light);
        poseStack.popPose();
    }
}
