/*
 * Supplies the client item extension for faction banners. One shared instance lazily builds a
 * single FactionBannerRenderer and returns it for every custom-render request.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.client.renderer.FactionBannerRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * 阵营旗的客户端物品扩展：提供自定义物品渲染器 {@link FactionBannerRenderer}，首次使用时才创建。
 */
public final class FactionBannerClientExtensions implements IClientItemExtensions {

    public static final FactionBannerClientExtensions INSTANCE = new FactionBannerClientExtensions();

    private BlockEntityWithoutLevelRenderer renderer;

    private FactionBannerClientExtensions() {}

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Creation waits for the first call, when Minecraft's block entity dispatcher and entity
        // models can be fetched, and later calls reuse the same renderer.
        if (renderer == null) {
            Minecraft mc = Minecraft.getInstance();
            renderer = new FactionBannerRenderer(
                    mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
        }
        return renderer;
    }
}
