/*
 * Moves an army soldier, or the mob it rides, to a formation position and holds it there. It has
 * one branch for soldiers under an NPC commander's slot and one for squads steered by a player's
 * command state. Each tick the branch works out a target and decides arrival with hysteresis: a
 * small arrive radius, a larger leave radius and a leave delay. It then tries, in order, a stall
 * watch, direct steering when close, a hand-operated door pass, march-route planning and throttled
 * navigation orders. Throttle, progress and stall state lives in fields that start resets. While
 * the soldier holds its slot, the facing is locked on the soldier and on any war horse it rides.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.player.PlayerFormationCalculator;
import com.sytedor.monster_conquest.player.SquadObservationCache;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a soldier to its formation slot and holds it there, both for NPC commanders
 * and for player-commanded squads.
 */
public class FormationGoal extends Goal {

	// -- Movement thresholds
	/** A squared horizontal distance within which a soldier is considered to HAVE ARRIVED. */
	private static final double ARRIVE_HORIZ_SQR = 1.0;
	/** Squared horizontal distance beyond which a soldier at its slot starts leaving it */
	private static final double LEAVE_HORIZ_SQR = 12.25;

	/** Squared hold radius for a player-commanded soldier already at its slot. */
	private static final double PLAYER_STATION_HOLD_SQR = 2.25;
	/** Maximum vertical gap (blocks) for "level with the slot" */
	private static final double ARRIVE_Y_TOLERANCE = 1.6;
	/** HOW many consecutive ticks must the unit be outside {@link #LEAVE_HORIZ_SQR} before really leaving */
	private static final int LEAVE_DELAY_TICKS = 10;
	/** Refresh interval (ticks) for re-issuing the same slot's nav goal */
	private static final int SLOT_REISSUE_INTERVAL = 10;

	/**
	 * Speed handed to the march trail follower while the NPC branch uses the commander's trail.
	 */
	private static final double MARCH_FOLLOW_SPEED = 1.0;
	// -- Settle fallback

	private static final int SETTLE_TICKS = 60;

	/**
	 * Squared comfort radius (10 blocks) around the player for FREE formation while following;
	 * station mode uses 9.0 (3 blocks) instead.
	 */
	private static final double FREE_COMFORT_SQR = 100.0;

	/**
	 * The soldier this goal drives; whenever it rides a Mob, that vehicle is the one that gets
	 * steered and stopped.
	 */
	private final AbstractArmySoldier soldier;
	/**
	 * Trail follower for the NPC branch; it is reset on both start and stop so no trail progress
	 * carries over between runs.
	 */
	private final MarchTrailFollow marchFollow = new MarchTrailFollow();

	// --- Settle fallback state

	private double bestDistSqr = Double.MAX_VALUE;
	/**
	 * Ticks in defaultFollow without beating bestDistSqr by 0.25; past SETTLE_TICKS within 3
	 * blocks, the soldier counts as arrived anyway.
	 */
	private int settleTimer = 0;
	/** Per-soldier counter of consecutive ticks spent OUTSIDE the leave-slot radius */
	private int leaveTicks = 0;

	/** The slot we last issued a nav goal to, so we don't spam {@code moveTo} every tick. */
	@Nullable
	private Vec3 lastSlotTarget = null;
	/**
	 * Tick before which the NPC branch will not reissue moveTo while navigation is idle.
	 */
	private int slotReissueTick = 0;
	/** throttle for long-stall check: every 20 ticks we compare distance */
	private int progressCheckTick = 0;
	/** last squared distance to the slot, to detect "not getting closer" */
	private double lastGoalDistSq = -1.0;
	/** number of consecutive progress checks that showed no progress */
	private int noProgressChecks = 0;

	/**
	 * Progress is sampled every 20 ticks, and the squared distance must fall by at least 1.0
	 * between samples to count as progress.
	 */
	private static final int PROGRESS_CHECK_INTERVAL = 20;
	/** three checks -> long stall */
	private static final int NO_PROGRESS_LIMIT = 3;
	/** self-pathfind pacing: don't retry too often (so each attempt has time to settle). */
	private int smartRouteCheckTick = 0;
	/**
	 * Gap in ticks after each route-planning attempt, so a fresh plan has time to take effect
	 * before another is tried.
	 */
	private static final int SMART_ROUTE_CHECK_INTERVAL = 10;
	/** throttle for checking whether another soldier occupies the slot */
	private int slotOccupancyCheckTick = 0;

	/**
	 * Next tick at which canReissueNav allows a new navigation order.
	 */
	private int navReissueTick = 0;

	/**
	 * Length of one stall-watch window; movement is summed per tick and judged once per window.
	 */
	private static final int PRESS_WINDOW_TICKS = 40;

	/**
	 * Under 1 block of horizontal travel across a whole window marks that window as stalled.
	 */
	private static final double PRESS_TRAVEL_EPSILON = 1.0;

	/**
	 * Stalled windows needed before giving up: 3 (120 ticks) when the target is 2+ blocks above
	 * the mover, 6 within 10 blocks, otherwise 10.
	 */
	private static final int PRESS_ABOVE_WINDOWS = 3;
	private static final int PRESS_NEAR_WINDOWS = 6;
	private static final int PRESS_FAR_WINDOWS = 10;
	/**
	 * Alternatively, 5 windows in a row without beating the best squared distance by 1.0 also
	 * trigger a give-up.
	 */
	private static final int PRESS_NO_PROGRESS_WINDOWS = 5;
	/**
	 * Hold length after a give-up starts at 100 ticks and doubles on each repeat up to 600: 100,
	 * 200, 400, 600, 600.
	 */
	private static final int PRESS_HOLD_TICKS = 100;
	private static final int PRESS_HOLD_MAX_TICKS = 600;

	/**
	 * Tick at which the current stall-watch window ends and is evaluated.
	 */
	private int pressWatchTick = 0;
	/**
	 * NaN means no position sampled yet, so the first tick after a reset adds no travel.
	 */
	private double pressLastX = Double.NaN;
	private double pressLastZ = Double.NaN;
	private double pressTravel = 0.0;
	private int pressStallWindows = 0;
	/**
	 * While tickCount is below this, pressWatch keeps the soldier standing still; zero means no
	 * hold is active.
	 */
	private int pressHoldUntil = 0;
	/**
	 * Current hold length for the backoff; progress resets it to 0 so the next give-up starts at
	 * 100 again.
	 */
	private int pressHoldTicks = 0;

