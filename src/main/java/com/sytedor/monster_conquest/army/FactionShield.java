package com.sytedor.monster_conquest.army;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a faction-painted shield as a plain {@link ItemStack}, with no entity dependency. The base
 * colour comes from the faction's corner colour snapped to the nearest vanilla dye; the marking is a
 * straight cross ({@code STRAIGHT_CROSS}) drawn in the snapped cross colour.
 */
public final class FactionShield {
    private FactionShield() {
    }

    /** A new faction-painted shield (straight cross = {@link net.minecraft.world.level.block.entity.BannerPatterns#STRAIGHT_CROSS}). */
    public static ItemStack create(Level level, @Nullable ResourceLocation factionId) {
        ItemStack shield = new ItemStack(Items.SHIELD);
        apply(shield, level, factionId);
        return shield;
    }

    /** Paints an existing shield stack in place — non-shields are left alone. */
    public static void apply(ItemStack shield, Level level, @Nullable ResourceLocation factionId) {
        if (!shield.is(Items.SHIELD)) return;
        DyeColor base = nearestDye(FactionColors.bannerCornerColor(factionId));
        DyeColor mark = nearestDye(FactionColors.bannerCrossColor(factionId));
        shield.set(DataComponents.BASE_COLOR, base);
        BannerPatternLayers layers = BannerPatternLayers.EMPTY;
        Optional<HolderLookup.RegistryLookup<BannerPattern>> patterns =
                level.registryAccess().lookup(Registries.BANNER_PATTERN);
        if (patterns.isPresent()) {
            BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
            patterns.get().get(BannerPatterns.STRAIGHT_CROSS).ifPresent(pattern -> builder.add(pattern, mark));
            layers = builder.build();
        }
        shield.set(DataComponents.BANNER_PATTERNS, layers);
    }

    /** The vanilla {@link DyeColor} whose texture colour equals a packed faction colour once snapped by
     *  {@link FactionColors#snapToDye}; white when none matches. */
    public static DyeColor nearestDye(int rgb) {
        int snapped = FactionColors.snapToDye(rgb);
        for (DyeColor dye : DyeColor.values()) {
            if (dye.getTextureDiffuseColor() == snapped) return dye;
        }
        return DyeColor.WHITE;
    }
}
