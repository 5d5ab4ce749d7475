// Stand-in for Minecraft's NbtOps: only the INSTANCE token the mod passes to ItemStack.OPTIONAL_CODEC (which does the work).
package net.minecraft.nbt;

public final class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();
    private NbtOps() {}
}
