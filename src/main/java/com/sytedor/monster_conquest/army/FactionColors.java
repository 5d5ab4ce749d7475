/*
 * Derives banner colours from a faction ID. The seven built-in factions get fixed dye colours.
 * Player factions take a hue from each half of their UUID, turn it into HSV colour and snap it to
 * the nearest dye colour. Any other ID is snapped from its hash. The cross colour is forced to
 * differ from the corner colour. contrastColor picks a text colour for a dyed background, and
 * playerColor gives an unsnapped tint per player.
 */
package com.sytedor.monster_conquest.army;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

/**
 * 阵营旗的配色：{@link #bannerCornerColor} 底色（吸附到染料颜色），
 * {@link #bannerCrossColor} 十字色（玩家势力按 UUID 低位取色，其余为白色）。
 */
public final class FactionColors {

    private FactionColors() {}

    /** 内置阵营对应的染料颜色。 */
    private static final java.util.Map<ResourceLocation, DyeColor> SPECIAL = java.util.Map.of(
            FactionIds.UNDEAD, DyeColor.GREEN,
            FactionIds.VILLAGER, DyeColor.BROWN,
            FactionIds.NEUTRAL, DyeColor.BLUE,
            FactionIds.NETHER, DyeColor.RED,
            FactionIds.MONSTER, DyeColor.YELLOW,
            FactionIds.ILLAGER, DyeColor.GRAY,
            FactionIds.END, DyeColor.PURPLE);

    /** 阵营旗底色。内置阵营取固定染料色；null=灰。 */
    public static int bannerCornerColor(@Nullable ResourceLocation id) {
        if (id == null) {
            return DyeColor.GRAY.getTextureDiffuseColor();
        }
        // 7 个内置阵营
        for (java.util.Map.Entry<ResourceLocation, DyeColor> e : SPECIAL.entrySet()) {
            if (id.equals(e.getKey())) {
                return e.getValue().getTextureDiffuseColor();
            }
        }
        // 玩家势力按 UUID 高位取色；其余按 ID hash 吸附到染料色，白色改为灰色
        UUID owner = FactionIds.parsePlayer(id);
        if (owner != null) {
            return snapToDye(hashedColor(owner.getMostSignificantBits()));
        }
        // The mask keeps the low 24 bits, so even a negative hash reads as a valid RGB value.
        int fallback = snapToDye(id.hashCode() & 0xFFFFFF);
        return fallback == DyeColor.WHITE.getTextureDiffuseColor() ? DyeColor.GRAY.getTextureDiffuseColor() : fallback;
    }

    /** 阵营旗十字色：非玩家=白色；玩家=按 UUID 低位取色，
     *  与底色相同时改用白色（若本身为白色则用黑色）。 */
    public static int bannerCrossColor(@Nullable ResourceLocation id) {
        UUID owner = id == null ? null : FactionIds.parsePlayer(id);
        if (owner != null) {
            int cross = snapToDye(hashedColor(owner.getLeastSignificantBits()));
            // The corner is recomputed exactly as bannerCornerColor does for player IDs, so the
            // comparison matches the colour actually drawn.
            int corner = snapToDye(hashedColor(owner.getMostSignificantBits()));
            if (cross == corner) {
                cross = cross == DyeColor.WHITE.getTextureDiffuseColor() ? DyeColor.BLACK.getTextureDiffuseColor() : DyeColor.WHITE.getTextureDiffuseColor();
            }
            return cross;
        }
        return DyeColor.WHITE.getTextureDiffuseColor();
    }

    /** 稳定 hash 取 HSV 色相，饱和0.85/亮0.95。 */
    private static int hashedColor(long bits) {
        // floorMod keeps the hue in 0 to 359 even when the bits are negative.
        return hsvToRgb(Math.floorMod(bits, 360L), 0.85f, 0.95f);
    }

    /** 最接近的染料颜色（RGB 欧氏距离）。 */
    public static int snapToDye(int rgb) {
        // Only a strictly smaller distance replaces the current best, so on a tie the dye listed
        // first wins.
        int best = DyeColor.WHITE.getTextureDiffuseColor();
        double bestDist = Double.MAX_VALUE;
        int r0 = (rgb >> 16) & 0xFF, g0 = (rgb >> 8) & 0xFF, b0 = rgb & 0xFF;
        for (DyeColor dye : DyeColor.values()) {
            int c = dye.getTextureDiffuseColor();
            double dr = r0 - ((c >> 16) & 0xFF), dg = g0 - ((c >> 8) & 0xFF), db = b0 - (c & 0xFF);
            double d = dr * dr + dg * dg + db * db;
            if (d < bestDist) { bestDist = d; best = c; }
        }
        return best;
    }

    public static int bannerColor(@Nullable ResourceLocation id) {
        return bannerCornerColor(id);
    }

    /** 染色背景上叠加文字用的反色（浅 ↔ 深）。 */
    public static int contrastColor(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Weighted luminance ranges from 0 to 255: white gives 255 and gets dark text, while pure
        // blue gives 29 and gets white text.
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        return lum > 140 ? 0x202020 : 0xFFFFFF;
    }

    public static int playerColor(UUID uuid) {
        // XOR mixes both UUID halves, unlike the banner colours that each use one half, and the
        // result is not snapped to a dye.
        long h = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        float hue = Math.floorMod(h, 360L);
        return hsvToRgb(hue, 0.85f, 0.95f);
    }

    /** HSV(h°,s,v) → RGB 整数。 */
    private static int hsvToRgb(float h, float s, float v) {
        float c = v * s;
        // Wraps a negative or oversized hue into 0 to 360 before dividing it into six 60-degree
        // sectors.
        float hh = (((h % 360f) + 360f) % 360f) / 60f;
        float x = c * (1 - Math.abs((hh % 2) - 1));
        float rr, gg, bb;
        if (hh < 1) {
            rr = c; gg = x; bb = 0;
        } else if (hh < 2) {
            rr = x; gg = c; bb = 0;
        } else if (hh < 3) {
            rr = 0; gg = c; bb = x;
        } else if (hh < 4) {
            rr = 0; gg = x; bb = c;
        } else if (hh < 5) {
            rr = x; gg = 0; bb = c;
        } else {
            rr = c; gg = 0; bb = x;
        }
        // For h=0, s=0.85, v=0.95: c=0.8075 and m=0.1425, giving r=242 and g=b=36, so the result
        // is 0xF22424.
        float m = v - c;
        int ri = Math.round((rr + m) * 255);
        int gi = Math.round((gg + m) * 255);
        int bi = Math.round((bb + m) * 255);
        return (ri << 16) | (gi << 8) | bi;
    }
}
