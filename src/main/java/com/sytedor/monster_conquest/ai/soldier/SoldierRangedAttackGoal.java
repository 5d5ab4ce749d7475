/*
 * Drives a ranged soldier every tick: canUse picks between a volley order and a live target, and
 * tick either stands still firing at the volley point or keeps the soldier in its range band while
 * shooting the target. Dual-role soldiers use this goal only when below half health or more than 5
 * blocks away horizontally. Movement goes through the mount when riding a Mob, and path requests
 * share one throttle, moveCooldown. Bow shots pass through holdBowDraw, which starts drawing only
 * once the shot cooldown is spent. stop cancels any draw and halts movement.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 远程兵（弓手、枪手、近战兼弓手远距时）的射击 AI。
 *
 * <p>齐射命令生效时：原地停下，朝命令点按射击间隔 {@link AbstractArmySoldier#performVolleyShot} 齐射。
 * 否则对当前目标：近于 {@link AbstractArmySoldier#getMinAttackRange} 后撤，
 * 远于 {@link AbstractArmySoldier#getPreferredAttackRange} 或射路被挡时靠近，其间站定；
 * 在 {@link AbstractArmySoldier#getMaxAttackRange} 内按 {@link AbstractArmySoldier#getRangedAttackCooldownTicks}
 * 调 {@link AbstractArmySoldier#tryPerformRangedAttack}。硬站桩时只射不动。
 * 持弓时先拉弓 {@link #BOW_DRAW_TICKS} tick 再放箭（与指挥官相同）。
 */
public class SoldierRangedAttackGoal extends Goal {

    /** 近战兼弓手：血量低于此比例时只用弓（与近战 AI 相同）。 */
    private static final float DUAL_LOW_HP_THRESHOLD = 0.5f;
    /** 近战兼弓手：水平距离在此之内交给近战 AI（与近战 AI 进入距离相同）。 */
    private static final double DUAL_MELEE_ENTER_SQ = 5.0 * 5.0;
    /** AI 每次拉弓持续的 tick 数。 */
    private static final int BOW_DRAW_TICKS = 8;
    /** 未能出弹（弹道无解、视线被挡、换弹中）时的重试间隔。 */
    private static final int RETRY_TICKS = 10;
    /** 齐射时拉弓所用的键（齐射没有目标实体）。 */
    private static final UUID VOLLEY_DRAW_KEY = new UUID(0L, 0L);
    /** 后撤时一次退开的距离（格）。 */
    private static final double RETREAT_STEP = 5.0;

    private final AbstractArmySoldier soldier;
    /**
     * Ticks until the next shot attempt. It counts down once per game tick because
     * requiresUpdateEveryTick returns true.
     */
    private int cooldown = 0;
    /**
     * Ticks until a path may be re-issued. The value -1 means not yet seeded, so the next call
     * picks a random start.
     */
    private int moveCooldown = -1;
    /** 当前拉弓剩余的 tick 数。 */
    private int bowDrawTicks;
    /**
     * Key the current draw belongs to, either a target UUID or the volley key. A different key
     * passed in cancels the draw.
     */
    @Nullable
    private UUID bowDrawTargetId;

