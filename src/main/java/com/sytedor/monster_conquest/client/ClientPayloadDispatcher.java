/*
 * Routes each clientbound custom payload to the client code that applies it, by testing its
 * concrete type in a fixed chain of instanceof checks and stopping at the first match. Faction
 * snapshots and the faction GUI request go to the faction GUI event handlers together with the
 * network context. Squad, RTS selection, gun status, equipment and path route payloads only push
 * their record fields into client-side state holders. Recruit and trade payloads open a new screen
 * at the position they carry, and a payload of any other type falls through every branch and is
 * ignored.
 */
package com.sytedor.monster_conquest.client;

import com.sytedor.monster_conquest.client.gui.CommandWheelScreen;
import com.sytedor.monster_conquest.client.gui.FactionGuiClientEvents;
import com.sytedor.monster_conquest.client.gui.RecruitStationScreen;
import com.sytedor.monster_conquest.client.gui.TradeStationScreen;
import com.sytedor.monster_conquest.client.gun.GunClientState;
import com.sytedor.monster_conquest.client.path.ClientPathPreview;
import com.sytedor.monster_conquest.client.rts.RtsClientState;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionAllySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionHostilitySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.OpenFactionGuiPayload;
import com.sytedor.monster_conquest.network.clientbound.gun.GunStatusPayload;
import com.sytedor.monster_conquest.network.clientbound.gun.SyncEquipmentPayload;
import com.sytedor.monster_conquest.network.clientbound.path.SyncPathRoutePayload;
import com.sytedor.monster_conquest.network.clientbound.recruit.OpenRecruitGuiPayload;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncSquadPayload;
import com.sytedor.monster_conquest.network.clientbound.trade.OpenTradeGuiPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端 custom payload 统一分发，具体逻辑留在对应 Screen / Event。 */
public final class ClientPayloadDispatcher {

    /**
     * Private, so this holder of a single static entry point cannot be instantiated from outside.
     */
    private ClientPayloadDispatcher() {}

    /**
     * Only the three faction branches pass the context on; every other branch reads the payload's
     * record fields directly.
     */
    public static void dispatch(CustomPacketPayload payload, IPayloadContext ctx) {
        if (payload instanceof FactionHostilitySnapshotPayload snap) {
            FactionGuiClientEvents.handleSnapshot(snap, ctx);
        } else if (payload instanceof FactionAllySnapshotPayload ally) {
            FactionGuiClientEvents.handleAllySnapshot(ally, ctx);
        } else if (payload instanceof OpenFactionGuiPayload open) {
            FactionGuiClientEvents.handleOpen(open, ctx);
        } else if (payload instanceof SyncSquadPayload s) {
            CommandWheelScreen.onServerSyncSquad(s.squad());
        } else if (payload instanceof SyncRtsSelectionPayload s) {
            // Selection, move marker and feedback are written in three separate calls from the
            // same payload.
            RtsClientState.setSelected(s.soldierUuids());
            RtsClientState.setMoveMarker(s.moveMarker());
            RtsClientState.setFeedback(s.feedback());
        } else if (payload instanceof GunStatusPayload s) {
            GunClientState.onStatus(s.reloading(), s.totalTicks(), s.ticksLeft());
        } else if (payload instanceof SyncEquipmentPayload s) {
            TacticalEquipmentSlotsData.setClientTacticalSlots(s.items());
        } else if (payload instanceof OpenRecruitGuiPayload p) {
            // Replaces whatever screen is open with a new recruit screen bound to the block
            // position sent by the server.
            Minecraft.getInstance().setScreen(new RecruitStationScreen(p.pos()));
        } else if (payload instanceof OpenTradeGuiPayload p) {
            Minecraft.getInstance().setScreen(new TradeStationScreen(p.pos()));
        } else if (payload instanceof SyncPathRoutePayload p) {
            ClientPathPreview.set(p.mode(), p.points());
        }
    }
}
