// Stand-in for Minecraft's SoundInstance: which sound, how loud, what pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
    float getVolume();
    float getPitch();
}
