// Stand-in for Minecraft's ShulkerBoxBlock: only its type matters to the mod (backpacks refuse shulker boxes).
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) { super(properties); }
}
