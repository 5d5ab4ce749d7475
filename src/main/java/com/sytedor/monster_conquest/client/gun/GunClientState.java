/*
 * Keeps client-only gun state in static fields: a reload countdown set by onStatus and decremented
 * by tick, a scope zoom smoothed per rendered frame by updateScopeZoom, and a saved mouse
 * sensitivity that is lowered while scoped and restored afterwards. Both tick and updateScopeZoom
 * decide scoping through isScopingNow, which counts RTS mode, an open screen or a non-first-person
 * camera as not scoping. reloadProgress and scopeZoom expose the results for drawing.
 */
package com.sytedor.monster_conquest.client.gun;

import com.sytedor.monster_conquest.client.rts.RtsClientState;
import com.sytedor.monster_conquest.gun.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * 枪械客户端本地状态：装填读条 + 瞄准镜缩放。装填状态经 {@link #onStatus} 设置，客户端 tick 推进。
 */
public final class GunClientState {

    /** 是否装填中。 */
    private static boolean reloading;
    /** 装填总时长（ticks），用于读条分母。 */
    private static int reloadTotal;
    /** 剩余装填 ticks（客户端本地递减）。 */
    private static int reloadLeft;

    /**
     * 瞄准镜缩放量 ∈ [0,1]：0=完全未开镜，1=完全开镜。
     * <p>每渲染帧向「是否开镜中」的目标做指数平滑；
     * 用渲染帧率无关的 deltaTicks 求步进，接近目标时直接吸附。
     */
    private static float scopeZoom;

    private GunClientState() {}

    /**
     * Replaces all three reload values at once, and left is then counted down locally by tick.
     */
    public static void onStatus(boolean reloadingIn, int total, int left) {
        reloading = reloadingIn;
        reloadTotal = total;
        reloadLeft = left;
    }

    public static void reset() {
        reloading = false;
        reloadLeft = 0;
        reloadTotal = 0;
        scopeZoom = 0f;
    }

    /** 客户端每 tick 推进（由 GunClientEvents 驱动）。瞄准缩放由 {@link #updateScopeZoom} 帧驱动。 */
    public static void tick() {
        // 开镜中视角切走 → 立即强制退出开镜
        LocalPlayer p = Minecraft.getInstance().player;
        // When the view changes while a scoping gun is in use, the use is ended and sensitivity is
        // restored at once, instead of waiting for the zoom to fade.
        if (p != null && p.isUsingItem() && viewChanged(Minecraft.getInstance())) {
            ItemStack m = p.getMainHandItem();
            if (m.getItem() instanceof GunItem gun && gun.isScoping(p, m)) {
                forceExitScope(Minecraft.getInstance());
            }
        }
        // Runs before the null-player check and handles a missing player itself, so sensitivity is
        // restored on the first tick that scoping ends.
        tickScopeSensitivity();
        // Without a player, reload and zoom state are cleared, so no stale reload bar or zoom
        // carries over.
        if (Minecraft.getInstance().player == null) {
            reset();
            return;
        }
        if (!reloading) {
            return;
        }
        // Counts down once per tick. With total 40 and left 40, after 10 ticks left is 30 and
        // reloadProgress gives 0.25; at 0, reloading switches off.
        reloadLeft--;
        if (reloadLeft <= 0) {
            reloading = false;
            reloadLeft = 0;
        }
    }

    /**
     * 每「渲染帧」向 0(不开镜) / 1(开镜) 目标指数平滑放大量。从 ComputeFov 调用以复用其帧时钟。
     * 步进 = clamp(0.5 * deltaTicks, 0, 1)：与渲染帧率无关。
     */
    public static void updateScopeZoom(float deltaTicks) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            scopeZoom = 0f;
            return;
        }
        // RTS / 非第一人称 / 界面打开 → 目标 0
        boolean scoping = isScopingNow(mc, p);
        float target = scoping ? 1f : 0f;
        // The step scales with real elapsed ticks. At 40 frames per second deltaTicks is 0.5 and
        // the factor 0.25, so zoom goes 0 → 0.25 → 0.4375. At deltaTicks 2 or more the factor
        // clamps to 1 and zoom jumps straight to the target.
        float factor = Mth.clamp(0.5f * deltaTicks, 0f, 1f);
        scopeZoom = Mth.lerp(factor, scopeZoom, target);
        // 接近目标时直接吸附，避免指数平滑拖尾
        if (target == 0f && scopeZoom < 0.02f) {
            scopeZoom = 0f;
        }
        if (target == 1f && scopeZoom > 0.98f) {
            scopeZoom = 1f;
        }
    }

    public static boolean isReloading() {
        return reloading;
    }

    /** 装填进度 0~1（用于 HUD 读条）。 */
    public static float reloadProgress() {
        // Returns 0 rather than dividing by a zero or negative total.
        if (!reloading || reloadTotal <= 0) {
            return 0f;
        }
        return Mth.clamp(1f - (float) reloadLeft / reloadTotal, 0f, 1f);
    }

    /** 瞄准镜缩放当前平滑值 ∈ [0,1]（0=默认 FOV，1=最大放大）。 */
    public static float scopeZoom() {
        return scopeZoom;
    }

    private static boolean isScopingNow(Minecraft mc, LocalPlayer p) {
        // RTS / 非第一人称 / 界面打开 → 视为未开镜
        if (viewChanged(mc)) {
            return false;
        }
        ItemStack m = p.getMainHandItem();
        return m.getItem() instanceof GunItem gun && gun.isScoping(p, m);
    }

    /** 处于 RTS 模式、离开第一人称或打开界面 → 视为视角切走。 */
    private static boolean viewChanged(Minecraft mc) {
        return RtsClientState.isRtsMode()
                || mc.screen != null
                || !mc.options.getCameraType().isFirstPerson();
    }

    /**
     * 立即强制结束开镜：释放正在使用的枪械，清零 scopeZoom，并复原开镜时降低的灵敏度。
     */
    public static void forceExitScope(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p != null) {
            ItemStack m = p.getMainHandItem();
            if (m.getItem() instanceof GunItem gun
                    && gun.isScoping(p, m)) {
                // 优先经 gameMode 释放 use-item，否则仅本地停止使用
                if (mc.gameMode != null) {
                    // Without a game mode, the use is stopped only on the local player.
                    mc.gameMode.releaseUsingItem(p);
                } else {
                    p.stopUsingItem();
                }
            }
        }
        scopeZoom = 0f;
        // 复原开镜时降低的灵敏度
        if (savedSensitivity >= 0.0) {
            mc.options.sensitivity().set(savedSensitivity);
            savedSensitivity = -1.0;
        }
    }

    /** 开镜前的原始灵敏度；负值表示未保存。 */
    private static double savedSensitivity = -1.0;
    /**
     * Saves sensitivity only on the first scoping tick, because saving it again would capture the
     * already lowered value and shrink it each tick. While scoped it is 0.35 times the original,
     * so 0.5 becomes 0.175, and the -1 marker returns once it is restored.
     */
    private static void tickScopeSensitivity() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        boolean scoping = p != null && isScopingNow(mc, p);
        if (scoping) {
            if (savedSensitivity < 0.0) {
                // 首次开镜：记录原始视角灵敏度并降低
                savedSensitivity = mc.options.sensitivity().get();
                mc.options.sensitivity().set(savedSensitivity * 0.35);
            }
        } else if (savedSensitivity >= 0.0) {
            // 退镜：复原灵敏度
            mc.options.sensitivity().set(savedSensitivity);
            savedSensitivity = -1.0;
        }
    }
}