    public SoldierRangedAttackGoal(AbstractArmySoldier soldier) {
        this.soldier = soldier;
        // MOVE and LOOK let this goal hold the body and head against other goals that need the
        // same flags.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /** 路径重发节流：路径已走完 5 tick、未走完 10 tick 重发一次。 */
    private boolean shouldReissueMove(Mob mover) {
        // A random seed of 0–9 staggers path requests across soldiers that start together. For
        // example, a seed of 3 makes the first three calls return false and the fourth return
        // true.
        if (moveCooldown < 0) {
            moveCooldown = soldier.getRandom().nextInt(10);
        }
        if (moveCooldown > 0) {
            moveCooldown--;
            return false;
        }
        // After a request it waits 5 calls if the old path is finished, otherwise 10.
        moveCooldown = mover.getNavigation().isDone() ? 5 : 10;
        return true;
    }

    @Override
    public boolean canUse() {
        // 精准移动命令优先
        if (soldier.isMoveOrderPriorityActive()) return false;
        SoldierRole r = soldier.getRole();
        if (!r.isArcher() && !r.isGunner() && !r.isDual()) return false;
        // During a volley the target entity is ignored, and the goal runs only while an order
        // point exists.
        if (soldier.isVolleyActiveNow()) return volleyTarget() != null;
        LivingEntity target = soldier.getTarget();
        if (target == null || !target.isAlive()) return false;
        // Example: with max health 20 and health 9 the soldier keeps the bow at any distance. At
        // full health the goal yields once the target is within 5 blocks horizontally.
        if (r.isDual()) {
            return soldier.getHealth() < soldier.getMaxHealth() * DUAL_LOW_HP_THRESHOLD
                    || horizontalDistSqr(soldier, target) > DUAL_MELEE_ENTER_SQ;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checking canUse every tick makes the goal stop, and stop run, as soon as any
        // condition lapses.
        return canUse();
    }

    @Override
    public void start() {
        // A fresh run may shoot at once, and -1 reseeds the staggered path timer.
        cooldown = 0;
        moveCooldown = -1;
        cancelBowDraw();
    }

    @Override
    public void stop() {
        cancelBowDraw();
        stopMove();
    }

    @Override
    public void tick() {
        if (soldier.isMoveOrderPriorityActive()) return;
        // The countdown runs before the branch, so volley and target fire share one cooldown.
        if (cooldown > 0) cooldown--;

        // 齐射：停下，朝命令点射击
        if (soldier.isVolleyActiveNow()) {
            Vec3 point = volleyTarget();
            // With no point the soldier neither stops nor shoots this tick.
            if (point == null) return;
            stopMove();
            soldier.getLookControl().setLookAt(point.x, point.y, point.z, 30.0F, 30.0F);
            // Because && short-circuits, the draw starts only on the tick the cooldown reaches 0,
            // and the shot fires 8 ticks later, when holdBowDraw first returns false.
            if (cooldown <= 0 && !holdBowDraw(VOLLEY_DRAW_KEY)) {
                soldier.performVolleyShot(point);
                cooldown = soldier.getRangedAttackCooldownTicks();
            }
            return;
        }

        LivingEntity target = soldier.getTarget();
        if (target == null || !target.isAlive()) return;
        lookAt(target);
        updateCombatPosition(target);

        // Range is checked with 3D distance, unlike the horizontal handover test in canUse.
        double dist = soldier.distanceTo(target);
        double maxRange = soldier.getMaxAttackRange(soldier.getSoldierType().isCavalry());
        if (cooldown <= 0 && dist <= maxRange && !holdBowDraw(target.getUUID())) {
            // A failed shot retries after RETRY_TICKS instead of waiting the full cooldown.
            cooldown = soldier.tryPerformRangedAttack(target)
                    ? soldier.getRangedAttackCooldownTicks() : RETRY_TICKS;
        }
    }

    /** 走位：近了后撤，远了或射路被挡就靠近，其余站定；硬站桩只停不动，行军路线接管时不插手。 */
    private void updateCombatPosition(LivingEntity target) {
        // Hard stationing halts movement every tick, so the soldier only turns and shoots.
        if (soldier.isHardStationed()) {
            stopMove();
            return;
        }
        // While a march route is followed or planned, navigation is left untouched.
        if (soldier.isFollowingMarchRoute() || soldier.isMarchRoutePlanning()) return;
        boolean mounted = soldier.getSoldierType().isCavalry();
        // When riding a Mob, the mount's navigation does the moving.
        Mob mover = soldier.getVehicle() instanceof Mob vehicle ? vehicle : soldier;
        double dist = soldier.distanceTo(target);
        if (dist < soldier.getMinAttackRange(mounted)) {
            Vec3 away = soldier.position().subtract(target.position()).normalize();
            // The retreat point lies RETREAT_STEP blocks from the soldier, directly away from the
            // target. It is recomputed on each re-issue, so the soldier keeps backing off until it
            // is past the minimum range.
            Vec3 dest = soldier.position().add(away.scale(RETREAT_STEP));
            if (shouldReissueMove(mover)) {
                mover.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.0);
            }
        } else if (dist > soldier.getPreferredAttackRange(mounted) || !soldier.hasClearShot(target)) {
            // replanRouteTo is tried first. The throttle is consulted only if it returns false, so
            // moveCooldown does not advance while replanning handles the approach.
            if (!soldier.replanRouteTo(target) && shouldReissueMove(mover)) {
                mover.getNavigation().moveTo(target, 1.0);
            }
        } else {
            // Between the minimum and preferred range with a clear shot, the soldier stands still.
            stopMove();
        }
    }

    /** 本士兵所受命令的齐射目标点；不是玩家军或没有命令状态时 null。 */
    @Nullable
    private Vec3 volleyTarget() {
        // Only soldiers whose commanding player has a command state can get a volley point.
        Player p = soldier.getCommanderPlayer();
        if (p == null) return null;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) return null;
        return PlayerCommandState.stateForCommand(soldier, st).getVolleyTarget();
    }

    /**
     * 持弓时的拉弓节奏：返回 true 表示这个 tick 还在拉弓、不放箭。
     * 非弓类武器（枪、三叉戟等）直接返回 false。
     */
    private boolean holdBowDraw(UUID targetId) {
        // Weapons that do not use the bow animation skip the draw and fire at once.
        if (soldier.getMainHandItem().getUseAnimation() != UseAnim.BOW) {
            cancelBowDraw();
            return false;
        }
        if (bowDrawTicks > 0) {
            // A key change mid-draw cancels the draw and still blocks this tick. The next call
            // starts a full new draw for the new key.
            if (!targetId.equals(bowDrawTargetId)) {
                cancelBowDraw();
                return true;
            }
            bowDrawTicks--;
            if (bowDrawTicks > 0) {
                return true;
            }
            // Timeline: the counter is set to 8 on the start tick, and calls at 7 through 1 hold.
            // The eighth call after the start drops it to 0, releases the use and lets the shot
            // fire.
            cancelBowDraw();
            return false;
        }
        soldier.startUsingItem(InteractionHand.MAIN_HAND);
        bowDrawTicks = BOW_DRAW_TICKS;
        bowDrawTargetId = targetId;
        return true;
    }

    private void cancelBowDraw() {
        // Only a main-hand bow use is stopped, so other item uses are not cut short.
        if (soldier.isUsingItem()
                && soldier.getUsedItemHand() == InteractionHand.MAIN_HAND
                && soldier.getUseItem().getUseAnimation() == UseAnim.BOW) {
            soldier.stopUsingItem();
        }
        bowDrawTicks = 0;
        bowDrawTargetId = null;
    }

    private void lookAt(LivingEntity target) {
        soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // The mount is turned as well, so a ridden soldier faces the target.
        if (soldier.getVehicle() instanceof Mob vehicle) {
            vehicle.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    private void stopMove() {
        Mob mover = soldier.getVehicle() instanceof Mob vehicle ? vehicle : soldier;
        AiNavUtil.haltMovement(mover);
        // When riding, the rider's own movement input is cleared too.
        if (mover != soldier) {
            AiNavUtil.stopMovementInput(soldier);
        }
    }

    /**
     * Squared horizontal distance is compared with a squared constant, which avoids a square root.
     * Height difference is ignored.
     */
    private static double horizontalDistSqr(LivingEntity a, LivingEntity b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
