/*
 * Chooses, keeps and drops the attack target of an army mob, which may be a soldier, a commander
 * or a plain mob. Each canUse call first cleans up expired player orders. It then checks the
 * current target: it must be alive, outside the mob's own faction or army, still an enemy or still
 * reachable, and inside the patrol leash. After that it waits out a staggered scan cooldown. On a
 * scan it either keeps the current target or replaces it through findTarget, which tries priority
 * sources first and then nearby and full-range sweeps. isEnemyOf is the hostility test behind
 * every search. clearTarget is the single reset point for the scan cooldown, the keep-comparison
 * cache, the unseen counter and the unreachable evidence.
 */
package com.sytedor.monster_conquest.ai.target;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the TARGET flag, so it picks what to attack while other goals handle movement and
 * melee.
 */
public class AttackConfiguredEnemyGoal extends Goal {

    /**
     * Scan period in ticks. It is the upper bound of nextScanCooldown (10 to 20 ticks) and also
     * the fixed amount added to unseenTicks per scan, whatever the real spacing was.
     */
    private static final int SCAN_INTERVAL = 20;
    /**
     * Fallback scan radius when the mob has no FOLLOW_RANGE attribute, and the fixed radius used
     * when looking for an alternative to an unreachable target.
     */
    private static final double DEFAULT_RANGE = 32.0;
    private static final double NEAR_SCAN_RANGE = 32.0;
    /**
     * Number of nearest candidates that scanInRadius spreads units across.
     */
    private static final int DISPERSE_PICK_N = 3;

    /**
     * A current target is kept while its distance is at most 1.5 times the distance to the nearest
     * attackable rival.
     */
    private static final double KEEP_RATIO = 1.5;

    /**
     * Squared so it can be compared with squared distances. Example: rival at 6 blocks (36),
     * current kept up to 9 blocks, since 36 × 2.25 = 81.
     */
    private static final double KEEP_RATIO_SQR = KEEP_RATIO * KEEP_RATIO;

    /**
     * A target closer than 4 blocks (16 squared) is always kept, without comparing it to rivals.
     */
    private static final double KEEP_IF_IN_MELEE_SQR = 4.0 * 4.0;

    /**
     * Once the unseen count passes 160, reachability is checked. At 20 per scan that takes 9 scans
     * in a row without sight, because 8 × 20 = 160 is not greater than 160.
     */
    private static final int TARGET_MEMORY_TICKS = 160;

    /**
     * Estimated ticks the current target has been out of sight. It is reset whenever the target is
     * seen, swapped or cleared.
     */
    private int unseenTicks = 0;

    private static final TargetingConditions CONDITIONS =
            TargetingConditions.forCombat().ignoreLineOfSight();

    private final Mob mob;
    /**
     * -1 means the first per-entity stagger has not been applied yet; canUse replaces it with 1 to
     * 8.
     */
    private int scanCooldown = -1;
    /**
     * Starts far in the past so the first keep comparison is never treated as cached.
     */
    private long keepScanTick = -10_000L;
    private @Nullable UUID keepScanTarget;
    private boolean keepScanResult;
    /**
     * Evidence that the current target cannot be reached. It is tracked for one target UUID at a
     * time, with the time the failing streak began, the last probe time and the streak length.
     */
    private @Nullable UUID unreachableEvidenceTarget;
    private long unreachableEvidenceSince = -1L;
    private long unreachableLastProbeTick = -10_000L;
    private int unreachableDefinitiveProbes = 0;

    public AttackConfiguredEnemyGoal(Mob mob) {
        this.mob = mob;
        // Registers the goal as a target-selection goal, so the goal selector treats it as holding
        // the target slot.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public void start() {

        // After canUse succeeds, the next scan is pushed 10 to 20 ticks out rather than left at
        // the short no-target delay.
        this.scanCooldown = nextScanCooldown();
    }

