/*
 * Opens a unit's inventory window when a player sneak-clicks it, or sneak-clicks a war horse
 * ridden by a unit. The handler runs only on the server and ignores clicks made while holding any
 * of the four unit tools. It also ignores targets further than the distance limit. It checks
 * ownership through UnitAccess before opening anything. A denied click gets an action-bar message.
 * Both a denied and an accepted click cancel the event, so no other interaction handling follows.
 */
package com.sytedor.monster_conquest.event;

import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.item.ControlToolItem;
import com.sytedor.monster_conquest.item.HatredWandItem;
import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.item.RetrievalToolItem;
import com.sytedor.monster_conquest.menu.UnitMenu;
import com.sytedor.monster_conquest.util.UnitAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "monster_conquest")
public final class UnitInteractionEvents {

    /** Maximum squared interaction distance for opening a unit window. */
    private static final double MAX_DISTANCE_SQ = 64.0D;

    private UnitInteractionEvents() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Menus are opened only on the server side, so client-side events are ignored.
        if (event.getLevel().isClientSide()) {
            return;
        }
        Player player = event.getEntity();
        // Only secondary-use clicks (sneaking) open the window; plain right-clicks pass through to
        // other handlers.
        if (!player.isSecondaryUseActive()) {
            return;
        }
        // tools have their own right-click behavior; never compete with them.
        if (isTool(event.getItemStack())) {
            return;
        }

        ManagedUnit unit = resolveUnit(event.getTarget());
        if (unit == null) {
            return;
        }
        // The distance is measured to the resolved unit, which for a clicked horse is its rider.
        if (player.distanceToSqr(unit.asEntity()) > MAX_DISTANCE_SQ) {
            return;
        }

        // A denied click is still cancelled, so the click does not fall through to other entity
        // interaction.
        if (!UnitAccess.canOpen(player, unit)) {
            // tell the player directly so the rejection is never "silent".
            if (player instanceof ServerPlayer sp) {
                // The true flag shows the message on the action bar rather than in chat.
                sp.displayClientMessage(Component.translatable("msg.monster_conquest.unit.not_yours"), true);
            }
            cancel(event);
            return;
        }

        if (player instanceof ServerPlayer sp) {
            openUnit(sp, unit);
        }
        cancel(event);
    }

    /** Opens the inventory window for the given unit. Server-side only. */
    public static void openUnit(ServerPlayer player, ManagedUnit unit) {
        // The extra-data writer sends the unit's entity id as a VarInt with the open-menu packet,
        // so the client can find the same entity.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inv, p) -> new UnitMenu(id, inv, unit),
                        Component.translatable("gui.monster_conquest.unit")),
                buf -> buf.writeVarInt(unit.asEntity().getId()));
    }

    private static void cancel(PlayerInteractEvent.EntityInteract event) {
        event.setCanceled(true);
        // SUCCESS reports the click as handled instead of letting it pass.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static boolean isTool(ItemStack stack) {
        // An empty hand's stack holds the air item, which matches none of these, so empty-handed
        // clicks count as non-tool clicks.
        return stack.getItem() instanceof HatredWandItem
                || stack.getItem() instanceof RetrievalToolItem
                || stack.getItem() instanceof ControlToolItem
                || stack.getItem() instanceof PathToolItem;
    }

    /**
     * Resolves the interacted entity to a {@link ManagedUnit}: either the unit itself, or
     * the rider of a clicked {@link WarHorseEntity} (so the mount can't block the GUI).
     */
    @Nullable
    private static ManagedUnit resolveUnit(Entity target) {
        // A target that is itself a unit is returned before the horse case is tried.
        if (target instanceof ManagedUnit unit) {
            return unit;
        }
        // Only the first passenger is considered.
        if (target instanceof WarHorseEntity horse && horse.getFirstPassenger() instanceof ManagedUnit rider) {
            return rider;
        }
        // A null result makes the handler return without cancelling the event.
        return null;
    }
}
