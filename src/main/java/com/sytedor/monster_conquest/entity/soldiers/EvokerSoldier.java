/*
 * Defines a mage-infantry soldier that fights in two ways. Melee hits go through applyMeleeEffects
 * into applyGrievousWound. castFangsAtTarget spawns evoker fangs on the server: it checks line of
 * sight, predicts the target's position from its observed movement, then uses createAirFang for
 * flying soldiers or createFang at each ground offset, which searches downward for a floor. The
 * stat tables are fixed, melee damage is flat, and the wound scales with tier.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 尖牙唤魔兵：
 * 近战附加重伤（强度与时长随层级提升）；视线可达时对目标召唤尖牙。
 * 尖牙按目标的观测速度预判落点放置。
 */
public class EvokerSoldier extends AbstractArmySoldier {
    public static final double FANG_CAST_RANGE = 20.0D;
    /** 预判落点时使用的提前 tick 数 */
    private static final double FANG_TRIGGER_DELAY_TICKS = 8.0D;
    /** 水平预判提前量上限 */
    private static final double MAX_LEAD = 2.5D;

    /**
     * Horizontal (x, z) offsets around the predicted centre for ground fangs: the centre plus four
     * points 0.8 away along each axis, so each cast makes up to five attempts.
     */
    private static final double[][] FANG_FEET_OFFSETS = {
            {0.0, 0.0}, {0.8, 0.0}, {-0.8, 0.0}, {0.0, 0.8}, {0.0, -0.8},
    };

    private static final int WOUND_BASE_DURATION = 200;
    private static final int WOUND_DURATION_PER_TIER = 60;
    private static final int MAX_SUMMONED_UNITS = 3;

    private static final int SUMMON_INTERVAL_TICKS = 60;

    public EvokerSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() {
        return SoldierType.MAGE_INFANTRY;
    }

    @Override
    public int getRenderIndex() {
        return 14;
    }

    public int getMaxSummonedUnits() {
        return MAX_SUMMONED_UNITS;
    }

    public int getSummonIntervalTicks() {
        return SUMMON_INTERVAL_TICKS;
    }