    @Override
    public boolean canUse() {

        // Peaceful mobs never acquire or retaliate.
        if (PeacefulUtil.isPeaceful(mob)) return false;

        // Retaliate immediately against a recent attacker when idle.
        if (mob.getTarget() == null) {
            // Retaliation only runs when the mob is idle. A mob that already has a target keeps
            // going through the normal checks below. The attacker is taken only if it is alive and
            // canAttack allows it.
            if (mob instanceof AbstractArmySoldier s && s.isUnderRecentAttack()) {
                LivingEntity hurtBy = s.getLastHurtByMob();
                if (hurtBy != null && hurtBy.isAlive() && s.canAttack(hurtBy)) {

                    s.setTarget(hurtBy);
                    return true;
                }
            } else if (mob instanceof AbstractArmyCommander c && c.isUnderRecentAttack()) {
                LivingEntity hurtBy = c.getLastHurtByMob();
                if (hurtBy != null && hurtBy.isAlive() && c.canAttack(hurtBy)) {
                    c.setTarget(hurtBy);
                    return true;
                }
            }
        }

        // A soldier with an active move order drops its target and refuses new ones, unless it has
        // a player-ordered target or is in the free aggressive stance. This lets the move order
        // win over combat.
        if (mob instanceof AbstractArmySoldier soldier) {
            if (!soldier.hasPlayerOrderedTarget() && !soldier.isFreeAggressiveStance()
                    && soldier.isMoveOrderPriorityActive()) {
                if (soldier.getTarget() != null) {
                    clearTarget(soldier.getTarget(), "move_order_priority");
                }
                return false;
            }
        }

        // Player order state is cleaned first, so a finished precise strike or forced target does
        // not keep the priority checks below pinned to a dead entity.
        clearPreciseStrikeIfTargetGone();

        clearStaleForcedTargetIfPlayerArmy();

        LivingEntity current = mob.getTarget();
        boolean noTarget = current == null;
        // Validation chain for the current target. A target that no longer passes isEnemyOf is
        // still kept, with its hatred refreshed, as long as a path to it exists. Only an
        // unreachable non-enemy is dropped.
        if (current != null) {
            if (!current.isAlive()) {
                clearTarget(current, "target_dead");
                current = null;
                noTarget = true;
                unseenTicks = 0;
            } else if (isSameFactionOrArmy(current)) {
                clearTarget(current, "same_faction_or_army");
                current = null;
                noTarget = true;
                unseenTicks = 0;
            } else if (!isEnemyOf(current)) {

                if (canStillReachTarget(current)) {
                    refreshHatred(current);
                } else {
                    clearTarget(current, "not_enemy_and_unreachable");
                    current = null;
                    noTarget = true;
                    unseenTicks = 0;
                }
            }
        }

        // The patrol leash is checked after the validity checks, so even a kept non-enemy is
        // dropped once it leaves the leash.
        if (current != null && !isTargetWithinPatrolLeash(current)) {
            clearTarget(current, "patrol_leash");
            current = null;
            noTarget = true;
            unseenTicks = 0;
        }

        // The next cooldown is chosen before the decrement. With no target it is 4 to 8 ticks (4
        // plus nextInt(5)), so idle mobs rescan quickly; otherwise it is 10 to 20 ticks.
        int cd = noTarget ? 4 + mob.getRandom().nextInt(5) : nextScanCooldown();
        if (scanCooldown < 0) {

            // Stagger the first scan per entity so mobs don't all scan on the same tick.
            long h = mob.getUUID().getMostSignificantBits() ^ mob.getUUID().getLeastSignificantBits();
            // Gives a first delay of 1 to 8. Example: if the XOR of the UUID halves is -3,
            // floorMod(-3, 8) = 5, so the delay is 6. floorMod keeps negative hashes in range.
            scanCooldown = 1 + (int) Math.floorMod(h, 8);
        }
        // Only the call that brings the counter to zero or below goes on to scan. Because
        // clearTarget sets it to 0, any clear above makes this same call scan at once.
        if (--scanCooldown > 0) return false;
        scanCooldown = cd;

        // Priority targets and visible targets reset the unseen counter. Otherwise it grows by one
        // scan interval per scan.
        if (current != null) {

            if (isPriorityTarget(current)) {
                unseenTicks = 0;
            } else if (mob.hasLineOfSight(current)) {
                unseenTicks = 0;
            } else {
                unseenTicks += SCAN_INTERVAL;

                // After the memory window the counter restarts, so a target that is still
                // reachable is rechecked only after another full window.
                if (unseenTicks > TARGET_MEMORY_TICKS) {
                    unseenTicks = 0;
                    if (!canStillReachTarget(current)) {
                        clearTarget(current, "unseen_unreachable");
                        current = null;
                    }

                }
            }
        }

        // Any closer alternative is searched before clearTarget runs. The old target is marked
        // unreachable with the owning unit before it is released, and the alternative is set
        // straight away, skipping a full scan.
        if (current != null && shouldDropDefinitivelyUnreachable(current)) {
            LivingEntity alternative = findAttackableCloserAlternative(current);
            markUnreachable(current);
            clearTarget(current, "definitively_unreachable");
            current = null;
            if (alternative != null) {
                unseenTicks = 0;
                mob.setTarget(alternative);
                logTargetSelection(alternative);
                return true;
            }
        }

        // If the current target is not kept, it is cleared and the same call falls through to
        // findTarget for a replacement.
        if (current != null) {
            if (shouldKeepCurrentTarget(current)) return false;
            clearTarget(current, "superseded_by_nearer");
        }

        LivingEntity found = findTarget();
        if (found != null) {

            unseenTicks = 0;

            mob.setTarget(found);
            logTargetSelection(found);
            return true;
        }
        return false;
    }

    /**
     * Cache for canStillReachTarget. It is keyed by target UUID and timed with mob.tickCount
     * rather than game time.
     */
    private int reachProbeTick = -10_000;
    private @org.jetbrains.annotations.Nullable UUID reachProbeTargetId = null;
    private boolean reachProbeResult = false;

    private static final int UNREACHABLE_PROBE_INTERVAL_TICKS = 40;
    private static final int UNREACHABLE_EVIDENCE_TICKS = 80;
    private static final int MAX_LOS_CHECKS = 8;

    // Caches the reachability probe per target for 40 ticks.
    private boolean canStillReachTarget(LivingEntity target) {
        // A cached answer is reused only for the same target within 40 ticks. A different target
        // always forces a fresh probe.
        if (mob.tickCount - reachProbeTick < 40
                && reachProbeTargetId != null && reachProbeTargetId.equals(target.getUUID())) {
            return reachProbeResult;
        }
        boolean result = probeReachability(target);
        reachProbeTick = mob.tickCount;
        reachProbeTargetId = target.getUUID();
        reachProbeResult = result;
        return result;
    }

    private boolean probeReachability(LivingEntity target) {
        // Soldiers and commanders answer through their own path checks. Other mobs fall back to
        // PathProbe toward the target's block position.
        if (mob instanceof AbstractArmySoldier soldier) {
            return soldier.hasPathToTarget(target);
        }
        if (mob instanceof AbstractArmyCommander commander) {
            return commander.hasPathToTarget(target);
        }

        return com.sytedor.monster_conquest.ai.nav.PathProbe.canReach(
                mob, target.blockPosition(), 128);
    }

    private boolean canCurrentlyAttackTarget(LivingEntity target) {
        if (mob instanceof AbstractArmySoldier soldier) {
            return soldier.canCurrentlyAttack(target);
        }
        if (mob instanceof AbstractArmyCommander commander) {
            return commander.canCurrentlyAttack(target);
        }
        // For plain mobs, "attackable now" means the mob has line of sight and the target is
        // within 4 blocks (16 squared).
        return mob.hasLineOfSight(target) && mob.distanceToSqr(target) <= 16.0;
    }

