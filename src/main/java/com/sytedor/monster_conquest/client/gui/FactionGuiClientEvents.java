/*
 * Keeps the client's copy of the faction hostility and ally maps sent by the server and feeds them
 * to the faction screen. Each snapshot handler copies the payload into new sets, replaces the
 * whole map in a volatile field, and pushes the copy to a FactionScreen if one is open. Opening
 * the screen passes it whichever maps are cached at that moment. Logging out swaps both maps for
 * empty ones and resets the command wheel's squad selection.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.network.clientbound.faction.FactionAllySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionHostilitySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.OpenFactionGuiPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class FactionGuiClientEvents {

    public static volatile Map<String, Set<String>> CACHE = new HashMap<>();
    public static volatile Map<String, Set<String>> ALLY_CACHE = new HashMap<>();

    public static void handleSnapshot(FactionHostilitySnapshotPayload payload, IPayloadContext ctx) {
        // The map is filled first and then published with one assignment, so code that reads CACHE
        // never sees it half filled.
        Map<String, Set<String>> copy = new HashMap<>();
        for (var e : payload.hostility().entrySet()) {
            copy.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        CACHE = copy;

        // 若GUI已打开，实时更新
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof FactionScreen fs) {
            fs.updateHostility(copy);
        }
    }

    public static void handleAllySnapshot(FactionAllySnapshotPayload payload, IPayloadContext ctx) {
        Map<String, Set<String>> copy = new HashMap<>();
        for (var e : payload.ally().entrySet()) {
            copy.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        ALLY_CACHE = copy;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof FactionScreen fs) {
            fs.updateAlly(copy);
        }
    }

    public static void handleOpen(OpenFactionGuiPayload payload, IPayloadContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        // If no snapshot has arrived yet, the screen opens with the empty maps set at startup or
        // logout.
        mc.setScreen(new FactionScreen(CACHE, ALLY_CACHE));
    }

    /** 客户端注销时清理缓存 */
    @SubscribeEvent
    public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        CACHE = new HashMap<>();
        ALLY_CACHE = new HashMap<>();
        // 断连时重置军团选择缓冲
        CommandWheelScreen.resetSquadSelection();
    }
}
