/*
 * Turns client input into mod actions while no screen is open. Held items, key mappings from
 * ModKeyMappings and the RTS state pick the action. Most actions only send a serverbound payload,
 * so the server does the work. Some open a screen on the client: the guide book, the command
 * wheel, or the RTS view. When an input is used for a mod item, the event is cancelled so the game
 * does not also treat it as a normal click, scroll or use.
 */
package com.sytedor.monster_conquest.client.input;

import com.sytedor.monster_conquest.client.gui.CommandWheelScreen;
import com.sytedor.monster_conquest.item.ControlToolItem;
import com.sytedor.monster_conquest.item.GuideBookItem;
import com.sytedor.monster_conquest.item.HatredWandItem;
import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.item.RetrievalToolItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.item.SpawnPointBlockItem;
import com.sytedor.monster_conquest.network.serverbound.egg.CycleEggFactionPayload;
import com.sytedor.monster_conquest.network.serverbound.egg.ToggleEggCavalryPayload;
import com.sytedor.monster_conquest.network.serverbound.item.ControlToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.item.HatredWandModePayload;
import com.sytedor.monster_conquest.network.serverbound.item.RetrievalToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.path.PathToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.path.PathToolSelectPayload;
import com.sytedor.monster_conquest.network.serverbound.spawn.OpenSpawnPointEditorPayload;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class ClientInputEvents {

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // The interact event also fires for the server-side player, so this check keeps the screen
        // opening to the client copy only.
        if (!event.getEntity().level().isClientSide) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Only the main hand is checked, so a guide book in the off hand opens nothing.
        if (!(player.getMainHandItem().getItem() instanceof GuideBookItem)) {
            return;
        }
        com.sytedor.monster_conquest.client.gui.GuideBookScreen.open();
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // consumeClick drains one queued press per call, so the loop handles every press made
        // since the last event. Presses made while a screen is open are still consumed by the
        // continue, so they are dropped rather than replayed when the screen closes.
        while (ModKeyMappings.OPEN_FACTION_GUI.consumeClick()) {
            if (mc.screen != null) {
                continue;
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.faction.RequestOpenFactionGuiPayload());
        }

        while (ModKeyMappings.OPEN_EQUIPMENT.consumeClick()) {
            if (mc.screen != null) {
                continue;
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.gun.OpenTacticalEquipmentSlotsPayload());
        }

        while (ModKeyMappings.OPEN_BACKPACK.consumeClick()) {
            if (mc.screen != null) {
                continue;
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.backpack.OpenEquippedBackpackPayload());
        }

        // 轮盘：使用 InputEvent.Key 检测按键按下
        int wheelKey = ModKeyMappings.COMMAND_WHEEL.getKey().getValue();
        // This compares the raw key code of the bound key, not its scan code, and fires only on
        // the initial press. Holding the key down sends repeat actions, and those do not open the
        // wheel again.
        if (event.getKey() == wheelKey && event.getAction() == org.lwjgl.glfw.GLFW.GLFW_PRESS
                && mc.screen == null) {
            mc.setScreen(new CommandWheelScreen());
        }

        // Once the key matches, the method returns on every branch, so release and repeat actions
        // of the toggle key do nothing further.
        if (ModKeyMappings.RTS_TOGGLE.matches(event.getKey(), event.getScanCode())) {
            if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) {
                return;
            }
            // While in RTS mode, the press only clears the current screen and does not call
            // enterRts again.
            if (com.sytedor.monster_conquest.client.rts.RtsClientState.isRtsMode()) {
                mc.setScreen(null);
                return;
            }
            if (mc.screen != null) {
                return;
            }
            com.sytedor.monster_conquest.client.rts.RtsClientTicker.enterRts(mc);
            return;
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return;
        }
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            return;
        }
        if (event.getButton() != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            return;
        }

        var mainHand = mc.player.getMainHandItem();
        // The path tool is checked first and returns at once, so one middle click sends at most
        // one payload.
        if (mainHand.getItem() instanceof PathToolItem) {
            PacketDistributor.sendToServer(new PathToolSelectPayload());
            event.setCanceled(true);
            return;
        }
        if (mainHand.getItem() instanceof SoldierSpawnEggItem) {
            PacketDistributor.sendToServer(CycleEggFactionPayload.next());
            event.setCanceled(true);
        } else if (mainHand.getItem() instanceof HatredWandItem || mainHand.getItem() instanceof ControlToolItem) {
            PacketDistributor.sendToServer(new com.sytedor.monster_conquest.network.serverbound.item.CrosshairSelectPayload());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return;
        }
        // 只在按住 Shift 时滚轮切换阵营
        if (!mc.options.keyShift.isDown()) {
            return;
        }
        var mainHand = mc.player.getMainHandItem();
        if (!(mainHand.getItem() instanceof SoldierSpawnEggItem)) {
            return;
        }
        // Positive delta (scrolling up) selects the previous faction and negative selects the
        // next. A zero delta, as from purely sideways scrolling, sends nothing.
        double delta = event.getScrollDeltaY();
        if (delta == 0) {
            return;
        }
        PacketDistributor.sendToServer(delta > 0 ? CycleEggFactionPayload.previous() : CycleEggFactionPayload.next());
        // Cancelling keeps the scroll from also being handled by the game, for example as a hotbar
        // slot change.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        var held = net.minecraft.client.Minecraft.getInstance().player.getMainHandItem().getItem();
        // Use-key handling for the four tools comes before the screen and crosshair checks below.
        // So it applies even when the crosshair is on an entity.
        if (event.isUseItem() && (held instanceof HatredWandItem || held instanceof RetrievalToolItem
                || held instanceof ControlToolItem || held instanceof PathToolItem)) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new com.sytedor.monster_conquest.network.serverbound.item.CrosshairUsePayload());
            return;
        }
        if (!event.isAttack()) {
            return;
        }
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return;
        }
        var mainHand = mc.player.getMainHandItem();
        var hit = mc.crosshairPickEntity;
        // Attacks aimed at an entity are left alone, so the held items below still hit entities
        // normally. Only attacks at blocks or empty air are turned into mode payloads.
        if (hit != null) {
            return;
        }
        if (mainHand.getItem() instanceof HatredWandItem) {
            event.setCanceled(true);
            // Shift+左键：请求重置；普通左键：切换模式
            boolean reset = mc.player.isShiftKeyDown();
            PacketDistributor.sendToServer(new HatredWandModePayload(reset));
            return;
        }
        if (mainHand.getItem() instanceof ControlToolItem) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new ControlToolModePayload());
            return;
        }
        if (mainHand.getItem() instanceof RetrievalToolItem) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new RetrievalToolModePayload());
            return;
        }
        // 左键：切换生兵蛋 / 指挥官蛋的骑兵状态
        if (mainHand.getItem() instanceof SoldierSpawnEggItem
                || mainHand.getItem() instanceof com.sytedor.monster_conquest.item.CommanderSpawnEggItem) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new ToggleEggCavalryPayload());
            return;
        }
        if (mainHand.getItem() instanceof SpawnPointBlockItem) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new OpenSpawnPointEditorPayload());
            return;
        }
        if (mainHand.getItem() instanceof PathToolItem) {
            event.setCanceled(true);
            // Mode argument: 1 when Shift is held, otherwise 0.
            PacketDistributor.sendToServer(new PathToolModePayload(
                    mc.player.isShiftKeyDown() ? 1 : 0));
        }
    }
}
