// Stand-in for Minecraft's RegistryFriendlyByteBuf: the packet buffer payload codecs work on (registries are global here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
