// Stand-in for Minecraft's LocalPlayer: mirrors the in-process ServerPlayer of its UUID (pose, inventory, open menu each tick; mode, permissions, item use asked of it).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's LocalPlayer, this client player runs no movement or physics of its own and
 * sends no packets: each tick it copies pose, health, inventory and any open menu from the
 * in-process ServerPlayer, and it reads game mode, permissions, sneaking and item use straight
 * from that ServerPlayer.
 */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private boolean lastShiftKey;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.blockPosition(), serverPlayer.getYRot(), serverPlayer.getGameProfile());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        mirrorServerPlayer();
    }

    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** Copies the server player's state; the shift key held on the client is passed to the server player. */
    public void mirrorServerPlayer() {
        boolean shift = minecraft.options.keyShift.isDown();
        if (shift != lastShiftKey) {
            lastShiftKey = shift;
            serverPlayer.setShiftKeyDown(shift);
        }
        xo = serverPlayer.xo; yo = serverPlayer.yo; zo = serverPlayer.zo;
        xOld = serverPlayer.xOld; yOld = serverPlayer.yOld; zOld = serverPlayer.zOld;
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        yRotO = serverPlayer.yRotO; xRotO = serverPlayer.xRotO;
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        yBodyRot = serverPlayer.yBodyRot; yBodyRotO = serverPlayer.yBodyRotO;
        yHeadRot = serverPlayer.yHeadRot; yHeadRotO = serverPlayer.yHeadRotO;
        setDeltaMovement(serverPlayer.getDeltaMovement());
        tickCount = serverPlayer.tickCount;
        setHealth(serverPlayer.getHealth());
        Inventory mine = getInventory(), theirs = serverPlayer.getInventory();
        for (int i = 0; i < mine.getContainerSize(); i++) {
            ItemStack s = theirs.getItem(i);
            if (!ItemStack.matches(mine.getItem(i), s)) mine.setItem(i, s.copy());
        }
        mine.selected = theirs.selected;
        if (containerMenu != inventoryMenu && isServerMenuOpen()) mirrorMenu(serverPlayer.containerMenu, containerMenu);
    }

    /** The client's copy of a menu takes the server menu's slot contents, carried stack and data values. */
    private static void mirrorMenu(AbstractContainerMenu server, AbstractContainerMenu client) {
        for (int i = 0; i < Math.min(server.slots.size(), client.slots.size()); i++) {
            ItemStack s = server.slots.get(i).getItem();
            if (!ItemStack.matches(client.slots.get(i).getItem(), s)) client.setItem(i, 0, s.copy());
        }
        if (!ItemStack.matches(client.getCarried(), server.getCarried())) client.setCarried(server.getCarried().copy());
        for (int id = 0; id < Math.min(server.getDataCount(), client.getDataCount()); id++)
            if (client.getData(id) != server.getData(id)) client.setData(id, server.getData(id));
    }

    @Override public void tick() { mirrorServerPlayer(); }

    /** Moves the hotbar selection by the given number of slots (as scrolling does). */
    public void scrollHotbar(int slots) {
        serverPlayer.getInventory().selected = Math.floorMod(serverPlayer.getInventory().selected + slots, 9);
        getInventory().selected = serverPlayer.getInventory().selected;
    }

    /** True while the server player still has the menu this client shows. */
    public boolean isServerMenuOpen() {
        return serverPlayer.containerMenu != serverPlayer.inventoryMenu && serverPlayer.containerMenu.containerId == containerMenu.containerId;
    }

    @Override
    public void closeContainer() {
        // Closing calls the ServerPlayer directly, where Minecraft's LocalPlayer sends a
        // container-close packet to the server.
        if (isServerMenuOpen()) serverPlayer.closeContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        if (minecraft.screen instanceof AbstractContainerScreen<?>) minecraft.setScreen(null);
    }

    @Override public boolean isCreative() { return serverPlayer.isCreative(); }
    @Override public boolean isSpectator() { return serverPlayer.isSpectator(); }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public boolean hasPermissions(int level) { return serverPlayer.hasPermissions(level); }
    @Override public boolean isShiftKeyDown() { return serverPlayer.isShiftKeyDown(); }
    @Override public boolean isUsingItem() { return serverPlayer.isUsingItem(); }
    @Override public ItemStack getUseItem() { return serverPlayer.getUseItem(); }
    @Override public ItemCooldowns getCooldowns() { return serverPlayer.getCooldowns(); }
    @Override public void stopUsingItem() { serverPlayer.stopUsingItem(); }
    @Override public void releaseUsingItem() { serverPlayer.releaseUsingItem(); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { minecraft.gui.addMessage(message, actionBar); }
}
