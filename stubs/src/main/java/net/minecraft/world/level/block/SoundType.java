// Stand-in for Minecraft's SoundType: a named set of block sounds (the stand-in plays nothing).
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
}
