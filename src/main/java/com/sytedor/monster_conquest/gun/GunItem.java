/*
 * Defines the gun item, which neither fires nor reloads by itself: GunCombat does that on the
 * server and reads spec() and isScoping from here. For snipers a main-hand right click starts a
 * long item use that serves as the scope, and other categories pass on right click. The tooltip
 * shows the category hint, the ammo item with loaded and magazine counts, and stats, all taken
 * from the GunSpec given at construction.
 */
package com.sytedor.monster_conquest.gun;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * 枪械物品。
 * - right click (non-sniper)：不处理。
 * - right click (sniper)：进入 ADS 蓄力。
 * - release use（sniper）：停止 ADS。
 * - 实际开火 / 换弹 / 弹药扣除均在 GunCombat（服务端权威）中完成。
 */
public class GunItem extends Item {
    private final GunSpec spec;

    public GunItem(GunSpec spec, Properties properties) {
        super(properties);
        this.spec = spec;
    }

    public GunSpec spec() {
        return spec;
    }

    /** 是否处于狙击镜蓄力中（右键持枪）。 */
    public boolean isScoping(Player player, ItemStack stack) {
        // No flag is stored: scoping is true only while the player is using this gun item, and use
        // starts that only for snipers.
        return spec.category() == GunCategory.SNIPER && player.isUsingItem() && player.getUseItem().is(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand use passes, so only the main-hand gun can scope.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        if (spec.category() == GunCategory.SNIPER) {
            // startUsingItem runs on both sides; the sound plays only on the server, with no
            // player excluded, so the user hears it too.
            player.startUsingItem(hand);
            if (level instanceof ServerLevel && player instanceof ServerPlayer sp) {
                level.playSound(null, sp.getX(), sp.getEyeY(), sp.getZ(), SoundEvents.SPYGLASS_USE, SoundSource.PLAYERS, 0.9F, 1.0F);
            }
            return InteractionResultHolder.consume(stack);
        }
        // 非狙击：右键不处理
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int remainingUseDuration) {
        // Only snipers play the scope-out sound; use itself ends outside this method, and
        // isScoping reads that directly.
        if (spec.category() != GunCategory.SNIPER) {
            return;
        }
        if (living instanceof Player player) {
            if (level instanceof ServerLevel) {
                level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.SPYGLASS_STOP_USING, SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks keeps the scope up as long as the button is held; 0 means non-snipers never
        // start a use.
        return spec.category() == GunCategory.SNIPER ? 72000 : 0;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        String hintKey = switch (spec.category()) {
            case RIFLE -> "item.monster_conquest.gun.hint.rifle";
            case SHOTGUN -> "item.monster_conquest.gun.hint.shotgun";
            case SNIPER -> "item.monster_conquest.gun.hint.sniper";
            case LAUNCHER -> "item.monster_conquest.gun.hint.launcher";
        };
        tooltip.add(Component.translatable(hintKey).withStyle(ChatFormatting.GRAY));

        // 弹药行：使用哪种子弹 + 当前装填/弹匣容量
        Component ammoName = Component.translatable(spec.ammoType().ammoItem().getDescriptionId());
        // The loaded count comes from GunCombat.getAmmo, so with ammo not required it always shows
        // a full magazine.
        tooltip.add(Component.translatable("item.monster_conquest.gun.ammo_line", ammoName, GunCombat.getAmmo(stack, spec), spec.magazineSize())
                .withStyle(ChatFormatting.YELLOW));

        // 核心数值行：射程 / 伤害 / 穿透（全部来自 GunSpec）
        tooltip.add(Component.translatable("item.monster_conquest.gun.stats_line", (int) spec.rangeBlocks(), formatDamage(),
                        Math.round(spec.armorPenetration() * 100.0F))
                .withStyle(ChatFormatting.AQUA));

        // The optional lines follow: headshot only for a multiplier above 1, pellets only for more
        // than one pellet, and explosion only when the spec has one.
        if (spec.headshotMultiplier() > 1.0F) {
            tooltip.add(Component.translatable("item.monster_conquest.gun.headshot_line", formatMultiplier(spec.headshotMultiplier()))
                    .withStyle(ChatFormatting.RED));
        }
        if (spec.pellets() > 1) {
            tooltip.add(Component.translatable("item.monster_conquest.gun.pellets_line", spec.pellets())
                    .withStyle(ChatFormatting.AQUA));
        }
        if (spec.hasExplosion()) {
            // The radius shows one decimal, so 4.5 stays 4.5, next to the damage from
            // formatDamage.
            tooltip.add(Component.translatable("item.monster_conquest.gun.explosion_line",
                            String.format(Locale.ROOT, "%.1f", spec.explosionRadius()), formatDamage())
                    .withStyle(ChatFormatting.GOLD));
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    /** 伤害格式化：整数去掉 .0，小数保留一位。 */
    private String formatDamage() {
        float v = spec.damage();
        // Values within 0.001 of a whole number print as integers: 14.0 gives 14, 13.9996 gives
        // 14, and 6.5 stays 6.5.
        if (Math.abs(v - Math.round(v)) < 0.001F) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** 爆头倍率显示：0.75 显示为 0.75，2.0 显示为 2，不保留多余零。 */
    private static String formatMultiplier(float mult) {
        // Locale.ROOT keeps a point as the separator so the stripping below works in any locale:
        // 1.50 becomes 1.5, 1.75 stays, and 3.00 becomes 3. and then 3.
        String s = String.format(Locale.ROOT, "%.2f", mult);
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
