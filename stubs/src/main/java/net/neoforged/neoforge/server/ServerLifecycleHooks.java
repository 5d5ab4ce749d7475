// Stand-in for NeoForge's ServerLifecycleHooks: the running server (MinecraftServer sets it when it starts and clears it when it stops).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static @Nullable MinecraftServer getCurrentServer() { return currentServer; }

    public static void setCurrentServer(@Nullable MinecraftServer server) { currentServer = server; }
}
