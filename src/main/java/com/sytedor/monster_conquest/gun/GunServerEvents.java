/*
 * Connects the gun logic to NeoForge events: each player's post-tick drives GunCombat.serverTick,
 * logout drops that player's reload and last-shot entries, and login resends the tactical slot
 * data.
 */
package com.sytedor.monster_conquest.gun;

import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "monster_conquest")
public final class GunServerEvents {
    private GunServerEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Tick events also fire for client-side players; only ServerPlayer instances go on, since
        // GunCombat works on ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer sp) {
            GunCombat.serverTick(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GunCombat.clearPlayer(event.getEntity().getUUID());
    }

    /** 登录后补发一次战术槽位同步。 */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            TacticalEquipmentSlotsData.sendSync(sp);
        }
    }
}
