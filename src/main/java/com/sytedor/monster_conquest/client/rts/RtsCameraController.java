package com.sytedor.monster_conquest.client.rts;

import net.minecraft.world.phys.Vec3;

/**
 * RTS 相机状态 + 自由飞行移动逻辑（客户端，渲染期每帧驱动）。
 *
 * <p>本类持有相机位置 / 朝向，并提供 WASD+空格/Shift 的自由飞行。
 * 视角转动（{@link #addYaw}/{@link #addPitch}）与倍速（{@link #addSpeedMult}）
 * 由本类持有状态与数值边界。</p>
 *
 * <p>速度 {@value #BASE_SPEED_PER_SEC} 格/秒（× dt × speedMult）。本类不读键盘——
 * 键状态由 {@link RtsClientState} 的 pressedKeys 经 {@code RtsClientTicker} 传入。</p>
 */
public final class RtsCameraController {

    /** 移动速度：格/秒（× dt × speedMult）。 */
    private static final double BASE_SPEED_PER_SEC = 20.0;

    /** 倍速下限 & 上限。 */
    private static final double MIN_SPEED_MULT = 0.3;
    private static final double MAX_SPEED_MULT = 4.0;

    private RtsCameraController() {}

    /* ====== 相机状态（init 时设，每帧按输入更新） ====== */
    private static double camX, camY, camZ;
    private static float yaw, pitch;

    /** 倍速（累加后 clamp）。 */
    private static double speedMult = 1.0;

    private static boolean initialized = false;

    /* ====== 生命周期 ====== */

    /** 进 RTS 时调用：相机落到玩家位置上方 1 格，朝向继承，倍速复位。 */
    public static void init(net.minecraft.world.phys.Vec3 playerPos, float playerYaw, float playerPitch) {
        camX = playerPos.x;
        camY = playerPos.y + 1.0;
        camZ = playerPos.z;
        yaw = playerYaw;
        pitch = playerPitch;
        speedMult = 1.0;
        initialized = true;
    }

    public static void reset() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /* ====== 移动 ====== */

    /**
     * 按方向键移动相机。
     * @param fwd 前后（+1 前 / -1 后，W/S）
     * @param right 左右（+1 右 / -1 左，D/A）
     * @param up 升降（+1 升 / -1 降，空格/Shift）
     * @param dt 本帧秒数
     */
    public static void move(double fwd, double right, double up, double dt) {
        if (fwd == 0 && right == 0 && up == 0) return;
        // 前向量（相机 yaw 对应的水平方向）
        float yawRad = (float) Math.toRadians(yaw);
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        // 右向量
        double rx = -fz;
        double rz = fx;

        double dx = fx * fwd + rx * right;
        double dz = fz * fwd + rz * right;
        double dy = up;

        double len = Math.sqrt(dx * dx + dz * dz + dy * dy);
        if (len < 0.001) return;

        double step = BASE_SPEED_PER_SEC * dt * speedMult;
        camX += dx / len * step;
        camY += dy / len * step;
        camZ += dz / len * step;
    }

    /* ====== 视角 ====== */

    /** 水平转动：累加 yaw 并 wrap 到 [0, 360)。 */
    public static void addYaw(float dyaw) {
        yaw += dyaw;
        yaw = (yaw % 360f + 360f) % 360f;
    }

    /** 俯仰转动：累加 pitch 并 clamp 到 [-90, +90]。 */
    public static void addPitch(float dpitch) {
        pitch += dpitch;
        if (pitch > 90f) pitch = 90f;
        if (pitch < -90f) pitch = -90f;
    }

    /* ====== 倍速 ====== */

    /** 倍速累加并 clamp 到 [MIN_SPEED_MULT, MAX_SPEED_MULT]。 */
    public static void addSpeedMult(double delta) {
        speedMult = Math.max(MIN_SPEED_MULT, Math.min(MAX_SPEED_MULT, speedMult + delta));
    }

    /* ====== Getter ====== */

    public static double getCamX() {
        return camX;
    }

    public static double getCamY() {
        return camY;
    }

    public static double getCamZ() {
        return camZ;
    }

    public static float getYaw() {
        return yaw;
    }

    public static float getPitch() {
        return pitch;
    }

    public static double getSpeedMult() {
        return speedMult;
    }
}
