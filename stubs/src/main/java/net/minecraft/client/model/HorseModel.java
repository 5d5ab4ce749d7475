// Stand-in for Minecraft's HorseModel: body, head and four legs that swing while walking.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class HorseModel<T extends AbstractHorse> extends EntityModel<T> {
    /**
     * Only the head and the legs are posed here; the real model also animates rearing, eating and
     * the tail.
     */
    protected final ModelPart body, headParts;
    private final ModelPart rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg;

    public HorseModel(ModelPart root) {
        this.body = root.getChild("body");
        this.headParts = root.getChild("head_parts");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
    }

    private List<ModelPart> parts() { return List.of(body, headParts, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        rightHindLeg.xRot = leftFrontLeg.xRot = swing;
        leftHindLeg.xRot = rightFrontLeg.xRot = -swing;
        headParts.yRot = netHeadYaw * (float) Math.PI / 180.0F;
        headParts.xRot = (float) Math.PI / 6.0F + headPitch * (float) Math.PI / 180.0F;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart p : parts()) p.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
