/*
 * Runs a thrower soldier's support behaviour every tick. canUse refreshes a cached nearest wounded
 * ally, and tick then picks one action in priority order: self-heal, emergency healing of a
 * critically hurt leader, healing that cached ally, or ranged debuff combat. Movement steers the
 * ridden Mob when mounted, and shouldReissueMove throttles it so paths are not re-sent each tick.
 * One cooldown counter gates self-heals and throws. throwPotion leads the target and asks
 * solveThrow, which bisects pitch against simulatePitch's drag-and-gravity flight model, for a
 * launch direction.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity;
import com.sytedor.monster_conquest.entity.soldiers.VillagerPriestSoldier;
import com.sytedor.monster_conquest.entity.soldiers.WitchSoldier;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 巫师投掷用的 WitchSupportGoal: 先扫周围盟友状态, 再决策:
 * <ul>
 *   <li>自身血量 &lt; ALLY_HEAL_THRESHOLD: 自愈.</li>
 *   <li>领主血量 &lt; LEADER_CRITICAL (40%): 进入紧急救援, 靠近领主并丢治疗药水.</li>
 *   <li>有领主且任一盟友血量 &lt; ALLY_HEAL_THRESHOLD: 丢治疗药水救济.</li>
 *   <li>有明确目标: 丢 POISON/WEAKEN/HARM.</li>
 *   <li>都没有, 无目标 → stop.</li>
 * </ul>
 */
public class WitchSupportGoal extends Goal {

    /**
     * Combat distance band: closer than 10 blocks the witch backs off 6 blocks, farther than 24 it
     * walks in, and between them it holds or shadows a moving target.
     */
    private static final double MIN_DIST = 10.0;
    private static final double MAX_DIST = 24.0;
    /**
     * Throws happen only below this distance, and a stationed witch drops heal targets beyond it
     * rather than moving.
     */
    public static final double  MAX_THROW_RANGE = 28.0;
    private static final int    THROW_CD = 35;
    private static final int    HEAL_CD = 30;  // 救人/自愈冷却略短
    /**
     * Fraction of max health below which an entity counts as wounded; with 20 max health, anything
     * under 15 qualifies.
     */
    private static final float  ALLY_HEAL_THRESHOLD = 0.75f;
    /**
     * With 20 max health, a leader under 8 triggers the emergency branch, which takes precedence
     * over ordinary healing and combat.
     */
    private static final float  LEADER_CRITICAL = 0.40f;
    private static final double LEADER_RUSH_DIST = 6.0;  // 领主血 < CRITICAL 时贴身保护距离
    /**
     * A wounded ally farther than this is walked to first (when movement is allowed), and closer
     * ones are healed from where the witch stands.
     */
    private static final double HEAL_APPROACH_DIST = 14.0;
    /**
     * Launch speed in blocks per tick, given both to shoot and to the solver, and used to estimate
     * flight time when leading a target.
     */
    private static final double POTION_SPEED = 1.5;
    private static final double PROJECTILE_GRAVITY = 0.03;
    private static final double PROJECTILE_DRAG = 0.99;

    private final AbstractArmySoldier witch;
    /**
     * Shared by self-heal, heal throws and debuff throws; counted down once per tick in tick, so
     * any of them delays the others.
     */
    private int cooldown = 0;
    /** 扫盟友频率控制, 10t 间隔. */
    private int scanTimer = 0;
    /** 上次扫到的伤者 (null = 没有). */
    @Nullable private LivingEntity cachedWounded = null;

