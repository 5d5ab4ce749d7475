// Stand-in for NeoForge's IClientItemExtensions: per-item client hooks (custom renderer, arm pose).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Only two hooks exist here, while NeoForge's interface has many more, such as
 * applyForgeHandTransform.
 */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    static IClientItemExtensions of(Item item) { return RegisterClientExtensionsEvent.ITEMS.getOrDefault(item, DEFAULT); }
    static IClientItemExtensions of(ItemStack stack) { return of(stack.getItem()); }

    @Nullable
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return Minecraft.getInstance().getItemRenderer().getBlockEntityRenderer(); }
}
