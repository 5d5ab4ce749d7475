// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity/player, server, level, position, permission); keeps its feedback and shows it to its player (else prints it).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    /** Every message sent to this source (successes and failures), in order. */
    public final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permissionLevel) {
        this.server = server; this.level = level; this.entity = entity; this.position = position; this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * broadcastToAdmins is ignored, so no operators are told, unlike Minecraft.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { send(message.get(), ""); }
    public void sendFailure(Component message) { send(message, "[failure] "); }

    private void send(Component message, String prefix) {
        messages.add(message);
        // Non-player sources print to standard output here; Minecraft sends feedback to the
        // source's own output, such as the console.
        if (entity instanceof net.minecraft.server.level.ServerPlayer player) player.sendSystemMessage(message);
        else System.out.println(prefix + message.getString());
    }
}
