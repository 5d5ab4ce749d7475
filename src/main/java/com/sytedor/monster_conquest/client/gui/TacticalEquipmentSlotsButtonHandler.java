/*
 * Adds a button to the left of the survival and creative inventory screens each time one of them
 * is initialised. Pressing it sends an empty payload asking the server to open the tactical
 * equipment slots.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.network.serverbound.gun.OpenTacticalEquipmentSlotsPayload;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 在背包/创造背包界面左侧添加"战术装备栏"按钮，点击后向服务端发起打开战术装备栏的请求。
 * <p>
 * 仅物品栏类界面（{@link InventoryScreen} / {@link CreativeModeInventoryScreen}）添加，
 * 容器（箱子等）界面不添加。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class TacticalEquipmentSlotsButtonHandler {

    private TacticalEquipmentSlotsButtonHandler() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // Any other screen, including chests and other container screens, is left untouched.
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) {
            return;
        }
        // Both accepted screen types are container screens; this check supplies the typed variable
        // needed for getGuiLeft and getGuiTop.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }

        // 按钮放在界面左侧外、靠上
        int x = containerScreen.getGuiLeft() - 62 - 6;
        int y = containerScreen.getGuiTop() + 6;

        // The 62-wide button starts 68 pixels left of the container's left edge, leaving a 6-pixel
        // gap, and sits 6 pixels below its top.
        Button button = new Button.Builder(
                Component.translatable("gui.monster_conquest.tactical_equipment_slots.button"),
                b -> PacketDistributor.sendToServer(new OpenTacticalEquipmentSlotsPayload())
        )
                .pos(x, y)
                .size(62, 20)
                .build();

        // Registering the button through the event makes it part of the screen, so it is drawn and
        // receives clicks like the screen's own widgets.
        event.addListener(button);
    }
}
