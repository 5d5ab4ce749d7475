package com.sytedor.monster_conquest.player;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家编队的队形槽位（{@link com.sytedor.monster_conquest.ai.soldier.FormationGoal} 用）。
 *
 * <p>排法沿用 NPC 指挥官（{@code AbstractArmyCommander} 的 LINE / WEDGE / SHIELD_WALL / SKIRMISH，
 * 地形过窄时排成一列），以锚点与朝向为原点；DEFAULT 按 LINE 排。驻守时队形以锚点为中心，
 * 跟随时整个队形退到领队身后。槽位存进分队状态的队形缓存：锚点小幅移动时平移，
 * 朝向、队形、地形版本变化或超过 200 tick 时重排。
 */
public final class PlayerFormationCalculator {

    /**
     * Widest row that terrainColumnLimit tries; it steps down from here to 2 until the ground
     * probe fits.
     */
    private static final int MAX_FORMATION_COLS = 24;
    /**
     * Column spacing used only by the terrain probe. For example, 24 columns put the outer probes
     * at ±11.5 × 1.5 = ±17.25 blocks from the anchor.
     */
    private static final double FORMATION_CELL = 1.5;
    /** 跟随时队形最前排与领队之间留出的距离（格）。 */
    private static final double FOLLOW_GAP = 3.0;
    /** 槽位被占：另一名已就位的士兵离槽位水平距离在此之内。 */
    private static final double OCCUPIED_RADIUS = 0.8;

    private PlayerFormationCalculator() {}

    /** 本士兵在分队队形中的槽位；未能排入时 null。 */
    @Nullable
    public static Vec3 getSlot(Player player, AbstractArmySoldier soldier, PlayerCommandState.SquadState ss,
                               PlayerCommandState.FormationMode mode, Vec3 anchor, float yaw,
                               boolean stationLike) {
        Level level = soldier.level();
        int now = player.tickCount;
        long worldVersion = RoutePlanner.worldVersion(level);
        // The slot cache belongs to the squad, so whichever member asks first after a change
        // rebuilds the slots for every member.
        boolean rebuild = ss.shouldRebuildFormation(now, mode, anchor, yaw, soldier.getUUID(), worldVersion);
        // Moves below 0.01 block (a squared distance of 1e-4) count as no move at all. A false
        // result from shiftFormationTo means a shifted slot has no place to stand, so the
        // formation is rebuilt.
        if (!rebuild && ss.cachedAnchor != null && ss.cachedAnchor.distanceToSqr(anchor) > 1.0e-4) {
            // 锚点小幅移动：整体平移，有槽位落到不能站的地方就重排
            rebuild = !ss.shiftFormationTo(now, mode, anchor, yaw, worldVersion,
                    p -> AiNavUtil.isOpenStandingSpot(level, p.x, p.y, p.z));
        }
        if (rebuild) {
            rebuild(player, soldier, ss, mode, anchor, yaw, stationLike);
            // Commit the cache only after rebuild has refilled the slots, so the cache key matches
            // the slots stored.
            ss.commitFormationCache(now, mode, anchor, yaw);
            ss.cachedWorldVersion = worldVersion;
        }
        // This is null for a soldier that no layout gives an offset, because only the listed
        // soldier types are placed.
        return ss.getFormationSlots().get(soldier.getUUID());
    }

