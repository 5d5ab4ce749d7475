/*
 * Renders the vex flying soldier by baking the vanilla vex layer into FlyingSoldierModel and
 * adding a held-item layer. It swaps to the charging texture while the entity reports combat
 * charging. FlyingSoldierModel finds parts by name on each call: the head follows the look angles,
 * the wings flap on a cosine of age, and the right arm lifts while charging. translateToHand
 * chains the root, body and arm transforms so the held item follows the arm.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VexFlyingSoldier;

import java.util.Optional;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * 恼鬼飞行兵レンダラー。vanilla の恼鬼モデル層（{@link ModelLayers#VEX}）を兵士用モデルで動かし、
 * 突撃中（{@link AbstractFlyingSoldier#isCombatCharging()}）は突撃テクスチャに切り替える。手の武器も描く。
 */
public class VexFlyingRenderer extends MobRenderer<VexFlyingSoldier, VexFlyingRenderer.FlyingSoldierModel<VexFlyingSoldier>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/illager/vex.png");
    private static final ResourceLocation CHARGING_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/illager/vex_charging.png");

    public VexFlyingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FlyingSoldierModel<>(ctx.bakeLayer(ModelLayers.VEX)), 0.3f);
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(VexFlyingSoldier entity) {
        // The texture is picked each frame, so it switches the moment charging starts or ends.
        return entity.isCombatCharging() ? CHARGING_TEXTURE : TEXTURE;
    }

    /**
     * 恼鬼／悦灵モデル層を兵士エンティティで動かすモデル（vanilla のモデルは各 vanilla エンティティ専用のため）。
     * 部位は名前で探し、無い部位は動かさない。頭は視線に追従、翼は羽ばたき、突撃中は武器の腕を振り上げる。
     */
    public static class FlyingSoldierModel<T extends AbstractFlyingSoldier> extends HierarchicalModel<T>
            implements ArmedModel {
        private static final float DEG_TO_RAD = (float) Math.PI / 180.0f;

        private final ModelPart root;

        public FlyingSoldierModel(ModelPart root) {
            this.root = root;
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // Parts missing from a layer are skipped, so any layer renders without errors from
            // absent names.
            part("head").ifPresent(head -> {
                // Look angles arrive in degrees, while part rotations are radians.
                head.yRot = netHeadYaw * DEG_TO_RAD;
                head.xRot = headPitch * DEG_TO_RAD;
            });
            // Swings ±0.2 radians over about 5.2 ticks (2π/1.2), so the right wing moves between
            // 0.27 and 0.67 and the left mirrors it.
            float flap = Mth.cos(ageInTicks * 1.2f) * 0.2f;
            part("right_wing").ifPresent(wing -> wing.yRot = 0.47f + flap);
            part("left_wing").ifPresent(wing -> wing.yRot = -0.47f - flap);
            // Set on every frame, so the arm returns to 0 as soon as charging ends.
            float armRaise = entity.isCombatCharging() ? -1.2f : 0.0f;
            part("right_arm").ifPresent(arm -> arm.xRot = armRaise);
        }

        @Override
        public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
            String armName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
            // Applied parent to child, so the item inherits the arm's pose within the body.
            for (String name : new String[]{"root", "body", armName}) {
                part(name).ifPresent(p -> p.translateAndRotate(poseStack));
            }
            // Draws the held item at 0.55 of its size.
            poseStack.scale(0.55f, 0.55f, 0.55f);
        }

        private Optional<ModelPart> part(String name) {
            // The part tree is searched on every call, without caching.
            return getAnyDescendantWithName(name);
        }
    }
}
