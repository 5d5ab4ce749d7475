// Stand-in for Minecraft's MenuScreens: menu type -> screen constructor, and the hook that opens a server-opened menu on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) throw new IllegalStateException("Duplicate screen registration for " + type);
    }


    /**
     * Called by the server side (ServerPlayer.openMenu) once it opened a menu: makes the client menu with
     * {@code type.create(containerId, inventory, extraData)} and opens the screen registered for the type.
     * Returns false when no client or no screen is there.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean openFromServer(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft mc = Minecraft.getInstance();
        ScreenConstructor constructor = SCREENS.get(type);
        if (mc == null || mc.player == null || constructor == null) return false;
        AbstractContainerMenu menu = type.create(containerId, mc.player.getInventory(), extraData);
        Screen screen = constructor.create(menu, mc.player.getInventory(), title);
        mc.player.containerMenu = menu;
        mc.setScreen(screen);
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