    /**
     * Narrower than isPriorityTarget: only a commanded attack target or a player-forced target
     * counts, and hatred lists do not. These targets are never dropped as unreachable.
     */
    private boolean isHardPriorityTarget(LivingEntity target) {
        if (mob instanceof AbstractArmySoldier soldier && soldier.isCommandedAttackTarget(target)) return true;
        return isPlayerForcedTarget(target);
    }

    private boolean canDefinitivelyNotReach(LivingEntity target) {
        if (mob instanceof AbstractArmySoldier soldier) {
            return soldier.canDefinitivelyNotReachTarget(target);
        }
        if (mob instanceof AbstractArmyCommander commander) {
            return commander.canDefinitivelyNotReachTarget(target);
        }
        // For plain mobs, "definitively unreachable" is simply any failed PathProbe.
        return !com.sytedor.monster_conquest.ai.nav.PathProbe.canReach(
                mob, target.blockPosition(), 128);
    }

    // Drops a target only after repeated failed probes spanning a minimum time window.
    private boolean shouldDropDefinitivelyUnreachable(LivingEntity target) {
        // Dead targets are left to the alive check in canUse and never add evidence.
        if (!target.isAlive()) return false;
        if (isHardPriorityTarget(target)) {
            resetUnreachableEvidence();
            return false;
        }
        if (canCurrentlyAttackTarget(target)) {
            resetUnreachableEvidence();
            return false;
        }
        long now = mob.level().getGameTime();
        // Switching to a different target UUID restarts the streak, so evidence from one target
        // never counts against another.
        if (unreachableEvidenceTarget == null || !unreachableEvidenceTarget.equals(target.getUUID())) {
            unreachableEvidenceTarget = target.getUUID();
            unreachableEvidenceSince = -1L;
            unreachableLastProbeTick = -10_000L;
            unreachableDefinitiveProbes = 0;
        }
        // Probes run at most once every 40 game ticks, and any successful probe ends the streak.
        // Example: failures at t=0, 40 and 80 give 3 probes with the streak starting at 0. Since
        // 80 − 0 ≥ 80, the target is dropped at t=80.
        if (now - unreachableLastProbeTick >= UNREACHABLE_PROBE_INTERVAL_TICKS) {
            unreachableLastProbeTick = now;
            if (canDefinitivelyNotReach(target)) {
                if (unreachableDefinitiveProbes == 0) unreachableEvidenceSince = now;
                unreachableDefinitiveProbes++;
            } else {
                unreachableEvidenceSince = -1L;
                unreachableDefinitiveProbes = 0;
            }
        }
        return unreachableDefinitiveProbes >= 3
                && unreachableEvidenceSince >= 0L
                && now - unreachableEvidenceSince >= UNREACHABLE_EVIDENCE_TICKS;
    }

    /**
     * Called whenever the target is attackable, is a hard priority target, or is cleared, so a
     * streak never outlives its context.
     */
    private void resetUnreachableEvidence() {
        unreachableEvidenceTarget = null;
        unreachableEvidenceSince = -1L;
        unreachableLastProbeTick = -10_000L;
        unreachableDefinitiveProbes = 0;
    }

