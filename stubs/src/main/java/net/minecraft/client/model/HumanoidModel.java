// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs posed from walking, looking, riding, arm poses and swinging.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    protected List<ModelPart> parts() { return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // ageInTicks is ignored, and crouching and swimming are not posed here, while the real
        // model bobs the arms over time and bends the body when sneaking.
        for (ModelPart p : parts()) p.resetPose();
        float rad = (float) Math.PI / 180.0F;
        head.yRot = netHeadYaw * rad;
        head.xRot = headPitch * rad;
        float swing = limbSwing * 0.6662F;
        rightArm.xRot = (float) Math.cos(swing + (float) Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(swing) * limbSwingAmount;
        rightLeg.xRot = (float) Math.cos(swing) * 1.4F * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(swing + (float) Math.PI) * 1.4F * limbSwingAmount;
        if (riding) {
            rightArm.xRot -= (float) Math.PI / 5.0F;
            leftArm.xRot -= (float) Math.PI / 5.0F;
            rightLeg.xRot = leftLeg.xRot = -1.4137F;
            rightLeg.yRot = (float) Math.PI / 10.0F;
            leftLeg.yRot = -(float) Math.PI / 10.0F;
        }
        poseArm(rightArm, rightArmPose, -1.0F);
        poseArm(leftArm, leftArmPose, 1.0F);
        if (attackTime > 0.0F) {
            // This is always the right arm here; the real model swings the arm of the hand that is
            // attacking, found from the entity's main arm.
            ModelPart arm = rightArm;
            arm.xRot -= (float) Math.sin(attackTime * (float) Math.PI) * 1.2F;
            body.yRot = (float) Math.sin((float) Math.sqrt(attackTime) * (float) Math.PI * 2.0F) * 0.2F;
        }
        hat.copyFrom(head);
    }

    private void poseArm(ModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case BLOCK -> { arm.xRot = arm.xRot * 0.5F - 0.9425F; arm.yRot = side * (float) Math.PI / 6.0F; }
            case ITEM -> arm.xRot = arm.xRot * 0.5F - (float) Math.PI / 10.0F;
            case BOW_AND_ARROW, CROSSBOW_HOLD, CROSSBOW_CHARGE, SPYGLASS -> { arm.xRot = head.xRot - (float) Math.PI / 2.0F; arm.yRot = head.yRot - side * 0.1F; }
            case THROW_SPEAR -> arm.xRot = arm.xRot * 0.5F - (float) Math.PI;
            default -> {}
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart p : parts()) p.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.head.copyFrom(head); other.hat.copyFrom(hat); other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm); other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg); other.leftLeg.copyFrom(leftLeg);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) { (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack); }

    /**
     * The real enum also has TOOT_HORN and BRUSH poses.
     */
    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS
    }
}
