/*
 * Drives RTS mode on the client. enterRts spawns a VirtualCamera, makes it the view entity,
 * notifies the server and opens RtsScreen. On every render frame, held keys become motion through
 * RtsCameraController, and the controller's position and angles are copied onto the camera entity.
 * exitRts discards the camera, restores the player view, resets the controller, keys and frame
 * timer, and notifies the server. The mode flag, camera and key set in RtsClientState link these
 * steps.
 */
package com.sytedor.monster_conquest.client.rts;

import com.sytedor.monster_conquest.client.gun.GunClientState;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsTogglePayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class RtsClientTicker {

    /** 上一帧纳秒时间戳（用于计算 dt）；非 RTS 模式或退出时重置为 0。 */
    private static long lastNano = 0L;

    /**
     * 渲染帧驱动 RTS 自由飞行相机：读 RtsClientState 键状态 → RtsCameraController.move 累积
     * 位置 → 写到虚拟相机实体。纯客户端，dt 由 System.nanoTime 算。
     */
    @SubscribeEvent
    public static void onRenderFramePre(RenderFrameEvent.Pre event) {
        if (!RtsClientState.isRtsMode()) {
            lastNano = 0L;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        long now = System.nanoTime();
        if (lastNano == 0L) lastNano = now;
        // For example, a 60 fps frame of about 16,666,667 ns gives dt ≈ 0.0167 s, while a 500 ms
        // hitch is cut to 0.1 s below.
        double dt = (now - lastNano) / 1E09;
        lastNano = now;
        // 卡顿导致 dt 过大会让相机瞬移，clamp 到 0.1 秒；负值置 0 防反向移动
        if (dt > 0.1) dt = 0.1;
        if (dt < 0.0) dt = 0.0;

        // WASD 水平移动 + 空格升 / Shift 降
        double fwd = 0.0, right = 0.0, up = 0.0;
        // Opposite keys cancel each other, so W and S held together leave fwd at 0.
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_W)) fwd += 1.0;
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_S)) fwd -= 1.0;
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_A)) right -= 1.0;
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_D)) right += 1.0;
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_SPACE)) up += 1.0;     // 升
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_LEFT_SHIFT)) up -= 1.0;  // 降
        if (RtsClientState.isKeyPressed(GLFW.GLFW_KEY_RIGHT_SHIFT)) up -= 1.0; // 右 Shift 也算降
        // The controller moves only when there is input. Its position is still copied to the
        // camera below on every frame.
        if (fwd != 0 || right != 0 || up != 0) {
            RtsCameraController.move(fwd, right, up, dt);
        }

        VirtualCamera cam = RtsClientState.getCamera();
        // If no camera exists, the controller may still have moved this frame, but nothing is
        // applied.
        if (cam == null) return;
        double x = RtsCameraController.getCamX();
        double y = RtsCameraController.getCamY();
        double z = RtsCameraController.getCamZ();
        float cy = RtsCameraController.getYaw();
        float cp = RtsCameraController.getPitch();
        cam.setPos(x, y, z);
        // 旧位置/旧朝向与当前值同步，避免插值产生跳动
        cam.xo = x; cam.yo = y; cam.zo = z;
        cam.xOld = x; cam.yOld = y; cam.zOld = z;
        cam.setYRot(cy);
        cam.yRotO = cy;
        cam.setXRot(cp);
        cam.xRotO = cp;
    }

    /** RTS 模式下取消第一人称手部渲染。 */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (RtsClientState.isRtsMode()) event.setCanceled(true);
    }

    // ====== 进出 RTS ======

    /**
     * 进入 RTS：在玩家位置上方创建虚拟相机并设为相机实体，
     * 通知服务端（RtsTogglePayload(true)）并打开 RtsScreen。
     */
    public static void enterRts(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        // Calling this twice does nothing the second time, so a second camera entity is never
        // spawned.
        if (RtsClientState.isRtsMode()) return;

        // 进 RTS 前强制退出开镜
        GunClientState.forceExitScope(mc);

        RtsClientState.setRtsMode(true);
        // The controller is seeded from the player's position and view angles. The camera is then
        // placed wherever the controller reports.
        RtsCameraController.init(mc.player.position(), mc.player.getYRot(), mc.player.getXRot());

        VirtualCamera cam = new VirtualCamera(mc.level);
        double x = RtsCameraController.getCamX();
        double y = RtsCameraController.getCamY();
        double z = RtsCameraController.getCamZ();
        float cy = RtsCameraController.getYaw();
        float cp = RtsCameraController.getPitch();
        cam.setPos(x, y, z);
        // 旧位置/旧朝向与当前值同步，避免首帧插值跳动
        cam.xo = x; cam.yo = y; cam.zo = z;
        cam.xOld = x; cam.yOld = y; cam.zOld = z;
        cam.setYRot(cy);
        cam.yRotO = cy;
        cam.setXRot(cp);
        cam.xRotO = cp;
        // The camera is added to the client level before it becomes the camera entity.
        mc.level.addFreshEntity(cam);
        RtsClientState.setCamera(cam);
        mc.setCameraEntity(cam);
        // The server is told only after the client has fully switched to the RTS camera.
        PacketDistributor.sendToServer(new RtsTogglePayload(true));
        mc.setScreen(new RtsScreen());
    }

    public static void exitRts(Minecraft mc) {
        // Outside RTS mode this is a no-op, so neither the camera nor the server message is
        // touched.
        if (!RtsClientState.isRtsMode()) return;
        VirtualCamera cam = RtsClientState.getCamera();
        if (cam != null) {
            // Discarding removes the camera entity from the level, and the state's reference is
            // dropped with it.
            cam.discard();
            RtsClientState.setCamera(null);
        }
        // 相机实体还原为玩家
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
        RtsClientState.setRtsMode(false);
        RtsCameraController.reset();
        RtsClientState.clearKeys();  // 清键集防漏触发
        lastNano = 0L;          // 重置 dt 计时防 re-enter 时 dt 异常大
        // The server is notified last, after the client has restored the player view and reset its
        // local state.
        PacketDistributor.sendToServer(new RtsTogglePayload(false));
    }
}
