/*
 * Renders commanders with one player model and a texture fixed per renderer instance; faction
 * subclasses set the texture through the two-argument constructor. Each frame, render copies the
 * riding state onto the model. The model subclass then sets bow or empty arm poses plus shield
 * guard before its normal animation. getAttackAnim suppresses the swing while a bow is drawn, and
 * armor, held items and a faction banner are added as layers.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytedor.monster_conquest.client.renderer.layer.FactionBannerLayer;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.UseAnim;

/**
 * 指揮官共通レンダラー。vanilla Player と同じ PlayerModel を使用し、勢力ごとに texture だけ差し替える。
 */
public class MonsterCommanderRenderer extends HumanoidMobRenderer<AbstractArmyCommander, HumanoidModel<AbstractArmyCommander>> {

    /** texture 未指定時に使う既定の texture。 */
    public static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/monster_commander.png");

    /**
     * Set once in the constructor and returned for every entity this renderer draws.
     */
    private final ResourceLocation texture;

    public MonsterCommanderRenderer(EntityRendererProvider.Context ctx) {
        // Delegates with DEFAULT_TEXTURE, so the one-argument form draws the shared default skin.
        this(ctx, DEFAULT_TEXTURE);
    }

    public MonsterCommanderRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture) {
        // 0.7 is the shadow radius, and false selects the wide-arm player model.
        super(ctx, new CommanderPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.7f);
        this.texture = texture;
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)),
                ctx.getModelManager()));
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
        // 勢力旗
        this.addLayer(new FactionBannerLayer<>(this));
    }

    @Override
    public void render(AbstractArmyCommander entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ((HumanoidModel<?>) this.model).riding = entity.isPassenger();
        // riding is written every frame before the base render because one model instance is
        // shared by all commanders this renderer draws.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * 主手で弓を引いている間は vanilla swing アニメ（{@code attackTime}）を無効化し、
     * 弓構え（BOW_AND_ARROW の持ち手ポーズ）を保つ。
     */
    @Override
    protected float getAttackAnim(AbstractArmyCommander entity, float partialTicks) {
        boolean isBowUsing = entity.isUsingItem()
                && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && entity.getUseItem().getUseAnimation() == UseAnim.BOW;
        // Returning 0 keeps the base swing progress from moving the arms out of the bow pose;
        // otherwise the vanilla value is used unchanged.
        if (isBowUsing) return 0.0f;
        return super.getAttackAnim(entity, partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractArmyCommander entity) {
        return texture;
    }

    /**
     * 主手で弓を引いている間は両腕を {@link HumanoidModel.ArmPose#BOW_AND_ARROW} にし、
     * それ以外は両腕を {@code EMPTY} に戻す。
     */
    private static void applyArmPoses(HumanoidModel<AbstractArmyCommander> model,
                                       AbstractArmyCommander entity) {
        // Only main-hand use with a BOW use animation counts. There is no gun branch here, so
        // outside bow use both arms are set to EMPTY before the shield step.
        boolean drawingBow = entity.isUsingItem()
                && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && entity.getUseItem().getUseAnimation() == UseAnim.BOW;
        if (drawingBow) {
            model.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            model.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        // 盾の構えポーズを適用する。
        ShieldGuardPose.apply(model, entity);
    }

    /**
     * PlayerModel を継承したサブクラス — setupAnim の前に指揮官用の腕ポーズを設定する。
     * それ以外は PlayerModel 既定動作に委ねる。
     */
    private static final class CommanderPlayerModel extends PlayerModel<AbstractArmyCommander> {
        private CommanderPlayerModel(ModelPart root, boolean slim) {
            super(root, slim);
        }
        @Override
        public void setupAnim(AbstractArmyCommander entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Poses are set before super.setupAnim since the base animation reads rightArmPose and
            // leftArmPose when positioning the arms.
            applyArmPoses(this, entity);
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
    }
}
