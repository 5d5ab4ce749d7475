/*
 * Sends a fire request to the server on each client tick in which the attack key is held with a
 * gun in the main hand, no screen is open and the gun is off cooldown. The shot direction is the
 * player's current look vector.
 */
package com.sytedor.monster_conquest.client.gun;

import com.sytedor.monster_conquest.gun.GunItem;
import com.sytedor.monster_conquest.network.serverbound.gun.GunFirePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 枪械输入：长按攻击键时，若枪械不在冷却中，向服务器发送开火包。
 */
public final class GunInputHandler {

    private GunInputHandler() {}

    /** 每客户端 tick：长按 keyAttack 时开火。 */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) {
            return;
        }
        if (!mc.options.keyAttack.isDown()) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof GunItem gun)) {
            return;
        }
        // The cooldown check is the only gate between held ticks, so while the gun has no cooldown
        // a packet goes out on every tick the key is down.
        if (player.getCooldowns().isOnCooldown(gun)) {
            return;
        }
        // 以当前视线方向作为射击方向
        Vec3 look = player.getLookAngle();
        // The look vector's double components are narrowed to three floats for the payload.
        PacketDistributor.sendToServer(
                new GunFirePayload((float) look.x, (float) look.y, (float) look.z)
        );
    }
}
