// Stand-in for Minecraft's ItemInHandRenderer: draws an item held by an entity through the ItemRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) { this.itemRenderer = itemRenderer; }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (stack.isEmpty()) return;
        // This stub ignores leftHand; Minecraft's version passes it on so the item is mirrored for
        // the left hand.
        itemRenderer.renderStatic(stack, context, light, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
    }
}
