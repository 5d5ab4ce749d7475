// Stand-in for Minecraft's PlayerInfo: a tab-list entry (the player's profile).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;
    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public GameProfile getProfile() { return profile; }
}
