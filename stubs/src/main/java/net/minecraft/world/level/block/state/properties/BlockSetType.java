// Stand-in for Minecraft's BlockSetType: a wood/metal set of doors and trapdoors (only whether a hand opens them).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType IRON = new BlockSetType("iron", false);
}
