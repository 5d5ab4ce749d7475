/*
 * Holds one player's command state for their soldiers. SquadState keeps each squad's orders
 * (formation, movement, attack and ride modes, anchor, forced targets, volley, move-order window)
 * next to formation-slot caches. The outer class keeps player-wide state: the selected squad, an
 * order counter, precise strikes, shared-hatred timers, the RTS selection and a pool of hidden
 * squad ids above the visible range. Player-level setters write to every active visible squad when
 * squad 0 ("all") is selected, and otherwise to the selected squad, which they create on demand.
 * Order methods change SquadState and then call issueOrder, which bumps the counter and ends any
 * precise strike. RTS methods turn selected UUIDs into live soldiers, regroup them into one squad
 * and dispatch the order; save and load round-trip the persistent parts through NBT.
 */
package com.sytedor.monster_conquest.player;

import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PlayerCommandState {


    /**
     * Ids are what save and load store. byId maps an unknown id to DEFAULT, so a bad saved value
     * loads as DEFAULT instead of throwing; changing an existing id changes how old saves load.
     */
    public enum FormationMode {
        DEFAULT(0), LINE(1), WEDGE(2), SHIELD_WALL(3), SKIRMISH(4), FREE(5);
        private final int id;
        FormationMode(int id) { this.id = id; }
        public int getId() { return id; }
        public static FormationMode byId(int id) {
            for (FormationMode m : values()) if (m.id == id) return m;
            return DEFAULT;
        }
    }

    /**
     * Unknown ids fall back to FOLLOW, which is also what a missing NBT key (read as 0) loads as,
     * even though a new SquadState starts at STATION.
     */
    public enum MovementMode {
        FOLLOW(0),
        STATION(1),
        SOFT_FOLLOW(2),
        FREE(3);
        private final int id;
        MovementMode(int id) { this.id = id; }
        public int getId() { return id; }
        public static MovementMode byId(int id) {
            for (MovementMode m : values()) if (m.id == id) return m;
            return FOLLOW;
        }
    }

    /**
     * byId maps unknown ids, and a missing key read as 0, to AUTONOMOUS.
     */
    public enum AttackMode {
        AUTONOMOUS(0),
        COMMANDED(1),
        HOLD_GROUND(2),
        FREE_AGGRESSIVE(3),
        STOP(4);
        private final int id;
        AttackMode(int id) { this.id = id; }
        public int getId() { return id; }
        public static AttackMode byId(int id) {
            for (AttackMode m : values()) if (m.id == id) return m;
            return AUTONOMOUS;
        }
    }

    /**
     * byId maps unknown ids, and a missing key read as 0, to AUTO.
     */
    public enum RideMode {
        AUTO(0),
        FORCED_CAVALRY(1),
        FORCED_INFANTRY(2);
        private final int id;
        RideMode(int id) { this.id = id; }
        public int getId() { return id; }
        public static RideMode byId(int id) {
            for (RideMode m : values()) if (m.id == id) return m;
            return AUTO;
        }
    }


    /**
     * Per-squad order record; lone soldiers carry their own instance through loneState. Fields are
     * package-private, and the outer class writes several of them directly (attack, rideMode,
     * volley), which skips the cache invalidation that setFormation and setMovement do.
     */
    public static class SquadState {
        FormationMode formation = FormationMode.DEFAULT;
        MovementMode movement = MovementMode.STATION;
        AttackMode attack = AttackMode.AUTONOMOUS;
        RideMode rideMode = RideMode.AUTO;
        @Nullable
        Vec3 formationAnchor;
        float formationAnchorYaw = 0f;
        /**
         * -1 means no change time is recorded; only an anchor change passed with a non-negative
         * game time overwrites it.
         */
        long anchorChangedGameTime = -1;
        @Nullable
        UUID forcedTarget;
        /**
         * Extra UUIDs that count as forced targets alongside forcedTarget; isForcedTarget checks
         * both, and move and hold orders empty it.
         */
        final java.util.Set<UUID> forcedTargetGroup = new java.util.HashSet<>();
        @Nullable
        Vec3 volleyTarget;
        /**
         * A volley runs only while the game time is below this value, so 0 with a null target
         * means no volley.
         */
        long volleyEndGameTime = 0;
        boolean softStation = false;
        /**
         * The movement mode that was active before applyAttackOrder switched to soft station, kept
         * so it can be restored; it is STATION when nothing else was recorded.
         */
        MovementMode softStationOrigin = MovementMode.STATION;
        long softStationLastCheckedGT = 0;
        @Nullable
        UUID followTargetUuid = null;
        /**
         * Slot position per soldier UUID. invalidateFormationCache empties it, and
         * shiftFormationTo moves every entry in place.
         */
        final Map<UUID, Vec3> formationSlots = new HashMap<>();
        /**
         * Integer.MIN_VALUE means no cache. formationCacheTick moves on every commit or shift, but
         * lastFullFormationBuildTick only on commitFormationCache, so the 200-tick forced rebuild
         * counts from the last full build.
         */
        int formationCacheTick = Integer.MIN_VALUE;
        int lastFullFormationBuildTick = Integer.MIN_VALUE;
        FormationMode cachedMode = null;
        @Nullable
        Vec3 cachedAnchor = null;
        /**
         * NaN makes the yaw checks in shouldRebuildFormation and shiftFormationTo fail until a
         * commit sets a real yaw.
         */
        float cachedYaw = Float.NaN;

        /**
         * shouldRebuildFormation and shiftFormationTo require this to equal the caller's
         * worldVersion; invalidateFormationCache resets it to Long.MIN_VALUE.
         */
        long cachedWorldVersion = Long.MIN_VALUE;

        /**
         * Cache of reachable positions keyed by anchor, radius and world version, with NaN, -1 and
         * Long.MIN_VALUE marking it empty. invalidateFormationCache and clear leave these fields
         * untouched.
         */
        double reachCacheAnchorX = Double.NaN;
        double reachCacheAnchorZ = Double.NaN;
        double reachCacheAnchorY = Double.NaN;
        double reachCacheRadius = -1;
        long reachCacheWorldVersion = Long.MIN_VALUE;
        @Nullable
        Set<Long> reachCache = null;

        /**
         * A second reachable-position cache that also keys on width and an extra value; -1 and
         * Long.MIN_VALUE mark it empty.
         */
        long reachCacheMountWorldVersion = Long.MIN_VALUE;
        @Nullable
        Set<Long> reachCacheMount = null;
        double reachCacheMountRadius = -1;
        double reachCacheMountWidth = -1;
        double reachCacheMountExtra = -1;

        /**
         * Goes up by one on every move, hold, follow, free or adopted positional order, so readers
         * can spot a new order by comparing stamps; it wraps past Integer.MAX_VALUE, so only
         * equality checks stay meaningful.
         */
        int moveOrderStamp = 0;

        /**
         * True after move and hold orders and false after follow, free or plain movement changes;
         * adopting copies the source squad's flag.
         */
        boolean clearsCombatOnMoveOrder = false;

        public int getMoveOrderStamp() {
            return moveOrderStamp;
        }

        public boolean shouldClearCombatOnMoveOrder() {
            return clearsCombatOnMoveOrder;
        }

        /**
         * Each positional order calls this first, so the stamp and its combat flag always change
         * together.
         */
        private void markMoveOrderChanged(boolean clearsCombat) {
            moveOrderStamp++;
            clearsCombatOnMoveOrder = clearsCombat;
        }

        /**
         * Set only by applyMoveOrder or adopted from another squad. Hold, attack, follow and free
         * orders null it. The value survives after moveOrderUntilGT passes, so hasMoveOrder can
         * stay true once the priority window has closed.
         */
        @Nullable
        Vec3 moveOrderDest = null;

        /**
         * End of the move-order priority window in game ticks; 0 when there is no window.
         */
        long moveOrderUntilGT = 0;
        public boolean hasMoveOrder() {
            return moveOrderDest != null;
        }
        @Nullable
        public Vec3 getMoveOrderDest() {
            return moveOrderDest;
        }
        public FormationMode getFormation() { return formation; }
        public MovementMode getMovement() { return movement; }
        public AttackMode getAttack() { return attack; }
        public RideMode getRideMode() { return rideMode; }
        public void setRideMode(RideMode m) { this.rideMode = m; }
        /**
         * Invalidates only when the mode really changes, so picking the same formation again keeps
         * the cached slots.
         */
        public void setFormation(FormationMode f) {
            if (this.formation != f) {
                this.formation = f;
                invalidateFormationCache();
            }
        }
        public void setMovement(MovementMode m) {
            if (this.movement != m) {
                this.movement = m;
                invalidateFormationCache();
            }
        }
        @Nullable
        public Vec3 getFormationAnchor() { return formationAnchor; }
        public float getFormationAnchorYaw() { return formationAnchorYaw; }
        public long getAnchorChangedGameTime() { return anchorChangedGameTime; }
        /**
         * Keeps the current yaw and passes -1 as the game time, so anchorChangedGameTime is not
         * updated.
         */
        public void setFormationAnchor(@Nullable Vec3 anchor) {
            setFormationAnchor(anchor, formationAnchorYaw, -1L);
        }
        public void setFormationAnchor(@Nullable Vec3 anchor, float yaw) {
            setFormationAnchor(anchor, yaw, -1L);
        }
        /**
         * Two thresholds. "changed" (null switch, or a move over 2 blocks) only updates the change
         * time. "hardChange" (either anchor null, a move over 8 blocks, or a turn over 15°) also
         * drops the cached slots. A 5-block move at the same yaw gives distSq 25: above 4 but not
         * 64, so the slots survive and shiftFormationTo can translate them.
         */
        public void setFormationAnchor(@Nullable Vec3 anchor, float yaw, long gameTime) {
            boolean changed = (this.formationAnchor == null) != (anchor == null)
                    || (this.formationAnchor != null && anchor != null
                    && this.formationAnchor.distanceToSqr(anchor) > 2.0 * 2.0);
            boolean hardChange = (this.formationAnchor == null) != (anchor == null)
                    || this.formationAnchor == null || anchor == null
                    || this.formationAnchor.distanceToSqr(anchor) > 8.0 * 8.0
                    || Math.abs(Mth.wrapDegrees(this.formationAnchorYaw - yaw)) > 15.0f;
            // Game time -1, which the shorter overloads pass, records the new anchor without
            // touching the change time.
            if (changed && gameTime >= 0) this.anchorChangedGameTime = gameTime;
            this.formationAnchor = anchor;
            this.formationAnchorYaw = yaw;
            if (hardChange) invalidateFormationCache();
        }
        @Nullable
        public UUID getForcedTarget() { return forcedTarget; }

        /**
         * The order of steps matters: stamp first, then volley cancelled, anchor moved, slots
         * dropped unconditionally, movement forced to STATION, soft station cleared.
         * MOVE_ORDER_PRIORITY_TICKS opens a priority window, so an order at game time 5000 holds
         * priority until 6200. Forced targets are dropped so the squad stops chasing.
         */
        public void applyMoveOrder(Vec3 dest, float yaw, long gameTime) {
            markMoveOrderChanged(true);
            cancelVolley();
            setFormationAnchor(dest, yaw, gameTime);
            invalidateFormationCache();
            setMovement(MovementMode.STATION);
            setSoftStation(false);
            moveOrderDest = dest;
            moveOrderUntilGT = gameTime + MOVE_ORDER_PRIORITY_TICKS;
            forcedTarget = null;
            forcedTargetGroup.clear();
        }

        /**
         * Same reset as applyMoveOrder, but with no destination and a zero window, so
         * isMoveOrderPriorityActive returns false at once and the squad just holds at the anchor.
         */
        public void applyHoldOrder(Vec3 anchor, float yaw, long gameTime) {
            markMoveOrderChanged(true);
            cancelVolley();
            setFormationAnchor(anchor, yaw, gameTime);
            invalidateFormationCache();
            setMovement(MovementMode.STATION);
            setSoftStation(false);
            moveOrderDest = null;
            moveOrderUntilGT = 0;
            forcedTarget = null;
            forcedTargetGroup.clear();
        }

        /**
         * True only while the window is open and the point is more than 1.5 blocks from the
         * destination on the horizontal plane; height is ignored. With the destination at
         * (10,_,10), a soldier at (11,_,11) gives 2 ≤ 2.25 and counts as arrived, while one at
         * (12,_,10) gives 4 > 2.25 and still has priority.
         */
        public boolean isMoveOrderPriorityActive(double x, double z, long nowGT) {
            if (moveOrderDest == null) {
                return false;
            }
            if (nowGT >= moveOrderUntilGT) {
                return false;
            }
            double dx = x - moveOrderDest.x;
            double dz = z - moveOrderDest.z;
            return dx * dx + dz * dz > MOVE_ORDER_ARRIVE_SQR;
        }

        /**
         * Like isMoveOrderPriorityActive but without the arrival test, so it stays true for the
         * whole window even after arrival.
         */
        public boolean isMoveOrderCommandActive(long nowGT) {
            return moveOrderDest != null && nowGT < moveOrderUntilGT;
        }

        /**
         * Copies only the positional part of another squad's orders (movement, follow target,
         * anchor, move-order window, forced targets). Formation, attack and ride modes stay this
         * squad's own. Soft station and volley are reset. Forced-target UUIDs are copied into this
         * squad's own set, so later edits do not leak between squads. A null source or the squad
         * itself is ignored.
         */
        public void adoptPositionalOrderFrom(SquadState from) {
            if (from == null || from == this) {
                return;
            }
            markMoveOrderChanged(from.shouldClearCombatOnMoveOrder());
            movement = from.movement;
            followTargetUuid = from.followTargetUuid;
            formationAnchor = from.formationAnchor;
            formationAnchorYaw = from.formationAnchorYaw;
            anchorChangedGameTime = from.anchorChangedGameTime;
            softStation = false;
            softStationOrigin = MovementMode.STATION;
            volleyTarget = null;
            volleyEndGameTime = 0;
            moveOrderDest = from.moveOrderDest;
            moveOrderUntilGT = from.moveOrderUntilGT;
            forcedTarget = from.forcedTarget;
            forcedTargetGroup.clear();
            forcedTargetGroup.addAll(from.forcedTargetGroup);
            invalidateFormationCache();
        }

        /**
         * Records the origin only when not already in soft station, so a chain of attack orders
         * keeps the first pre-attack mode instead of overwriting it with STATION. Clearing
         * moveOrderDest ends any move-order priority. The stamp and the forced targets are left as
         * they are.
         */
        public void applyAttackOrder(long gameTime) {
            if (!isSoftStation()) {
                setSoftStationOrigin(getMovement());
            }
            setMovement(MovementMode.STATION);
            setSoftStation(true);
            setSoftStationLastCheckedGT(gameTime);
            moveOrderDest = null;
            moveOrderUntilGT = 0;
        }

        public void applyFollowOrder(MovementMode m) {
            applyFollowOrder(m, null);
        }

        /**
         * Writes the anchor field directly instead of calling setFormationAnchor, so
         * anchorChangedGameTime keeps its old value. Forced targets stay, and the stamp's combat
         * flag is false. Slots are dropped only if the mode or the followed UUID actually changed.
         */
        public void applyFollowOrder(MovementMode m, @Nullable UUID followUuid) {
            markMoveOrderChanged(false);
            cancelVolley();
            boolean changed = this.movement != m
                    || !Objects.equals(this.followTargetUuid, followUuid);
            this.movement = m;
            this.followTargetUuid = followUuid;
            this.formationAnchor = null;
            this.softStation = false;
            this.softStationOrigin = MovementMode.STATION;
            this.moveOrderDest = null;
            this.moveOrderUntilGT = 0;
            if (changed) {
                invalidateFormationCache();
            }
        }

        /**
         * Same reset as applyFollowOrder but also clears the follow target; slots are dropped only
         * when leaving another mode.
         */
        public void applyFreeMoveOrder() {
            markMoveOrderChanged(false);
            cancelVolley();
            boolean changed = this.movement != MovementMode.FREE;
            this.movement = MovementMode.FREE;
            this.followTargetUuid = null;
            this.formationAnchor = null;
            this.softStation = false;
            this.softStationOrigin = MovementMode.STATION;
            this.moveOrderDest = null;
            this.moveOrderUntilGT = 0;
            if (changed) {
                invalidateFormationCache();
            }
        }

        @Nullable
        public UUID getFollowTargetUuid() {
            return followTargetUuid;
        }

        /**
         * Returns the live set, so changes by the caller change this squad's targets.
         */
        public java.util.Set<UUID> getForcedTargetGroup() {
            return forcedTargetGroup;
        }

        public boolean isForcedTarget(UUID id) {
            if (id == null) return false;
            return id.equals(forcedTarget) || forcedTargetGroup.contains(id);
        }

        /**
         * Replaces the contents instead of sharing the caller's collection; null leaves the group
         * empty.
         */
        public void setForcedTargetGroup(@Nullable Collection<UUID> group) {
            forcedTargetGroup.clear();
            if (group != null) forcedTargetGroup.addAll(group);
        }

        /**
         * Changing the attack mode leaves formation caches and move orders as they are.
         */
        public void setAttackMode(AttackMode m) {
            this.attack = m;
        }

        public void setForcedTargetId(@Nullable UUID t) {
            this.forcedTarget = t;
        }

        @Nullable
        public Vec3 getVolleyTarget() { return volleyTarget; }
        public long getVolleyEndGameTime() { return volleyEndGameTime; }
        public boolean isSoftStation() { return softStation; }
        public void setSoftStation(boolean v) { this.softStation = v; }
        public MovementMode getSoftStationOrigin() { return softStationOrigin; }
        /**
         * Null is stored as STATION, so the origin is never null and save can always write its id.
         */
        public void setSoftStationOrigin(MovementMode m) {
            this.softStationOrigin = (m == null) ? MovementMode.STATION : m;
        }
        public long getSoftStationLastCheckedGT() { return softStationLastCheckedGT; }
        public void setSoftStationLastCheckedGT(long gt) { this.softStationLastCheckedGT = gt; }

        /**
         * The end time is exclusive: with volleyEndGameTime 1000 the volley is active at 999 and
         * over at 1000.
         */
        public boolean isVolleyActive(long nowGameTime) {
            return volleyTarget != null && nowGameTime < volleyEndGameTime;
        }

        public void cancelVolley() {
            this.volleyTarget = null;
            this.volleyEndGameTime = 0;
        }

        /**
         * Returns the live map: a full rebuild fills it and then calls commitFormationCache.
         */
        public Map<UUID, Vec3> getFormationSlots() {
            return formationSlots;
        }

        /**
         * Any sentinel, a world-version or mode change, a null anchor, an anchor moved over 8
         * blocks, a turn over 15°, or a soldier with no slot forces a rebuild. Otherwise the only
         * trigger is age: with the last full build at tick 1000, tick 1200 keeps the cache and
         * 1201 rebuilds.
         */
        public boolean shouldRebuildFormation(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw,
                                              @Nullable UUID soldierId, long worldVersion) {
            if (formationCacheTick == Integer.MIN_VALUE) return true;
            if (cachedWorldVersion != worldVersion) return true;
            if (cachedMode != mode) return true;
            if (cachedAnchor == null || anchor == null || cachedAnchor.distanceToSqr(anchor) > 8.0 * 8.0) return true;
            if (Float.isNaN(cachedYaw) || Math.abs(Mth.wrapDegrees(cachedYaw - yaw)) > 15.0f) return true;
            if (soldierId != null && !formationSlots.containsKey(soldierId)) return true;
            if (lastFullFormationBuildTick == Integer.MIN_VALUE) return true;
            return nowTick - lastFullFormationBuildTick > 200;
        }

        /**
         * Translates every slot by the anchor's movement instead of rebuilding. The first pass
         * works out all new positions and returns false without changing anything on the first one
         * usableSlot rejects; the second pass writes them. This relies on the HashMap giving the
         * same entry order in both passes with no change in between. Example: cached anchor
         * (0,64,0), new anchor (3,64.5,4) gives movedSq 25.25 ≤ 64 and dy 0.5 ≤ 0.75, so each slot
         * moves by (3,0.5,4).
         */
        public boolean shiftFormationTo(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw,
                                        long worldVersion, Predicate<Vec3> usableSlot) {
            if (formationCacheTick == Integer.MIN_VALUE || anchor == null || cachedAnchor == null) return false;
            if (cachedMode != mode) return false;
            if (cachedWorldVersion != worldVersion) return false;
            if (Float.isNaN(cachedYaw) || Math.abs(Mth.wrapDegrees(cachedYaw - yaw)) > 15.0f) return false;
            double movedSq = cachedAnchor.distanceToSqr(anchor);
            // A move of 0.01 block or less, squared against 1e-4, counts as no move, so nothing is
            // shifted or timestamped.
            if (movedSq <= 1.0e-4) return false;
            if (movedSq > 8.0 * 8.0) return false;
            if (formationSlots.isEmpty()) return false;
            Vec3 delta = anchor.subtract(cachedAnchor);
            if (Math.abs(delta.y) > 0.75) return false;
            List<Vec3> shifted = new ArrayList<>(formationSlots.size());
            for (Map.Entry<UUID, Vec3> e : formationSlots.entrySet()) {
                Vec3 np = e.getValue().add(delta);
                // A null predicate accepts every shifted position.
                if (usableSlot != null && !usableSlot.test(np)) return false;
                shifted.add(np);
            }
            int i = 0;
            for (Map.Entry<UUID, Vec3> e : formationSlots.entrySet()) {
                e.setValue(shifted.get(i++));
            }
            // lastFullFormationBuildTick is left alone here, so a chain of shifts still hits the
            // 200-tick full rebuild.
            cachedAnchor = anchor;
            formationCacheTick = nowTick;
            return true;
        }

        /**
         * Call after a full rebuild has filled formationSlots; it sets both tick fields so the age
         * check starts over.
         */
        public void commitFormationCache(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw) {
            formationCacheTick = nowTick;
            lastFullFormationBuildTick = nowTick;
            cachedMode = mode;
            cachedAnchor = anchor;
            cachedYaw = yaw;
        }

        /**
         * Resets every sentinel, so the next shouldRebuildFormation returns true and
         * shiftFormationTo returns false until a new commit.
         */
        public void invalidateFormationCache() {
            formationCacheTick = Integer.MIN_VALUE;
            lastFullFormationBuildTick = Integer.MIN_VALUE;
            cachedMode = null;
            cachedAnchor = null;
            cachedYaw = Float.NaN;
            cachedWorldVersion = Long.MIN_VALUE;
            formationSlots.clear();
        }


        /**
         * Only order fields are written. Volley, move-order window, stamp, soft-station check time
         * and all caches are transient and start empty after a load. Anchor keys are written only
         * for a non-null anchor, and load uses the presence of AnchorX to tell.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Formation", formation.getId());
            tag.putInt("Movement", movement.getId());
            tag.putInt("Attack", attack.getId());
            tag.putInt("RideMode", rideMode.getId());
            tag.putBoolean("SoftStation", softStation);
            tag.putInt("SoftStationOrigin", softStationOrigin.getId());
            if (followTargetUuid != null) {
                tag.putUUID("FollowTarget", followTargetUuid);
            }
            if (formationAnchor != null) {
                tag.putDouble("AnchorX", formationAnchor.x);
                tag.putDouble("AnchorY", formationAnchor.y);
                tag.putDouble("AnchorZ", formationAnchor.z);
                tag.putFloat("AnchorYaw", formationAnchorYaw);
                tag.putLong("AnchorChangedGT", anchorChangedGameTime);
            }
            if (forcedTarget != null) {
                tag.putUUID("ForcedTarget", forcedTarget);
            }
            if (!forcedTargetGroup.isEmpty()) {
                ListTag group = new ListTag();
                for (UUID id : forcedTargetGroup) {
                    // NbtUtils.createUUID stores each UUID as an int-array tag, which is the
                    // element type load asks for.
                    group.add(NbtUtils.createUUID(id));
                }
                tag.put("ForcedTargetGroup", group);
            }
            return tag;
        }

        /**
         * A missing int key reads as 0, so a bare tag loads as DEFAULT, FOLLOW, AUTONOMOUS, AUTO;
         * SoftStationOrigin alone gets an explicit STATION fallback.
         */
        public void load(CompoundTag tag) {
            formation = FormationMode.byId(tag.getInt("Formation"));
            movement = MovementMode.byId(tag.getInt("Movement"));
            attack = AttackMode.byId(tag.getInt("Attack"));
            rideMode = RideMode.byId(tag.getInt("RideMode"));
            softStation = tag.getBoolean("SoftStation");
            softStationOrigin = tag.contains("SoftStationOrigin")
                    ? MovementMode.byId(tag.getInt("SoftStationOrigin"))
                    : MovementMode.STATION;
            followTargetUuid = tag.hasUUID("FollowTarget") ? tag.getUUID("FollowTarget") : null;
            if (tag.contains("AnchorX")) {
                formationAnchor = new Vec3(
                        tag.getDouble("AnchorX"),
                        tag.getDouble("AnchorY"),
                        tag.getDouble("AnchorZ"));
                formationAnchorYaw = tag.getFloat("AnchorYaw");
                anchorChangedGameTime = tag.getLong("AnchorChangedGT");
            } else {
                formationAnchor = null;
                formationAnchorYaw = 0f;
                anchorChangedGameTime = -1;
            }
            if (tag.hasUUID("ForcedTarget")) {
                forcedTarget = tag.getUUID("ForcedTarget");
            } else {
                forcedTarget = null;
            }
            forcedTargetGroup.clear();
            // getList returns an empty list when the stored list has a different element type, so
            // a group saved in another shape loads as no group.
            ListTag group = tag.getList("ForcedTargetGroup", Tag.TAG_INT_ARRAY);
            for (int i = 0; i < group.size(); i++) {
                UUID id = NbtUtils.loadUUID(group.get(i));
                if (id != null) forcedTargetGroup.add(id);
            }
            // Volley and the soft-station check time are transient and reset here, and so are the
            // formation caches below.
            volleyTarget = null;
            volleyEndGameTime = 0;
            softStationLastCheckedGT = 0;
            invalidateFormationCache();
        }

        /**
         * Resets formation, movement, attack, ride mode, anchor, forced targets, volley, soft
         * station and follow target to their initial values and drops cached slots, but keeps the
         * object, so references held by others stay valid.
         */
        public void clear() {
            formation = FormationMode.DEFAULT;
            movement = MovementMode.STATION;
            attack = AttackMode.AUTONOMOUS;
            rideMode = RideMode.AUTO;
            formationAnchor = null;
            formationAnchorYaw = 0f;
            anchorChangedGameTime = -1;
            forcedTarget = null;
            forcedTargetGroup.clear();
            volleyTarget = null;
            volleyEndGameTime = 0;
            softStation = false;
            softStationOrigin = MovementMode.STATION;
            softStationLastCheckedGT = 0;
            followTargetUuid = null;
            invalidateFormationCache();
        }
    }


    private final UUID ownerUuid;

    /**
     * Squad id to state. 1..maxPlayerSquads are visible squads, higher ids are hidden squads from
     * the RTS regrouping, and 0 can appear through current() or squadState(0) but is never saved.
     */
    private final Map<Integer, SquadState> squads = new HashMap<>();

    /**
     * 0 means "all squads"; setSelectedSquad turns negative values into 0.
     */
    private int selectedSquad = 1;

    /**
     * Last positive selection; new soldiers go here while "all" is selected.
     */
    private int lastConcreteSquad = 1;

    /**
     * Goes up on every issueOrder and is saved, so it keeps growing across reloads.
     */
    private long commandGen = 0;

    private long lastOrderIssuedGT = -1;

    /**
     * Either CONTROL_TOOL_LONE or a squad id; the setter turns anything below -1 into -1.
     */
    private int controlToolSelectedSquad = 1;

    @Nullable
    private UUID controlToolSelectedArmy = null;

    @Nullable
    private ResourceLocation controlToolSelectedFaction = null;

    public static final int CONTROL_TOOL_LONE = -1;

    /**
     * 1200 ticks, 60 seconds at 20 ticks per second.
     */
    public static final int MOVE_ORDER_PRIORITY_TICKS = 20 * 60;

    /**
     * 1.5 blocks squared, 2.25, compared with horizontal squared distance.
     */
    public static final double MOVE_ORDER_ARRIVE_SQR = 1.5 * 1.5;

    /**
     * Target of the current precise strike. Any issueOrder ends the strike, so a strike must start
     * after the order that goes with it.
     */
    private UUID preciseStrikeTarget = null;

    private final java.util.Set<UUID> preciseStrikeGroup = new java.util.HashSet<>();

    /**
     * Squads that take part in the strike; clearPreciseStrike removes them one by one and ends the
     * strike when none are left.
     */
    private final Set<Integer> preciseStrikeSquads = new HashSet<>();

    private long preciseStrikeEndGT = 0;

    /**
     * Replaced as a whole by setOccupiedSquads and cleared on load, so it holds only what the last
     * caller reported.
     */
    private final Set<Integer> occupiedSquads = new HashSet<>();

    /**
     * Insertion-ordered UUIDs of RTS-selected soldiers; collectRtsSelectedSoldierUuids removes
     * entries that are dead or not loaded.
     */
    private final Set<UUID> rtsSelectedSoldiers = new LinkedHashSet<>();

    /**
     * TreeSet, so allocateHiddenSquadId reuses the smallest free id first.
     */
    private final Set<Integer> freeHiddenSquadIds = new TreeSet<>();

    /**
     * -1 until the first allocation lifts it to maxPlayerSquads + 1.
     */
    private int nextHiddenSquadId = -1;

    private boolean rtsActive = false;

    @Nullable
    private Vec3 rtsMoveMarker = null;

    /**
     * Game time the marker was placed; tickRtsMarker compares it with RTS_MARKER_LIFETIME, 300
     * ticks.
     */
    private long rtsMoveMarkerGT = 0;

    public static final long RTS_MARKER_LIFETIME = 20 * 15;

    /**
     * Army UUID to expiry game time, set to the mark time plus GeneralConfig.threatDuration. An
     * entry still counts when the time equals its expiry and is gone once the time passes it.
     */
    private final Map<UUID, Long> sharedHatredArmies = new HashMap<>();

    /**
     * Same expiry rule as sharedHatredArmies, keyed by single entity UUIDs.
     */
    private final Map<UUID, Long> sharedHatredEntities = new HashMap<>();

    public PlayerCommandState(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }


    /**
     * Creates an empty state on first access, so this never returns null, not even for 0 or hidden
     * ids.
     */
    public SquadState squadState(int squadId) {
        return squads.computeIfAbsent(squadId, k -> new SquadState());
    }

    /**
     * Gives the same result as squadState; the plain get first skips computeIfAbsent when the
     * state exists.
     */
    public SquadState stateForSoldier(int squadId) {
        SquadState s = squads.get(squadId);
        if (s != null) return s;
        return squads.computeIfAbsent(squadId, k -> new SquadState());
    }

    /**
     * With "all" selected this returns the squad-0 state. The all-squad setters loop over
     * activeSquadIds, which never includes 0, so getters reading current() then see squad 0's
     * values, not any real squad's.
     */
    public SquadState current() {
        return squadState(selectedSquad);
    }

    public int getSelectedSquad() {
        return selectedSquad;
    }

    public int getLastConcreteSquad() {
        return lastConcreteSquad;
    }

    /**
     * Example: 4 sets selected and last concrete squad to 4; -3 selects "all" (0) and keeps the
     * last concrete squad.
     */
    public void setSelectedSquad(int s) {
        this.selectedSquad = (s < 0) ? 0 : s;
        if (this.selectedSquad > 0) {
            this.lastConcreteSquad = this.selectedSquad;
        }
    }

    /**
     * With "all" selected, only visible squads 1..max match, so lone soldiers (0) and hidden
     * squads do not. With max 5, a soldier in squad 7 gives false. A config value of 0 or below
     * counts as 1.
     */
    public boolean matchesSquad(int soldierSquad) {
        if (selectedSquad == 0) {
            int max = Math.max(1, PlayerConfig.maxPlayerSquads);
            return soldierSquad >= 1 && soldierSquad <= max;
        }
        return soldierSquad == selectedSquad;
    }

    public int squadForNewSoldier() {
        return selectedSquad == 0 ? lastConcreteSquad : selectedSquad;
    }


    public long getCommandGen() {
        return commandGen;
    }

    public long getLastOrderIssuedGT() {
        return lastOrderIssuedGT;
    }

    /**
     * Every order ends any precise strike here, so callers start a new strike only after this, as
     * applyRtsCommand does by calling orderAttack before startPreciseStrike.
     */
    public void issueOrder(long nowGT) {
        this.commandGen++;
        this.lastOrderIssuedGT = nowGT;
        endPreciseStrike();
    }


    @Nullable
    public UUID getControlToolSelectedArmy() {
        return controlToolSelectedArmy;
    }

    public void setControlToolSelectedArmy(@Nullable UUID army) {
        this.controlToolSelectedArmy = army;
    }

    @Nullable
    public ResourceLocation getControlToolSelectedFaction() {
        return controlToolSelectedFaction;
    }

    public void setControlToolSelectedFaction(@Nullable ResourceLocation faction) {
        this.controlToolSelectedFaction = faction;
    }

    public int getControlToolSelectedSquad() {
        return controlToolSelectedSquad;
    }

    /**
     * Values below CONTROL_TOOL_LONE are raised to it; 0 is kept as given.
     */
    public void setControlToolSelectedSquad(int s) {
        this.controlToolSelectedSquad = Math.max(CONTROL_TOOL_LONE, s);
    }

    /**
     * Copies the contents, so later changes to the caller's collection have no effect here.
     */
    public void setOccupiedSquads(Collection<Integer> squads) {
        occupiedSquads.clear();
        occupiedSquads.addAll(squads);
    }

    public boolean isSquadOccupied(int squadId) {
        return occupiedSquads.contains(squadId);
    }

    /**
     * Marking again pushes the expiry later; null is ignored.
     */
    public void markSharedHatredArmy(UUID army, long nowGT) {
        if (army == null) return;
        sharedHatredArmies.put(army, nowGT + com.sytedor.monster_conquest.config.GeneralConfig.threatDuration);
    }

    /**
     * Expired entries are removed when looked up, so the map shrinks even without
     * tickSharedHatred.
     */
    public boolean isSharedHatredArmy(UUID army, long nowGT) {
        if (army == null) return false;
        Long expiry = sharedHatredArmies.get(army);
        if (expiry == null) return false;
        if (nowGT > expiry) {
            sharedHatredArmies.remove(army);
            return false;
        }
        return true;
    }

    public void tickSharedHatred(long nowGT) {
        if (sharedHatredArmies.isEmpty()) return;
        // Removes every entry whose expiry is already past.
        sharedHatredArmies.entrySet().removeIf(e -> nowGT > e.getValue());
    }

    public void clearSharedHatred() {
        sharedHatredArmies.clear();
    }

    /**
     * Returns the live map; entries may be expired until the next tick or lookup.
     */
    public Map<UUID, Long> getSharedHatredArmies() {
        return sharedHatredArmies;
    }

    public void markSharedHatredEntity(UUID entityUuid, long nowGT) {
        if (entityUuid == null) return;
        sharedHatredEntities.put(entityUuid, nowGT + com.sytedor.monster_conquest.config.GeneralConfig.threatDuration);
    }

    public boolean isSharedHatredEntity(UUID entityUuid, long nowGT) {
        if (entityUuid == null) return false;
        Long expiry = sharedHatredEntities.get(entityUuid);
        if (expiry == null) return false;
        if (nowGT > expiry) {
            sharedHatredEntities.remove(entityUuid);
            return false;
        }
        return true;
    }

    public void tickSharedHatredEntities(long nowGT) {
        if (sharedHatredEntities.isEmpty()) return;
        sharedHatredEntities.entrySet().removeIf(e -> nowGT > e.getValue());
    }

    public void clearSharedHatredEntities() {
        sharedHatredEntities.clear();
    }

    public Map<UUID, Long> getSharedHatredEntities() {
        return sharedHatredEntities;
    }

    /**
     * Prunes both maps first, so the answer matches the given time and not stale entries.
     */
    public boolean hasActiveSharedHatred(long nowGT) {
        tickSharedHatred(nowGT);
        tickSharedHatredEntities(nowGT);
        return !sharedHatredArmies.isEmpty() || !sharedHatredEntities.isEmpty();
    }

    public void startPreciseStrike(UUID target, Collection<Integer> squads, long nowGT, long durationTicks) {
        startPreciseStrike(target, null, squads, nowGT, durationTicks);
    }

    /**
     * Replaces any running strike fully. The group always holds the main target plus any extra
     * UUIDs, and the strike lasts until nowGT + durationTicks.
     */
    public void startPreciseStrike(UUID target, @Nullable Collection<UUID> group, Collection<Integer> squads,
                                   long nowGT, long durationTicks) {
        this.preciseStrikeTarget = target;
        this.preciseStrikeGroup.clear();
        this.preciseStrikeGroup.add(target);
        if (group != null) this.preciseStrikeGroup.addAll(group);
        this.preciseStrikeSquads.clear();
        this.preciseStrikeSquads.addAll(squads);
        this.preciseStrikeEndGT = nowGT + durationTicks;
    }

    public void endPreciseStrike() {
        this.preciseStrikeTarget = null;
        this.preciseStrikeGroup.clear();
        this.preciseStrikeSquads.clear();
        this.preciseStrikeEndGT = 0;
    }

    public java.util.Set<UUID> getPreciseStrikeGroup() {
        return preciseStrikeGroup;
    }

    /**
     * Ignores expiry; getPreciseStrikeTarget(nowGT) is the method that ends an expired strike.
     */
    public boolean isPreciseStrikeTarget(UUID id) {
        if (id == null) return false;
        return preciseStrikeGroup.contains(id) || (preciseStrikeTarget != null && preciseStrikeTarget.equals(id));
    }

    /**
     * The end time is inclusive: with preciseStrikeEndGT 1000 the target is returned at 1000, and
     * at 1001 the strike is ended and null returned.
     */
    public UUID getPreciseStrikeTarget(long nowGT) {
        if (preciseStrikeTarget == null) return null;
        if (nowGT > preciseStrikeEndGT) {
            endPreciseStrike();
            return null;
        }
        return preciseStrikeTarget;
    }

    /**
     * Checks membership only, not expiry.
     */
    public boolean isSquadInPreciseStrike(int squadId) {
        return !preciseStrikeSquads.isEmpty() && preciseStrikeSquads.contains(squadId);
    }

    /**
     * Union of occupied squads and squads with a state, limited to visible ids 1..max, occupied
     * ones first, no duplicates. Hidden squads are left out, so "all squads" orders never reach
     * them. Callers also skip ids with no state, so an occupied squad without one gets no order.
     */
    private Iterable<Integer> activeSquadIds() {
        int max = Math.max(1, PlayerConfig.maxPlayerSquads);
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (int id : occupiedSquads) {
            if (id >= 1 && id <= max) ids.add(id);
        }
        for (Integer id : squads.keySet()) {
            if (id != null && id >= 1 && id <= max) ids.add(id);
        }
        return ids;
    }

    /**
     * True (allowed) for null input or a soldier not hard-stationed. Archers and dual-role
     * soldiers have no limit. Gunners are limited to their attack range plus 2 blocks, measured
     * from the soldier. Everyone else is measured from the anchor, or their own position when
     * there is none, against hardStationRange. With range 6 and the anchor at the origin, a target
     * at (5,0,5) gives 50 > 36 and is refused.
     */
    public static boolean allowsHardStationTarget(AbstractArmySoldier soldier,
                                                  @Nullable Vec3 anchor,
                                                  Vec3 targetPos) {
        if (soldier == null || targetPos == null) return true;
        if (!soldier.isHardStationed()) {
            return true;
        }

        com.sytedor.monster_conquest.army.SoldierRole role = soldier.getRole();
        if (role.isArcher() || role.isDual()) {
            return true;
        }
        if (role.isGunner()) {
            double max = soldier.getMaxAttackRange(soldier.getSoldierType().isCavalry()) + 2.0;
            return soldier.position().distanceToSqr(targetPos) <= max * max;
        }
        Vec3 a = anchor != null ? anchor : soldier.position();
        double maxSqr = CombatConfig.hardStationRange * CombatConfig.hardStationRange;
        return a.distanceToSqr(targetPos) <= maxSqr;
    }


    public FormationMode getFormation() {
        return current().formation;
    }

    /**
     * In "all" mode only squads that already have a state are changed; a specific squad gets a
     * state created first.
     */
    public void setFormation(FormationMode f) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) applyFormation(s, f);
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            applyFormation(s, f);
        }
    }

    /**
     * Only a real change drops the slots, as in SquadState.setFormation.
     */
    private static void applyFormation(SquadState s, FormationMode f) {
        if (s.formation != f) {
            s.formation = f;
            s.invalidateFormationCache();
        }
    }

    public MovementMode getMovement() {
        return current().movement;
    }

    public void setMovement(MovementMode m) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) applyMovement(s, m);
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            applyMovement(s, m);
        }
    }

    /**
     * FREE, FOLLOW and SOFT_FOLLOW go through the full order methods, which also cancel the
     * volley, clear the anchor and end the move order. Other modes only switch the mode and clear
     * soft station, keeping anchor and volley. The stamp moves only when the mode differs.
     */
    private static void applyMovement(SquadState s, MovementMode m) {
        if (m == MovementMode.FREE) {
            s.applyFreeMoveOrder();
        } else if (m == MovementMode.FOLLOW || m == MovementMode.SOFT_FOLLOW) {
            s.applyFollowOrder(m);
        } else {
            if (s.movement != m) {
                s.markMoveOrderChanged(false);
                s.movement = m;
                s.invalidateFormationCache();
            }
            s.softStation = false;
            s.softStationOrigin = MovementMode.STATION;
        }
    }

    public AttackMode getAttack() {
        return current().attack;
    }

    /**
     * Attack mode changes drop no caches and start no order.
     */
    public void setAttack(AttackMode a) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) s.attack = a;
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            s.attack = a;
        }
    }

    public RideMode getRideMode() {
        return current().rideMode;
    }

    public void setRideMode(RideMode m) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) s.rideMode = m;
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            s.rideMode = m;
        }
    }

    @Nullable
    public Vec3 getFormationAnchor() {
        return current().formationAnchor;
    }

    public float getFormationAnchorYaw() {
        return current().formationAnchorYaw;
    }

    public long getAnchorChangedGameTime() {
        return current().anchorChangedGameTime;
    }

    /**
     * Keeps the current squad's yaw and records no change time.
     */
    public void setFormationAnchor(@Nullable Vec3 anchor) {
        setFormationAnchor(anchor, current().formationAnchorYaw, -1L);
    }

    public void setFormationAnchor(@Nullable Vec3 anchor, float yaw) {
        setFormationAnchor(anchor, yaw, -1L);
    }

    public void setFormationAnchor(@Nullable Vec3 anchor, float yaw, long gameTime) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) applyAnchor(s, anchor, yaw, gameTime);
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            applyAnchor(s, anchor, yaw, gameTime);
        }
    }

    /**
     * Unlike SquadState.setFormationAnchor, this always drops the cached slots, however small the
     * move. A player-level anchor change therefore forces a full rebuild; the change-time rule is
     * the same.
     */
    private static void applyAnchor(SquadState s, @Nullable Vec3 anchor, float yaw, long gameTime) {
        boolean changed = (s.formationAnchor == null) != (anchor == null)
                || (s.formationAnchor != null && anchor != null
                && s.formationAnchor.distanceToSqr(anchor) > 2.0 * 2.0);
        if (changed && gameTime >= 0) {
            s.anchorChangedGameTime = gameTime;
        }
        s.formationAnchor = anchor;
        s.formationAnchorYaw = yaw;
        s.invalidateFormationCache();
    }

    @Nullable
    public UUID getForcedTarget() {
        return current().forcedTarget;
    }

    public void setForcedTarget(@Nullable UUID target) {
        setForcedTarget(target, null);
    }

    /**
     * The group is replaced every time, so passing null as the group clears any earlier one.
     */
    public void setForcedTarget(@Nullable UUID target, @Nullable Collection<UUID> group) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) {
                    s.forcedTarget = target;
                    s.setForcedTargetGroup(group);
                }
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            s.forcedTarget = target;
            s.setForcedTargetGroup(group);
        }
    }


    /**
     * Soldiers with a strategy override, or in squad 0, take orders through their own loneState.
     * Everyone else shares the squad state, which is created if missing.
     */
    public static SquadState stateForCommand(AbstractArmySoldier soldier, PlayerCommandState state) {
        if (soldier.hasStrategyOverride()) {
            return soldier.loneState();
        }
        if (soldier.getSquadId() == 0) {
            return soldier.loneState();
        }
        return state.stateForSoldier(soldier.getSquadId());
    }

    /**
     * Shared hatred is cleared first so the move is not pulled back into old fights. Squad 0 sends
     * the order to every active visible squad that has a state; a specific id creates its state.
     */
    public void orderMove(int squadId, Vec3 dest, float yaw, long nowGT) {
        clearSharedHatredForMoveOrder();
        if (squadId == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) s.applyMoveOrder(dest, yaw, nowGT);
            }
        } else {
            squadState(squadId).applyMoveOrder(dest, yaw, nowGT);
        }
        clearPreciseStrike(squadId);
        issueOrder(nowGT);
    }

    /**
     * Squad 0 ends the strike. Another id removes only that squad, and the strike ends when no
     * squad is left; with squads {2,3}, clearing 2 leaves 3 striking.
     */
    private void clearPreciseStrike(int squadId) {
        if (preciseStrikeTarget == null) return;
        if (squadId == 0) {
            endPreciseStrike();
            return;
        }
        preciseStrikeSquads.remove(squadId);
        if (preciseStrikeSquads.isEmpty()) {
            endPreciseStrike();
        }
    }

    /**
     * In "all" mode the squad list also takes in every squad id carried by the player's living
     * soldiers within four times armyFollowRange, including hidden squads, which activeSquadIds
     * leaves out. Each squad holds at its own centroid, or at the player's position when no member
     * is near, facing the player's yaw. Negative selections do nothing but still count as an
     * order.
     */
    public void orderHoldInPlace(Player player, ServerLevel sl, long nowGT) {
        clearSharedHatredForMoveOrder();
        if (selectedSquad == 0) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (int id : activeSquadIds()) ids.add(id);
            double range = GeneralConfig.armyFollowRange * 4.0;
            for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class,
                    player.getBoundingBox().inflate(range))) {
                if (!s.isAlive() || !player.getUUID().equals(s.getCommanderUuid().orElse(null))) continue;
                if (s.getSquadId() < 1) continue;
                ids.add(s.getSquadId());
            }
            for (int id : ids) {
                Vec3 center = squadCentroid(sl, player, id);
                if (center == null) center = player.position();
                squadState(id).applyHoldOrder(center, player.getYRot(), nowGT);
            }
        } else if (selectedSquad > 0) {
            Vec3 center = squadCentroid(sl, player, selectedSquad);
            if (center == null) center = player.position();
            squadState(selectedSquad).applyHoldOrder(center, player.getYRot(), nowGT);
        }
        clearPreciseStrike(selectedSquad);
        issueOrder(nowGT);
    }

    /**
     * Averages the x, y, z of the player's living soldiers of that squad inside the search box.
     * Two members at (0,64,0) and (4,66,2) give (2,65,1). Returns null for ids ≤ 0 or when no
     * member is found.
     */
    @Nullable
    private static Vec3 squadCentroid(ServerLevel sl, Player player, int squadId) {
        if (squadId <= 0) return null;
        double range = GeneralConfig.armyFollowRange * 4.0;
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(range);
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!s.isAlive() || !player.getUUID().equals(s.getCommanderUuid().orElse(null))) continue;
            if (s.getSquadId() != squadId) continue;
            sx += s.getX(); sy += s.getY(); sz += s.getZ();
            n++;
        }
        return n == 0 ? null : new Vec3(sx / n, sy / n, sz / n);
    }

    public void orderLoneMove(Player player, ServerLevel sl, AbstractArmySoldier lone, Vec3 dest, long nowGT) {
        clearSharedHatredForMoveOrder();
        // The facing origin is read before detachToLone. Detaching sets squad 0, and afterwards
        // stateForCommand would return the lone state instead of the squad's anchor. The lone
        // anchor is tried first, then the squad anchor, then the soldier's position.
        Vec3 facingOrigin = stateForCommand(lone, this).getFormationAnchor();
        if (facingOrigin == null && lone.getSquadId() > 0) {
            facingOrigin = stateForSoldier(lone.getSquadId()).getFormationAnchor();
        }
        if (facingOrigin == null) facingOrigin = lone.position();
        detachToLone(player, sl, lone);
        lone.markPlayerCommanded();
        float yaw = moveFacingYaw(facingOrigin, dest, player.getYRot());
        // After detaching, stateForCommand gives the soldier's own lone state, so the move order
        // does not reach the old squad.
        stateForCommand(lone, this).applyMoveOrder(dest, yaw, nowGT);
        // The soldier's target, attacker, personal hatred, commanded target and routes are cleared
        // so its earlier combat and path do not override the move.
        lone.setTarget(null);
        lone.setLastHurtByMob(null);
        lone.clearPersonalHatred();
        lone.clearCommandedAttackTarget();
        lone.clearRoute();
        lone.clearMarchRoute();
        lone.clearReachProbeMemo();
        issueOrder(nowGT);
    }

    // Yaw facing from origin towards dest; falls back when the two points nearly coincide.
    private static float moveFacingYaw(Vec3 origin, Vec3 dest, float fallbackYaw) {
        // A null point makes the fallback yaw, usually the player's own, the result.
        if (origin == null || dest == null) return fallbackYaw;
        double dx = dest.x - origin.x;
        double dz = dest.z - origin.z;
        // 0.01 is 0.1 block squared; closer points give no usable direction.
        if (dx * dx + dz * dz <= 0.01) return fallbackYaw;
        // With the origin at (0,_,0), a destination at (0,_,10) gives atan2(0,10) = 0°, and one at
        // (10,_,0) gives atan2(-10,0) = -90°.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // Prefers the anchor of the lowest squad id among the units, then the first anchor in UUID order.
    @Nullable
    private Vec3 resolveSelectedFormationAnchor(List<AbstractArmySoldier> units) {
        int bestSquadId = Integer.MAX_VALUE;
        Vec3 bestSquadAnchor = null;
        for (AbstractArmySoldier soldier : units) {
            int squadId = soldier.getSquadId();
            // Lone soldiers and squads no lower than the best so far are skipped. With squad 3
            // having an anchor and squad 2 none, 3's anchor wins.
            if (squadId <= 0 || squadId >= bestSquadId) continue;
            Vec3 anchor = stateForSoldier(squadId).getFormationAnchor();
            if (anchor != null) {
                bestSquadId = squadId;
                bestSquadAnchor = anchor;
            }
        }
        if (bestSquadAnchor != null) return bestSquadAnchor;
        // The fallback uses stateForCommand, so lone soldiers' own anchors count too. Sorting by
        // UUID string makes the choice independent of the list's order.
        List<AbstractArmySoldier> sorted = new ArrayList<>(units);
        sorted.sort(Comparator.comparing(s -> s.getUUID().toString()));
        for (AbstractArmySoldier soldier : sorted) {
            Vec3 anchor = stateForCommand(soldier, this).getFormationAnchor();
            if (anchor != null) return anchor;
        }
        return null;
    }

    /**
     * Both hatred maps are emptied, so after any positional order no army or entity stays marked.
     */
    private void clearSharedHatredForMoveOrder() {
        clearSharedHatred();
        clearSharedHatredEntities();
    }

    /**
     * Creates a state for every listed id and puts each into soft station; forced targets and
     * hatred are left for the caller to set.
     */
    public void orderAttack(Collection<Integer> squadIds, long nowGT) {
        for (int id : squadIds) {
            squadState(id).applyAttackOrder(nowGT);
        }
        issueOrder(nowGT);
    }

    /**
     * applyRtsCommand passes a null followUuid when the friendly target is the commanding player.
     */
    public void orderFollow(int squadId, @Nullable UUID followUuid, long nowGT) {
        if (squadId == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) s.applyFollowOrder(MovementMode.FOLLOW, followUuid);
            }
        } else {
            SquadState s = squadState(squadId);
            s.applyFollowOrder(MovementMode.FOLLOW, followUuid);
        }
        issueOrder(nowGT);
    }

    /**
     * Detaches the soldier first so the attack settings land on its own lone state. A target
     * belonging to another army makes that army hostile to the player's army. Forced target, the
     * expanded group and COMMANDED mode are set before applyAttackOrder; the soldier then aims at
     * the target directly, and issueOrder ends any precise strike.
     */
    public void orderLoneAttack(Player player, ServerLevel sl, AbstractArmySoldier lone, LivingEntity target, long nowGT) {
        detachToLone(player, sl, lone);
        lone.markPlayerCommanded();
        java.util.UUID targetArmy = AbstractArmySoldier.resolveArmyUuid(target, sl);
        if (targetArmy != null && !targetArmy.equals(player.getUUID())) {
            com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(player.getUUID(), targetArmy);
        }
        com.sytedor.monster_conquest.army.threat.ThreatDispatcher.markPlayerSharedHatred(this, target, sl);
        SquadState ls = stateForCommand(lone, this);
        ls.setForcedTargetId(target.getUUID());
        ls.setForcedTargetGroup(expandArmyTargets(sl, target));
        ls.setAttackMode(AttackMode.COMMANDED);
        ls.applyAttackOrder(nowGT);
        lone.setTarget(target);
        issueOrder(nowGT);
    }

    /**
     * Gathers the UUIDs to treat as one enemy. A war horse gives the horse plus the expansion of
     * its loaded living owner. Any other target gives itself, plus its army: a commander and its
     * living soldiers, or a player and their soldiers within 64 blocks, plus summon-related
     * targets. A target with no army returns only itself, skipping the summon step. On a
     * non-server level the set stays empty.
     */
    public static Set<UUID> expandArmyTargets(Level level, @Nullable LivingEntity target) {
        Set<UUID> out = new LinkedHashSet<>();
        if (target == null) return out;
        if (level instanceof ServerLevel sl) {
            if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
                out.add(horse.getUUID());
                java.util.UUID ownerUuid = horse.getOwnerUuid();
                if (ownerUuid != null) {
                    net.minecraft.world.entity.Entity owner = sl.getEntities().get(ownerUuid);
                    if (owner instanceof net.minecraft.world.entity.LivingEntity le) {
                        out.addAll(expandArmyTargets(level, le));
                    }
                }
                return out;
            }
            out.add(target.getUUID());
            java.util.UUID army = AbstractArmySoldier.resolveArmyUuid(target, level);
            if (army == null) return out;
            net.minecraft.world.entity.Entity leader = sl.getEntities().get(army);
            if (leader instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander cmd) {
                out.add(cmd.getUUID());
                for (AbstractArmySoldier s : cmd.getSoldiers()) {
                    if (s != null && s.isAlive()) out.add(s.getUUID());
                }
            } else if (leader instanceof Player p) {
                out.add(p.getUUID());
                // Only soldiers within 64 blocks of that player are gathered, so ones farther away
                // are not included.
                for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class,
                        p.getBoundingBox().inflate(64.0),
                        candidate -> p.getUUID().equals(candidate.getCommanderUuid().orElse(null)))) {
                    if (s.isAlive()) out.add(s.getUUID());
                }
            }
            for (LivingEntity related : com.sytedor.monster_conquest.army.threat.ThreatDispatcher.expandSummonThreatTargets(target, sl)) {
                out.add(related.getUUID());
            }
            return out;
        }
        return out;
    }


    public boolean isVolleyActive(long nowGameTime) {
        return current().isVolleyActive(nowGameTime);
    }

    /**
     * Starts the volley without issueOrder, so it leaves the command counter, move orders and any
     * precise strike alone.
     */
    public void startVolley(Vec3 target, long nowGameTime, long durationTicks) {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) applyVolley(s, target, nowGameTime, durationTicks);
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            applyVolley(s, target, nowGameTime, durationTicks);
        }
    }

    /**
     * Overwrites any running volley; it ends at nowGameTime + durationTicks, exclusive.
     */
    private static void applyVolley(SquadState s, Vec3 target, long nowGameTime, long durationTicks) {
        s.volleyTarget = target;
        s.volleyEndGameTime = nowGameTime + durationTicks;
    }

    /**
     * Uses the same fan-out as startVolley; a specific squad gets a state created even when it had
     * no volley.
     */
    public void stopVolley() {
        if (selectedSquad == 0) {
            for (int id : activeSquadIds()) {
                SquadState s = squads.get(id);
                if (s != null) { s.volleyTarget = null; s.volleyEndGameTime = 0; }
            }
        } else {
            SquadState s = squads.computeIfAbsent(selectedSquad, k -> new SquadState());
            s.volleyTarget = null;
            s.volleyEndGameTime = 0;
        }
    }

    public @Nullable Vec3 getVolleyTarget() {
        return current().volleyTarget;
    }

    public long getVolleyEndGameTime() {
        return current().volleyEndGameTime;
    }

    /**
     * This and the formation-cache methods below act on current(), that is squad 0's state while
     * "all" is selected.
     */
    public Map<UUID, Vec3> getFormationSlots() {
        return current().formationSlots;
    }

    /**
     * No soldier and Long.MIN_VALUE as world version, which equals the value
     * invalidateFormationCache leaves in cachedWorldVersion.
     */
    public boolean shouldRebuildFormation(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw) {
        return shouldRebuildFormation(nowTick, mode, anchor, yaw, null, Long.MIN_VALUE);
    }

    public boolean shouldRebuildFormation(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw,
                                          @Nullable UUID soldierId, long worldVersion) {
        return current().shouldRebuildFormation(nowTick, mode, anchor, yaw, soldierId, worldVersion);
    }

    public boolean shiftFormationTo(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw,
                                    long worldVersion, Predicate<Vec3> usableSlot) {
        return current().shiftFormationTo(nowTick, mode, anchor, yaw, worldVersion, usableSlot);
    }

    public void commitFormationCache(int nowTick, FormationMode mode, @Nullable Vec3 anchor, float yaw) {
        current().commitFormationCache(nowTick, mode, anchor, yaw);
    }

    public void invalidateFormationCache() {
        current().invalidateFormationCache();
    }

    /**
     * Resets each squad's orders but keeps the map entries. Shared hatred, RTS selection,
     * hidden-id pool and control-tool choices are kept.
     */
    public void clear() {
        for (SquadState s : squads.values()) s.clear();
        selectedSquad = 1;
        lastConcreteSquad = 1;
        endPreciseStrike();
    }

    public void clearSquad(int squadId) {
        SquadState s = squads.get(squadId);
        if (s != null) s.clear();
    }


    /**
     * Squad 0 is skipped, but hidden squads and the hidden-id pool are saved so ids stay
     * consistent after a reload. Precise strike, occupied squads, RTS selection, RTS flag and move
     * marker are not saved.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SelectedSquad", selectedSquad);
        tag.putInt("LastConcreteSquad", lastConcreteSquad);
        tag.putLong("CommandGen", commandGen);
        tag.putLong("LastOrderGT", lastOrderIssuedGT);
        tag.putInt("ControlToolSquad", controlToolSelectedSquad);
        if (controlToolSelectedArmy != null) tag.putUUID("ControlToolArmy", controlToolSelectedArmy);
        if (controlToolSelectedFaction != null) tag.putString("ControlToolFaction", controlToolSelectedFaction.toString());
        tag.putInt("NextHiddenSquadId", nextHiddenSquadId);

        ListTag freeIds = new ListTag();
        for (int id : freeHiddenSquadIds) {
            CompoundTag ct = new CompoundTag();
            ct.putInt("Id", id);
            freeIds.add(ct);
        }
        tag.put("FreeHiddenSquadIds", freeIds);

        ListTag list = new ListTag();
        for (Map.Entry<Integer, SquadState> e : squads.entrySet()) {
            // Squad 0 can exist only through current() or squadState(0), and load never brings it
            // back.
            if (e.getKey() == 0) continue;
            CompoundTag ct = e.getValue().save();
            ct.putInt("SquadId", e.getKey());
            list.add(ct);
        }
        tag.put("Squads", list);

        ListTag hr = new ListTag();
        for (Map.Entry<UUID, Long> e : sharedHatredArmies.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.putUUID("Army", e.getKey());
            ct.putLong("Expiry", e.getValue());
            hr.add(ct);
        }
        ListTag her = new ListTag();
        for (Map.Entry<UUID, Long> e : sharedHatredEntities.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.putUUID("Entity", e.getKey());
            ct.putLong("Expiry", e.getValue());
            her.add(ct);
        }
        tag.put("SharedHatredEntities", her);
        tag.put("SharedHatred", hr);
        return tag;
    }

    /**
     * "All" (0) is not restored: a saved 0 or negative selection loads as 1, and so does an
     * invalid last concrete squad. The control-tool squad keeps CONTROL_TOOL_LONE and maps 0 or
     * other negative values to 1. A missing NextHiddenSquadId gives -1, which the next allocation
     * lifts above the visible range.
     */
    public void load(CompoundTag tag) {
        int savedSel = tag.getInt("SelectedSquad");
        selectedSquad = savedSel > 0 ? savedSel : 1;
        lastConcreteSquad = tag.getInt("LastConcreteSquad");
        if (lastConcreteSquad <= 0) lastConcreteSquad = 1;
        commandGen = tag.getLong("CommandGen");
        lastOrderIssuedGT = tag.getLong("LastOrderGT");
        int savedCtrl = tag.getInt("ControlToolSquad");
        controlToolSelectedSquad = savedCtrl == CONTROL_TOOL_LONE ? CONTROL_TOOL_LONE : (savedCtrl > 0 ? savedCtrl : 1);
        controlToolSelectedArmy = tag.hasUUID("ControlToolArmy") ? tag.getUUID("ControlToolArmy") : null;
        controlToolSelectedFaction = ResourceLocation.tryParse(tag.getString("ControlToolFaction"));
        nextHiddenSquadId = tag.contains("NextHiddenSquadId") ? tag.getInt("NextHiddenSquadId") : -1;
        freeHiddenSquadIds.clear();
        ListTag freeIds = tag.getList("FreeHiddenSquadIds", Tag.TAG_COMPOUND);
        for (int i = 0; i < freeIds.size(); i++) {
            int id = freeIds.getCompound(i).getInt("Id");
            // Non-positive ids are dropped, so the pool only holds ids that can be allocated.
            if (id > 0) freeHiddenSquadIds.add(id);
        }

        // Replaces every squad state, so states from before the load do not survive.
        squads.clear();
        ListTag list = tag.getList("Squads", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            int id = ct.getInt("SquadId");
            SquadState s = new SquadState();
            s.load(ct);
            squads.put(id, s);
        }

        // Occupied squads are not saved and stay empty until setOccupiedSquads is called again.
        occupiedSquads.clear();
        sharedHatredArmies.clear();
        ListTag hatredList = tag.getList("SharedHatred", Tag.TAG_COMPOUND);
        for (int i = 0; i < hatredList.size(); i++) {
            CompoundTag ct = hatredList.getCompound(i);
            if (ct.hasUUID("Army")) {
                sharedHatredArmies.put(ct.getUUID("Army"), ct.getLong("Expiry"));
            }
        }
        sharedHatredEntities.clear();
        ListTag hatredEntityList = tag.getList("SharedHatredEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < hatredEntityList.size(); i++) {
            CompoundTag ct = hatredEntityList.getCompound(i);
            if (ct.hasUUID("Entity")) {
                sharedHatredEntities.put(ct.getUUID("Entity"), ct.getLong("Expiry"));
            }
        }
    }


    public boolean isRtsActive() { return rtsActive; }

    public void setRtsActive(boolean v) { this.rtsActive = v; }


    // Hidden squads use ids above the visible range; freed ids are reused first.
    public int allocateHiddenSquadId(ServerPlayer player, ServerLevel sl) {
        // "used" takes in every squad id with a state plus every positive squad id of the player's
        // living soldiers within 512 blocks, so ids still worn by loaded soldiers are not handed
        // out.
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        Set<Integer> used = new HashSet<>(squads.keySet());
        used.remove(0);
        if (player != null && sl != null) {
            double r = 512.0;
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    player.getX() - r, player.getY() - r, player.getZ() - r,
                    player.getX() + r, player.getY() + r, player.getZ() + r);
            for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                    candidate -> candidate.isAlive()
                            && player.getUUID().equals(candidate.getCommanderUuid().orElse(null)))) {
                int id = s.getSquadId();
                if (id > 0) used.add(id);
            }
        }

        // Free ids are tried smallest first. One still in use stays in the pool for later and is
        // not returned.
        java.util.Iterator<Integer> it = freeHiddenSquadIds.iterator();
        while (it.hasNext()) {
            int id = it.next();
            if (!used.contains(id)) {
                it.remove();
                return id;
            }
        }
        // Example: with max 5 and next at -1, next becomes 6. If 6 is in use, 7 is returned and
        // next becomes 8.
        if (nextHiddenSquadId <= maxVisible) {
            nextHiddenSquadId = maxVisible + 1;
        }
        while (used.contains(nextHiddenSquadId)) nextHiddenSquadId++;
        return nextHiddenSquadId++;
    }

    /**
     * Visible ids are ignored. Hidden ids lose their state and go back to the pool; freeing the
     * same id twice leaves it once.
     */
    public void freeHiddenSquadId(int id) {
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        if (id <= maxVisible) return;
        squads.remove(id);
        freeHiddenSquadIds.add(id);
    }

    /**
     * Dissolves hidden squads that have exactly one living member within the 512-block search box
     * and are not busy. The member goes lone (squad 0), the id goes back to the pool with its
     * state dropped, and the selection moves off it. Returns how many squads were dissolved.
     */
    public int normalizeLoneHiddenSquads(ServerPlayer player, ServerLevel sl, long nowGT) {
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        net.minecraft.world.phys.AABB box = searchBoxAll(player);
        List<AbstractArmySoldier> mine = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null)));

        Map<Integer, List<AbstractArmySoldier>> bySquad = new HashMap<>();
        for (AbstractArmySoldier s : mine) {
            int id = s.getSquadId();
            if (id <= maxVisible) continue;
            bySquad.computeIfAbsent(id, k -> new ArrayList<>()).add(s);
        }

        int dissolved = 0;
        for (Map.Entry<Integer, List<AbstractArmySoldier>> e : bySquad.entrySet()) {
            int id = e.getKey();
            List<AbstractArmySoldier> units = e.getValue();
            if (units.size() != 1) continue;

            AbstractArmySoldier lone = units.get(0);
            if (isSquadBusy(id, lone, nowGT)) continue;

            lone.setSquadId(0);
            freeHiddenSquadId(id);
            if (selectedSquad == id) {
                // The fallback clamps the last concrete squad into 1..max; with max 5 and last
                // concrete 9 it selects 5.
                setSelectedSquad(Math.max(1, Math.min(maxVisible, lastConcreteSquad)));
            }
            dissolved++;
        }
        return dissolved;
    }

    /**
     * A squad counts as busy for any of: a forced target, an active volley, soft station, the
     * member stationed more than 4 blocks (16 = 4²) from the anchor, or the squad in a precise
     * strike. With no state only the soldier's own living target is checked.
     */
    private boolean isSquadBusy(int squadId, AbstractArmySoldier lone, long nowGT) {
        SquadState ss = squads.get(squadId);
        if (ss != null) {
            if (ss.getForcedTarget() != null) return true;
            if (ss.getVolleyTarget() != null && nowGT < ss.getVolleyEndGameTime()) return true;
            if (ss.isSoftStation()) return true;
            Vec3 anchor = ss.getFormationAnchor();
            if (ss.getMovement() == MovementMode.STATION && anchor != null
                    && lone.position().distanceToSqr(anchor) > 16.0) return true;
            if (preciseStrikeSquads.contains(squadId)) return true;
        }
        LivingEntity target = lone.getTarget();
        return target != null && target.isAlive();
    }

    /**
     * Moves the player's lone living soldiers within the radius into squadForNewSoldier and makes
     * sure that squad has a state. A non-server level returns 0.
     */
    public int enlistNearbyLoneSoldiers(ServerPlayer player, double radius) {
        if (!(player.level() instanceof ServerLevel sl)) return 0;
        int targetSquad = squadForNewSoldier();
        if (targetSquad <= 0) targetSquad = 1;
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(radius);
        java.util.List<AbstractArmySoldier> lone = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == 0);
        for (AbstractArmySoldier s : lone) {
            assignSquad(s, targetSquad);
        }
        if (!lone.isEmpty()) {
            squadState(targetSquad);
        }
        return lone.size();
    }

    /**
     * Returns -1 with "all" selected; otherwise the number of members turned lone within the
     * search box. A hidden squad's id is freed and the selection moves back to a visible squad. A
     * visible squad only loses its state, which comes back empty on next access.
     */
    public int dissolveCurrentSquad(ServerPlayer player, ServerLevel sl) {
        if (selectedSquad == 0) return -1;
        int squadId = selectedSquad;
        net.minecraft.world.phys.AABB box = searchBoxAll(player);
        java.util.List<AbstractArmySoldier> units = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == squadId);
        for (AbstractArmySoldier s : units) {
            s.setSquadId(0);
            s.clearLoneState();
        }
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        if (squadId > maxVisible) {
            freeHiddenSquadId(squadId);
            setSelectedSquad(Math.max(1, Math.min(maxVisible, lastConcreteSquad)));
        } else {
            squads.remove(squadId);
        }
        return units.size();
    }

    public java.util.Set<Integer> getFreeHiddenSquadIds() {
        return freeHiddenSquadIds;
    }

    /**
     * Only the player's own living soldiers are accepted. Non-additive calls replace the
     * selection, and empty input clears it unless additive. The result counts accepted soldiers,
     * not the size of the selection.
     */
    public int applyRtsBoxSelection(ServerPlayer player, java.util.List<UUID> soldierUuids,
                                    boolean additive) {
        if (soldierUuids == null || soldierUuids.isEmpty()) {
            if (!additive) rtsSelectedSoldiers.clear();
            return 0;
        }
        if (!(player.level() instanceof ServerLevel sl)) return 0;
        java.util.List<AbstractArmySoldier> units = new java.util.ArrayList<>();
        for (UUID uuid : soldierUuids) {
            Entity e = sl.getEntities().get(uuid);
            if (e instanceof AbstractArmySoldier s
                    && s.isAlive()
                    && player.getUUID().equals(s.getCommanderUuid().orElse(null))) {
                units.add(s);
            }
        }
        if (units.isEmpty()) {
            if (!additive) rtsSelectedSoldiers.clear();
            return 0;
        }
        if (!additive) rtsSelectedSoldiers.clear();
        for (AbstractArmySoldier s : units) {
            rtsSelectedSoldiers.add(s.getUUID());
        }
        return units.size();
    }

    /**
     * A clicked soldier's own squad overrides squadId. A lone soldier selects just itself, and any
     * other id selects every living member within the search box. A soldier that is not the
     * player's returns 0 and leaves the selection unchanged.
     */
    public int applyRtsSquadClick(ServerPlayer player, int squadId, boolean additive, @Nullable UUID soldierUuid) {
        if (!(player.level() instanceof ServerLevel sl)) return 0;
        if (soldierUuid != null) {
            Entity e = sl.getEntities().get(soldierUuid);
            if (!(e instanceof AbstractArmySoldier s) || !s.isAlive()
                    || !player.getUUID().equals(s.getCommanderUuid().orElse(null))) return 0;
            if (s.getSquadId() <= 0) {
                if (!additive) rtsSelectedSoldiers.clear();
                rtsSelectedSoldiers.add(s.getUUID());
                return 1;
            }
            squadId = s.getSquadId();
        }
        if (squadId <= 0) return 0;
        final int filterSquad = squadId;
        net.minecraft.world.phys.AABB box = searchBoxAll(player);
        java.util.List<AbstractArmySoldier> units = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == filterSquad);
        if (units.isEmpty()) return 0;
        if (!additive) rtsSelectedSoldiers.clear();
        for (AbstractArmySoldier s : units) {
            rtsSelectedSoldiers.add(s.getUUID());
        }
        return units.size();
    }

    /**
     * Always replaces the selection with every matching soldier in the search box, the clicked one
     * included; mode is passed to isSimilarSoldier.
     */
    public int applyRtsSelectSimilar(ServerPlayer player, UUID clickedUuid, int mode) {
        if (!(player.level() instanceof ServerLevel sl)) return 0;
        Entity e = sl.getEntities().get(clickedUuid);
        if (!(e instanceof AbstractArmySoldier clicked) || !clicked.isAlive()) return 0;
        if (!player.getUUID().equals(clicked.getCommanderUuid().orElse(null))) return 0;
        AABB box = searchBoxAll(player);
        java.util.List<AbstractArmySoldier> units = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && isSimilarSoldier(clicked, candidate, mode));
        rtsSelectedSoldiers.clear();
        for (AbstractArmySoldier s : units) {
            rtsSelectedSoldiers.add(s.getUUID());
        }
        return units.size();
    }

    /**
     * Mode 1 matches by role, and gunners also need the same entity type; every other mode matches
     * by entity type only.
     */
    private static boolean isSimilarSoldier(AbstractArmySoldier clicked, AbstractArmySoldier other, int mode) {
        if (mode == 1) {
            if (other.getRole() != clicked.getRole()) return false;
            if (clicked.getRole().isGunner() && other.getType() != clicked.getType()) return false;
            return true;
        }
        return other.getType() == clicked.getType();
    }

    /**
     * A cube 1024 blocks wide around the entity. Every squad-membership query below sees only
     * soldiers loaded inside it, so members farther out are not counted or moved.
     */
    private static net.minecraft.world.phys.AABB searchBoxAll(Entity player) {
        double r = 512.0;
        return new net.minecraft.world.phys.AABB(
                player.getX() - r, player.getY() - r, player.getZ() - r,
                player.getX() + r, player.getY() + r, player.getZ() + r);
    }

    public int countLivingSoldiersInSquad(ServerPlayer player, ServerLevel sl, int squadId) {
        net.minecraft.world.phys.AABB box = searchBoxAll(player);
        return sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                s -> s.isAlive()
                        && player.getUUID().equals(s.getCommanderUuid().orElse(null))
                        && s.getSquadId() == squadId).size();
    }

    /**
     * Keeps loaded living soldiers whatever their commander is, and removes the rest from the
     * stored selection in place.
     */
    public java.util.Set<UUID> collectRtsSelectedSoldierUuids(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return java.util.Set.of();
        if (rtsSelectedSoldiers.isEmpty()) return java.util.Set.of();
        java.util.Set<UUID> out = new java.util.LinkedHashSet<>();
        for (UUID uuid : rtsSelectedSoldiers) {
            Entity e = sl.getEntities().get(uuid);
            if (e instanceof AbstractArmySoldier s && s.isAlive()) {
                out.add(uuid);
            }
        }
        rtsSelectedSoldiers.retainAll(out);
        return out;
    }

    /**
     * Friendly if the target's army is the player's own army (the player's UUID), or if both
     * factions resolve and are equal or allied. If either faction is unknown the answer is false.
     */
    private static boolean isFriendlyTarget(ServerPlayer player, LivingEntity target, ServerLevel sl) {
        UUID myArmy = player.getUUID();
        UUID targetArmy = AbstractArmySoldier.resolveArmyUuid(target, sl);
        if (targetArmy != null && targetArmy.equals(myArmy)) return true;
        ResourceLocation myFac = com.sytedor.monster_conquest.army.FactionIds.player(player.getUUID());
        ResourceLocation theirFac = resolveTargetFaction(target, sl);
        if (myFac != null && theirFac != null) {
            return myFac.equals(theirFac)
                    || com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(myFac, theirFac);
        }
        return false;
    }

    /**
     * A war horse is judged by its controller's faction; other entity types give null.
     */
    @Nullable
    private static ResourceLocation resolveTargetFaction(LivingEntity target, ServerLevel sl) {
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) return c.getFactionId();
        if (target instanceof AbstractArmySoldier s) return s.getFactionId();
        if (target instanceof Player p) return com.sytedor.monster_conquest.army.FactionIds.player(p.getUUID());
        if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
            LivingEntity controller = horseController(horse, sl);
            return controller == null ? null : resolveTargetFaction(controller, sl);
        }
        return null;
    }

    /**
     * A living first rider is preferred, then a living loaded owner; otherwise null.
     */
    @Nullable
    private static LivingEntity horseController(com.sytedor.monster_conquest.entity.WarHorseEntity horse, ServerLevel sl) {
        Entity rider = horse.getFirstPassenger();
        if (rider instanceof LivingEntity le && le.isAlive()) return le;
        UUID owner = horse.getOwnerUuid();
        if (owner == null) return null;
        Entity e = sl.getEntities().get(owner);
        return e instanceof LivingEntity ownerLiving && ownerLiving.isAlive() ? ownerLiving : null;
    }

    /**
     * Resolves the selection into the player's own living soldiers, then picks one case: peaceful
     * refusal, follow a friendly target, single-soldier attack or move, or a group regrouped into
     * one squad and sent to attack or move. Returns the number of soldiers ordered and optional
     * chat feedback.
     */
    public RtsCommandResult applyRtsCommand(ServerPlayer player, @Nullable LivingEntity target, Vec3 dest) {
        if (rtsSelectedSoldiers.isEmpty()) return new RtsCommandResult(0, null);
        if (!(player.level() instanceof ServerLevel sl)) return new RtsCommandResult(0, null);
        long nowGT = sl.getGameTime();

        List<AbstractArmySoldier> units = new ArrayList<>();
        for (UUID uuid : rtsSelectedSoldiers) {
            Entity e = sl.getEntities().get(uuid);
            if (e instanceof AbstractArmySoldier s && s.isAlive() && player.getUUID().equals(s.getCommanderUuid().orElse(null))) {
                units.add(s);
            }
        }
        if (units.isEmpty()) return new RtsCommandResult(0, null);

        // The peaceful check blocks hostile targets only; friendly targets still go on to the
        // follow branch.
        if (target != null && !isFriendlyTarget(player, target, sl) && com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(player)) {
            return new RtsCommandResult(0,
                    net.minecraft.network.chat.Component.translatable("msg.monster_conquest.peaceful_no_attack"));
        }

        if (target != null && isFriendlyTarget(player, target, sl)) {
            net.minecraft.world.entity.LivingEntity followUnit = target;
            if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
                net.minecraft.world.entity.LivingEntity controller = horseController(horse, sl);
                if (controller != null) followUnit = controller;
            }
            // Following the player themself is stored as a null follow UUID.
            java.util.UUID followUuid = followUnit.getUUID().equals(player.getUUID()) ? null : followUnit.getUUID();
            if (units.size() == 1) {
                AbstractArmySoldier lone = units.get(0);
                detachToLone(player, sl, lone);
                lone.markPlayerCommanded();
                stateForCommand(lone, PlayerCommandState.this).applyFollowOrder(MovementMode.FOLLOW, followUuid);
                issueOrder(nowGT);
            } else {
                int sid = resolveCommandSquadId(player, sl, units);
                orderFollow(sid, followUuid, nowGT);
            }
            rtsMoveMarker = null;
            rtsMoveMarkerGT = 0L;
            return new RtsCommandResult(units.size(), null);
        }

        if (units.size() == 1) {
            AbstractArmySoldier lone = units.get(0);
            if (target != null && target.isAlive()) {
                orderLoneAttack(player, sl, lone, target, nowGT);
                rtsMoveMarker = null;
                rtsMoveMarkerGT = 0L;
                return new RtsCommandResult(1, attackOrderFeedback(1, target));
            }
            orderLoneMove(player, sl, lone, dest, nowGT);
            rtsMoveMarker = dest;
            rtsMoveMarkerGT = nowGT;
            return new RtsCommandResult(1, null);
        }

        // The old anchor is read before resolveCommandSquadId, which may put the units into a
        // fresh hidden squad that has no anchor yet; this keeps the facing based on where the
        // group stood.
        Vec3 previousFormationAnchor = resolveSelectedFormationAnchor(units);
        int targetSquadId = resolveCommandSquadId(player, sl, units);
        if (target != null && target.isAlive()) {
            java.util.UUID targetArmy = AbstractArmySoldier.resolveArmyUuid(target, sl);
            if (targetArmy != null && !targetArmy.equals(player.getUUID())) {
                com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(player.getUUID(), targetArmy);
            }
            com.sytedor.monster_conquest.army.threat.ThreatDispatcher.markPlayerSharedHatred(this, target, sl);
            int count = 0;
            for (AbstractArmySoldier s : units) {
                // Soldiers whose attack is stopped are skipped and not counted, so no attack order
                // or strike starts when every one is stopped.
                if (s.isAttackStopped()) continue;
                s.cancelManualMoveOrder();
                s.allowPatrolLeashBypass(200);
                s.setTarget(target);
                count++;
            }
            if (count > 0) {
                java.util.Set<Integer> affected = new java.util.HashSet<>();
                affected.add(targetSquadId);
                // orderAttack runs issueOrder, which ends any strike, so the precise strike must
                // start after it. 36000 ticks is 30 minutes at 20 ticks per second.
                orderAttack(affected, nowGT);
                startPreciseStrike(target.getUUID(), expandArmyTargets(sl, target), affected, nowGT, 36000L);
            }
            rtsMoveMarker = null;
            rtsMoveMarkerGT = 0L;
            return new RtsCommandResult(count, count > 0 ? attackOrderFeedback(count, target) : null);
        } else {
            Vec3 origin = previousFormationAnchor != null ? previousFormationAnchor : player.position();
            // Facing goes from the old group anchor, or the player, toward the destination.
            float yaw = moveFacingYaw(origin, dest, player.getYRot());
            for (AbstractArmySoldier soldier : units) {
                soldier.cancelManualMoveOrder();
                soldier.setTarget(null);
                soldier.setLastHurtByMob(null);
                soldier.clearPersonalHatred();
                soldier.clearCommandedAttackTarget();
                soldier.clearRoute();
                soldier.clearMarchRoute();
                soldier.clearReachProbeMemo();
            }
            orderMove(targetSquadId, dest, yaw, nowGT);
            rtsMoveMarker = dest;
            rtsMoveMarkerGT = nowGT;
            return new RtsCommandResult(units.size(), null);
        }
    }

    private static Component attackOrderFeedback(int count, LivingEntity target) {
        return Component.translatable("msg.monster_conquest.control_tool.attack_ordered",
                count, target.getName().getString());
    }

    /**
     * Groups units by current squad and checks whether each group is its entire squad as counted
     * in the search box. One entire non-lone squad keeps its id: selecting all 4 of squad 2 gives
     * 2. Several entire squads merge into the first hidden id among them, or into a new one. Any
     * partial selection, or lone units, moves into a new hidden squad, for example 6 when 3 of
     * squad 2's 4 are picked. Old hidden squads left empty are freed.
     */
    private int resolveCommandSquadId(ServerPlayer player, ServerLevel sl, List<AbstractArmySoldier> units) {
        Map<Integer, List<AbstractArmySoldier>> bySquad = new LinkedHashMap<>();
        for (AbstractArmySoldier s : units) {
            bySquad.computeIfAbsent(s.getSquadId(), k -> new ArrayList<>()).add(s);
        }
        boolean allFull = true;
        for (Map.Entry<Integer, List<AbstractArmySoldier>> e : bySquad.entrySet()) {
            int total = countLivingSoldiersInSquad(player, sl, e.getKey());
            if (total != e.getValue().size()) { allFull = false; break; }
        }

        if (allFull && bySquad.size() == 1) {
            int id = bySquad.keySet().iterator().next();
            if (id != 0) return id;
        }

        if (allFull && bySquad.size() >= 2) {
            Integer reuse = null;
            int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
            for (int id : bySquad.keySet()) {
                if (id > maxVisible) { reuse = id; break; }
            }
            // Reusing a hidden id keeps that squad's state, so its anchor and orders carry over to
            // the merged group.
            int target = reuse != null ? reuse : allocateHiddenSquadId(player, sl);
            for (AbstractArmySoldier s : units) {
                assignSquad(s, target);
            }
            for (int oldId : bySquad.keySet()) {
                if (oldId == target) continue;
                if (countLivingSoldiersInSquad(player, sl, oldId) == 0) {
                    freeHiddenSquadId(oldId);
                }
            }
            return target;
        }

        int target = allocateHiddenSquadId(player, sl);
        for (AbstractArmySoldier s : units) {
            assignSquad(s, target);
        }
        for (int oldId : bySquad.keySet()) {
            if (oldId == target) continue;
            if (countLivingSoldiersInSquad(player, sl, oldId) == 0) {
                freeHiddenSquadId(oldId);
            }
        }
        return target;
    }

    /**
     * Clears the lone state so the soldier follows the squad's orders again.
     */
    private static void assignSquad(AbstractArmySoldier s, int squadId) {
        s.setSquadId(squadId);
        s.clearLoneState();
        s.markPlayerCommanded();
    }

    /**
     * Does nothing for a soldier already lone. A visible squad is kept even when it becomes empty,
     * while a hidden squad is freed once no other living member remains in the search box.
     */
    public void detachToLone(Player player, ServerLevel sl, AbstractArmySoldier soldier) {
        int old = soldier.getSquadId();
        if (old == 0) return;
        soldier.setSquadId(0);
        soldier.clearLoneState();
        soldier.markPlayerCommanded();

        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        if (old <= maxVisible) return;

        boolean hasOther = !sl.getEntitiesOfClass(AbstractArmySoldier.class, searchBoxAll(player),
                s -> s.isAlive() && s != soldier
                        && player.getUUID().equals(s.getCommanderUuid().orElse(null))
                        && s.getSquadId() == old).isEmpty();
        if (!hasOther) {
            freeHiddenSquadId(old);
        }
    }


    // Moves the target's squad into the selected visible squad, swapping members and states if it is occupied.
    public int pullSquadIntoSelected(ServerPlayer player, Entity target, ServerLevel sl) {
        // With "all" selected the target is squad 1. Returns -1 for an invalid target or source, 0
        // when already there, otherwise the number of members moved.
        int targetSquad = selectedSquad == 0 ? 1 : selectedSquad;
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        if (targetSquad < 1 || targetSquad > maxVisible) return -1;
        int sourceSquad = resolveSquadIdFromEntity(target);
        if (sourceSquad <= 0) return -1;
        if (sourceSquad == targetSquad) return 0;

        AABB box = searchBoxAll(player);
        List<AbstractArmySoldier> srcUnits = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == sourceSquad);
        if (srcUnits.isEmpty()) return -1;
        List<AbstractArmySoldier> tgtUnits = sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && player.getUUID().equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == targetSquad);

        // When the target is empty, the source state moves over and replaces the target's old
        // state, and a hidden source id is freed.
        if (tgtUnits.isEmpty()) {
            for (AbstractArmySoldier s : srcUnits) {
                s.setSquadId(targetSquad);
            }
            SquadState srcState = squads.remove(sourceSquad);
            squads.put(targetSquad, srcState != null ? srcState : new SquadState());
            if (sourceSquad > maxVisible) {
                freeHiddenSquadId(sourceSquad);
            }
            return srcUnits.size();
        }

        // When the target is occupied, members and states are swapped. A hidden source id stays in
        // use because the former target members now carry it.
        for (AbstractArmySoldier s : srcUnits) {
            s.setSquadId(targetSquad);
        }
        for (AbstractArmySoldier s : tgtUnits) {
            s.setSquadId(sourceSquad);
        }
        SquadState srcState = squads.get(sourceSquad);
        SquadState tgtState = squads.get(targetSquad);
        squads.put(sourceSquad, tgtState != null ? tgtState : new SquadState());
        squads.put(targetSquad, srcState != null ? srcState : new SquadState());
        return srcUnits.size();
    }

    /**
     * A war horse resolves through its soldier rider; anything else gives 0, which the caller
     * rejects.
     */
    private static int resolveSquadIdFromEntity(Entity e) {
        if (e instanceof AbstractArmySoldier s) return s.getSquadId();
        if (e instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof AbstractArmySoldier riderSoldier) return riderSoldier.getSquadId();
        }
        return 0;
    }

    /**
     * Applies a ride-mode or formation action to each distinct squad of the selection and to each
     * lone soldier's own state. Commander ownership is not rechecked here, and no issueOrder is
     * made. Returns distinct squads plus lone soldiers.
     */
    public int applyRtsOrder(ServerPlayer player, int action) {
        if (rtsSelectedSoldiers.isEmpty()) return 0;
        if (!(player.level() instanceof ServerLevel sl)) return 0;

        Set<Integer> squadIds = new HashSet<>();
        List<AbstractArmySoldier> loneUnits = new ArrayList<>();
        for (UUID uuid : rtsSelectedSoldiers) {
            Entity e = sl.getEntities().get(uuid);
            if (e instanceof AbstractArmySoldier s && s.isAlive()) {
                if (s.getSquadId() == 0) {
                    loneUnits.add(s);
                } else {
                    squadIds.add(s.getSquadId());
                }
            }
        }
        if (squadIds.isEmpty() && loneUnits.isEmpty()) return 0;

        for (int sid : squadIds) {
            applyRtsOrderTo(squadState(sid), action);
        }
        for (AbstractArmySoldier s : loneUnits) {
            applyRtsOrderTo(s.loneState(), action);
        }
        return squadIds.size() + loneUnits.size();
    }

    // Actions 0-2 set the ride mode, 10-14 the formation.
    private static void applyRtsOrderTo(SquadState ss, int action) {
        switch (action) {
            case 0 -> ss.setRideMode(RideMode.FORCED_CAVALRY);
            case 1 -> ss.setRideMode(RideMode.FORCED_INFANTRY);
            case 2 -> ss.setRideMode(RideMode.AUTO);
            case 10 -> applyFormation(ss, FormationMode.LINE);
            case 11 -> applyFormation(ss, FormationMode.SHIELD_WALL);
            case 12 -> applyFormation(ss, FormationMode.WEDGE);
            case 13 -> applyFormation(ss, FormationMode.SKIRMISH);
            case 14 -> applyFormation(ss, FormationMode.FREE);
            // Any other action value is ignored; DEFAULT formation cannot be chosen here.
            default -> { }
        }
    }


    public void cleanupEmptyHiddenSquads(ServerPlayer player) {
        int maxVisible = Math.max(1, PlayerConfig.maxPlayerSquads);
        // Skips the scan when the map is no larger than the visible count and the pool is empty.
        if (squads.size() <= maxVisible && freeHiddenSquadIds.isEmpty()) return;

        ServerLevel sl = null;
        if (player.level() instanceof ServerLevel lvl) sl = lvl;
        if (sl == null) return;

        Set<Integer> hidden = new HashSet<>();
        for (int id : squads.keySet()) {
            if (id > maxVisible) hidden.add(id);
        }
        hidden.addAll(freeHiddenSquadIds);
        // Iterates over a copy, so freeHiddenSquadId may change squads and the pool safely. Ids
        // already in the pool that are still empty are freed again, which changes nothing.
        for (int id : hidden) {
            if (countLivingSoldiersInSquad(player, sl, id) == 0) {
                freeHiddenSquadId(id);
            }
        }
    }


    @Nullable
    public Vec3 getRtsMoveMarker() {
        return rtsMoveMarker;
    }

    public void clearRtsMoveMarker() {
        rtsMoveMarker = null;
        rtsMoveMarkerGT = 0;
    }

    /**
     * Returns true only on the tick the marker expires. A marker placed at 1000 survives at 1300
     * (300 is not over 300) and is cleared at 1301.
     */
    public boolean tickRtsMarker(long nowGT) {
        if (rtsMoveMarker == null) return false;
        if (nowGT - rtsMoveMarkerGT > RTS_MARKER_LIFETIME) {
            rtsMoveMarker = null;
            rtsMoveMarkerGT = 0;
            return true;
        }
        return false;
    }

    /**
     * Only a stationed squad with no anchor is changed, and it gets a state created if missing.
     * The centroid counts `around` as one extra point: around (0,64,0) with one member at (6,64,3)
     * gives (3,64,1.5). The anchor yaw is set to 0.
     */
    public void settleSquadCentroidIfIdle(ServerLevel sl, UUID owner, int squadId, Vec3 around) {
        SquadState ss = squadState(squadId);
        if (ss.getMovement() != MovementMode.STATION) return;
        if (ss.getFormationAnchor() != null) return;
        double range = GeneralConfig.armyFollowRange * 4.0;
        AABB box = new AABB(around.x - range, around.y - range, around.z - range,
                around.x + range, around.y + range, around.z + range);
        double sx = around.x, sy = around.y, sz = around.z;
        int count = 1;
        for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box,
                candidate -> candidate.isAlive()
                        && owner.equals(candidate.getCommanderUuid().orElse(null))
                        && candidate.getSquadId() == squadId)) {
            sx += s.getX();
            sy += s.getY();
            sz += s.getZ();
            count++;
        }
        Vec3 centroid = new Vec3(sx / count, sy / count, sz / count);
        ss.setFormationAnchor(centroid, 0f, sl.getGameTime());
    }

    /**
     * Count of soldiers that received the order plus optional feedback; a count of 0 means nothing
     * was ordered.
     */
    public record RtsCommandResult(int count, @Nullable Component feedback) {
    }
}
