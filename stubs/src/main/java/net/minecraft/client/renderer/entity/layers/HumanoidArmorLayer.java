// Stand-in for Minecraft's HumanoidArmorLayer: copies the body pose onto the armor models for each worn armor piece.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /**
     * Every piece uses this iron texture here; Minecraft takes it from the item's material.
     */
    private static final ResourceLocation ARMOR = ResourceLocation.withDefaultNamespace("textures/models/armor/iron_layer_1.png");
    private final A innerModel, outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD}) {
            if (entity.getItemBySlot(slot).isEmpty()) continue;
            A model = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            // The whole model is drawn per piece; Minecraft hides parts the slot does not cover.
            getParentModel().copyPropertiesTo(model);
            model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(ARMOR)), packedLight, OverlayTexture.NO_OVERLAY, -1);
        }
    }
}
