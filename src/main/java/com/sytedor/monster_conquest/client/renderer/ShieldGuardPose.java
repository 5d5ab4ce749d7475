/*
 * Changes a humanoid model's arm pose only for entities that implement ShieldGuardUser and report
 * their guard pose as visible; other entities leave the model unchanged.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.sytedor.monster_conquest.army.ShieldGuardUser;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Raises the shield arm (opposite the main hand) into the vanilla block pose.
 */
public final class ShieldGuardPose {

    private ShieldGuardPose() {}

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof ShieldGuardUser guard)) return;
        if (!guard.isShieldGuardPoseVisible()) return;

        // For a right-handed entity the shield arm is the left arm, and for a left-handed one it
        // is the right arm.
        HumanoidArm shieldArm = entity.getMainArm().getOpposite();
        if (shieldArm == HumanoidArm.RIGHT) {
            model.rightArmPose = HumanoidModel.ArmPose.BLOCK;
        } else {
            model.leftArmPose = HumanoidModel.ArmPose.BLOCK;
        }
    }
}
