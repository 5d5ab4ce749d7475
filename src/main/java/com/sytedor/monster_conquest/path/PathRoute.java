/*
 * Holds an ordered list of waypoints, a cursor for the current target and a revision counter.
 * Callers read point() for the target and call advance() on arrival, which moves forward, wraps to
 * 0 in PATROL mode, or reports the end of a ROUTE. Adding or clearing points and any real mode
 * change bump the revision.
 */
package com.sytedor.monster_conquest.path;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 一条按放置顺序（0..n-1）排列的航点序列，带有行走形态与当前目标航点游标。
 * 由 {@link PathRouteFollower} 推进。
 */
public final class PathRoute {

    /** 按放置顺序记录的航点。 */
    private final List<Vec3> points = new ArrayList<>();
    /** 这条路线被怎么走（{@link PathMode}）：循环巡逻还是单线走完即止。 */
    private PathMode mode = PathMode.PATROL;
    /** 当前目标航点下标。 */
    private int cursor = 0;
    /**
     * 路线版本：加/清航点、改形态都会递增它。
     * {@link PathRouteFollower} 将其与上次跟随的版本比对（连同对象身份），据此得知路线已被改写。
     */
    private long revision = 0L;

    public PathMode getMode() {
        return mode;
    }

    /** 更改形态；有变化时递增版本。 */
    public void setMode(PathMode mode) {
        // Returning early on the same mode keeps the revision unchanged, so followers see no
        // rewrite.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        revision++;
    }

    public List<Vec3> getPoints() {
        // Returns the live list, so changes made through it do not bump the revision.
        return points;
    }

    public int size() {
        return points.size();
    }

    public long revision() {
        return revision;
    }

    /** 将一个航点追加到路线末尾。 */
    public void add(Vec3 point) {
        points.add(point);
        revision++;
    }

    /** 清空全部航点，并重置 {@link #cursor}。 */
    public void clearPoints() {
        points.clear();
        cursor = 0;
        revision++;
    }

    /** 当前目标航点，若路线为空则为 {@code null}。 */
    public @Nullable Vec3 point() {
        if (points.isEmpty()) {
            return null;
        }
        // Clamping guards a cursor past the last index: a cursor of 5 with 3 points yields point
        // 2.
        return points.get(Math.min(cursor, points.size() - 1));
    }

    /**
     * 到达当前航点时调用：推进向下一个航点。
     * 推进到新目标点时返回 {@code true}；{@link PathMode#ROUTE} 路线走完时返回 {@code false}；
     * {@link PathMode#PATROL} 到终点后回到起点、无限巡逻。
     */
    public boolean advance() {
        if (points.isEmpty()) {
            return false;
        }
        // With 3 points, a cursor of 1 steps to 2, while a cursor of 2 falls through to the mode
        // check.
        if (cursor + 1 < points.size()) {
            cursor++;
            return true;
        }
        if (mode == PathMode.PATROL) {
            cursor = 0; // 到终点即回到起点，无限巡逻
            return true;
        }
        return false; // 路线：走完为止，停在终点
    }

    /** 将游标重置到路线起点（下一次调用 {@link #point()} 返回第 0 个航点）。 */
    public void resetCursor() {
        cursor = 0;
    }
}
