/*
 * Draws a scope overlay while the local player, in first person with no screen open, is using a
 * main-hand gun of sniper category. `register` places the layer above the vanilla crosshair. Each
 * frame, `render` bails out unless every condition holds. It then blits the spyglass scope texture
 * as a centred square and fills the four surrounding strips with opaque black.
 */
package com.sytedor.monster_conquest.client.gui.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.sytedor.monster_conquest.gun.GunCategory;
import com.sytedor.monster_conquest.gun.GunItem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * 狙击枪瞄准镜叠加：第一人称瞄准时绘制望远镜瞄准镜材质，四边填黑收窄视野。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class GunScopeHud {

    private GunScopeHud() {
    }

    private static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "gun_scope");
    private static final ResourceLocation SCOPE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/spyglass_scope.png");

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // Registered above the crosshair layer so the scope is drawn over it.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER_ID, GunScopeHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) {
            return;
        }
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof GunItem gun)) {
            return;
        }
        if (gun.spec().category() != GunCategory.SNIPER) {
            return;
        }
        if (!player.isUsingItem()) {
            return;
        }
        float size = Math.min(g.guiWidth(), g.guiHeight());
        if (size <= 0.0F) {
            return;
        }
        // Because `size` is the smaller GUI dimension, one ratio is 1 and the other is at least 1,
        // so `scale` comes out as 1.125. For example, a 480×270 GUI gives a 303 px square with
        // left = 88 and top = -16, so the square overflows vertically.
        float scale = Math.min(g.guiWidth() / size, g.guiHeight() / size) * 1.125F;
        int width = Mth.floor(size * scale);
        int height = Mth.floor(size * scale);
        int left = (g.guiWidth() - width) / 2;
        int top = (g.guiHeight() - height) / 2;
        int right = left + width;
        int bottom = top + height;

        RenderSystem.enableBlend();
        // Drawn at z -90 with blending so the texture's transparent centre shows the world behind
        // it.
        g.blit(SCOPE_TEXTURE, left, top, -90, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.disableBlend();
        // These four fills black out everything outside the square: below, above, left and right.
        // A strip whose bounds lie off-screen, such as the top strip when `top` is negative,
        // covers nothing.
        g.fill(RenderType.guiOverlay(), 0, bottom, g.guiWidth(), g.guiHeight(), -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), 0, 0, g.guiWidth(), top, -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), 0, top, left, bottom, -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), right, top, g.guiWidth(), bottom, -90, 0xFF000000);
    }
}
