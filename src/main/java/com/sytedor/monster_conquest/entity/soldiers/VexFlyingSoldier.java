/*
 * Defines a flying melee soldier with a fixed tier and a fixed iron sword. Its stat methods ignore
 * the tier argument, and army equipment and custom weapons are switched off. Each tick runs with
 * noPhysics forced on so the entity passes through blocks. The move override adds a landing rule
 * on top of that: when it moves down from a non-solid block into a solid one, it keeps the old Y
 * and clears vertical speed so it settles on the surface. It uses vanilla Vex sounds, is immune to
 * fire and reports full brightness.
 */
package com.sytedor.monster_conquest.entity.soldiers;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractFlyingSoldier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 恼鬼（Vex）兵种：飞行兵继承 {@link AbstractFlyingSoldier}，
 * 自行覆写个性属性、装备、渲染编号。玩家不可自定义装备。
 */
public class VexFlyingSoldier extends AbstractFlyingSoldier {

    public VexFlyingSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getDefaultSoldierType() { return SoldierType.FLYING; }

    /** 飞行兵等级固定。 */
    @Override public boolean hasFixedTier() { return true; }

    /** 渲染编号 19。 */
    @Override
    public int getRenderIndex() { return 19; }

    /**
     * Health is 16 and armor is 8 at every tier, because the tier argument is ignored.
     */
    @Override
    public double getMaxHealthForTier(EquipmentTier tier) { return 16.0; }

    @Override
    public double getArmorForTier(EquipmentTier tier) { return 8.0; }

    /** 飞行近战伤害：8 */
    @Override
    public double getMeleeDamageForTier(EquipmentTier tier) { return 8.0; }

    @Override
    public double getMovementSpeed() { return 0.74; }

    /** 飞行兵攻击 CD：20 tick (1 秒) 一次 */
    @Override public int getMeleeAttackIntervalTicks() { return 20; }

    @Override
    public int getXpReward() { return 3; }

    /**
     * 飞行兵主手装备：铁剑。
     */
    @Override
    protected ItemStack createFlyingMainHandItem() {
        // Returns a new stack on every call.
        return new ItemStack(Items.IRON_SWORD);
    }

    /**
     * 飞行兵近战范围：攻击时实际使用的距离（方块）。
     */
    @Override
    public double getFlyingAttackReach() { return 2.0; }

    /** 飞行兵不使用军队装备。 */
    @Override
    protected boolean usesArmyEquipment() { return false; }

    /** 飞行兵装备固定，不允许玩家自定义装备。 */
    @Override
    public boolean allowsCustomWeapons() { return false; }

    // ================================================================
    // ---------------- 飞行兵个性：穿墙 / 免疫火焰 ----------------
    // ================================================================

    /** 飞行兵可穿墙。 */
    @Override public boolean canPassThroughWalls() { return true; }

    /** 飞行兵免疫火焰伤害。 */
    @Override public boolean fireImmune() { return true; }

    /** 飞行兵 tick 期间关闭碰撞物理——能穿过方块。 */
    @Override
    public void tick() {
        // Saves the current noPhysics value, then forces it on so the whole tick runs without
        // block collision.
        boolean prev = this.noPhysics;
        this.noPhysics = true;
        // The finally block puts back the saved flag even if super.tick() throws, so noPhysics is
        // only forced on for the length of the tick.
        try { super.tick(); }
        finally { this.noPhysics = prev; }
    }

    /**
     * 飞行兵穿墙移动：向下移动时，若新位置脚下是固体方块而旧位置脚下不是，
     * 则把 Y 保持在旧位置并清零竖直速度，使其停在表面上方。
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        // Keeps the position from before the move so the blocks under the old and new feet can be
        // compared.
        Vec3 oldPos = this.position();
        super.move(type, movement);
        // 向下运动且脚下即将穿入方块时
        if (movement.y < -1e-5) {
            // Samples 0.05 below the feet to find the block being stood on or entered. For
            // example, feet at y = 64.0 check y = 63.95, which is block row 63.
            BlockPos footNew = BlockPos.containing(this.getX(),
                    this.getY() - 0.05, this.getZ());
            BlockPos footOld = BlockPos.containing(oldPos.x,
                    oldPos.y - 0.05, oldPos.z);
            // Because the old spot must be non-solid, a Vex that is already inside solid blocks
            // keeps sinking through them. It only lands when it crosses from a non-solid block
            // onto a solid one.
            if (level().getBlockState(footNew).isSolid() &&
                !level().getBlockState(footOld).isSolid()) {
                // Restores only the old Y and keeps the new X and Z, so horizontal movement still
                // applies during a landing.
                this.setPos(this.getX(), oldPos.y, this.getZ());
                Vec3 dm = this.getDeltaMovement();
                // Clears only the vertical speed and keeps the horizontal parts of the motion.
                this.setDeltaMovement(dm.x, 0, dm.z);
            }
        }
        // Runs after any landing correction, so block-contact effects are checked at the final
        // position.
        this.checkInsideBlocks();
    }

    // ================================================================
    // ---------------- 声音：原版 Vex 音效 ----------------
    // ================================================================

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.VEX_AMBIENT; }

    /**
     * Returns the same hurt sound for every damage source.
     */
    @Override
    protected SoundEvent getHurtSound(DamageSource src) { return SoundEvents.VEX_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.VEX_DEATH; }

    /** 飞行兵始终按全亮计算光照值 */
    @Override public float getLightLevelDependentMagicValue() { return 1.0F; }
}
