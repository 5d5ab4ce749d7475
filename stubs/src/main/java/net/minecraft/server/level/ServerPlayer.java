// Stand-in for Minecraft's ServerPlayer: the server's player; opens menus (the in-process client shows their screen), respawns in place.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;

/**
 * Stands in for the server player with the client in the same process: menus and messages go
 * straight to that client's screen and chat instead of through network packets, and death never
 * removes the player.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }


    public void setPermissionLevel(int level) { permissionLevel = level; }

    public void setCreative(boolean creative) {
        getAbilities().instabuild = creative;
        getAbilities().mayfly = creative;
        getAbilities().invulnerable = creative;
    }

    /** The command source of this player, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, position(), permissionLevel);
    }

    /** What the server says to this player reaches its client's chat or action bar, when that client is the one joined. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.player == null || !client.player.getUUID().equals(getUUID())) {
            super.displayClientMessage(message, overlay);
            return;
        }
        receivedMessages.add(message);
        client.gui.addMessage(message, overlay);
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntityFromStorage(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        MenuScreens.openFromServer(menu.getType(), containerCounter, provider.getDisplayName(), buf);
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source) || getAbilities().invulnerable; }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** No death screen here: twenty ticks after dying the player stands up again where it is, healed. */
    @Override
    protected void tickDeath() {
        // In the game a dying entity is removed after 20 ticks and the player respawns as a new
        // entity at the spawn point; here the same entity is healed in place.
        if (++deathTime >= 20) {
            deathTime = 0;
            dead = false;
            removeAllEffects();
            setHealth(getMaxHealth());
            fallDistance = 0;
        }
    }
}
