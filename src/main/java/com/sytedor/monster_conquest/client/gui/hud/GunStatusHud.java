/*
 * Draws the held gun's magazine and reserve ammunition as right-aligned text above the hotbar, and
 * a reload progress bar under it while `GunClientState` reports a reload. The magazine count comes
 * from `GunCombat.getAmmo`. The reserve count comes from
 * `TacticalEquipmentSlotsData.countReserve`, held in static fields so that several frames within
 * one game tick reuse a single lookup. When the config does not require ammo, or the player is in
 * creative, the reserve is shown as ∞ and never counted.
 */
package com.sytedor.monster_conquest.client.gui.hud;

import com.sytedor.monster_conquest.client.gun.GunClientState;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.gun.GunAmmoType;
import com.sytedor.monster_conquest.gun.GunCombat;
import com.sytedor.monster_conquest.gun.GunItem;
import com.sytedor.monster_conquest.gun.GunSpec;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * 枪械 HUD：弹匣显示走 {@link GunCombat#getAmmo}。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class GunStatusHud {

    private GunStatusHud() {
    }

    private static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "gun_status");

    /** 右下角偏移：距右边 / 距底部。 */
    private static final int MARGIN_X = 18;
    private static final int MARGIN_Y = 44;

    // 预备弹数量缓存：每 tick 重算一次
    private static int reserveCache = -1;
    /**
     * Ammo type the cached count belongs to. Switching to a gun with another ammo type invalidates
     * the cache.
     */
    @Nullable
    private static GunAmmoType reserveCacheType;
    private static long reserveCacheTick = Long.MIN_VALUE;

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // 贴在快捷栏之上（右下角信息区）
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, GunStatusHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.screen != null) {
            return;
        }
        ItemStack stack = p.getMainHandItem();
        if (!(stack.getItem() instanceof GunItem gun)) {
            return; // 手中没拿枪：啥都不显示
        }
        GunSpec spec = gun.spec();
        int mag = GunCombat.getAmmo(stack, spec);
        // In infinite mode the reserve lookup is skipped entirely and the empty-magazine colour is
        // never used.
        boolean infinite = !CombatConfig.gunRequireAmmo || p.isCreative();
        Component text;
        if (infinite) {
            text = Component.translatable("hud.monster_conquest.gun.counter", mag, Component.literal("∞"));
        } else {
            int reserve = reserveCount(p, spec.ammoType());
            text = Component.translatable("hud.monster_conquest.gun.counter", mag, reserve);
        }

        // 右对齐绘制，文字向左延伸
        int right = g.guiWidth() - MARGIN_X;
        int y = g.guiHeight() - MARGIN_Y;

        // An empty magazine is shown in red only when ammo is actually required.
        int color = (mag <= 0 && !infinite) ? 0xFF5555 : 0xFFFFFF;
        g.drawString(mc.font, text, right - mc.font.width(text), y, color, true);

        // 换弹进度条
        if (GunClientState.isReloading()) {
            int barW = 60;
            int barX = right - barW;
            int barY = y + 12;
            g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 5, 0x80000000);
            // The fill width is truncated to whole pixels; a progress of 0.5 gives 30 of the 60
            // px.
            g.fill(barX, barY, barX + (int) (barW * GunClientState.reloadProgress()), barY + 4, 0xFFFFAA33);
            Component reloading = Component.translatable("hud.monster_conquest.gun.reloading")
                    .withStyle(ChatFormatting.YELLOW);
            g.drawString(mc.font, reloading, right - mc.font.width(reloading), barY + 8, 0xFFFFFF, true);
        }
    }

    /**
     * Counts at most once per game tick and ammo type. The initial -1 means no count has been
     * cached yet, so the first call always computes one. A new tick or a different type recomputes
     * the count and overwrites all three cache fields.
     */
    private static int reserveCount(LocalPlayer p, GunAmmoType type) {
        long now = p.level().getGameTime();
        if (reserveCache >= 0 && reserveCacheType == type && reserveCacheTick == now) {
            return reserveCache;
        }
        int count = TacticalEquipmentSlotsData.countReserve(p, type);
        reserveCache = count;
        reserveCacheType = type;
        reserveCacheTick = now;
        return count;
    }
}