    public WitchSupportGoal(AbstractArmySoldier witch) {
        this.witch = witch;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Running tick every game tick makes cooldown count real ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    /**
     * 节流移动指令, 避免每 tick 重发 moveTo.
     * - 冷却到期 → 允许重发 moveTo, 并重设冷却.
     * - 冷却未到 → 不重发, 让原路径继续走.
     */
    private int moveCooldown = -1;

    /**
     * Counts calls, not ticks: the first call seeds a random 0-9 so many witches don't replan
     * together, then each call returns false while counting down. When it returns true it rearms
     * to 5 if the path is finished, otherwise 10. Example: seed 3 gives three false calls, then
     * true.
     */
    private boolean shouldReissueMove(Mob mover) {
        if (moveCooldown < 0) moveCooldown = witch.getRandom().nextInt(10);  // 错开初始
        if (moveCooldown > 0) {
            moveCooldown--;
            return false;
        }
        // 若路径已完成→较快允许重发: 置 5 tick.
        // 若路径还没完, 下次重发间隔 10t.
        moveCooldown = mover.getNavigation().isDone() ? 5 : 10;
        return true;
    }

    /**
     * Called through canContinueToUse too, so the scan timer advances on every check while the
     * goal runs. Activation order is own low health, critical leader, live target, then a cached
     * wounded ally.
     */
    @Override
    public boolean canUse() {
        // 只给投掷型兵种套用
        if (!witch.getSoldierType().isThrower()) return false;
        // 精准地点打击优先.
        if (witch.isMoveOrderPriorityActive()) return false;
        // 扫盟友频率控制. 更新 cachedWounded.
        if (--scanTimer <= 0) {
            // A full scan runs at most once per 10 calls; between scans the cached ally is
            // rechecked and replaced early if it died or healed past the threshold.
            scanTimer = 10;
            cachedWounded = findWoundedAlly();
        } else if (cachedWounded != null && (!cachedWounded.isAlive() ||
                   cachedWounded.getHealth() >= cachedWounded.getMaxHealth() * ALLY_HEAL_THRESHOLD)) {
            cachedWounded = findWoundedAlly();  // 已经死/恢复了就立即刷新
        }
        // 自身低血
        if (witch.getHealth() < witch.getMaxHealth() * ALLY_HEAL_THRESHOLD) return true;
        // 领主极限: 直接激活(逻辑在 tick 里处理)
        LivingEntity leader = witch.getLeaderEntity();
        if (leader != null && leader.isAlive() && leader.getHealth() < leader.getMaxHealth() * LEADER_CRITICAL) return true;
        // 有目标: 常态
        LivingEntity enemy = witch.getTarget();
        if (enemy != null && enemy.isAlive()) return true;
        // 没有目标但有伤者: 救
        if (cachedWounded != null) return true;
        return false;
    }

    /**
     * Reusing canUse stops the goal as soon as none of its triggers still hold.
     */
    @Override
    public boolean canContinueToUse() { return canUse(); }

    @Override
    public void start() {
        // Zeroing cooldown lets the first tick act at once, and -1 makes shouldReissueMove draw a
        // fresh random stagger.
        cooldown = 0;
        moveCooldown = -1;
    }

    @Override
    public void tick() {
        // 精准地点打击优先: 停下, 不做支援.
        if (witch.isMoveOrderPriorityActive()) {
            // Releases navigation so the pending move order is not fought by support movement.
            stopMove();
            return;
        }

        if (cooldown > 0) cooldown--;

        // 执行模式 = HARD_STATION(点名召唤站定) 或 精准地点打击.
        // 两种都不允许靠近撤离.
        boolean hardStation = witch.isHardStationed();
        boolean holdingMoveOrder = witch.isMoveOrderPriorityActive();

        // (1) 自身自愈: 任何模式下都执行.
        if (witch.getHealth() < witch.getMaxHealth() * ALLY_HEAL_THRESHOLD && cooldown <= 0) {
            // Self-heal takes the whole tick and returns before leader or combat logic runs.
            applySelfHeal();
            cooldown = HEAL_CD;
            return;
        }

        // The rescue and ally-heal branches need a live leader; without one, control falls
        // straight to combat even if a wounded ally activated the goal.
        LivingEntity leader = witch.getLeaderEntity();
        if (leader != null && leader.isAlive()) {
            // (2) 领主危机: 紧急救援.
            if (leader.getHealth() < leader.getMaxHealth() * LEADER_CRITICAL) {
                // Either stationing mode counts as hard stationing, so the witch neither mounts
                // nor moves toward the leader.
                handleEmergencyHeal(leader, hardStation || holdingMoveOrder);
                return;
            }

            // (3) 给伤者丢 heal.
            LivingEntity healTarget = cachedWounded;
            // The cache may be up to 10 calls old, so it is rechecked before use.
            if (healTarget != null && (!healTarget.isAlive() ||
                    healTarget.getHealth() >= healTarget.getMaxHealth() * ALLY_HEAL_THRESHOLD)) healTarget = null;
            // 伤者是自己时交给自愈处理, 这里排除.
            if (healTarget == witch) healTarget = null;
            // 站定时伤者超出投掷距离: 不救, 转入常态攻击.
            if (healTarget != null && (hardStation || holdingMoveOrder)
                    && witch.distanceTo(healTarget) > MAX_THROW_RANGE) healTarget = null;
            if (healTarget != null) {
                double distToHeal = witch.distanceTo(healTarget);
                // 太远且允许移动: 靠过去, 有坐骑就操纵坐骑.
                if (!hardStation && !holdingMoveOrder && distToHeal > HEAL_APPROACH_DIST) {
                    // When riding a Mob, the mount's navigation is driven instead of the witch's
                    // own.
                    Mob mover = witch.getVehicle() instanceof Mob h ? h : witch;
                    if (shouldReissueMove(mover)) mover.getNavigation().moveTo(healTarget, 1.0);
                    witch.getLookControl().setLookAt(healTarget, 30f, 30f);
                    return;
                }
                // After a heal throw the witch keeps facing the target; with no live enemy it also
                // halts so it doesn't drift.
                if (cooldown <= 0) {
                    throwPotion(healTarget, WitchPotionEntity.Kind.HEAL);
                    cooldown = HEAL_CD;
                    witch.getLookControl().setLookAt(healTarget, 30f, 30f);
                    // 若没敌人也顺便停下.
                    if (witch.getTarget() == null || !witch.getTarget().isAlive()) stopMove();
                    return;
                }
                // Cooldown still running: hold the heal target in view and skip combat this tick.
                witch.getLookControl().setLookAt(healTarget, 30f, 30f);
                return;
            }
        }

        // (4) 常态: 攻击
        handleCombat(hardStation);
    }

    /**
     * Priests and witches use their own static self-heal and drink sound; the sound plays only on
     * the server level.
     */
    private void applySelfHeal() {
        boolean priest = witch instanceof VillagerPriestSoldier;
        if (priest) VillagerPriestSoldier.applyToSelf(witch);
        else WitchSoldier.applyToSelf(witch);
        // 放个喝药音效, 让玩家知道"现在在自愈"
        if (witch.level() instanceof ServerLevel sl)
            sl.playSound(null, witch.getX(), witch.getY(), witch.getZ(),
                    priest ? SoundEvents.GENERIC_DRINK : SoundEvents.WITCH_DRINK,
                    SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    /** 领主血 < CRITICAL: 靠近领主, 给领主发药水. HARD_STATION 时只停不动. */
    private void handleEmergencyHeal(LivingEntity leader, boolean hardStation) {
        // 非 HARD_STATION 且未骑乘时切换为骑兵.
        if (!hardStation && !witch.isPassenger()) witch.switchToCavalry();
        // Distance is taken after a possible switch to cavalry, and the mover is the resulting
        // vehicle if it is a Mob.
        double dist = witch.distanceTo(leader);
        Mob mover = witch.getVehicle() instanceof Mob h ? h : witch;
        // Within 6 blocks, or when stationed, the witch stops and faces the leader; otherwise it
        // paths toward it under the reissue throttle.
        if (hardStation || dist <= LEADER_RUSH_DIST) {
            mover.getNavigation().stop();
            witch.getLookControl().setLookAt(leader, 30f, 30f);
        } else if (shouldReissueMove(mover)) {
            mover.getNavigation().moveTo(leader, 1.0);
        }
        // Heals are thrown only under 16 blocks, so at 20 blocks the witch keeps closing in
        // without throwing.
        if (cooldown <= 0 && dist < 16) {
            throwPotion(leader, WitchPotionEntity.Kind.HEAL);
            cooldown = HEAL_CD;
        }
    }

    /** 常态行为: 有目标则走位并投掷 debuff, 无目标则停下. HARD_STATION 时只丢不动. */
    private void handleCombat(boolean hardStation) {
        // The movement branch and the throw check are independent, so a witch can retreat or
        // reposition and throw in the same tick.
        LivingEntity enemy = witch.getTarget();
        if (enemy != null && enemy.isAlive()) {
            double dist = witch.distanceTo(enemy);
            boolean inWater = witch.isInWater();
            Mob mover = witch.getVehicle() instanceof Mob h ? h : witch;

            // HARD_STATION: 不动, 但继续丢药水.
            if (hardStation) {
                mover.getNavigation().stop();
                witch.getLookControl().setLookAt(enemy, 30f, 30f);
            } else if (inWater) {
                if (dist > 4) {
                    if (shouldReissueMove(mover)) mover.getNavigation().moveTo(enemy, 1.0);
                } else {
                    mover.getNavigation().stop();
                    witch.getLookControl().setLookAt(enemy, 30f, 30f);
                }
            } else if (dist < MIN_DIST) {
                // Retreat point is 6 blocks further along the enemy-to-witch line: witch at
                // (0,64,5), enemy at (0,64,0) gives away (0,0,1) and dest (0,64,11). The vector
                // includes the height difference.
                Vec3 away = witch.position().subtract(enemy.position()).normalize();
                Vec3 dest = witch.position().add(away.scale(6.0));
                if (shouldReissueMove(mover)) mover.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.0);
            } else if (dist > MAX_DIST) {
                if (shouldReissueMove(mover)) mover.getNavigation().moveTo(enemy, 1.0);
            } else if (!witch.hasClearShot(enemy)) {
                // In range but line of sight blocked: replan rather than throw into the obstacle.
                witch.replanRouteTo(enemy);  // 被墙阻挡 → 重规划
            } else {
                // A horizontally moving enemy is shadowed at a hold point 17 blocks away; a still
                // one gets a stopped witch facing it.
                if (AiNavUtil.isMovingHorizontally(enemy)) {
                    Vec3 dest = movingHoldPoint(enemy);
                    if (shouldReissueMove(mover)) mover.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.0);
                } else {
                    stopMove();
                    witch.getLookControl().setLookAt(enemy, 30f, 30f);
                }
            }

            // 投掷: 无论是否 HARD_STATION, 只要有射路+CD 好就发药水.
            if (cooldown <= 0 && dist < MAX_THROW_RANGE && witch.hasClearShot(enemy)) {
                WitchPotionEntity.Kind kind = pickDebuffKind();
                throwPotion(enemy, kind);
                cooldown = THROW_CD;
            }
        } else {
            stopMove();
        }
    }

    /**
     * Places the witch 17 blocks from the target, horizontally along the target-to-witch
     * direction, at the witch's own height. Witch at x=10, target at x=0 (same z) gives horizontal
     * 10 and dest x=17. When the witch is almost directly above, the target's yaw facing vector is
     * used instead.
     */
    private Vec3 movingHoldPoint(LivingEntity target) {
        Vec3 away = witch.position().subtract(target.position());
        double horizontal = Math.sqrt(away.x * away.x + away.z * away.z);
        if (horizontal < 1.0E-4) {
            away = new Vec3(-Math.sin(target.getYRot() * ((float)Math.PI / 180.0f)), 0.0,
                    Math.cos(target.getYRot() * ((float)Math.PI / 180.0f)));
            horizontal = 1.0;
        }
        double preferred = 17.0;
        return new Vec3(
                target.getX() + away.x / horizontal * preferred,
                witch.getY(),
                target.getZ() + away.z / horizontal * preferred);
    }

    /** 选 debuff kind. 女祭司只丢 POISON. */
    private WitchPotionEntity.Kind pickDebuffKind() {
        if (witch instanceof VillagerPriestSoldier) return WitchPotionEntity.Kind.POISON;
        // Non-priests pick POISON, WEAKEN or HARM with equal one-in-three odds.
        int roll = witch.getRandom().nextInt(3);
        return switch (roll) {
            case 0 -> WitchPotionEntity.Kind.POISON;
            case 1 -> WitchPotionEntity.Kind.WEAKEN;
            default -> WitchPotionEntity.Kind.HARM;
        };
    }

    /** 找血量<75% 且最近的一个盟友 (含自身和领主). */
    private LivingEntity findWoundedAlly() {
        // Self is stored with distance 0, and squared distances are never negative and compared
        // strictly, so no ally can replace it.
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // 自身最优先
        if (witch.getHealth() < witch.getMaxHealth() * ALLY_HEAL_THRESHOLD) {
            best = witch;
            bestDist = 0;  // 自身永远优先
        }
        LivingEntity leader = witch.getLeaderEntity();
        // Leader and allies are all ranked by squared distance, which keeps the same order as true
        // distance.
        if (leader != null && leader.isAlive() && leader.getHealth() < leader.getMaxHealth() * ALLY_HEAL_THRESHOLD) {
            double d = witch.distanceToSqr(leader);
            if (d < bestDist) { bestDist = d; best = leader; }
        }
        AbstractArmyCommander cmd = witch.getCommander();
        if (cmd != null) {
            // 行军领主路径: 走司令官管理的 soldiers 清单
            List<AbstractArmySoldier> allies = cmd.getSoldiers();
            for (AbstractArmySoldier a : allies) {
                if (a == witch) continue;
                if (!a.isAlive() || a.getHealth() >= a.getMaxHealth() * ALLY_HEAL_THRESHOLD) continue;
                double d = witch.distanceToSqr(a);
                if (d < bestDist) { bestDist = d; best = a; }
            }
        } else if (witch.level() instanceof ServerLevel sl) {
            // 玩家指挥路径: 扫周围同一指挥者的士兵
            UUID myCmd = witch.getCommanderUuid().orElse(null);
            if (myCmd != null) {
                // While a precise strike is active, only soldiers in the witch's squad are
                // considered.
                PlayerCommandState state = PlayerArmyManager.getIfPresent(myCmd);
                boolean preciseActive = state != null
                        && state.getPreciseStrikeTarget(witch.level().getGameTime()) != null;
                int mySquad = witch.getSquadId();
                // Player-commanded path: living soldiers within a 48-block inflated bounding box.
                for (AbstractArmySoldier a : sl.getEntitiesOfClass(AbstractArmySoldier.class,
                        witch.getBoundingBox().inflate(48),
                        s -> s.isAlive() && s != witch)) {
                    UUID theirCmd = a.getCommanderUuid().orElse(null);
                    // Soldiers with a different or absent commander UUID fail equals and are
                    // skipped.
                    if (!myCmd.equals(theirCmd)) continue;
                    if (preciseActive && a.getSquadId() != mySquad) continue;
                    if (a.getHealth() >= a.getMaxHealth() * ALLY_HEAL_THRESHOLD) continue;
                    double d = witch.distanceToSqr(a);
                    if (d < bestDist) { bestDist = d; best = a; }
                }
            }
        }
        // Null when nobody is below the threshold.
        return best;
    }

    /**
     * When mounted, halts the vehicle and also clears the rider's own movement input.
     */
    private void stopMove() {
        Mob mover = witch.getVehicle() instanceof Mob m ? m : witch;
        AiNavUtil.haltMovement(mover);
        if (mover != witch) AiNavUtil.stopMovementInput(witch);
    }

    /**
     * The potion carries tier, commander, faction and caster kind, and it records the intended
     * target's UUID.
     */
    private void throwPotion(LivingEntity target, WitchPotionEntity.Kind kind) {
        WitchPotionEntity potion = new WitchPotionEntity(witch.level(), witch);
        potion.configure(kind,
                witch.getTier().ordinal(),
                witch.getCommanderUuid().orElse(null),
                witch.getFactionId(),
                witch instanceof VillagerPriestSoldier
                        ? WitchPotionEntity.Caster.PRIEST
                        : WitchPotionEntity.Caster.WITCH);
        potion.setIntendedTarget(target.getUUID());

        double startX = witch.getX();
        // Launch from just below eye level, aiming at the target's mid-height.
        double startY = witch.getEyeY() - 0.2D;
        double startZ = witch.getZ();
        potion.setPos(startX, startY, startZ);

        // 按目标当前速度预判落点
        double targetX = target.getX();
        double targetY = target.getY() + target.getBbHeight() * 0.5D;
        double targetZ = target.getZ();
        Vec3 vel = target.getDeltaMovement();
        double horiz0 = Math.sqrt((targetX - startX) * (targetX - startX) + (targetZ - startZ) * (targetZ - startZ));
        // Lead is 90% of flat distance divided by speed. At 15 blocks: 10 ticks, lead 9, so a
        // target moving 0.2 blocks per tick in x is aimed 1.8 blocks ahead. Height is not led.
        double approxTicks = horiz0 / POTION_SPEED;
        double leadTicks = approxTicks * 0.9D;
        targetX += vel.x * leadTicks;
        targetZ += vel.z * leadTicks;

        double dx = targetX - startX;
        double dy = targetY - startY;
        double dz = targetZ - startZ;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // 按阻力和重力逐 tick 模拟, 求能命中的 pitch.
        double[] dir = solveThrow(dx, dz, dy, horiz, POTION_SPEED);
        // With no solution nothing is spawned and there is no swing, but the caller still sets its
        // cooldown.
        if (dir == null) return;
        potion.shoot(dir[0], dir[1], dir[2], (float) POTION_SPEED, 0.0F);
        witch.level().addFreshEntity(potion);
        witch.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * 求发射方向向量 (dirX·cos(pitch), sin(pitch), dirZ·cos(pitch)), 或 null = 不可达.
     *
     * 飞行每 tick: 水平速度 × 0.99, y velocity × 0.99 - 0.03.
     * 在低支弧 [-60°, 45°] 和高支弧 [45°, 70°] 中各搜索满足 y(t at x=horiz) ≈ dy 的 pitch,
     * 都有解时取飞行 tick 少的. 都解不开返回 null.
     */
    private static double[] solveThrow(double dx, double dz, double dy, double horiz, double speed) {
        // Almost no flat distance: return straight up instead of dividing by near zero.
        if (horiz < 1.0E-3) return new double[]{0, 1.0, 0};  // 几乎无水平距离: 直接向上
        double dirX = dx / horiz;
        double dirZ = dz / horiz;
        final double MIN_PITCH_RAD = -Math.PI / 3.0;     // -60°
        final double APEX_PITCH_RAD = Math.PI / 4.0;    // +45° (低/高支弧分界)
        final double MAX_PITCH_RAD = 1.2217304763960306; // +70° (二分搜索上界)
        // 搜索低支弧 [MIN_PITCH, APEX]
        double[] low  = searchPitch(MIN_PITCH_RAD, APEX_PITCH_RAD, /*ascending=*/true, dy, horiz, speed);
        // 45° 处仍低于目标: 低支弧无解
        double[] apexSim = simulatePitch(APEX_PITCH_RAD, horiz, speed);
        // If even a 45° throw lands below dy at that distance, any low-arc result is discarded.
        if (apexSim != null && apexSim[0] < dy) low = null;
        // 搜索高支弧 [APEX, MAX_PITCH] (此区间常规距离下 pitch 越大 y 越高)
        double[] high = searchPitch(APEX_PITCH_RAD, MAX_PITCH_RAD, /*ascending=*/true, dy, horiz, speed);
        if (low == null && high == null) return null;
        double pitch;
        if (low == null) pitch = high[0];
        else if (high == null) pitch = low[0];
        else pitch = (low[1] <= high[1]) ? low[0] : high[0];  // 选 tick 最少的
        // Unit vector, since dirX² + dirZ² = 1 and cos² + sin² = 1.
        return new double[]{dirX * Math.cos(pitch), Math.sin(pitch), dirZ * Math.cos(pitch)};
    }

    /**
     * 二分找某支弧内满足 y(当 x=horiz) 接近 dy 的 pitch.
     * 返回 {pitch, ticks}, null = 解不开.
     * @param ascending true = 低支弧(pitch 越大 y 越高), false = 高支弧(pitch 越大 y 越低)
     */
    @Nullable
    private static double[] searchPitch(double lo, double hi, boolean ascending, double dy, double horiz, double speed) {
        // Forty halvings shrink the pitch interval to a negligible width. Pitches that never reach
        // horiz pull the upper bound down, and the result is null if none reached it.
        boolean anyHit = false;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5D;
            double[] sim = simulatePitch(mid, horiz, speed);
            if (sim == null) {
                hi = mid;   // 这个 pitch 到不了 horiz → 收缩上界
                continue;
            }
            anyHit = true;
            boolean mayBeAbove = sim[0] > dy;  // 到 horiz 时 y 还比目标高
            if (ascending) {
                // 低支弧: y 偏高就减 pitch (lower hi)
                if (mayBeAbove) hi = mid; else lo = mid;
            } else {
                // 高支弧: y 偏高就加 pitch (raise lo)
                if (mayBeAbove) lo = mid; else hi = mid;
            }
        }
        if (!anyHit) return null;
        // The final midpoint is re-simulated so the returned tick count matches the chosen pitch.
        double pitch = (lo + hi) * 0.5D;
        double[] sim = simulatePitch(pitch, horiz, speed);
        if (sim == null) return null;
        return new double[]{pitch, sim[1]};
    }

    /**
     * 模拟给定 pitch 的飞行, 求 x=horiz 时的 y, 返回 {y, ticks}.
     * 每 tick: pos += vel; vel.x *= 0.99; vel.y = vel.y * 0.99 - 0.03.
     * null = x 到不了 horiz.
     */
    @Nullable
    private static double[] simulatePitch(double pitch, double horiz, double speed) {
        // Each tick adds velocity to position, then damps both parts by 0.99 and subtracts 0.03
        // from vertical. Pitch 0, speed 1.5, horiz 2: tick 0 reaches x=1.5, y=0. Tick 1 reaches
        // x=2.985, y=-0.03. Interpolation fraction 0.337 gives y≈-0.010 at about 1.34 ticks.
        double vh = Math.cos(pitch) * speed;
        double vy = Math.sin(pitch) * speed;
        if (vh <= 1.0E-4) return null;  // 几乎竖直, 水平不动
        double px = 0, py = 0;
        double prevX = 0, prevY = 0;
        for (int t = 0; t < 500 /* 上限 500 tick */; t++) {
            prevX = px; prevY = py;
            px += vh; py += vy;
            if (px >= horiz) {
                // 线性插值找 x=horiz 时的 y, 更精准
                double frac = (px - prevX < 1.0E-4) ? 0 : (horiz - prevX) / (px - prevX);
                double exactY = prevY + (py - prevY) * frac;
                double exactTicks = t + frac;
                return new double[]{exactY, exactTicks};
            }
            vh *= 0.99;
            vy = vy * 0.99 - 0.03;
        }
        // Not reaching horiz within 500 ticks counts as unreachable.
        return null;
    }

}