    /**
     * Returns the candidate that is both strictly nearer than the current target and attackable
     * right now, or null if there is none. The search covers a fixed 32-block box and only
     * leash-allowed enemies.
     */
    private @Nullable LivingEntity findAttackableCloserAlternative(LivingEntity current) {
        double currentDistanceSqr = mob.distanceToSqr(current);
        LivingEntity best = null;
        double bestDistanceSqr = currentDistanceSqr;
        for (LivingEntity candidate : mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(DEFAULT_RANGE),
                e -> e != mob && e != current && e.isAlive() && isEnemyOf(e)
                        && isTargetWithinPatrolLeash(e))) {
            double distanceSqr = mob.distanceToSqr(candidate);
            if (distanceSqr < bestDistanceSqr && canCurrentlyAttackTarget(candidate)) {
                best = candidate;
                bestDistanceSqr = distanceSqr;
            }
        }
        return best;
    }

    /**
     * Plain mobs have no unreachable list, so nothing is recorded for them.
     */
    private void markUnreachable(LivingEntity target) {
        if (mob instanceof AbstractArmySoldier soldier) {
            soldier.markTargetUnreachable(target);
        } else if (mob instanceof AbstractArmyCommander commander) {
            commander.markTargetUnreachable(target);
        }
    }

    /**
     * Runs only with the debug movement log enabled. UUIDs are cut to their first 8 characters,
     * and the distance is formatted with the root locale so the decimal point is stable.
     */
    private void logTargetSelection(LivingEntity target) {
        if (!GeneralConfig.debugMovementLog) return;
        Monster_conquest.LOGGER.info(
                "[COMBAT-TARGET] t={} unit={} target={} dist={}",
                mob.tickCount,
                mob.getUUID().toString().substring(0, 8),
                target.getUUID().toString().substring(0, 8),
                String.format(java.util.Locale.ROOT, "%.2f", Math.sqrt(mob.distanceToSqr(target))));
    }

    /**
     * Soldiers and commanders record hatred through different methods. Same-faction or same-army
     * entities are never recorded.
     */
    private void refreshHatred(LivingEntity target) {
        if (isSameFactionOrArmy(target)) return;
        if (mob instanceof AbstractArmySoldier soldier) {
            soldier.refreshHatredOf(target);
        } else if (mob instanceof AbstractArmyCommander commander) {
            commander.markAsHatred(target);
        }
    }

    /**
     * Keep rules in order: priority target, attackable now, within 4 blocks, then a distance
     * comparison with the nearest attackable rival.
     */
    private boolean shouldKeepCurrentTarget(LivingEntity current) {

        if (isPriorityTarget(current)) return true;

        if (canCurrentlyAttackTarget(current)) return true;

        double curD = mob.distanceToSqr(current);
        if (curD < KEEP_IF_IN_MELEE_SQR) return true;

        // Reuse the last comparison result for the same target for 30 ticks.
        long now = mob.level().getGameTime();
        // The comparison result is reused for the same target for 30 game ticks. clearTarget wipes
        // this cache.
        if (keepScanTarget != null && keepScanTarget.equals(current.getUUID())
                && now - keepScanTick < 30L) {
            return keepScanResult;
        }
        // Only rivals that are enemies and attackable right now count. If none exists, nearD stays
        // at MAX_VALUE and the target is kept.
        double nearD = Double.MAX_VALUE;
        for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(NEAR_SCAN_RANGE),
                other -> other != mob && other != current && other.isAlive()
                        && isEnemyOf(other) && canCurrentlyAttackTarget(other))) {
            double d = mob.distanceToSqr(e);
            if (d < nearD) nearD = d;
        }
        // Example: current target at 10 blocks (100), nearest rival at 7 blocks (49). Since 49 ×
        // 2.25 = 110.25 ≥ 100, the current target is kept.
        boolean keep = nearD == Double.MAX_VALUE || curD <= nearD * KEEP_RATIO_SQR;
        keepScanTarget = current.getUUID();
        keepScanTick = now;
        keepScanResult = keep;
        return keep;
    }

    private int nextScanCooldown() {
        // With SCAN_INTERVAL 20, half is 10 and the result is 10 + nextInt(11), giving 10 to 20
        // ticks.
        int half = Math.max(1, SCAN_INTERVAL / 2);
        return half + mob.getRandom().nextInt(SCAN_INTERVAL - half + 1);
    }

    private void clearTarget(@org.jetbrains.annotations.Nullable LivingEntity target, String reason) {
        // The debug block only reads command state to describe the clear: squad, attack mode,
        // whether the target was the precise-strike target, and whether it was forced. It changes
        // nothing.
        if (GeneralConfig.debugMovementLog) {
            String squad = "-";
            String attack = "-";
            String precise = "false";
            String forced = "false";
            if (mob instanceof AbstractArmySoldier soldier) {
                squad = String.valueOf(soldier.getSquadId());
                Player owner = soldier.getCommanderPlayer();
                if (owner != null) {
                    com.sytedor.monster_conquest.player.PlayerCommandState st =
                            com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(owner.getUUID());
                    if (st != null) {
                        long now = soldier.level().getGameTime();
                        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss =
                                com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(soldier, st);
                        attack = ss.getAttack().name();
                        UUID preciseId = st.getPreciseStrikeTarget(now);
                        precise = String.valueOf(preciseId != null
                                && st.isSquadInPreciseStrike(soldier.getSquadId())
                                && st.isPreciseStrikeTarget(target == null ? null : target.getUUID()));
                        forced = String.valueOf(target != null && ss.isForcedTarget(target.getUUID()));
                    }
                }
            }
            com.sytedor.monster_conquest.Monster_conquest.LOGGER.info(
                    "[TARGET-CLEAR] t={} unit={} target={} reason={} squad={} attack={} precise={} forced={}",
                    mob.tickCount,
                    mob.getUUID().toString().substring(0, 8),
                    target == null ? "-" : target.getUUID().toString().substring(0, 8),
                    reason, squad, attack, precise, forced);
        }
        // Resets every per-target cache. A scan cooldown of 0 lets the next scan happen
        // immediately, and the next target starts with no unseen time or unreachable evidence.
        mob.setTarget(null);
        this.scanCooldown = 0;
        this.keepScanTarget = null;
        this.keepScanTick = -10_000L;
        this.keepScanResult = false;
        this.unseenTicks = 0;
        resetUnreachableEvidence();
    }

    @Override
    public boolean canContinueToUse() {

        // While the goal runs, it only needs the target to be alive and still an enemy. Leash,
        // reachability and sight are handled in canUse.
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive() && isEnemyOf(t);
    }

    @Override
    public void stop() {
    }

    private @Nullable LivingEntity findTarget() {

        // Priority targets are searched within the army follow range from the config and must
        // still be inside the leash.
        LivingEntity priority = findPriorityTarget(GeneralConfig.armyFollowRange);
        if (priority != null && isTargetWithinPatrolLeash(priority)) return priority;

        double fullRange = DEFAULT_RANGE;
        AttributeInstance attr = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (attr != null) fullRange = attr.getValue();

        // Example: FOLLOW_RANGE 48 gives a 32-block scan and then a 48-block scan if that finds
        // nothing. FOLLOW_RANGE 16 gives a single 16-block scan.
        double nearRange = Math.min(fullRange, NEAR_SCAN_RANGE);
        LivingEntity close = scanInRadius(nearRange);
        if (close != null) return close;

        return fullRange > nearRange ? scanInRadius(fullRange) : null;
    }

    private @Nullable LivingEntity findPriorityTarget(double range) {
        // UUID lookups need the server entity index, so on any other level this returns no
        // priority target.
        if (!(mob.level() instanceof ServerLevel sl)) return null;

        if (mob instanceof AbstractArmySoldier commanded) {
            UUID commandedId = commanded.getCommandedAttackTargetId();
            if (commandedId != null) {
                LivingEntity e = livingByUuid(sl, commandedId);
                // The commanded target is used only if the soldier still confirms it and it lies
                // within range.
                if (e != null && commanded.isCommandedAttackTarget(e)
                        && mob.distanceToSqr(e) <= range * range) {
                    return e;
                }
            }
        }

        if (mob instanceof AbstractArmySoldier soldier && soldier.isPlayerArmy()) {
            Player owner = soldier.getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    long nowGT = soldier.level().getGameTime();
                    UUID precise = st.getPreciseStrikeTarget(nowGT);
                    if (precise != null && st.isSquadInPreciseStrike(soldier.getSquadId())) {
                        // A precise strike picks the nearest living enemy of its group, so the
                        // squad moves on to other group members once the main target dies.
                        LivingEntity e = nearestInGroup(sl, st.getPreciseStrikeGroup(), range);
                        if (e != null) return e;
                    }

                    PlayerCommandState.SquadState ss =
                            PlayerCommandState.stateForCommand(soldier, st);
                    if (ss.getForcedTarget() != null) {
                        LivingEntity e = nearestInGroup(sl, ss.getForcedTargetGroup(), range);
                        if (e != null) return e;
                    }

                    LivingEntity shared = nearestSharedHatred(sl, st, range);
                    if (shared != null) return shared;
                }
            }
        }

        // The commander's hatred list is shared with its soldiers; a commander uses its own list.
        if (mob instanceof AbstractArmySoldier soldier) {
            AbstractArmyCommander cmd = soldier.getCommander();
            if (cmd != null && cmd.isAlive()) {
                LivingEntity h = nearestHatred(cmd.getHatredList(), range);
                if (h != null) return h;
            }
        } else if (mob instanceof AbstractArmyCommander cmd) {
            LivingEntity h = nearestHatred(cmd.getHatredList(), range);
            if (h != null) return h;
        }

        if (mob instanceof AbstractArmySoldier soldier) {
            LivingEntity remembered = soldier.pickPersonalHatredTarget(range);
            if (remembered != null) return remembered;
        }
        return null;
    }

    /**
     * Returns an entity only if it is a living entity that is alive and not removed.
     */
    private static @Nullable LivingEntity livingByUuid(ServerLevel sl, UUID uuid) {
        Entity e = sl.getEntities().get(uuid);
        return (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) ? le : null;
    }

    private @Nullable LivingEntity nearestInGroup(ServerLevel sl, Collection<UUID> group, double range) {
        LivingEntity best = null;
        // Starting at range squared excludes anything beyond range. The <= comparison lets a later
        // entry at equal distance replace an earlier one. Example: range 20 gives a limit of 400.
        double bestD = range * range;
        for (UUID id : group) {
            LivingEntity e = livingByUuid(sl, id);
            if (e == null || !isEnemyOf(e)) continue;
            double d = mob.distanceToSqr(e);
            if (d <= bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private @Nullable LivingEntity nearestHatred(List<LivingEntity> hatred, double range) {
        LivingEntity best = null;
        double bestD = range * range;
        for (LivingEntity h : hatred) {
            // Null, dead, removed or non-enemy entries are skipped, so stale hatred never produces
            // a target.
            if (h == null || !h.isAlive() || h.isRemoved() || !isEnemyOf(h)) continue;
            double d = mob.distanceToSqr(h);
            if (d <= bestD) { bestD = d; best = h; }
        }
        return best;
    }

    // Entries map to their expiry game time; expired ones are skipped.
    private @Nullable LivingEntity nearestSharedHatred(ServerLevel sl,
                                                      PlayerCommandState st, double range) {
        long nowGT = sl.getGameTime();
        LivingEntity best = null;
        double bestD = range * range;
        for (Map.Entry<UUID, Long> e : new java.util.ArrayList<>(st.getSharedHatredEntities().entrySet())) {
            // An entry whose expiry equals the current game time still counts; only strictly
            // earlier expiries are skipped.
            if (e.getValue() < nowGT) continue;
            LivingEntity le = livingByUuid(sl, e.getKey());
            if (le == null || !isEnemyOf(le)) continue;
            double d = mob.distanceToSqr(le);
            if (d <= bestD) { bestD = d; best = le; }
        }
        for (Map.Entry<UUID, Long> e : new java.util.ArrayList<>(st.getSharedHatredArmies().entrySet())) {
            if (e.getValue() < nowGT) continue;
            // Army entries are keyed by leader UUID. A commander contributes itself and its
            // soldiers. A player contributes itself and the soldiers within min(range, 64) of it
            // whose commander UUID matches. Any other leader contributes nothing.
            Entity leader = sl.getEntities().get(e.getKey());
            List<LivingEntity> members = new java.util.ArrayList<>();
            if (leader instanceof AbstractArmyCommander c) {
                members.add(c);
                members.addAll(c.getSoldiers());
            } else if (leader instanceof Player p) {
                members.add(p);
                members.addAll(sl.getEntitiesOfClass(AbstractArmySoldier.class,
                        p.getBoundingBox().inflate(Math.min(range, 64.0)),
                        s -> e.getKey().equals(s.getCommanderUuid().orElse(null))));
            }
            for (LivingEntity m : members) {
                if (m == null || !m.isAlive() || !isEnemyOf(m)) continue;
                double d = mob.distanceToSqr(m);
                if (d <= bestD) { bestD = d; best = m; }
            }
        }
        return best;
    }

    /**
     * Broader than isHardPriorityTarget: it also covers the commander's hatred list, shared hatred
     * of armies or entities, and personal hatred. Priority targets skip the line-of-sight checks
     * and are always kept.
     */
    private boolean isPriorityTarget(LivingEntity entity) {
        if (mob instanceof AbstractArmySoldier soldier && soldier.isCommandedAttackTarget(entity)) return true;
        if (isPlayerForcedTarget(entity)) return true;
        if (mob instanceof AbstractArmySoldier soldier) {
            AbstractArmyCommander cmd = soldier.getCommander();
            if (cmd != null && cmd.isAlive()) {
                for (LivingEntity h : cmd.getHatredList()) {
                    if (h == entity) return true;
                }
            }
            if (soldier.isPlayerArmy()) {
                Player owner = soldier.getCommanderPlayer();
                if (owner != null) {
                    PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                    if (st != null) {
                        long nowGT = soldier.level().getGameTime();
                        // The entity is resolved to its army so that hatred shared against a whole
                        // army covers each member.
                        UUID army = AbstractArmySoldier.resolveArmyUuid(entity, soldier.level());
                        if (army != null && st.isSharedHatredArmy(army, nowGT)) return true;
                        if (st.isSharedHatredEntity(entity.getUUID(), nowGT)) return true;
                    }
                }
            }
            if (soldier.isPersonalHatredTarget(entity)) return true;
        } else if (mob instanceof AbstractArmyCommander cmd) {
            for (LivingEntity h : cmd.getHatredList()) {
                if (h == entity) return true;
            }
        }
        return false;
    }

    private @Nullable LivingEntity scanInRadius(double range) {
        // The query uses a box, so corner entities slightly beyond the radius can be candidates.
        // Sorting by distance afterwards keeps the nearest ones first.
        List<LivingEntity> candidates = mob.level().getEntitiesOfClass(
                LivingEntity.class,
                mob.getBoundingBox().inflate(range),
                other -> other != mob
                        && other.isAlive()
                        && isEnemyOf(other)
                        && isTargetWithinPatrolLeash(other)
        );
        if (candidates.isEmpty()) return null;

        candidates.sort(java.util.Comparator.comparingDouble(other -> other.distanceToSqr(mob)));

        List<LivingEntity> visible = new java.util.ArrayList<>(DISPERSE_PICK_N);
        int checked = 0;
        for (LivingEntity e : candidates) {
            // At most 8 of the nearest candidates get a line-of-sight check, which caps raycasts
            // per scan. Priority targets pass without one.
            if (checked >= MAX_LOS_CHECKS) break;
            checked++;
            if (isPriorityTarget(e) || mob.hasLineOfSight(e)) visible.add(e);
        }
        if (visible.isEmpty()) return null;

        List<LivingEntity> attackable = new java.util.ArrayList<>(DISPERSE_PICK_N);
        for (LivingEntity e : visible) {
            if (canCurrentlyAttackTarget(e)) attackable.add(e);
        }
        // Attackable-now candidates are preferred. If none exist, the visible list is used so the
        // mob still closes in.
        List<LivingEntity> pool = attackable.isEmpty() ? visible : attackable;

        int pickRange = Math.min(pool.size(), DISPERSE_PICK_N);

        // Spread units across the nearest few candidates, deterministically per unit.
        long h = mob.getUUID().getMostSignificantBits() ^ mob.getUUID().getLeastSignificantBits();
        // Example: a pool of 5 gives pickRange 3, so only the three nearest are possible. A hash
        // of 7 gives index 1, the second nearest. The same unit always picks the same rank, which
        // spreads squads across targets.
        int idx = (int) Math.floorMod(h, (long) pickRange);
        return pool.get(idx);
    }

    private boolean isPlayerForcedTarget(LivingEntity entity) {
        if (mob instanceof AbstractArmySoldier soldier) {
            // Only soldiers of a player army that have accepted player orders can have
            // player-forced targets.
            if (!soldier.isPlayerArmy()) return false;

            if (!soldier.isPlayerOrderAccepted()) return false;
            Player owner = soldier.getCommanderPlayer();
            if (owner == null) return false;
            PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
            if (st == null) return false;
            UUID precise = st.getPreciseStrikeTarget(soldier.level().getGameTime());
            // A precise strike counts only if this soldier's squad takes part and the entity is
            // the strike target. Otherwise the squad's forced target decides.
            if (precise != null && st.isSquadInPreciseStrike(soldier.getSquadId())
                    && st.isPreciseStrikeTarget(entity.getUUID())) {
                return true;
            }
            PlayerCommandState.SquadState ss =
                    PlayerCommandState.stateForCommand(soldier, st);
            return ss.isForcedTarget(entity.getUUID());
        }
        return false;
    }

    private void clearPreciseStrikeIfTargetGone() {
        if (!(mob instanceof AbstractArmySoldier soldier)) return;
        if (!soldier.isPlayerArmy()) return;
        Player owner = soldier.getCommanderPlayer();
        if (owner == null) return;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        UUID precise = st.getPreciseStrikeTarget(soldier.level().getGameTime());
        if (precise == null) return;

        if (!(soldier.level() instanceof ServerLevel sl)) return;
        Entity e = sl.getEntities().get(precise);
        // The strike ends only when its main target is gone and no member of its group is still
        // alive.
        if (e == null || !e.isAlive() || e.isRemoved()) {

            if (!hasAliveGroupMember(sl, st.getPreciseStrikeGroup())) {
                st.endPreciseStrike();
            }
        }
    }

    private void clearStaleForcedTargetIfPlayerArmy() {
        if (!(mob instanceof AbstractArmySoldier soldier)) return;
        if (!soldier.isPlayerArmy()) return;
        Player owner = soldier.getCommanderPlayer();
        if (owner == null) return;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        PlayerCommandState.SquadState ss =
                PlayerCommandState.stateForCommand(soldier, st);

        // Only COMMANDED squads are cleaned. A COMMANDED squad without a forced target falls back
        // to AUTONOMOUS.
        if (ss.getAttack() != PlayerCommandState.AttackMode.COMMANDED) return;
        UUID forced = ss.getForcedTarget();
        if (forced == null) {

            ss.setAttackMode(PlayerCommandState.AttackMode.AUTONOMOUS);
            return;
        }
        if (!(soldier.level() instanceof ServerLevel sl)) return;

        Entity e = sl.getEntities().get(forced);
        if (e == null || !e.isAlive() || e.isRemoved()) {
            // A forced target is released, and the squad set to AUTONOMOUS, only when the target
            // and every member of its group are gone.
            if (!hasAliveGroupMember(sl, ss.getForcedTargetGroup())) {
                ss.setForcedTargetId(null);
                ss.setForcedTargetGroup(null);
                ss.setAttackMode(PlayerCommandState.AttackMode.AUTONOMOUS);
            }
        }
    }

    private static boolean hasAliveGroupMember(ServerLevel sl, Collection<UUID> group) {
        // An empty group yields false.
        for (UUID id : group) {
            Entity e = sl.getEntities().get(id);
            if (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) return true;
        }
        return false;
    }

    /**
     * Order matters. Hard exclusions come first, then the last-attacker rule, then stances and
     * player orders that can restrict targets, then the rules that grant hostility. Anything
     * unmatched is not an enemy.
     */
    private boolean isEnemyOf(LivingEntity entity) {

        // Creative and spectator players, war horses, own faction or army, blacklisted entities,
        // entities that cannot be seen as enemies, anchor-forbidden targets and peaceful pairs are
        // excluded before anything else.
        if (entity instanceof Player p
                && (p.isCreative() || p.isSpectator())) return false;

        if (entity instanceof WarHorseEntity) return false;

        if (isSameFactionOrArmy(entity)) return false;

        if (mob instanceof AbstractArmySoldier soldier && soldier.isTargetBlacklisted(entity)) return false;
        if (mob instanceof AbstractArmyCommander commander && commander.isTargetBlacklisted(entity)) return false;

        if (!entity.canBeSeenAsEnemy()) return false;

        if (!com.sytedor.monster_conquest.army.ArmyAnchor.targetAllowed(mob, entity)) return false;

        if (com.sytedor.monster_conquest.army.relation.NativePeace.isPeacefulPair(mob, entity)) return false;

        {
            // Allied factions are excluded only in the direction mine to theirs. The free
            // aggressive check tests both directions.
            net.minecraft.resources.ResourceLocation myAllyFaction = myFaction();
            net.minecraft.resources.ResourceLocation theirAllyFaction = factionOf(entity);
            if (myAllyFaction != null && theirAllyFaction != null
                    && com.sytedor.monster_conquest.army.relation.FactionAlly
                    .isAlly(myAllyFaction, theirAllyFaction)) {
                return false;
            }
        }

        // The last attacker counts as an enemy before the attack-stop, stance and order checks, so
        // a stopped or ordered soldier still retaliates.
        if (mob.getLastHurtByMob() == entity) {
            net.minecraft.resources.ResourceLocation myHurtFaction = myFaction();
            net.minecraft.resources.ResourceLocation theirHurtFaction = factionOf(entity);
            if (myHurtFaction == null || theirHurtFaction == null
                    || !myHurtFaction.equals(theirHurtFaction)) {
                return true;
            }
        }

        // A soldier whose attack has been stopped accepts nothing else.
        if (mob instanceof AbstractArmySoldier movedSoldier
                && movedSoldier.isAttackStopped()) {
            return false;
        }

        // Free aggressive stance decides the whole answer, bypassing the order and relation rules
        // below.
        if (mob instanceof AbstractArmySoldier aggroSoldier
                && aggroSoldier.isFreeAggressiveStance()) {

            return isFreeAggressiveTargetAllowed(aggroSoldier, entity);
        }

        // Accepted player orders can narrow targets. A precise strike allows only its target. A
        // hard station allows only targets that pass the anchor check. COMMANDED with a forced
        // target allows only that target. HOLD_GROUND rejects anything beyond 8 blocks (64
        // squared).
        if (mob instanceof AbstractArmySoldier commanded
                && commanded.isPlayerOrderAccepted()) {
            Player owner = commanded.getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {

                    UUID precise = st.getPreciseStrikeTarget(commanded.level().getGameTime());
                    if (precise != null && st.isSquadInPreciseStrike(commanded.getSquadId())) {
                        return st.isPreciseStrikeTarget(entity.getUUID());
                    }
                    PlayerCommandState.SquadState ss =
                            PlayerCommandState.stateForCommand(commanded, st);
                    PlayerCommandState.AttackMode attack = ss.getAttack();
                    if (ss.getMovement() == PlayerCommandState.MovementMode.STATION
                            && !ss.isSoftStation()) {
                        if (!PlayerCommandState.allowsHardStationTarget(commanded,
                                ss.getFormationAnchor(), entity.position())) {
                            return false;
                        }
                    } else if (attack == PlayerCommandState.AttackMode.COMMANDED) {

                        if (ss.getForcedTarget() != null) {
                            return ss.isForcedTarget(entity.getUUID());
                        }

                    }

                    else if (attack == PlayerCommandState.AttackMode.HOLD_GROUND
                            && mob.distanceToSqr(entity) > 64.0) {
                        return false;
                    }
                }
            }
        }

        // Entities hated by a living commander are enemies of its soldiers.
        if (mob instanceof AbstractArmySoldier soldier) {
            AbstractArmyCommander cmd = soldier.getCommander();
            if (cmd != null && cmd.isAlive()) {
                for (LivingEntity h : cmd.getHatredList()) {
                    if (h == entity) return true;
                }
            }
        }

        // Global enemies are matched by the entity type's registry key string.
        Set<String> globalEnemies = com.sytedor.monster_conquest.config.FactionConfig.defaultEnemies;
        if (globalEnemies != null && !globalEnemies.isEmpty()) {
            ResourceLocation key = EntityType.getKey(entity.getType());
            if (key != null && globalEnemies.contains(key.toString())) return true;
        }

        java.util.UUID myArmy = myArmy();
        java.util.UUID theirArmy = AbstractArmySoldier.resolveArmyUuid(entity, mob.level());
        if (myArmy != null && theirArmy != null) {
            // A matching army UUID is rejected again here. Hostile army relations make the entity
            // an enemy.
            if (theirArmy.equals(myArmy)) return false;
            if (com.sytedor.monster_conquest.army.relation.ArmyRelations.isHostile(myArmy, theirArmy)) {
                return true;
            }
        }

        if (mob instanceof AbstractArmySoldier soldier && soldier.isPersonalHatredTarget(entity)) {
            return true;
        }

        if (mob instanceof AbstractArmySoldier soldier && soldier.isCommandedAttackTarget(entity)) {
            return true;
        }

        ResourceLocation myFaction = myFaction();
        if (myFaction != null) {
            ResourceLocation key = EntityType.getKey(entity.getType());
            if (key != null) {

                java.util.Set<String> enemies;
                // Player factions use the configured player enemy list. Other factions use their
                // registered default hostile types, or none if the faction is not registered.
                if (FactionIds.isPlayer(myFaction)) {
                    enemies = FactionConfig.playerFactionEnemies;
                } else {
                    Faction faction = FactionRegistry.get(myFaction);
                    enemies = faction == null ? null : faction.getDefaultHostileEntityTypes();
                }
                if (enemies != null && enemies.contains(key.toString())) return true;
            }
        }

        ResourceLocation theirFaction = factionOf(entity);
        // Faction hostility applies only between two different, known factions.
        if (myFaction != null && theirFaction != null
                && !myFaction.equals(theirFaction)
                && com.sytedor.monster_conquest.army.relation.FactionHostility
                .isHostile(myFaction, theirFaction)) {
            return true;
        }

        if (mob instanceof AbstractArmySoldier soldier2 && soldier2.isPlayerArmy()) {
            Player owner = soldier2.getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    long nowGT = soldier2.level().getGameTime();
                    // Hatred shared by the owning player, against an army or a single entity,
                    // makes the entity an enemy while the entry has not expired.
                    if (theirArmy != null && st.isSharedHatredArmy(theirArmy, nowGT)) return true;
                    if (st.isSharedHatredEntity(entity.getUUID(), nowGT)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Same faction needs a known faction for this mob. Same army needs a known army for both
     * sides.
     */
    private boolean isSameFactionOrArmy(LivingEntity entity) {
        ResourceLocation mine = myFaction();
        ResourceLocation theirs = factionOf(entity);
        if (mine != null && mine.equals(theirs)) return true;

        java.util.UUID myArmy = myArmy();
        java.util.UUID theirArmy = AbstractArmySoldier.resolveArmyUuid(entity, mob.level());
        return myArmy != null && myArmy.equals(theirArmy);
    }

    private boolean isTargetWithinPatrolLeash(@Nullable LivingEntity target) {
        // Null targets and plain mobs have no leash.
        if (target == null) return true;
        if (mob instanceof AbstractArmySoldier soldier) {
            return soldier.isPatrolTargetAllowed(target);
        }
        if (mob instanceof AbstractArmyCommander commander) {
            return commander.isPatrolTargetAllowed(target);
        }
        return true;
    }

    private @Nullable java.util.UUID myArmy() {
        // A commander's army is identified by its own UUID; a soldier's army is resolved from the
        // soldier.
        if (mob instanceof AbstractArmyCommander c) return c.getUUID();
        if (mob instanceof AbstractArmySoldier s) return AbstractArmySoldier.resolveArmyUuid(s, mob.level());
        return null;
    }

    private static boolean isFreeAggressiveTarget(AbstractArmySoldier soldier, LivingEntity entity) {

        // Same or allied factions, checked in either direction, are never free aggressive targets.
        // Units of the soldier's own commander are excluded too. Without a commander UUID,
        // everything left is allowed.
        net.minecraft.resources.ResourceLocation mine = soldier.getFactionId();
        net.minecraft.resources.ResourceLocation theirs = factionOf(entity);
        if (mine != null && theirs != null) {

            if (mine.equals(theirs)) return false;

            if (com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(mine, theirs)) return false;
            if (com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(theirs, mine)) return false;
        }

        java.util.UUID myArmy = soldier.getCommanderUuid().orElse(null);
        java.util.UUID theirArmy = AbstractArmySoldier.resolveArmyUuid(entity, soldier.level());
        return myArmy == null || !myArmy.equals(theirArmy);
    }

    private static boolean isFreeAggressiveTargetAllowed(AbstractArmySoldier soldier,
                                                        LivingEntity entity) {
        // Free aggressive targeting needs a player army with live command state. An active precise
        // strike for the squad overrides it. The hard-station anchor check applies even when the
        // squad is not stationed.
        if (!soldier.isPlayerArmy()) return false;
        Player owner = soldier.getCommanderPlayer();
        if (owner == null) return false;

        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;

        long nowGT = soldier.level().getGameTime();
        if (st.getPreciseStrikeTarget(nowGT) != null && st.isSquadInPreciseStrike(soldier.getSquadId())) {
            return st.isPreciseStrikeTarget(entity.getUUID());
        }

        PlayerCommandState.SquadState ss =
                PlayerCommandState.stateForCommand(soldier, st);
        if (!PlayerCommandState.allowsHardStationTarget(soldier,
                ss.getFormationAnchor(), entity.position())) {
            return false;
        }

        return isFreeAggressiveTarget(soldier, entity);
    }

    private @Nullable net.minecraft.resources.ResourceLocation myFaction() {
        if (mob instanceof AbstractArmyCommander c) return c.getFactionId();
        if (mob instanceof AbstractArmySoldier s) return s.getFactionId();
        return null;
    }

    // War horses take the faction of their owner.
    private static @Nullable net.minecraft.resources.ResourceLocation factionOf(LivingEntity e) {
        // Players get a per-player faction id. A war horse takes its owner's faction through a
        // recursive lookup, which needs the server entity index and a known owner UUID.
        if (e instanceof AbstractArmyCommander c) return c.getFactionId();
        if (e instanceof AbstractArmySoldier s) return s.getFactionId();
        if (e instanceof Player p) return com.sytedor.monster_conquest.army.FactionIds.player(p.getUUID());
        if (e instanceof WarHorseEntity h) {
            UUID o = h.getOwnerUuid();
            if (o == null || !(h.level() instanceof ServerLevel sl)) return null;
            Entity owner = sl.getEntities().get(o);
            return owner instanceof LivingEntity le ? factionOf(le) : null;
        }
        return null;
    }
}
