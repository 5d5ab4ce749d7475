// Stand-in for Minecraft's ServerLevelAccessor: a server-side level view that can give the ServerLevel itself.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
