/*
 * Renders army soldiers with one of three humanoid models, chosen each frame from the entity's
 * render index; the texture comes from the same index. render swaps the shared model field before
 * the base render runs. Each model subclass sets arm poses from bow use, a held gun and shield
 * guard just before its normal animation. getAttackAnim and setupRotations adjust the arm swing
 * and the swimming tilt. Armor, held items and a faction banner are drawn as layers added in the
 * constructor.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.sytedor.monster_conquest.client.renderer.layer.FactionBannerLayer;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.gun.GunItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.UseAnim;

/**
 * 兵士エンティティの標準 HumanoidMobRenderer ベースのレンダラー。
 * ZombieRenderer の vanilla 流儀と同じ構成を踏襲し、ArmorLayer / 手にアイテム表示レイヤーを追加。
 * ゾンビ（0）/ スケルトン（1）/ ハスク（2）/ ドラウンド（3）/ ストレイ（4）/ ウィザー（5）/ ゾンビビリ（6）の
 * renderIndex を見てモデルを差し替える。
 */
public class ArmySoldierRenderer extends HumanoidMobRenderer<AbstractArmySoldier, HumanoidModel<AbstractArmySoldier>> {

    private static final ResourceLocation ZOMBIE =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
    private static final ResourceLocation SKELETON =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");
    private static final ResourceLocation HUSK =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/husk.png");
    private static final ResourceLocation DROWNED =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/drowned.png");
    private static final ResourceLocation STRAY =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/stray.png");
    private static final ResourceLocation WITHER_SKELETON =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/wither_skeleton.png");
    private static final ResourceLocation ZOMBIE_VILLAGER =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie_villager/zombie_villager.png");
    private static final ResourceLocation BOGGED =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/bogged.png");
    private static final ResourceLocation WITCH_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/witch_soldier.png");
    private static final ResourceLocation GUNNER_SKIN =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/gunner.png");
    private static final ResourceLocation VINDICATOR_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/vindicator_soldier.png");
    private static final ResourceLocation EVOKER_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/evoker_soldier.png");
    private static final ResourceLocation MACE_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/mace_soldier.png");
    private static final ResourceLocation VILLAGER_ARCHER_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/villager_archer_soldier.png");
    private static final ResourceLocation VILLAGER_PRIEST_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/villager_priest_soldier.png");
    private static final ResourceLocation PIGLIN_SHIELD_SOLDIER =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "textures/entity/soldier/piglin_shield_soldier.png");

    /**
     * Each of the three models is built once and reused; render points this.model at one of them
     * for every entity drawn.
     */
    private final HumanoidModel<AbstractArmySoldier> zombieModel;
    private final SkeletonModel<AbstractArmySoldier> skeletonModel;
    private final PlayerModel<AbstractArmySoldier> playerModel;

    public ArmySoldierRenderer(EntityRendererProvider.Context ctx) {
        // The zombie model passed to super becomes this.model and is kept as zombieModel, because
        // render later overwrites this.model.
        super(ctx, new SoldierZombieModel(ctx.bakeLayer(ModelLayers.ZOMBIE)), 0.5f);
        this.zombieModel = this.model;
        this.skeletonModel = new SoldierSkeletonModel(ctx.bakeLayer(ModelLayers.SKELETON));
        // false selects the wide-arm player model.
        this.playerModel = new SoldierPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false);
        // ZombieRenderer 同様の ArmorLayer / 手に持ったアイテム表示を追加。
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)),
                ctx.getModelManager()));
        // Layers are drawn after the body in the order they are added: armor, then held items,
        // then the faction banner.
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
        // 勢力旗
        this.addLayer(new FactionBannerLayer<>(this));
    }

    @Override
    public void render(AbstractArmySoldier entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This mapping has to agree with getTextureLocation. Indexes 1, 4, 5 and 7 use the
        // skeleton model, and 0, 2, 3 and 6 the zombie model. Any other value, such as 8 to 18 or
        // a negative number, uses the player model; for example, index 10 draws the player model
        // with the gunner skin.
        int idx = entity.getRenderIndex();
        if (idx == 1 || idx == 4 || idx == 5 || idx == 7) {
            this.model = this.skeletonModel;
        } else if (idx == 0 || idx == 2 || idx == 3 || idx == 6) {
            this.model = this.zombieModel;
        } else {
            this.model = this.playerModel;
        }
        // 乗り物の上に乗っている場合は騎乗ポーズにする
        ((HumanoidModel<?>) this.model).riding = entity.isPassenger();
        // this.model must be set before this call, because the base render uses whatever model the
        // field holds. The riding flag is rewritten every frame for the same reason, since each
        // model instance serves many soldiers.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * 主手で弓を引いている間は両腕を BOW_AND_ARROW にし、それ以外は主手が銃なら
     * 右腕を CROSSBOW_HOLD、そうでなければ EMPTY にする。
     */
    private static void applyArmPoses(HumanoidModel<AbstractArmySoldier> model,
                                       AbstractArmySoldier entity) {
        // Counts as a bow archer only when the entity is using its main-hand item and that item's
        // use animation is BOW; using an off-hand item does not count.
        boolean isBowArcher = entity.isUsingItem()
                && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && entity.getUseItem().getUseAnimation() == UseAnim.BOW;
        if (isBowArcher) {
            model.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            model.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            model.rightArmPose = entity.getMainHandItem().getItem() instanceof GunItem
                    ? HumanoidModel.ArmPose.CROSSBOW_HOLD : HumanoidModel.ArmPose.EMPTY;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        // 盾ポーズはどちらの分岐でも適用する。
        ShieldGuardPose.apply(model, entity);
    }

    /**
     * HumanoidModel サブクラス — setupAnim の前に兵士用の腕ポーズを設定する。
     */
    private static final class SoldierZombieModel extends HumanoidModel<AbstractArmySoldier> {
        private SoldierZombieModel(ModelPart root) { super(root); }
        @Override
        public void setupAnim(AbstractArmySoldier entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Poses are set before super.setupAnim because the base animation reads rightArmPose
            // and leftArmPose when it places the arms.
            applyArmPoses(this, entity);
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /** SkeletonModel サブクラス — 同上。 */
    private static final class SoldierSkeletonModel extends SkeletonModel<AbstractArmySoldier> {
        private SoldierSkeletonModel(ModelPart root) { super(root); }
        @Override
        public void setupAnim(AbstractArmySoldier entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            applyArmPoses(this, entity);
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /** PlayerModel サブクラス — 同上。 */
    private static final class SoldierPlayerModel extends PlayerModel<AbstractArmySoldier> {
        /**
         * slim is passed straight through; this renderer always passes false.
         */
        private SoldierPlayerModel(ModelPart root, boolean slim) { super(root, slim); }
        @Override
        public void setupAnim(AbstractArmySoldier entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            applyArmPoses(this, entity);
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractArmySoldier entity) {
        // Indexes 9 to 12 share one gunner skin, and 0 plus every unlisted value falls through to
        // the zombie texture.
        return switch (entity.getRenderIndex()) {
            case 1 -> SKELETON;
            case 2 -> HUSK;
            case 3 -> DROWNED;
            case 4 -> STRAY;
            case 5 -> WITHER_SKELETON;
            case 6 -> ZOMBIE_VILLAGER;
            case 7 -> BOGGED;
            case 8 -> WITCH_SOLDIER;
            case 9, 10, 11, 12 -> GUNNER_SKIN;
            case 13 -> VINDICATOR_SOLDIER;
            case 14 -> EVOKER_SOLDIER;
            case 15 -> MACE_SOLDIER;
            case 16 -> VILLAGER_ARCHER_SOLDIER;
            case 17 -> VILLAGER_PRIEST_SOLDIER;
            case 18 -> PIGLIN_SHIELD_SOLDIER;
            default -> ZOMBIE;
        };
    }

    /**
     * Returns the swing progress the model uses to move the arms; 0 means no swing.
     */
    @Override
    protected float getAttackAnim(AbstractArmySoldier entity, float partialTicks) {
        // 銃兵は振り上げアニメを出さない。
        if (entity.getRole().isGunner()) {
            // The gunner check runs first, so a gunner shows no swing even while its melee
            // animation progress is above zero.
            return 0.0f;
        }
        // 弓構え中は attackTime の振り上げを無効化する
        boolean isBowArcher = entity.isUsingItem()
                && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && entity.getUseItem().getUseAnimation() == UseAnim.BOW;
        if (isBowArcher) return 0.0f;
        // vanilla の swing 値と近接攻撃用の自前アニメ値のうち大きい方を使う。
        float swing = super.getAttackAnim(entity, partialTicks);
        float melee = entity.getMeleeAttackAnimationProgress(partialTicks);
        return Math.max(swing, melee);
    }

    @Override
    protected void setupRotations(AbstractArmySoldier entity, PoseStack poseStack, float ageInTicks,
                                   float rotationYaw, float partialTicks, float scale) {
        // The base rotations run first, so the swim tilt is added on top of them.
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTicks, scale);
        // 泳ぎ姿勢: 泳ぎ量に応じて体の中心を軸に X 回転させる（泳いでいなければ影響なし）。
        float swim = entity.getSwimAmount(partialTicks);
        if (swim > 0.0f) {
            // As swim rises from 0 to 1, the tilt moves from none toward -10 minus the pitch; for
            // example, swim 1 with pitch 20 gives -30 degrees, and swim 0.5 gives -15.
            float swimXRot = Mth.lerp(swim, 0.0f, -10.0f - entity.getXRot());
            // The pivot is half the bounding-box height divided by scale, so the soldier tilts
            // about its middle; for example, height 1.95 at scale 1 puts the pivot 0.975 up.
            poseStack.rotateAround(
                    Axis.XP.rotationDegrees(swimXRot),
                    0.0f, entity.getBbHeight() / 2.0f / scale, 0.0f);
        }
    }
}
