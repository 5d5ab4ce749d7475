/*
 * Holds the client-side state for RTS command mode in static fields behind static accessors.
 * RtsClientTicker flips the mode, camera and key set from here. Every field is volatile or a
 * concurrent set, so any thread reads the latest whole value without locks. The selection sets are
 * replaced rather than changed in place. Feedback expires lazily: getFeedback compares the clock
 * with the stored deadline and clears both once it has passed. clear() returns every field to its
 * starting value.
 */
package com.sytedor.monster_conquest.client.rts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * RTS 指挥模式的客户端共享状态。
 *
 * <ul>
 *   <li>SELECTED —— 当前选中的部队 UUID</li>
 *   <li>rtsMode —— 是否处于 RTS 模式</li>
 *   <li>camera —— 虚拟相机（指挥视角）</li>
 *   <li>moveMarker —— 移动目标标记位置</li>
 *   <li>feedback —— 最近一次反馈消息 + 过期时刻</li>
 * </ul>
 *
 * <p>SELECTED 为 volatile 不可变集合，整体替换，便于无锁读。</p>
 */
public final class RtsClientState {

    private RtsClientState() {
    }

    /** 选中部队 UUID 集。 */
    private static volatile Set<UUID> SELECTED = Collections.emptySet();

    /** 是否处于 RTS 模式。 */
    private static volatile boolean rtsMode = false;

    /** 虚拟相机实体（进入 RTS 时创建、退出时移除）；不在 RTS 时为 null。 */
    @Nullable
    private static volatile VirtualCamera camera = null;

    /** 移动目标标记位置；未设置为 null。 */
    @Nullable
    private static volatile Vec3 moveMarker = null;

    /** 反馈消息；为 null 则无反馈。 */
    @Nullable
    private static volatile Component feedback = null;

    /** 反馈过期时刻（Util.getMillis）；读取时判过期自动清。 */
    private static volatile long feedbackUntilMs = 0L;

    /** 最近记录的投影矩阵 + 视图矩阵（副本）+ 相机世界位置。 */
    @Nullable
    private static volatile Matrix4f lastProjMatrix = null;
    @Nullable
    private static volatile Matrix4f lastViewMatrix = null;
    @Nullable
    private static volatile Vec3 lastCameraPos = null;

    /* =====================================================================
       键状态
       ===================================================================== */

    /** 当前按住的 keyCode 集。 */
    private static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    public static boolean isRtsMode() {
        return rtsMode;
    }

    public static void setRtsMode(boolean v) {
        rtsMode = v;
    }

    @Nullable
    public static VirtualCamera getCamera() {
        return camera;
    }

    public static void setCamera(@Nullable VirtualCamera c) {
        camera = c;
    }

    public static Set<UUID> getSelected() {
        return SELECTED;
    }

    public static boolean isSelected(UUID uuid) {
        // A null UUID returns false instead of being looked up in the set.
        return uuid != null && SELECTED.contains(uuid);
    }

    public static void setSelected(Set<UUID> set) {
        // Null and empty both collapse to the shared empty set. Any other input is copied into a
        // LinkedHashSet, which keeps the caller's iteration order and ignores the caller's later
        // changes to its own set.
        SELECTED = (set == null || set.isEmpty())
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }

    @Nullable
    public static Vec3 getMoveMarker() {
        return moveMarker;
    }

    public static void setMoveMarker(@Nullable Vec3 m) {
        moveMarker = m;
    }

    /** 设反馈消息，2.5s 过期；null 清除。 */
    public static void setFeedback(@Nullable Component message) {
        feedback = message;
        // A message set at a clock reading of 10000 ms stays readable until 12500 ms. Clearing
        // with null also zeroes the deadline.
        feedbackUntilMs = (message == null) ? 0L : Util.getMillis() + 2500L;
    }

    /** 取反馈消息；已过期返 null 并自动清。 */
    @Nullable
    public static Component getFeedback() {
        Component m = feedback;
        if (m == null) return null;
        // The check uses >=, so the message is already gone at exactly the deadline. Expiry clears
        // the stored fields as well as returning null.
        if (Util.getMillis() >= feedbackUntilMs) {
            feedback = null;
            feedbackUntilMs = 0L;
            return null;
        }
        return m;
    }

    /** 记录当前矩阵的副本 + 相机位置。 */
    public static void setMatrices(Matrix4f proj, Matrix4f view, Vec3 cameraPos) {
        // The JOML matrices are copied so that later changes to the caller's instances do not
        // alter the stored matrices. Vec3 is immutable and is stored as given.
        lastProjMatrix = proj == null ? null : new Matrix4f(proj);
        lastViewMatrix = view == null ? null : new Matrix4f(view);
        lastCameraPos = cameraPos;
    }

    @Nullable
    public static Matrix4f getLastProjMatrix() {
        return lastProjMatrix;
    }

    @Nullable
    public static Matrix4f getLastViewMatrix() {
        return lastViewMatrix;
    }

    @Nullable
    public static Vec3 getLastCameraPos() {
        return lastCameraPos;
    }

    /* ---- 键状态 ---- */

    /** 按下/释放某 keyCode。 */
    public static void setKeyPressed(int keyCode, boolean pressed) {
        // Autoboxing turns keyCode into an Integer. Releasing a key that was never pressed does
        // nothing.
        if (pressed) pressedKeys.add(keyCode);
        else pressedKeys.remove(keyCode);
    }

    /** 某键是否按住。 */
    public static boolean isKeyPressed(int keyCode) {
        return pressedKeys.contains(keyCode);
    }

    /** 清已按键集。 */
    public static void clearKeys() {
        pressedKeys.clear();
    }

    /* =====================================================================
       框选预览（纯客户端 UI 反馈），与权威 SELECTED 分离
       ===================================================================== */

    /** 框选预览 UUID 集；null = 无预览。 */
    @Nullable
    private static volatile Set<UUID> previewSelected = null;

    /** 设框选预览集；空/null 置 null。 */
    public static void setPreviewSelected(@Nullable Set<UUID> s) {
        // An empty preview is stored as null, so null alone means "no preview" for
        // getPreviewSelected and getRenderSelected.
        previewSelected = (s == null || s.isEmpty()) ? null : new LinkedHashSet<>(s);
    }

    /** 取框选预览集；null = 无预览。 */
    @Nullable
    public static Set<UUID> getPreviewSelected() {
        return previewSelected;
    }

    /**
     * 渲染 + 计数用：权威 SELECTED 与框选预览的并集。
     * 无预览时直接返回 SELECTED，否则返回新建的合并集。
     */
    public static Set<UUID> getRenderSelected() {
        Set<UUID> p = previewSelected;
        // Without a preview, the immutable SELECTED is returned without allocating. Otherwise a
        // new set is built on every call, with SELECTED's order first. For example, SELECTED {a,b}
        // with preview {b,c} gives {a,b,c}.
        if (p == null) return SELECTED;
        Set<UUID> merged = new LinkedHashSet<>(SELECTED);
        merged.addAll(p);
        return merged;
    }

    public static void clear() {
        SELECTED = Collections.emptySet();
        rtsMode = false;
        camera = null;
        moveMarker = null;
        feedback = null;
        feedbackUntilMs = 0L;
        lastProjMatrix = null;
        lastViewMatrix = null;
        lastCameraPos = null;
        pressedKeys.clear();
        previewSelected = null;  // 一并清掉框选预览
    }
}
