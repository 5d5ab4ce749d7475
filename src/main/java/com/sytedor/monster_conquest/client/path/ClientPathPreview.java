/*
 * Stores the path preview the client draws in two static volatile fields. Each field is replaced
 * whole, so a reader always gets a complete list. clear empties the points but keeps the last
 * mode.
 */
package com.sytedor.monster_conquest.client.path;

import com.sytedor.monster_conquest.path.PathMode;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * クライアント側で表示する経路プレビュー（経路点とモード）を保持する。
 */
public final class ClientPathPreview {

    private static volatile List<Vec3> points = List.of();
    private static volatile PathMode mode = PathMode.PATROL;

    private ClientPathPreview() {}

    public static void set(int modeOrdinal, List<Vec3> list) {
        PathMode[] all = PathMode.values();
        // Out-of-range ordinals are clamped: a negative value gives the first mode, and a value
        // past the end gives the last.
        mode = all[Math.max(0, Math.min(modeOrdinal, all.length - 1))];
        points = List.copyOf(list);
    }

    public static void clear() {
        points = List.of();
    }

    public static List<Vec3> points() {
        return points;
    }

    public static PathMode mode() {
        return mode;
    }
}
