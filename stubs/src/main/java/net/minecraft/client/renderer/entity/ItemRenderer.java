// Stand-in for Minecraft's ItemRenderer: items with client extensions go to their custom renderer; plain items draw nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) { this.blockEntityRenderer = blockEntityRenderer; }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() { return blockEntityRenderer; }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffer, @Nullable Level level, int seed) {
        if (stack.isEmpty()) return;
        IClientItemExtensions ext = IClientItemExtensions.of(stack);
        // Items without client extensions draw nothing here, unlike Minecraft, which renders their
        // baked model.
        if (ext == IClientItemExtensions.DEFAULT) return;
        poseStack.pushPose();
        ext.getCustomRenderer().renderByItem(stack, context, poseStack, buffer, light, overlay);
        poseStack.popPose();
    }
}
