// Stand-in for Minecraft's MapColor: a block's colour on maps (id and RGB).
package net.minecraft.world.level.material;

public record MapColor(int id, int col) {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
}