	/**
	 * Best squared horizontal distance seen across windows; MAX_VALUE means the next window seeds
	 * it.
	 */
	private double pressBestDistSq = Double.MAX_VALUE;
	private int pressNoProgressWindows = 0;

	/**
	 * Grants at most one new navigation order per throttle period and sets the next allowed tick
	 * on success: 5 ticks later if navigation is idle, 10 if a path is still running. For example,
	 * a grant at tick 100 with idle navigation allows the next one at tick 105.
	 */
	private boolean canReissueNav() {
		if (soldier.tickCount < navReissueTick) return false;

		navReissueTick = soldier.tickCount
				+ (soldier.getNavigation().isDone()
						? 5 : SLOT_REISSUE_INTERVAL);
		return true;
	}

	/**
	 * MIN_VALUE never matches a real stamp, so the first player tick after start always counts as
	 * an order change.
	 */
	private int lastMoveOrderStamp = Integer.MIN_VALUE;

	/**
	 * True once the soldier has reached the anchor point of the current move order; until then it
	 * heads for the anchor itself instead of its slot.
	 */
	private boolean moveOrderLegDone = false;

	/**
	 * Claims MOVE and LOOK so that other goals using those flags are kept off while this one runs.
	 */
	public FormationGoal(AbstractArmySoldier soldier) {
		this.soldier = soldier;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/**
	 * Runs only for a soldier that is not free roaming, is player-commanded if it belongs to a
	 * player army, and has a living leader. Patrol captains' soldiers are excluded, as is any
	 * soldier whose commander gives it no slot. A commander with a current threat and no manual
	 * march target also blocks it, and the soldier must either have move-order priority or no
	 * living target.
	 */
	@Override
	public boolean canUse() {
		if (soldier.isFreeRoaming()) return false;
		if (soldier.isPlayerArmy() && !soldier.isPlayerCommanded()) return false;

		LivingEntity leader = soldier.getLeaderEntity();
		if (leader == null || !leader.isAlive()) return false;

		AbstractArmyCommander commander = soldier.getCommander();
		if (commander instanceof AbstractPatrolCaptain) return false;
		if (commander != null && commander.getFormationSlot(soldier) == null) return false;
		if (commander != null && commander.getCurrentThreat() != null
				&& commander.getManualMarchTarget() == null) return false;

		LivingEntity target = soldier.getTarget();
		return soldier.isMoveOrderPriorityActive() || target == null || !target.isAlive();
	}

	@Override
	public boolean canContinueToUse() {
		return canUse();
	}

	@Override
	public void start() {
		this.bestDistSqr = Double.MAX_VALUE;
		this.settleTimer = 0;
		this.leaveTicks = 0;
		this.lastSlotTarget = null;
		this.slotReissueTick = 0;
		this.marchFollow.reset();
		this.smartRouteCheckTick = 0;
		this.slotOccupancyCheckTick = 0;
		this.navReissueTick = 0;
		this.progressCheckTick = 0;
		this.lastGoalDistSq = -1.0;
		this.noProgressChecks = 0;
		this.lastMoveOrderStamp = Integer.MIN_VALUE;
		this.moveOrderLegDone = soldier.hasMoveOrderPointReached();
		this.pressWatchTick = 0;
		this.pressLastX = Double.NaN; this.pressLastZ = Double.NaN;
		this.pressTravel = 0.0; this.pressStallWindows = 0;
		this.pressHoldUntil = 0; this.pressHoldTicks = 0;
		this.pressBestDistSq = Double.MAX_VALUE;
		this.pressNoProgressWindows = 0;
	}

	@Override
	public void stop() {
		stopMover();
		if (soldier.isFollowingMarchRoute() || soldier.isMarchRoutePlanning())
			soldier.releaseMarchRoute();
		soldier.setAtFormationSlot(false);
		if (soldier.getVehicle() instanceof WarHorseEntity wh)
			wh.setLockedYaw(null);
		this.bestDistSqr = Double.MAX_VALUE;
		this.settleTimer = 0;
		this.leaveTicks = 0;
		this.lastSlotTarget = null;
		this.marchFollow.reset();
	}

	@Override
	public void tick() {
		AbstractArmyCommander commander = soldier.getCommander();
		if (commander != null) tickForCommander(commander);
		else {
			Player playerLeader = soldier.getCommanderPlayer();
			if (playerLeader != null) tickForPlayer(playerLeader);
		}
	}

	/**
	 * Commander branch: the march trail first, then the slot hysteresis, then approaching the
	 * slot. Close in, it steers straight at the slot; otherwise it passes doors or reissues a
	 * throttled path. A three-check progress stall then escalates to a route around the commander,
	 * or to holding near the slot.
	 */
	private void tickForCommander(AbstractArmyCommander commander) {
		// The trail is used while marching, or when the soldier is away from its slot and more
		// than 16 blocks from the commander; a true result from marchFollow means the trail moved
		// the soldier this tick.
		boolean useTrail = commander.isMarching()
				|| (!soldier.isAtFormationSlot()
						&& soldier.position().distanceToSqr(commander.position()) > 16.0 * 16.0);
		if (useTrail && marchFollow.tick(soldier, commander, MARCH_FOLLOW_SPEED)) {
			leaveSlot();
			resetSettle();
			return;
		}

		// Without a slot, the settle state is cleared so that stale distances do not count once a
		// slot returns.
		Vec3 slot = commander.getFormationSlot(soldier);
		if (slot == null) {
			bestDistSqr = Double.MAX_VALUE;
			settleTimer = 0;
			return;
		}

		double dx = soldier.getX() - slot.x;
		double dz = soldier.getZ() - slot.z;
		double horizSqr = dx * dx + dz * dz;

		logDiag(commander, slot, horizSqr, false);

		// An active march route owns movement, so slot handling waits until it ends.
		if (soldier.isFollowingMarchRoute()) {
			resetSettle();
			return;
		}

		// Hysteresis: arrival needs 1 block, but leaving needs more than 3.5 blocks (12.25
		// squared) for 11 ticks in a row. For example, a soldier shoved 4 blocks away for 5 ticks
		// keeps its slot and facing.
		if (soldier.isAtFormationSlot()) {
			if (horizSqr <= LEAVE_HORIZ_SQR) {
				leaveTicks = 0;
				resetSettle();
				arrive(commander.getFormationFacing());
				return;
			}
			// Ticks 1 to 10 outside the radius still hold the slot; the 11th falls through to
			// leaveSlot.
			if (++leaveTicks <= LEAVE_DELAY_TICKS) {
				resetSettle();
				arrive(commander.getFormationFacing());
				return;
			}
			leaveTicks = 0;
			leaveSlot();
		} else if (arrivedAt(slot, horizSqr)) {
			resetSettle();
			arrive(commander.getFormationFacing());
			return;
		}

		// Navigation aims at the surface height from groundY rather than the slot's own Y, unless
		// groundY keeps the given Y.
		double targetY = groundY(slot.x, slot.z, slot.y);
		leaveSlot();

		// A true result means a stall hold is active, so no movement is issued this tick.
		if (pressWatch(slot, horizSqr)) return;

		Mob approachMover = soldier.getVehicle() instanceof Mob bm ? bm : soldier;
		boolean watery = approachMover.isInWater();
		// 桥/堤等"当前所在"的攀爬路面内, 直线接近会把兵推下桥(木栏挡/跳下桥)。
		if (!AiNavUtil.isOnClimbRoute(approachMover)
				&& (horizSqr < 16.0 || (watery && horizSqr < 576.0))
				&& AiNavUtil.hasClearLineForBody(soldier.level(),
				approachMover.position().add(0, 0.5, 0), slot.add(0, 0.5, 0),
				approachMover.getBbWidth() * 0.5 + 0.05)) {
			// Within 4 blocks (16 squared), or 24 blocks (576) in water, with a clear line wide
			// enough for the body, the move control is steered directly and pathfinding is
			// bypassed.
			soldier.getNavigation().stop();
			approachMover.getMoveControl().setWantedPosition(slot.x, slot.y, slot.z, 1.0);
			return;
		}

		// 非行军阶段手开门(见 tryDoorPass 说明), 与玩家军同一机制。
		if (tryDoorPass()) return;

		// A running path whose last target is within 0.75 blocks (0.5625 squared) of the current
		// slot is kept; an idle navigator has its leftover movement input cleared first.
		PathNavigation nav = soldier.getNavigation();
		if (!nav.isDone()) {
			if (lastSlotTarget != null && lastSlotTarget.distanceToSqr(slot) < 0.5625) return;
		} else {
			AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier);
		}
		// Idle navigation is only reordered once per SLOT_REISSUE_INTERVAL, so an unreachable slot
		// does not trigger a new path every tick.
		if (nav.isDone() && soldier.tickCount < slotReissueTick) return;

		slotReissueTick = soldier.tickCount + SLOT_REISSUE_INTERVAL;
		lastSlotTarget = slot;

		Vec3 navGoal = navGoal(slot.x, targetY, slot.z);
		if (navGoal == null) return;
		// The old path is stopped before moveTo so the new order replaces it rather than competing
		// with it.
		nav.stop();
		nav.moveTo(navGoal.x, navGoal.y, navGoal.z, 1.0);

		// Every 20 ticks the full 3D squared distance is compared with the last sample; the first
		// sample only records, because lastGoalDistSq starts at -1. Three samples in a row without
		// a drop of 1.0 (about 60 ticks) trigger the escalation.
		if (soldier.tickCount >= progressCheckTick) {
			progressCheckTick = soldier.tickCount + PROGRESS_CHECK_INTERVAL;
			double d = soldier.position().distanceToSqr(slot);
			if (lastGoalDistSq > 0 && d > lastGoalDistSq - 1.0) {
				if (++noProgressChecks >= NO_PROGRESS_LIMIT) {
					noProgressChecks = 0;
					Vec3 fallback = (commander != null ? commander.position()
							: new Vec3(slot.x, targetY, slot.z));
					boolean sameLevel = atTargetLevel(slot.y);
					// A route around the commander is tried only when the soldier is on another
					// level or more than 4 blocks from the fallback point.
					boolean planned = ((!sameLevel || soldier.position().distanceToSqr(fallback) > 16.0)
							&& soldier.startMarchRouteAround(fallback));
					// While a route is still being planned, nothing else is issued, so the plan is
					// not cancelled.
					if (soldier.isMarchRoutePlanning()) return;
					// With no route, on the same level and within 3 blocks, a mounted soldier may
					// accept its near position; otherwise it holds with backoff.
					if (!planned && sameLevel && horizSqr <= 9.0) {
						if (acceptMountedNearSlot(slot, horizSqr, commander.getFormationFacing()))
							return;
						resetSettle();
						giveUpAtUnreachable();
						return;
					}
				}
			} else {
				noProgressChecks = 0;
			}
			lastGoalDistSq = d;
		}
	}

