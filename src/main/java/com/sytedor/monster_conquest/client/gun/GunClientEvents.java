/*
 * Ties gun client code to the game loop. After each client tick it advances reload and scope
 * state, then checks for held-fire input. On each FOV computation it advances scope smoothing and
 * narrows the field of view.
 */
package com.sytedor.monster_conquest.client.gun;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * 枪械客户端事件：每客户端 tick 推进本地状态 + 长按连发；计算 FOV 时刷新瞄准镜缩放
 * 并叠加镜头放大。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class GunClientEvents {

    private GunClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        GunClientState.tick();
        GunInputHandler.tick();
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // 按实际帧时间推进平滑，与渲染帧率无关
        float deltaTicks = Minecraft.getInstance().getTimer().getRealtimeDeltaTicks();
        GunClientState.updateScopeZoom(deltaTicks);
        float zoom = GunClientState.scopeZoom();
        // At zoom 0 the FOV stays as computed. Otherwise it is multiplied by 1 − 0.75·zoom, so 70
        // becomes 17.5 at full zoom and 43.75 at half zoom.
        if (zoom <= 0f) {
            return;
        }
        // 最多收窄至 25% FOV（放大镜效果）；基于当前 FOV 相乘
        event.setFOV(event.getFOV() * (1.0 - 0.75 * zoom));
    }
}