    /**
     * 槽位已被另一名就位的士兵占着时，在槽位周围（先 1 格再 2 格）找一个空着且能站的位置，
     * 同一圈里取离锚点最近的；找不到就仍返回原槽位。
     */
    public static Vec3 resolveOccupiedSlot(Player player, AbstractArmySoldier soldier,
                                           PlayerCommandState.SquadState ss, Vec3 slot, Vec3 anchor) {
        Level level = soldier.level();
        if (!isOccupied(level, soldier, slot)) return slot;
        // Checks a ring of radius 1 and then radius 2, with 8 candidates 45° apart. Each
        // candidate's y is moved to the ground near the slot's height.
        for (int ring = 1; ring <= 2; ring++) {
            Vec3 best = null;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                double x = slot.x + Math.cos(angle) * ring;
                double z = slot.z + Math.sin(angle) * ring;
                double y = findGroundY(level, x, slot.y, z);
                if (!AiNavUtil.isOpenStandingSpot(level, x, y, z)) continue;
                Vec3 candidate = new Vec3(x, y, z);
                if (isOccupied(level, soldier, candidate)) continue;
                // Distances are squared. On a tie the lower angle index is kept.
                double d = candidate.distanceToSqr(anchor);
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                }
            }
            if (best != null) return best;
        }
        return slot;
    }

    private static boolean isOccupied(Level level, AbstractArmySoldier self, Vec3 pos) {
        // The box is ±0.8 horizontally and ±1.5 vertically. Only soldiers already standing at
        // their slot count, so soldiers still walking never block a slot.
        AABB box = new AABB(pos, pos).inflate(OCCUPIED_RADIUS, 1.5, OCCUPIED_RADIUS);
        return !level.getEntitiesOfClass(AbstractArmySoldier.class, box,
                s -> s != self && s.isAlive() && s.isAtFormationSlot()).isEmpty();
    }

    // ══════════════════ 重排 ══════════════════

    /** 收集分队成员（同一玩家、同一分队状态、非飞行兵），按 UUID 排序后排队形，写入缓存。 */
    private static void rebuild(Player player, AbstractArmySoldier soldier, PlayerCommandState.SquadState ss,
                                PlayerCommandState.FormationMode mode, Vec3 anchor, float yaw,
                                boolean stationLike) {
        Level level = soldier.level();
        // With no command state, the formation holds only this soldier.
        PlayerCommandState state = PlayerArmyManager.getIfPresent(player.getUUID());
        List<AbstractArmySoldier> all = new ArrayList<>();
        all.add(soldier);
        if (state != null) {
            // The search is centred on the anchor, not on this soldier. Members farther than
            // armyFollowRange from the anchor get no slot until a later rebuild.
            for (AbstractArmySoldier s : level.getEntitiesOfClass(AbstractArmySoldier.class,
                    new AABB(anchor, anchor).inflate(GeneralConfig.armyFollowRange),
                    s -> s != soldier && s.isAlive() && !s.isFlyingUnit()
                            && player.getUUID().equals(s.getCommanderUuid().orElse(null))
                            && PlayerCommandState.stateForCommand(s, state) == ss)) {
                all.add(s);
            }
        }
        // Sort by UUID text so every rebuild of the same member set assigns the same slots,
        // whichever member triggered it.
        all.sort(Comparator.comparing(e -> e.getUUID().toString()));

        Layout layout = new Layout(level, anchor, yaw);
        int limit = layout.terrainColumnLimit();
        // Terrain that fits 2 columns or fewer gets a single column in every mode.
        if (limit <= 2) {
            layout.column(all);
        } else {
            switch (mode) {
                // These three layouts put the front toward -z and are then turned to face +z. LINE
                // already uses +z as its front.
                case WEDGE -> { layout.wedge(all, limit); layout.turnAround(); }
                case SHIELD_WALL -> { layout.shieldWall(all, limit); layout.turnAround(); }
                case SKIRMISH -> { layout.skirmish(all, limit); layout.turnAround(); }
                default -> layout.line(all, limit);
            }
        }

        // 跟随：把整个队形退到领队身后
        double shiftZ = 0.0;
        if (!stationLike) {
            double front = Double.NEGATIVE_INFINITY;
            // The largest z offset is the front row. For example, a front row at z = 2 gives
            // shiftZ = -5, so the front row ends 3 blocks behind the leader.
            for (double[] off : layout.offsets.values()) front = Math.max(front, off[1]);
            if (front > Double.NEGATIVE_INFINITY) shiftZ = -(front + FOLLOW_GAP);
        }
        Map<UUID, Vec3> slots = ss.getFormationSlots();
        // Clear first so members who have left the squad lose their slot.
        slots.clear();
        for (Map.Entry<UUID, double[]> e : layout.offsets.entrySet()) {
            slots.put(e.getKey(), layout.place(e.getValue()[0], e.getValue()[1] + shiftZ));
        }
    }

    private static double findGroundY(Level level, double x, double baseY, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(baseY);
        int bz = (int) Math.floor(z);
        // Scans from 2 blocks above the base block down to 5 below it, and the first air block
        // over a solid block wins. For example, baseY 64.7 checks y 66 down to 59. If nothing
        // matches, baseY comes back unchanged and not floored.
        for (int y = by + 2; y >= by - 5; y--) {
            BlockPos p = new BlockPos(bx, y, bz);
            BlockState here = level.getBlockState(p);
            BlockState under = level.getBlockState(p.below());
            if (here.isAir() && under.isSolid()) return y;
        }
        return baseY;
    }

    /** 队形排法：先算各士兵相对锚点的偏移（x 横向，z 朝前），再转成世界坐标。 */
    private static final class Layout {
        private final Level level;
        private final Vec3 anchor;
        private final double cos;
        private final double sin;
        private final Map<UUID, double[]> offsets = new LinkedHashMap<>();

        private Layout(Level level, Vec3 anchor, float yaw) {
            this.level = level;
            this.anchor = anchor;
            // Yaw is in degrees. With Minecraft's convention (0 faces +z, 90 faces -x), place maps
            // an offset's +z to the facing direction.
            double rad = yaw * (Math.PI / 180.0);
            this.cos = Math.cos(rad);
            this.sin = Math.sin(rad);
        }

        private void slot(AbstractArmySoldier s, double offX, double offZ) {
            offsets.put(s.getUUID(), new double[]{offX, offZ});
        }

        /** 把以 -z 为前方排出的偏移转 180°，改成 z 朝前。 */
        private void turnAround() {
            for (double[] off : offsets.values()) {
                off[0] = -off[0];
                off[1] = -off[1];
            }
        }

        /** 偏移 → 落地的世界坐标；不能站时沿连线向锚点收，收不到就用锚点。 */
        private Vec3 place(double offX, double offZ) {
            // Rotation by yaw. At yaw 0 an offset (1, 2) lands at anchor + (1, 2). At yaw 90 it
            // lands at anchor + (-2, 1).
            double wx = anchor.x + offX * cos - offZ * sin;
            double wz = anchor.z + offX * sin + offZ * cos;
            double wy = findGroundY(level, wx, anchor.y, wz);
            if (AiNavUtil.isOpenStandingSpot(level, wx, wy, wz)) return new Vec3(wx, wy, wz);
            // Eight steps from t = 1/8 to t = 1. The last step is the anchor's own column.
            for (int step = 1; step <= 8; step++) {
                double t = step / 8.0;
                double tx = wx + (anchor.x - wx) * t;
                double tz = wz + (anchor.z - wz) * t;
                double ty = findGroundY(level, tx, anchor.y, tz);
                if (AiNavUtil.isOpenStandingSpot(level, tx, ty, tz)) return new Vec3(tx, ty, tz);
            }
            // Reached only when no point on the line can be stood on. The anchor is returned even
            // if it cannot be stood on either.
            return new Vec3(anchor.x, findGroundY(level, anchor.x, anchor.y, anchor.z), anchor.z);
        }

        private int terrainColumnLimit() {
            for (int cols = MAX_FORMATION_COLS; cols >= 2; cols--) {
                if (terrainColumnsFit(cols)) return cols;
            }
            // Even 2 columns do not fit. The caller lays out a single column.
            return 1;
        }

        private boolean terrainColumnsFit(int cols) {
            double half = (cols - 1) / 2.0;
            for (double offX : new double[]{-half * FORMATION_CELL, half * FORMATION_CELL}) {
                // Tests 6 points: each outer column at 2 behind, 2 ahead and 6 ahead of the
                // anchor. For 4 columns the outer columns are at x = ±2.25.
                for (double offZ : new double[]{-2.0, 2.0, 6.0}) {
                    double wx = anchor.x + offX * cos - offZ * sin;
                    double wz = anchor.z + offX * sin + offZ * cos;
                    double wy = findGroundY(level, wx, anchor.y, wz);
                    if (!AiNavUtil.isOpenStandingSpot(level, wx, wy, wz)) return false;
                }
            }
            return true;
        }

        private void column(List<AbstractArmySoldier> all) {
            // The first soldier stands 2 blocks behind the anchor and the rest follow every 2
            // blocks further back, in type order.
            double z = -2.0;
            SoldierType[] order = {SoldierType.MELEE_INFANTRY, SoldierType.MELEE_CAVALRY, SoldierType.DUAL_CAVALRY,
                    SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY, SoldierType.THROWER_INFANTRY,
                    SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY, SoldierType.ARCHER_CAVALRY,
                    SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY, SoldierType.MAGE_INFANTRY};
            for (SoldierType type : order) {
                for (AbstractArmySoldier s : filterByType(all, type)) {
                    slot(s, 0.0, z);
                    z -= 2.0;
                }
            }
        }

        private void line(List<AbstractArmySoldier> all, int terrainLimit) {
            int maxPerRow = Math.max(1, Math.min(24, terrainLimit));
            // Melee rows grow forward from z = 2. All other groups grow backward from z = -2, and
            // each group starts on the row after the previous one.
            double zFront = 2.0;
            for (SoldierType type : new SoldierType[]{SoldierType.MELEE_INFANTRY, SoldierType.MELEE_CAVALRY}) {
                List<AbstractArmySoldier> g = filterByType(all, type);
                if (g.isEmpty()) continue;
                boolean cav = type.isCavalry();
                // Cavalry gets wider spacing than infantry: 2.4 across and 3.2 between rows,
                // against 1.5 and 2.0.
                zFront = typedRow(g, zFront, cav ? 2.4 : 1.5, cav ? 3.2 : 2.0, maxPerRow, 1);
            }
            double zBack = -2.0;
            SoldierType[] backOrder = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                    SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                    SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                    SoldierType.MAGE_INFANTRY};
            for (SoldierType type : backOrder) {
                List<AbstractArmySoldier> g = filterByType(all, type);
                if (g.isEmpty()) continue;
                boolean cav = type.isCavalry();
                zBack = typedRow(g, zBack, cav ? 2.4 : 1.5, cav ? 3.2 : 2.0, maxPerRow, -1);
            }
        }

        /** 一行从中间分成左右两半，中间留 6 格空隙；返回下一行的 z。 */
        private double typedRow(List<AbstractArmySoldier> group, double startZ, double cell, double rowSpacing,
                                int maxPerRow, int direction) {
            double gap = 6.0;
            int idx = 0;
            int rowIdx = 0;
            double lastZ = startZ;
            while (idx < group.size()) {
                int n = Math.min(group.size() - idx, maxPerRow);
                double z = startZ + direction * rowIdx * rowSpacing;
                lastZ = z;
                // The left half takes the extra soldier when n is odd. For example, n = 5 with
                // cell 1.5 gives left x = -6, -4.5, -3 and right x = 3, 4.5.
                int leftCount = (n + 1) / 2;
                int rightCount = n - leftCount;
                for (int i = 0; i < leftCount; i++) {
                    slot(group.get(idx + i), -gap / 2.0 - (leftCount - 1 - i) * cell, z);
                }
                for (int i = 0; i < rightCount; i++) {
                    slot(group.get(idx + leftCount + i), gap / 2.0 + i * cell, z);
                }
                idx += n;
                rowIdx++;
            }
            // One row spacing past the last row used. For example, 30 infantry from z = 2 with 24
            // per row use rows at 2 and 4, and the method returns 6.
            return lastZ + direction * rowSpacing;
        }

        private void wedge(List<AbstractArmySoldier> all, int terrainLimit) {
            double cellW = 1.5;
            double row = 1.8;
            int backMax = Math.max(1, Math.min(24, terrainLimit));
            // Half the tip width is clamped to 1..8. For example, a limit of 24 gives (24-1)/2 =
            // 11, which is clamped to 8, so segments hold 16 riders.
            int wedgeHalf = Math.max(1, Math.min(8, Math.max(1, (terrainLimit - 1) / 2)));
            SoldierType[] order = {SoldierType.MELEE_CAVALRY, SoldierType.MELEE_INFANTRY, SoldierType.DUAL_CAVALRY,
                    SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY, SoldierType.THROWER_INFANTRY,
                    SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY, SoldierType.ARCHER_CAVALRY,
                    SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY, SoldierType.MAGE_INFANTRY};
            double z = 2.0;
            int prevWidth = 1;
            for (SoldierType type : order) {
                List<AbstractArmySoldier> g = filterByType(all, type);
                if (g.isEmpty()) continue;
                if (type == SoldierType.MELEE_CAVALRY) {
                    // 骑兵组成楔尖，地形窄时分段
                    int segSize = wedgeHalf * 2;
                    for (int i = 0; i < g.size(); i++) {
                        int seg = i / segSize;
                        int within = i % segSize;
                        // Riders alternate left and right, and each pair sits one step further out
                        // and back. This gives a V with its point at r = 1, which becomes the
                        // front after turnAround.
                        int r = within / 2 + 1;
                        int side = within % 2 == 0 ? -1 : 1;
                        // Each later segment starts (wedgeHalf + 2) rows behind. With wedgeHalf 8
                        // and rows of 1.8, that is 18 blocks per segment.
                        double segZ = z + seg * (wedgeHalf + 2) * row;
                        slot(g.get(i), side * r * 1.6, segZ + r * row);
                    }
                    int segs = (g.size() + segSize - 1) / segSize;
                    z += segs * (wedgeHalf + 2) * row + row;
                    prevWidth = Math.max(prevWidth, segSize);
                } else {
                    int naturalWidth = Math.max(1, (int) Math.ceil(Math.sqrt(g.size())));
                    // Each group is at least one column wider than the one before it, so the wedge
                    // widens toward the rear, up to the terrain limit.
                    int width = Math.min(backMax, Math.max(naturalWidth, prevWidth + 1));
                    prevWidth = width;
                    for (int i = 0; i < g.size(); i++) {
                        slot(g.get(i), (i % width - (width - 1) / 2.0) * cellW, z + (i / width) * row);
                    }
                    int rows = (g.size() + width - 1) / width;
                    // Leave one empty row before the next group.
                    z += (rows + 1) * row;
                }
            }
        }

        private void shieldWall(List<AbstractArmySoldier> all, int terrainLimit) {
            double cellW = 1.3;
            double row = 1.8;
            int sideCols = 4;
            // At most 12 shields per row. Below 12 columns the cavalry wings cannot go on the
            // flanks.
            int cols = Math.max(1, Math.min(12, terrainLimit));
            boolean foldWings = terrainLimit < 12;
            List<AbstractArmySoldier> meleeInf = filterByType(all, SoldierType.MELEE_INFANTRY);
            List<AbstractArmySoldier> meleeCav = filterByType(all, SoldierType.MELEE_CAVALRY);
            for (int i = 0; i < meleeInf.size(); i++) {
                int r = i / cols;
                double off = (i % cols - (cols - 1) / 2.0) * cellW;
                // 奇数排错开半格
                if (r % 2 == 1) off += 0.65;
                slot(meleeInf.get(i), off, 3.0 + r * row);
            }
            int mainRows = (meleeInf.size() + cols - 1) / cols;
            SoldierType[] backTypes = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                    SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                    SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                    SoldierType.MAGE_INFANTRY};
            double z = 3.0 + (mainRows + 1) * row;
            for (SoldierType type : backTypes) {
                List<AbstractArmySoldier> g = filterByType(all, type);
                if (g.isEmpty()) continue;
                // Groups are at least 4 wide but never wider than the terrain limit.
                int width = Math.max(1, Math.min(terrainLimit, Math.max(4, (int) Math.ceil(Math.sqrt(g.size())))));
                for (int i = 0; i < g.size(); i++) {
                    slot(g.get(i), (i % width - (width - 1) / 2.0) * cellW, z + (i / width) * row);
                }
                int rows = (g.size() + width - 1) / width;
                z += (rows + 1) * row;
            }
            if (foldWings) {
                // Narrow ground: cavalry forms a block up to 4 wide behind the last rear group.
                int width = Math.max(1, Math.min(terrainLimit, sideCols));
                for (int i = 0; i < meleeCav.size(); i++) {
                    slot(meleeCav.get(i), (i % width - (width - 1) / 2.0) * cellW, z + (i / width) * row);
                }
                return;
            }
            // The left wing takes the extra rider when the count is odd. Wings stand 9 to 13.5
            // blocks out, 4 per row, starting at z = 2.
            int half = (meleeCav.size() + 1) / 2;
            for (int i = 0; i < meleeCav.size(); i++) {
                boolean left = i < half;
                int idx = left ? i : i - half;
                slot(meleeCav.get(i), (left ? -1 : 1) * (9.0 + (idx % sideCols) * 1.5), 2.0 + (idx / sideCols) * row);
            }
        }

        private void skirmish(List<AbstractArmySoldier> all, int terrainLimit) {
            SoldierType[] rangedTypes = {SoldierType.DUAL_CAVALRY, SoldierType.DUAL_INFANTRY, SoldierType.THROWER_CAVALRY,
                    SoldierType.THROWER_INFANTRY, SoldierType.GUNNER_CAVALRY, SoldierType.GUNNER_INFANTRY,
                    SoldierType.ARCHER_CAVALRY, SoldierType.ARCHER_INFANTRY, SoldierType.MAGE_CAVALRY,
                    SoldierType.MAGE_INFANTRY};
            int ringCols = Math.max(1, Math.min(10, terrainLimit));
            int ringIdx = 0;
            for (SoldierType type : rangedTypes) {
                List<AbstractArmySoldier> g = filterByType(all, type);
                // An empty type still uses its band, so each ranged type keeps the same z band
                // whatever else is present.
                if (g.isEmpty()) {
                    ringIdx++;
                    continue;
                }
                // Bands are 4 blocks apart. Extra rows inside a band are 2.4 apart and also push
                // the following bands back.
                double baseZ = 2.0 + ringIdx * 4.0;
                for (int i = 0; i < g.size(); i++) {
                    slot(g.get(i), (i % ringCols - (ringCols - 1) / 2.0) * 1.8, baseZ + (i / ringCols) * 2.4);
                }
                int rows = (g.size() + ringCols - 1) / ringCols;
                ringIdx += 1 + Math.max(0, rows - 1);
            }
            List<AbstractArmySoldier> meleeInf = filterByType(all, SoldierType.MELEE_INFANTRY);
            List<AbstractArmySoldier> meleeCav = filterByType(all, SoldierType.MELEE_CAVALRY);
            boolean foldWings = terrainLimit < 10;
            // When the wings are folded, melee cavalry joins the melee block after the infantry.
            int meleeTotal = meleeInf.size() + (foldWings ? meleeCav.size() : 0);
            int mWidth = Math.max(1,
                    Math.min(terrainLimit, Math.max(4, (int) Math.ceil(Math.sqrt(Math.max(1, meleeTotal))))));
            for (int i = 0; i < meleeTotal; i++) {
                AbstractArmySoldier s = i < meleeInf.size() ? meleeInf.get(i) : meleeCav.get(i - meleeInf.size());
                // Melee rows start 4 rows in: 2 + 4 × 1.8 = 9.2.
                slot(s, (i % mWidth - (mWidth - 1) / 2.0) * 1.5, 2.0 + (4 + i / mWidth) * 1.8);
            }
            if (foldWings) return;
            int half = (meleeCav.size() + 1) / 2;
            for (int i = 0; i < meleeCav.size(); i++) {
                boolean left = i < half;
                int idx = left ? i : i - half;
                // Wings stand 10 to 14.5 blocks out, 4 per row.
                slot(meleeCav.get(i), (left ? -1 : 1) * (10.0 + (idx % 4) * 1.5), 2.0 + (idx / 4) * 1.8);
            }
        }

        /**
         * Keeps the order of the input list, so soldiers stay in UUID order within a type.
         */
        private static List<AbstractArmySoldier> filterByType(List<AbstractArmySoldier> all, SoldierType type) {
            List<AbstractArmySoldier> result = new ArrayList<>();
            for (AbstractArmySoldier s : all) {
                if (s.getSoldierType() == type) result.add(s);
            }
            return result;
        }
    }
}