	/**
	 * Player branch. It first resolves the soft-station combat pause, then picks an anchor, either
	 * the stored station anchor or the live follow target. It chooses between the move-order
	 * anchor and the formation slot, yields occupied slots, and applies the same hold, arrive and
	 * approach steps as the commander branch, with route planning when paths fail.
	 */
	private void tickForPlayer(Player player) {
		PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
		// Squad id 0 marks a lone soldier; it judges combat by its own target and re-anchors on
		// its own position.
		boolean lone = soldier.getSquadId() == 0;
		PlayerCommandState.SquadState ss =
				PlayerCommandState.stateForCommand(soldier, state);
		// Soft station holds the squad in place until combat has been quiet for 60 game ticks,
		// then restores the movement mode it came from.
		if (ss.isSoftStation()) {
			long now = player.level().getGameTime();
			boolean preciseActive = !lone
					&& state.getPreciseStrikeTarget(now) != null
					&& state.isSquadInPreciseStrike(soldier.getSquadId());
			boolean squadInCombat = preciseActive
					|| (lone
							? (soldier.getTarget() != null && soldier.getTarget().isAlive())
							: anySquadMateInCombat(player, soldier.getSquadId()));
			// Any combat refreshes the quiet timestamp; squad members close in on the nearest
			// fighting mate instead of holding.
			if (squadInCombat) {
				ss.setSoftStationLastCheckedGT(now);
				if (!lone) approachNearestFightingMate(player, soldier.getSquadId());
				return;
			}

			long since = ss.getSoftStationLastCheckedGT();
			// A zero stamp means the quiet period has not started, so it is stamped now and the
			// soldier waits.
			if (since == 0L) {
				ss.setSoftStationLastCheckedGT(now);
				stopMover();
				return;
			}
			// After 60 quiet game ticks the soft station ends, the stored origin is read and then
			// reset to STATION, and the matching mode is applied.
			if (now - since >= 60L) {
				ss.setSoftStation(false);
				PlayerCommandState.MovementMode origin = ss.getSoftStationOrigin();
				ss.setSoftStationOrigin(PlayerCommandState.MovementMode.STATION);

				switch (origin) {
				case FOLLOW -> {
					ss.setMovement(PlayerCommandState.MovementMode.FOLLOW);
					ss.setFormationAnchor(null);
				}
				case SOFT_FOLLOW -> {
					ss.setMovement(PlayerCommandState.MovementMode.SOFT_FOLLOW);
					ss.setFormationAnchor(null);
				}
				case FREE -> ss.applyFreeMoveOrder();
				// Returning to STATION re-anchors at the squad centroid, or at the soldier's own
				// position if it is lone, facing the player's current yaw.
				case STATION -> {
					Vec3 center = lone ? soldier.position()
							: computeSquadCentroid(player, soldier.getSquadId());
					ss.setFormationAnchor(center, player.getYRot(), now);
				}
				default -> { }
				}
				ss.setSoftStationLastCheckedGT(now);
			} else {
				stopMover();
				return;
			}
		}
		// During combat grace in FOLLOW mode, the soldier stands still instead of chasing its
		// slot.
		if (soldier.isInCombatGrace() && ss.getMovement()
				== PlayerCommandState.MovementMode.FOLLOW) {
			stopMover();
			return;
		}

		PlayerCommandState.FormationMode mode = ss.getFormation();
		PlayerCommandState.MovementMode movement = ss.getMovement();

		if (mode == PlayerCommandState.FormationMode.FREE) {
			tickFreeRoam(player, ss);
			return;
		}

		// STATION mode without an anchor has nowhere to go, so the soldier holds.
		if (movement == PlayerCommandState.MovementMode.STATION
				&& ss.getFormationAnchor() == null) {
			stopMover();
			return;
		}

		Vec3 anchor;
		float yaw;
		if (movement == PlayerCommandState.MovementMode.STATION) {
			anchor = ss.getFormationAnchor();
			yaw = ss.getFormationAnchorYaw();
		} else {
			LivingEntity follow = resolveFollowTarget(player, ss);
			anchor = new Vec3(follow.getX(), follow.getY(), follow.getZ());
			yaw = follow.getYRot();
		}

		// A new move order stamp resets every throttle, progress and stall counter, drops any
		// route and tries to mount for open travel, so the new order is acted on at once.
		boolean orderChanged = ss.getMoveOrderStamp() != lastMoveOrderStamp;
		if (orderChanged) {
			lastMoveOrderStamp = ss.getMoveOrderStamp();
			moveOrderLegDone = soldier.hasMoveOrderPointReached();
			soldier.clearMarchRoute();
			navReissueTick = 0;
			smartRouteCheckTick = 0;
			slotOccupancyCheckTick = 0;
			progressCheckTick = 0;
			lastGoalDistSq = -1.0;
			noProgressChecks = 0;
			lastSlotTarget = null;
			pressStallWindows = 0; pressNoProgressWindows = 0;
			pressBestDistSq = Double.MAX_VALUE;
			pressHoldUntil = 0; pressHoldTicks = 0;
			pressWatchTick = 0; pressTravel = 0.0;
			pressLastX = Double.NaN; pressLastZ = Double.NaN;
			soldier.tryMountForOpenTravel();
		}
		// In STATION mode with an unfinished move order, the soldier first walks to the anchor
		// point itself; arriving there marks the leg done, and later ticks target the formation
		// slot.
		boolean headingToOrderPoint = false;
		if (movement == PlayerCommandState.MovementMode.STATION
				&& ss.hasMoveOrder() && !moveOrderLegDone) {
			double orderDx = soldier.getX() - anchor.x;
			double orderDz = soldier.getZ() - anchor.z;
			if (arrivedAt(anchor, orderDx * orderDx + orderDz * orderDz)) {
				moveOrderLegDone = true;
				soldier.markMoveOrderPointReached();
			} else {
				headingToOrderPoint = true;
			}
		}

		Vec3 formationSlot = null;
		Vec3 moveTarget;
		if (headingToOrderPoint) {
			moveTarget = anchor;
		} else {
			boolean stationLike = (movement == PlayerCommandState.MovementMode.STATION);
			Vec3 slot = PlayerFormationCalculator.getSlot(
					player, soldier, ss, mode, anchor, yaw, stationLike);
			// Without a slot, STATION holds still while follow modes fall back to walking straight
			// after the follow target.
			if (slot == null) {
				if (movement == PlayerCommandState.MovementMode.STATION) {
					stopMover();
					return;
				}
				defaultFollow(resolveFollowTarget(player, ss));
				return;
			}
			formationSlot = slot;
			moveTarget = slot;
		}
		// Within 8 blocks (64 squared) of its slot, and once per 20 ticks, the soldier asks
		// resolveOccupiedSlot for a free position; a different answer replaces the move target for
		// this tick.
		if (formationSlot != null && soldier.tickCount >= slotOccupancyCheckTick
				&& soldier.position().distanceToSqr(formationSlot) <= 64.0) {
			slotOccupancyCheckTick = soldier.tickCount + 20;
			Vec3 adjusted = PlayerFormationCalculator.resolveOccupiedSlot(
					player, soldier, ss, formationSlot, anchor);
			if (!adjusted.equals(formationSlot)) {
				moveTarget = adjusted;
				resetSettle();
				if (GeneralConfig.debugMovementLog)
					Monster_conquest.LOGGER.info(
							"[SLOT-YIELD] t={} id={} old={} new={}",
							soldier.tickCount,
							soldier.getUUID().toString().substring(0, 8),
							formationSlot, adjusted);
			}
		}

		double dx = soldier.getX() - moveTarget.x;
		double dz = soldier.getZ() - moveTarget.z;
		double horizSqr = dx * dx + dz * dz;

		logDiag(null, moveTarget, horizSqr, ss.isSoftStation());

		// A running route is kept unless the order changed; on a change the route, path and
		// movement input are all dropped so the new target takes over.
		if (soldier.isFollowingMarchRoute()) {
			if (!orderChanged) {
				resetSettle();
				return;
			}
			soldier.clearMarchRoute();
			soldier.getNavigation().stop();
			AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mntMo) ? mntMo : soldier);
		}

		// Player soldiers hold within 1.5 blocks (2.25 squared) at the right level, with the same
		// 11-tick leave delay; a changed order skips holding entirely.
		if (soldier.isAtFormationSlot() && !orderChanged) {
			if (horizSqr <= PLAYER_STATION_HOLD_SQR && atTargetLevel(moveTarget.y)) {
				leaveTicks = 0;
				resetSettle();
				stopMover();
				return;
			}
			if (++leaveTicks <= LEAVE_DELAY_TICKS) {
				resetSettle();
				stopMover();
				return;
			}
			leaveTicks = 0;
			leaveSlot();
		}
		// Reaching the order point ends that leg and stops without taking the slot flag; reaching
		// a slot sets the flag and locks the yaw.
		if (arrivedAt(moveTarget, horizSqr)) {
			resetSettle();
			if (headingToOrderPoint) {
				moveOrderLegDone = true;
				soldier.markMoveOrderPointReached();
				leaveSlot();
				stopMover();
			} else {
				arrive(yaw);
			}
			return;
		}

		leaveSlot();
		double targetY = groundY(moveTarget.x, moveTarget.z, moveTarget.y);

		if (pressWatch(moveTarget, horizSqr)) return;

		Vec3 routeTarget = new Vec3(moveTarget.x, targetY, moveTarget.z);
		Mob approachMover = soldier.getVehicle() instanceof Mob bm ? bm : soldier;
		boolean watery = approachMover.isInWater();
		// Same direct steering as the commander branch: close, or in water within 24 blocks, with
		// a clear body-width line.
		if (!AiNavUtil.isOnClimbRoute(approachMover)
				&& (horizSqr < 16.0 || (watery && horizSqr < 576.0))
				&& AiNavUtil.hasClearLineForBody(soldier.level(),
				approachMover.position().add(0, 0.5, 0),
				moveTarget.add(0, 0.5, 0),
				approachMover.getBbWidth() * 0.5 + 0.05)) {
			soldier.getNavigation().stop();
			approachMover.getMoveControl().setWantedPosition(
					moveTarget.x, moveTarget.y, moveTarget.z, 1.0);
			return;
		}

		if (tryDoorPass()) return;

		// With a current path that cannot reach the target or steps over a door, a route around is
		// planned instead.
		if (trySmartRoute(routeTarget, false)) return;

		PathNavigation navNow = soldier.getNavigation();
		// A running path that cannot reach the target is replaced; a full running path is left
		// alone unless the order changed.
		boolean partialPath = !navNow.isDone() && navNow.getPath() != null
				&& !navNow.getPath().canReach();
		if (!navNow.isDone() && !orderChanged && !partialPath) return;
		if (!orderChanged && !canReissueNav()) return;

		AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mntN) ? mntN : soldier);
		Vec3 navGoal = navGoal(moveTarget.x, targetY, moveTarget.z);
		if (navGoal == null) return;
		soldier.getNavigation().stop();
		soldier.getNavigation().moveTo(navGoal.x, navGoal.y, navGoal.z, 1.0);

		// Called right after moveTo with missing paths allowed, so a navigator that produced no
		// path also starts route planning.
		if (trySmartRoute(routeTarget, true)) return;
		// Progress here is measured to routeTarget, the ground-height target, rather than to the
		// raw slot.
		if (soldier.tickCount >= progressCheckTick) {
			progressCheckTick = soldier.tickCount + PROGRESS_CHECK_INTERVAL;
			double d = soldier.position().distanceToSqr(routeTarget);
			if (lastGoalDistSq > 0 && d > lastGoalDistSq - 1.0) {
				if (++noProgressChecks >= NO_PROGRESS_LIMIT) {
					noProgressChecks = 0;
					boolean sameLevel = atTargetLevel(moveTarget.y);
					// A route is needed when the soldier is off level or more than 4 blocks out;
					// close and level soldiers go to the near-slot acceptance or the hold instead.
					boolean needsRoute = !sameLevel
							|| soldier.position().distanceToSqr(routeTarget) > 16.0;
					boolean planned = needsRoute && soldier.startMarchRouteAround(routeTarget);
					if (soldier.isMarchRoutePlanning()) return;
					if (!planned && sameLevel && horizSqr <= 9.0) {
						if (acceptMountedNearSlot(moveTarget, horizSqr, yaw)) return;
						resetSettle();
						giveUpAtUnreachable();
						return;
					}
				}
			} else {
				noProgressChecks = 0;
			}
			lastGoalDistSq = d;
		}
	}

	/**
	 * The squad centre comes from the shared observation cache, so squad members read the same
	 * cached result.
	 */
	private Vec3 computeSquadCentroid(Player player, int squadId) {
		return SquadObservationCache.centroid(player, soldier, squadId);
	}

	private boolean anySquadMateInCombat(Player player, int squadId) {
		return SquadObservationCache.anyInCombat(player, squadId);
	}

	/**
	 * Closes in on the nearest fighting squad mate: it stops within 6 blocks (36 squared) and only
	 * orders a new path when navigation is idle and the throttle allows.
	 */
	private void approachNearestFightingMate(Player player, int squadId) {
		AbstractArmySoldier nearestMate =
				SquadObservationCache.nearestFightingMate(player, soldier, squadId);
		if (nearestMate == null) { stopMover(); return; }
		Vec3 matePos = nearestMate.position();
		double dx = soldier.getX() - matePos.x;
		double dz = soldier.getZ() - matePos.z;
		double horizSqr = dx * dx + dz * dz;
		if (horizSqr <= 36.0) { stopMover(); return; }

		if (!soldier.getNavigation().isDone()) return;

		if (!canReissueNav()) return;
		AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mntM) ? mntM : soldier);
		double ty = groundY(matePos.x, matePos.z, matePos.y);
		Vec3 navGoal = navGoal(matePos.x, ty, matePos.z);
		if (navGoal == null) return;
		soldier.getNavigation().stop();
		soldier.getNavigation().moveTo(navGoal.x, navGoal.y, navGoal.z, 1.0);
	}

	/**
	 * Free formation has no slot: inside the comfort radius around the anchor or player, the
	 * soldier flags itself at its slot and stops; outside it, it walks back through the door,
	 * stall, route and navigation steps.
	 */
	private void tickFreeRoam(Player player, PlayerCommandState.SquadState ss) {
		if (soldier.getVehicle() instanceof WarHorseEntity wh) wh.setLockedYaw(null);

		boolean station = (ss.getMovement() == PlayerCommandState.MovementMode.STATION);
		// In station mode the stored anchor is the centre; otherwise, or without an anchor, the
		// player's position is.
		Vec3 center = (station && ss.getFormationAnchor() != null)
				? ss.getFormationAnchor() : player.position();
		double dx = soldier.getX() - center.x;
		double dz = soldier.getZ() - center.z;
		double distSqr = dx * dx + dz * dz;
		double comfortSqr = station ? 9.0 : FREE_COMFORT_SQR;
		if (distSqr <= comfortSqr) {
			if (!soldier.isAtFormationSlot()) soldier.setAtFormationSlot(true);
			stopMover();
			return;
		}

		if (soldier.isAtFormationSlot()) soldier.setAtFormationSlot(false);

		if (tryDoorPass()) return;

		Vec3 routeTarget = new Vec3(center.x, groundY(center.x, center.z, center.y), center.z);
		if (pressWatch(routeTarget, distSqr)) return;

		// A route already heading for this target is kept; a route toward anything else is
		// dropped.
		if (soldier.isFollowingMarchRoute()) {
			if (soldier.isFollowingMarchTowards(routeTarget)) return;
			soldier.clearMarchRoute();
		}

		if (trySmartRoute(routeTarget, true)) return;

		if (!soldier.getNavigation().isDone()) return;
		if (!canReissueNav()) return;
		AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mFr) ? mFr : soldier);
		Vec3 navGoal = navGoal(routeTarget.x, routeTarget.y, routeTarget.z);
		if (navGoal == null) return;
		soldier.getNavigation().stop();
		soldier.getNavigation().moveTo(navGoal.x, navGoal.y, navGoal.z, 1.0);

		// Runs after moveTo so that a fresh path that cannot reach also starts a route.
		if (trySmartRoute(routeTarget, false)) return;
	}

	/**
	 * Falls back to the owner when no id is set, the id is the owner's, the level is not a
	 * ServerLevel, or the entity is missing, not living or dead.
	 */
	private static LivingEntity resolveFollowTarget(Player owner, PlayerCommandState.SquadState ss) {
		UUID id = ss.getFollowTargetUuid();
		if (id == null || id.equals(owner.getUUID())) return owner;
		if (owner.level() instanceof ServerLevel sl) {
			Entity e = sl.getEntities().get(id);
			if (e instanceof LivingEntity le && le.isAlive()) return le;
		}
		return owner;
	}

	/**
	 * Walks straight after the follow target. Arrival within 1 block ignores height, and a settle
	 * fallback also accepts stopping within 3 blocks after 60 ticks without improvement.
	 */
	private void defaultFollow(LivingEntity player) {
		double dx = soldier.getX() - player.getX();
		double dz = soldier.getZ() - player.getZ();
		double horizSqr = dx * dx + dz * dz;

		if (horizSqr <= ARRIVE_HORIZ_SQR) {
			resetSettle();
			arrive(player.getYRot());
			return;
		}

		if (soldier.isFollowingMarchRoute()) { resetSettle(); return; }

		// Improvement needs a 0.25 drop in squared distance; for example, with a best of 9.0, a
		// new value of 8.9 still counts as no progress.
		if (horizSqr < bestDistSqr - 0.25) {
			bestDistSqr = horizSqr;
			settleTimer = 0;
		} else {
			settleTimer++;
			if (settleTimer > SETTLE_TICKS && horizSqr <= 9.0) {
				resetSettle();
				arrive(player.getYRot());
				return;
			}
		}
		leaveSlot();
		double targetY = groundY(player.getX(), player.getZ(), player.getY());

		if (tryDoorPass()) return;

		if (!soldier.getNavigation().isDone()) return;
		if (!canReissueNav()) return;
		AiNavUtil.stopMovementInput((soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier);
		Vec3 navGoal = navGoal(player.getX(), targetY, player.getZ());
		if (navGoal == null) return;
		soldier.getNavigation().stop();
		soldier.getNavigation().moveTo(navGoal.x, navGoal.y, navGoal.z, 1.0);
	}

	/**
	 * Wraps the given coordinates into a Vec3 unchanged.
	 */
	private Vec3 navGoal(double x, double y, double z) { return new Vec3(x, y, z); }

	/**
	 * Starts a route around the target when the current path is missing (only if allowed), cannot
	 * reach, or steps over a door. It returns true only when a route was started, does nothing
	 * within 1.5 blocks of the target, and waits 10 ticks after each attempt.
	 */
	private boolean trySmartRoute(Vec3 routeTarget, boolean allowMissingPath) {
		if (soldier.tickCount < smartRouteCheckTick) return false;
		Path path = soldier.getNavigation().getPath();
		if (path == null && !allowMissingPath) return false;
		if (soldier.position().distanceToSqr(routeTarget) <= 2.25) return false;
		boolean cannotReach = path == null || !path.canReach()
				|| AiNavUtil.pathStepsOverDoor(soldier, path);
		if (!cannotReach) return false;
		smartRouteCheckTick = soldier.tickCount + SMART_ROUTE_CHECK_INTERVAL;
		boolean planned = soldier.startMarchRouteAround(routeTarget);
		if (!planned && soldier.isMarchRoutePlanning()) return false;
		return planned;
	}

	/**
	 * Steers through a nearby door by aiming 2.5 blocks ahead along the current motion, pulled 30%
	 * toward the pass point; navigation and any route are cancelled. For example, at x=0,z=0
	 * moving +X with the pass point at (1,2), the ahead point is (2.5,0) and the wanted point is
	 * (2.05,0.6).
	 */
	private boolean tryDoorPass() {
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		BlockPos door = AiNavUtil.handDoorNear(mover);
		if (door == null) return false;
		Vec3 pass = AiNavUtil.doorPassPoint(mover, door);
		// passage axis: current horizontal velocity preferred; fall back to direction to the pass point
		double dirX = 0, dirZ = 0;
		Vec3 mv = mover.getDeltaMovement();
		double mvLen = Math.sqrt(mv.x * mv.x + mv.z * mv.z);
		if (mvLen > 0.02) { dirX = mv.x / mvLen; dirZ = mv.z / mvLen; }
		else {
			double toX = pass.x - mover.getX(), toZ = pass.z - mover.getZ();
			double toLen = Math.sqrt(toX * toX + toZ * toZ);
			if (toLen > 1.0E-3) { dirX = toX / toLen; dirZ = toZ / toLen; }
		}
		// A mover that is not moving and already sits on the pass point has no axis, so no door
		// pass is attempted.
		if (dirX == 0 && dirZ == 0) return false;
		mover.getNavigation().stop();
		soldier.clearMarchRoute();
		double aheadX = mover.getX() + dirX * 2.5;
		double aheadZ = mover.getZ() + dirZ * 2.5;
		mover.getMoveControl().setWantedPosition(
				aheadX + (pass.x - aheadX) * 0.3, mover.getY(),
				aheadZ + (pass.z - aheadZ) * 0.3, 1.0);
		return true;
	}

	private void resetSettle() { bestDistSqr = Double.MAX_VALUE; settleTimer = 0; }

	/**
	 * Logs only when movement debugging is on, and only on every 20th tick of the soldier.
	 */
	private void logDiag(@Nullable AbstractArmyCommander commander, @Nullable Vec3 slot,
			double slotDistSqr, boolean soft) {
		if (!GeneralConfig.debugMovementLog) return;
		if (soldier.tickCount % 20 != 0) return;
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		PathNavigation nav = mover.getNavigation();
		Vec3 dm = mover.getDeltaMovement();
		String pathTarget = nav.getPath() == null ? "null"
				: nav.getPath().getTarget().toString();
		String nextNode = nav.getPath() == null || nav.getPath().isDone() ? "-"
				: nav.getPath().getNextNodePos().toString();
		String locked = soldier.getVehicle() instanceof WarHorseEntity wh2
				&& wh2.getLockedYaw() != null ? String.format(Locale.ROOT, "%.1f", wh2.getLockedYaw()) : "-";
		boolean mountFit = AiNavUtil.mountFitsAt(soldier.level(), soldier,
				mover.getX(), mover.getY(), mover.getZ());
		Monster_conquest.LOGGER.info(
				"[MOVE-DIAG] t={} unit={} id={} side={} mover={} pos=({},{},{}) rot={} mounted={} open={} mountFit={} dismountCd={} soft={}"
						+ " route={} planning={} navDone={} path={} next={} wanted=({},{},{}) delta=({},{},{})"
						+ " lockedYaw={} slot={} slotDist={}",
				soldier.tickCount, soldier.getType().toShortString(),
				soldier.getUUID().toString().substring(0, 8),
				commander != null ? "NPC" : "PLAYER",
				mover.getType().toShortString(),
				fmt(mover.getX()), fmt(mover.getY()), fmt(mover.getZ()),
				fmt(mover.getYRot()), soldier.isPassenger(), soldier.isOpenTerrainCached(),
				mountFit, soldier.getTerrainDismountCooldown(), soft,
				soldier.isFollowingMarchRoute(), soldier.isMarchRoutePlanning(),
				nav.isDone(), pathTarget, nextNode,
				fmt(mover.getMoveControl().getWantedX()),
				fmt(mover.getMoveControl().getWantedY()),
				fmt(mover.getMoveControl().getWantedZ()),
				fmt(dm.x), fmt(dm.y), fmt(dm.z), locked,
				slot == null ? "null" : "(" + fmt(slot.x) + "," + fmt(slot.y) + "," + fmt(slot.z) + ")",
				slotDistSqr < 0 ? "-" : fmt(Math.sqrt(slotDistSqr)));
	}

	/**
	 * Locale.ROOT keeps '.' as the decimal mark whatever the server locale.
	 */
	private static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }

	/**
	 * The mover must stand on the ground within 1.6 blocks of the target's Y.
	 */
	private boolean atTargetLevel(double targetY) {
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		return mover.onGround() && Math.abs(mover.getY() - targetY) <= ARRIVE_Y_TOLERANCE;
	}

	/**
	 * A horse that cannot reach the exact slot is accepted within 3 blocks if it is level, the
	 * mount fits where it stands and the line to the slot is clear.
	 */
	private boolean acceptMountedNearSlot(Vec3 slot, double horizSqr, float yaw) {
		if (!(soldier.getVehicle() instanceof WarHorseEntity horse))
			return false;
		if (horizSqr > 9.0
				|| !atTargetLevel(slot.y)) return false;
		if (!AiNavUtil.mountFitsAt(soldier.level(), soldier, horse.getX(), horse.getY(), horse.getZ()))
			return false;
		if (!AiNavUtil.hasClearLineForBody(soldier.level(),
				horse.position().add(0, 0.5, 0), slot.add(0, 0.5, 0),
				horse.getBbWidth() * 0.5 + 0.05)) return false;
		arrive(yaw);
		return true;
	}

	/**
	 * Within 0.6 blocks (0.36 squared) and level counts as arrived straight away. Between that and
	 * 1 block, a still-running reachable path ending within 2 blocks of the target keeps walking,
	 * and otherwise a clear body-width line is required.
	 */
	private boolean arrivedAt(Vec3 target, double horizSqr) {
		if (horizSqr > ARRIVE_HORIZ_SQR) return false;
		if (!atTargetLevel(target.y)) return false;
		if (horizSqr <= 0.36) return true; // inner circle: close enough, no line-of-sight check
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		Path path = mover.getNavigation().getPath();
		if (path != null && !path.isDone() && path.canReach()
				&& path.getTarget().distToCenterSqr(target.x, target.y, target.z) < 4.0)
			return false;
		return AiNavUtil.hasClearLineForBody(soldier.level(),
				mover.position().add(0, 0.5, 0), target.add(0, 0.5, 0),
				mover.getBbWidth() * 0.5 + 0.05);
	}

	/**
	 * The flag and the yaw lock are set only on first arrival, so later holds do not reset the
	 * facing; the route is cleared and movement stopped on every call.
	 */
	private void arrive(float yaw) {
		boolean firstArrive = !soldier.isAtFormationSlot();
		if (firstArrive) {
			soldier.setAtFormationSlot(true);
			lockYaw(soldier, yaw);
		}
		soldier.clearMarchRoute();
		stopMover();
	}

	/**
	 * Horizontal velocity is zeroed but vertical is kept, so gravity and jumps carry on; a riding
	 * soldier is stopped as well as its mount.
	 */
	private void stopMover() {
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		mover.getNavigation().stop();
		Vec3 dm = mover.getDeltaMovement();
		mover.setDeltaMovement(0, dm.y, 0);
		AiNavUtil.stopMovementInput(mover);
		if (mover != soldier) {
			Vec3 dmRider = soldier.getDeltaMovement();
			soldier.setDeltaMovement(0, dmRider.y, 0);
			AiNavUtil.stopMovementInput(soldier);
		}
	}

	private void leaveSlot() {
		if (soldier.isAtFormationSlot()) soldier.setAtFormationSlot(false);
		if (soldier.getVehicle() instanceof WarHorseEntity wh) wh.setLockedYaw(null);
	}

	/**
	 * Detects being stuck while no full path exists. It sums horizontal travel every tick and
	 * judges it once per 40-tick window. Climbables, reachable paths, deferred plans and, for
	 * player armies, distances over 3 blocks or narrow passages all clear the counters. Enough
	 * stalled or non-improving windows start a backoff hold, and it returns true while holding or
	 * giving up.
	 */
	private boolean pressWatch(Vec3 target, double horizSqr) {
		if (pressHoldUntil > 0 && soldier.tickCount < pressHoldUntil) {
			stopMover();
			return true;
		}
		pressHoldUntil = 0;
		Mob mover = (soldier.getVehicle() instanceof Mob mnt) ? mnt : soldier;
		double x = mover.getX(), z = mover.getZ();
		if (!Double.isNaN(pressLastX)) {
			double dx = x - pressLastX, dz = z - pressLastZ;
			pressTravel += Math.sqrt(dx * dx + dz * dz);
		}
		pressLastX = x; pressLastZ = z;
		if (soldier.tickCount < pressWatchTick) return false;
		pressWatchTick = soldier.tickCount + PRESS_WINDOW_TICKS;
		boolean stalled = pressTravel < PRESS_TRAVEL_EPSILON;
		pressTravel = 0.0;
		// The first evaluated window seeds the best distance, so progress is measured from there.
		if (pressBestDistSq == Double.MAX_VALUE) pressBestDistSq = horizSqr;

		if (AiNavUtil.isOnClimbable(mover) || nearClimbable(mover)) {
			pressStallWindows = 0;
			pressNoProgressWindows = 0;
			pressBestDistSq = horizSqr;
			return false;
		}
		Path path = mover.getNavigation().getPath();
		boolean hasFullPath = path != null && path.canReach();
		if (hasFullPath || soldier.isMarchRoutePlanDeferred()) {
			pressStallWindows = 0;
			pressNoProgressWindows = 0;
			pressBestDistSq = Math.min(pressBestDistSq, horizSqr);
			return false;
		}
		if (soldier.isPlayerArmy()) {
			if (horizSqr > 9.0
					|| AiNavUtil.isNarrowPassage(soldier.level(), mover.blockPosition())) {
				pressStallWindows = 0;
				pressNoProgressWindows = 0;
				pressBestDistSq = Math.min(pressBestDistSq, horizSqr);
				return false;
			}
		}

		if (stalled && !soldier.isFollowingMarchRoute())
			pressStallWindows++;
		else pressStallWindows = 0;

		// Beating the best by 1.0 squared also resets the hold length, so the next give-up
		// restarts at 100 ticks.
		if (horizSqr < pressBestDistSq - 1.0) {
			pressBestDistSq = horizSqr;
			pressNoProgressWindows = 0;
			pressHoldTicks = 0;
		} else if (!soldier.isFollowingMarchRoute() || stalled) {
			pressNoProgressWindows++;
		} else {
			pressNoProgressWindows = 0;
		}

		boolean targetAbove = target.y >= mover.getY() + 2.0;
		int need = targetAbove ? PRESS_ABOVE_WINDOWS
				: (horizSqr <= 100.0 ? PRESS_NEAR_WINDOWS : PRESS_FAR_WINDOWS);
		boolean giveUp = pressStallWindows >= need
				|| pressNoProgressWindows >= PRESS_NO_PROGRESS_WINDOWS;
		if (!giveUp) return false;
		pressStallWindows = 0; pressNoProgressWindows = 0;
		pressBestDistSq = horizSqr;

		giveUpAtUnreachable();
		if (GeneralConfig.debugMovementLog) {
			Monster_conquest.LOGGER.info(
					"[PRESS-HOLD] t={} pos=({},{},{}) target=({},{},{}) hold={}"
							+ " following={} pathCanReach={} narrow={}",
					soldier.tickCount, fmt(mover.getX()), fmt(mover.getY()),
					fmt(mover.getZ()), fmt(target.x), fmt(target.y), fmt(target.z),
					pressHoldTicks, soldier.isFollowingMarchRoute(), hasFullPath,
					AiNavUtil.isNarrowPassage(soldier.level(), mover.blockPosition()));
		}
		return true;
	}

	/**
	 * Doubles the hold each time, starting at PRESS_HOLD_TICKS and capped at PRESS_HOLD_MAX_TICKS,
	 * then stops the mover for that long.
	 */
	private void giveUpAtUnreachable() {
		pressHoldTicks = pressHoldTicks <= 0 ? PRESS_HOLD_TICKS
				: Math.min(pressHoldTicks * 2, PRESS_HOLD_MAX_TICKS);
		pressHoldUntil = soldier.tickCount + pressHoldTicks;
		stopMover();
	}

	/**
	 * Checks the four horizontal neighbours at feet level and one block below and above, 12 blocks
	 * in all, for the climbable tag.
	 */
	private boolean nearClimbable(Mob mover) {
		BlockPos base = mover.blockPosition();
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos side = base.relative(dir);
			for (int dy = -1; dy <= 1; dy++) {
				if (mover.level().getBlockState(side.above(dy))
						.is(BlockTags.CLIMBABLE)) return true;
			}
		}
		return false;
	}

	/**
	 * Surface Y at (x, z) from the heightmap. The given Y is kept instead when it is more than
	 * 6 blocks off the surface, when it lies above the surface and the column above is covered,
	 * or when it lies below the surface in an open space.
	 */
	private double groundY(double x, double z, double fallbackY) {
		int gx = (int) Math.floor(x);
		int gz = (int) Math.floor(z);
		int gy = soldier.level().getHeight(
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
		// For example, with a surface at 70 and a given Y of 80, the gap of 10 keeps 80, treating
		// it as a separate floor or cave level.
		if (Math.abs(gy - fallbackY) > 6.0) return fallbackY;
		if (fallbackY > gy + 1.0 && isCoveredAbove(gx, gy, gz)) return fallbackY;
		if (fallbackY < gy - 1.0 && !soldier.level().getBlockState(
				new BlockPos(gx, (int) Math.floor(fallbackY), gz)).isSolid()) return fallbackY;
		return gy;
	}

	/**
	 * Looks only at the four blocks 2 to 5 above the surface height for anything solid.
	 */
	private boolean isCoveredAbove(int x, int y, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dy = 2; dy <= 5; dy++) {
			if (soldier.level().getBlockState(pos.set(x, y + dy, z)).isSolid()) return true;
		}
		return false;
	}

	/**
	 * Sets the current and previous values of the body, head and view yaw, so there is no turning
	 * swing between ticks.
	 */
	private static void lockYaw(AbstractArmySoldier soldier, float yaw) {
		// 兵身
		soldier.setYRot(yaw);
		soldier.yRotO = yaw;
		soldier.yBodyRot = yaw;
		soldier.yBodyRotO = yaw;
		soldier.setYHeadRot(yaw);
		soldier.yHeadRotO = yaw;
		// 马身(上马后 stationary 兵自身朝向不生效, 需锁马)
		if (soldier.getVehicle() instanceof WarHorseEntity wh) {
			wh.setLockedYaw(yaw);
		}
	}
}