    @Override
    public double getMaxHealthForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 26.0D;
            case TIER_1 -> 34.0D;
            case TIER_2 -> 42.0D;
            case TIER_3 -> 52.0D;
            case TIER_4 -> 64.0D;
        };
    }

    @Override
    public double getArmorForTier(EquipmentTier tier) {
        return switch (tier) {
            case TIER_0 -> 0.0D;
            case TIER_1 -> 1.0D;
            case TIER_2 -> 2.0D;
            case TIER_3 -> 3.0D;
            case TIER_4 -> 4.0D;
        };
    }

    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) {
        // Flat across tiers; melee growth comes from the grievous wound instead.
        return 2.0D;
    }

    @Override
    public double getCavalryHorseArmorBonus() {
        // Reads the current tier rather than a parameter, giving 2 per tier index.
        return switch (getTier()) {
            case TIER_0 -> 0.0D;
            case TIER_1 -> 2.0D;
            case TIER_2 -> 4.0D;
            case TIER_3 -> 6.0D;
            case TIER_4 -> 8.0D;
        };
    }

    @Override
    public double getCavalryHorseSpeed() {
        return 0.40D;
    }

    @Override
    public double getMovementSpeed() {
        return 0.31D;
    }

    @Override
    public double getCavalryChargeSpeed() {
        return 0.45D;
    }

    @Override
    public int getXpReward() {
        return 10;
    }

    /**
     * Null or dead victims are ignored; the effect's source is this soldier.
     */
    public void applyGrievousWound(LivingEntity victim) {
        if (victim == null || !victim.isAlive()) {
            return;
        }
        // TIER_0 gives amplifier 0 for 200 ticks, and TIER_4 gives amplifier 4 for 200 + 4 × 60 =
        // 440 ticks; the cap of 9 is above the highest index of 4.
        int tierIdx = getTier().ordinal();
        int amplifier = Math.min(tierIdx, 9);
        int duration = WOUND_BASE_DURATION + tierIdx * WOUND_DURATION_PER_TIER;
        victim.addEffect(new MobEffectInstance(
                ModEffects.GRIEVOUS_WOUND, duration, amplifier), this);
    }

    @Override
    protected void applyMeleeEffects(LivingEntity victim) {
        applyGrievousWound(victim);
    }

    /**
     * 在目标处召唤尖牙：飞行目标为一枚空中尖牙，否则在脚下周围放置一组。至少生成一枚时返回 true。
     */
    public boolean castFangsAtTarget(LivingEntity target) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (target == null || !target.isAlive()) {
            return false;
        }

        Vec3 from = position().add(0, getBbHeight() * 0.5D, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5D, 0);
        // Line of sight runs from mid-body to mid-body against block colliders, ignoring fluids;
        // any block hit returns false before anything spawns.
        if (level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
            return false;
        }

        // 按观测速度预判落点，水平与垂直提前量分别限幅
        Vec3 velocity = AiNavUtil.observedMovement(target);
        // Lead is velocity times 8 ticks, clamped: 0.4 per tick along x gives 3.2, which is cut to
        // 2.5. Vertical lead is clamped to ±1.5 and is used only for air fangs.
        double centerX = target.getX() + Mth.clamp(velocity.x * FANG_TRIGGER_DELAY_TICKS, -MAX_LEAD, MAX_LEAD);
        double centerY = target.getY() + Mth.clamp(velocity.y * FANG_TRIGGER_DELAY_TICKS, -1.5D, 1.5D);
        double centerZ = target.getZ() + Mth.clamp(velocity.z * FANG_TRIGGER_DELAY_TICKS, -MAX_LEAD, MAX_LEAD);

        // Ground fangs search from one block above to one below the target's own Y, not the
        // predicted centerY.
        double minY = target.getY() - 1.0D;
        double maxY = target.getY() + 1.0D;
        // Facing angle in radians from this soldier toward the target, shared by every fang in the
        // cast.
        float yRot = (float) Mth.atan2(target.getZ() - getZ(), target.getX() - getX());

        int spawned = 0;
        // Flying soldiers get one fang in the air at the predicted point; others get up to five
        // ground fangs, and each counts only if a floor was found.
        if (target instanceof AbstractFlyingSoldier) {
            if (createAirFang(serverLevel, centerX, centerY, centerZ, yRot, 0)) {
                spawned++;
            }
        } else {
            for (double[] offset : FANG_FEET_OFFSETS) {
                if (createFang(serverLevel, centerX + offset[0], centerZ + offset[1],
                        minY, maxY, yRot, 0)) {
                    spawned++;
                }
            }
        }
        // The sound plays once at the caster, only if something spawned; the null player means no
        // player is left out.
        if (spawned > 0) {
            serverLevel.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_ATTACK,
                    SoundSource.HOSTILE, 1.0f, 1.0f);
        }
        return spawned > 0;
    }

    private boolean createAirFang(ServerLevel level, double x, double y, double z, float yRot, int warmupTicks) {
        // No floor search here: the fang sits exactly at (x, y, z) if that chunk is loaded.
        if (!level.isLoaded(BlockPos.containing(x, y, z))) {
            return false;
        }
        EvokerFangs fangs = new EvokerFangs(level, x, y, z, yRot, warmupTicks, this);
        level.addFreshEntity(fangs);
        return true;
    }

    private boolean createFang(ServerLevel level, double x, double z, double minY, double maxY, float yRot,
                               int warmupTicks) {
        // Scans down from the block at maxY until the block below has a sturdy top face. For
        // target Y 64.0 it tests pos y = 65, 64, 63 and 62, then stops once pos drops below
        // floor(63) - 1 = 62.
        BlockPos pos = BlockPos.containing(x, maxY, z);
        boolean foundGround = false;
        double yOffset = 0.0D;
        do {
            BlockPos below = pos.below();
            BlockState belowState = level.getBlockState(below);
            if (belowState.isFaceSturdy(level, below, Direction.UP)) {
                // A standing block with a collision shape, such as a slab, raises the fang to that
                // shape's top, e.g. +0.5.
                if (!level.isEmptyBlock(pos)) {
                    BlockState hereState = level.getBlockState(pos);
                    VoxelShape shape = hereState.getCollisionShape(level, pos);
                    if (!shape.isEmpty()) {
                        yOffset = shape.max(Direction.Axis.Y);
                    }
                }
                foundGround = true;
                break;
            }
            pos = pos.below();
        } while (pos.getY() >= Mth.floor(minY) - 1);

        // No floor in range means no fang; the caller counts only true returns.
        if (!foundGround) {
            return false;
        }

        EvokerFangs fangs = new EvokerFangs(level, x, pos.getY() + yOffset, z, yRot, warmupTicks, this);
        level.addFreshEntity(fangs);
        return true;
    }
}
