/*
 * Defines the recruit configuration spec and keeps runtime caches of the metal currency item for
 * each tier and of each species' prices. Static initialisation builds SPEC from the five metal
 * values and one price string per RecruitableSoldiers entry. It then fills metalItem with iron and
 * PRICES from the built-in defaults, so lookups work before any config loads. When a
 * ModConfigEvent for SPEC arrives, onLoad re-reads every value, resolves item ids through the item
 * registry and parses price strings, falling back on bad input. emeraldCost, metalCost and
 * metalItemFor read only those caches.
 */
package com.sytedor.monster_conquest.config;

import com.sytedor.monster_conquest.army.RecruitableSoldiers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * 士兵招募相关配置：
 *
 * <p>1) 招募使用的"金属货币"——T0~T4 五阶可各填一种物品 id（另外还需要绿宝石）。
 *
 * <p>2) 每名士兵 T0~T4 各阶的价格（绿宝石/金属），可在 {@code prices} 分组中逐条修改。
 */
@EventBusSubscriber(modid = "monster_conquest")
public final class RecruitConfig {

    /**
     * Holds only static state, so it is never instantiated.
     */
    private RecruitConfig() {}

    /**
     * Static initialisers run in text order, so every define, including those in the static block
     * below, happens before SPEC is built from this builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // === 金属货币（T0~T4 五阶各自的配置值）===
    public static final ModConfigSpec.ConfigValue<String> TIER0_METAL = BUILDER
            .comment("\u52df\u5175\u7ad9\uff1a\u4e00\u9636\uff08T0\uff09\u58eb\u5175\u7684\u91d1\u5c5e\u8d27\u5e01\u7269\u54c1 id\uff08\u53e6\u5916\u8fd8\u8981\u7eff\u5b9d\u77f3\uff09\u3002")
            .define("tier0Metal", "minecraft:iron_ingot");
    public static final ModConfigSpec.ConfigValue<String> TIER1_METAL = BUILDER
            .comment("\u4e8c\u9636\uff08T1\uff09\u91d1\u5c5e\u8d27\u5e01\u3002")
            .define("tier1Metal", "minecraft:iron_ingot");
    public static final ModConfigSpec.ConfigValue<String> TIER2_METAL = BUILDER
            .comment("\u4e09\u9636\uff08T2\uff09\u91d1\u5c5e\u8d27\u5e01\u3002")
            .define("tier2Metal", "minecraft:iron_ingot");
    public static final ModConfigSpec.ConfigValue<String> TIER3_METAL = BUILDER
            .comment("\u56db\u9636\uff08T3\uff09\u91d1\u5c5e\u8d27\u5e01\u3002")
            .define("tier3Metal", "minecraft:diamond");
    public static final ModConfigSpec.ConfigValue<String> TIER4_METAL = BUILDER
            .comment("\u4e94\u9636\uff08T4\uff09\u91d1\u5c5e\u8d27\u5e01\u3002")
            .define("tier4Metal", "minecraft:netherite_ingot");

    // === 每个股的价格表 ===
    // 每个 species 的默认价格字符串，格式为 5 个阶段的"绿宝石/金属"数，逗号分隔。
    private static final Map<String, String> DEFAULT_PRICES = Map.ofEntries(
            Map.entry("soldier_zombie",          "12/4, 18/8, 24/12, 30/4, 40/2"),
            Map.entry("soldier_husk",            "12/4, 18/8, 24/12, 30/4, 40/2"),
            Map.entry("soldier_zombie_villager", "12/4, 18/8, 24/12, 30/4, 40/2"),
            Map.entry("soldier_vindicator",      "16/5, 24/10, 32/16, 40/5, 52/3"),
            Map.entry("soldier_mace",            "18/6, 27/12, 36/18, 45/6, 58/3"),
            Map.entry("soldier_drowned",         "16/5, 24/10, 32/16, 40/5, 52/3"),
            Map.entry("soldier_wither_skeleton", "18/6, 27/12, 36/18, 45/6, 58/3"),
            Map.entry("soldier_skeleton",        "18/6, 27/12, 36/18, 45/6, 58/3"),
            Map.entry("soldier_villager_archer", "18/6, 27/12, 36/18, 45/6, 58/3"),
            Map.entry("soldier_stray",           "22/7, 33/14, 44/20, 55/7, 70/4"),
            Map.entry("soldier_bogged",          "22/7, 33/14, 44/20, 55/7, 70/4"),
            Map.entry("soldier_witch",           "26/8, 39/16, 52/24, 65/8, 82/4"),
            Map.entry("soldier_villager_priest", "26/8, 39/16, 52/24, 65/8, 82/4"),
            Map.entry("soldier_evoker",          "30/10, 45/20, 60/30, 75/10, 94/5"),
            Map.entry("soldier_piglin_shield",   "16/5, 24/10, 32/16, 40/5, 52/3"),
            Map.entry("soldier_gunner_rifle",    "34/11, 51/22, 68/33, 85/11, 106/5"),
            Map.entry("soldier_gunner_shotgun",  "38/12, 57/24, 76/36, 95/12, 118/6"),
            Map.entry("soldier_gunner_rocket",   "38/12, 57/24, 76/36, 95/12, 118/6"),
            Map.entry("soldier_gunner_sniper",   "42/13, 63/26, 84/39, 105/13, 130/6"),
            // VEX / ALLAY：T0~T4 各阶均为 30/10
            Map.entry("soldier_vex",             "30/10, 30/10, 30/10, 30/10, 30/10"),
            Map.entry("soldier_allay",           "30/10, 30/10, 30/10, 30/10, 30/10")
    );

    /** species 名 → "5 阶（绿宝石/金属）" 配置值。加载时由 {@link #onLoad} 解析到 {@link #PRICES}。 */
    public static final Map<String, ModConfigSpec.ConfigValue<String>> PRICE_DEFS = new LinkedHashMap<>();

    static {
        // These comments are pending on the builder and attach to the prices section pushed next;
        // inside it, one string entry is defined per soldier in RecruitableSoldiers.ALL order,
        // which the LinkedHashMap keeps.
        BUILDER.comment("\u6bcf\u540d\u58eb\u5175\u7684\u62db\u52df\u4ef7\u683c\uff08\u53ef\u9010\u6761\u4fee\u6539\uff09\uff1a");
        BUILDER.comment("  \u683c\u5f0f\uff1a\"T0\u7eff\u5b9d\u77f3/T0\u91d1\u5c5e, T1\u7eff\u5b9d\u77f3/T1\u91d1\u5c5e, ... T4\u7eff\u5b9d\u77f3/T4\u91d1\u5c5e\"\u3002");
        BUILDER.comment("  \u4f8b\u5982 soldier_zombie = \"12/4, 18/8, 24/12, 30/4, 40/2\"\u3002");
        BUILDER.push("prices");
        for (RecruitableSoldiers.Entry entry : RecruitableSoldiers.ALL) {
            String id = entry.id();
            // A soldier without a built-in entry gets the zombie price string as its default, so
            // every recruitable id still gets a config line.
            String def = DEFAULT_PRICES.getOrDefault(id, "12/4, 18/8, 24/12, 30/4, 40/2");
            PRICE_DEFS.put(id, BUILDER.define(id, def));
        }
        BUILDER.pop();
    }

    /**
     * Built after both the metal values and the prices section are defined; anything added to
     * BUILDER after this point would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    // === 默认金属 ===
    public static final Item EMERALD_CURRENCY = Items.EMERALD;

    /**
     * Indexed by tier 0 to 4; every slot starts as iron and is replaced only when onLoad runs.
     */
    public static final Item[] metalItem = new Item[5];
    // === 运行时缓存（PRICES 是从 PRICE_DEFS 解析出来的快照 + 默认值兜底）===
    public static final Map<String, int[][]> PRICES = new HashMap<>();

    static {
        // Before any load, PRICES holds only species listed in DEFAULT_PRICES, so other ids cost 1
        // emerald and 1 metal through the getters until onLoad fills them.
        for (int i = 0; i < 5; i++) metalItem[i] = Items.IRON_INGOT;
        for (Map.Entry<String, String> e : DEFAULT_PRICES.entrySet()) {
            int[][] parsed = parsePriceOrNull(e.getValue());
            if (parsed != null) PRICES.put(e.getKey(), parsed);
        }
    }

    // === Getters ===

    public static Item metalItemFor(int tier) {
        // An out-of-range tier returns iron instead of raising an array index error.
        return (tier < 0 || tier >= 5) ? Items.IRON_INGOT : metalItem[tier];
    }

    /** 给定种类 + T0~T4 阶段的绿宝石花费。阶段越界时夹到 T0~T4，未知种类返回 1。 */
    public static int emeraldCost(String speciesId, int tier) {
        int[][] p = PRICES.get(speciesId);
        // Column 0 of the tier row is emeralds; with default prices, soldier_zombie at tier 2
        // returns 24, and tier 7 reads the T4 row and returns 40.
        return p == null ? 1 : p[Math.max(0, Math.min(4, tier))][0];
    }

    /** 给定种类 + T0~T4 阶段的金属花费。 */
    public static int metalCost(String speciesId, int tier) {
        int[][] p = PRICES.get(speciesId);
        // Same lookup as emeraldCost but reads column 1; with default prices, soldier_zombie at
        // tier 2 costs 12 metal.
        return p == null ? 1 : p[Math.max(0, Math.min(4, tier))][1];
    }

    // === 事件监听：加载时把配置值解析到 metalItem 数组与 PRICES 缓存 ===

    @SubscribeEvent
    public static void onLoad(final ModConfigEvent event) {
        // The event fires per config on both load and reload, so events for any other spec are
        // ignored.
        if (event.getConfig().getSpec() != SPEC) return;
        // 1) 解析金属配置项
        metalItem[0] = parseItem(TIER0_METAL.get(), Items.IRON_INGOT);
        metalItem[1] = parseItem(TIER1_METAL.get(), Items.IRON_INGOT);
        metalItem[2] = parseItem(TIER2_METAL.get(), Items.IRON_INGOT);
        metalItem[3] = parseItem(TIER3_METAL.get(), Items.DIAMOND);
        metalItem[4] = parseItem(TIER4_METAL.get(), Items.NETHERITE_INGOT);
        // 2) 把每条价格 ConfigValue<String> 解析到 PRICES 缓存
        for (Map.Entry<String, ModConfigSpec.ConfigValue<String>> e : PRICE_DEFS.entrySet()) {
            String id = e.getKey();
            // A string that fails to parse falls back to the built-in default; if the id has no
            // built-in default either, its previous PRICES entry is left unchanged.
            int[][] parsed = parsePriceOrNull(e.getValue().get());
            if (parsed == null) {
                // 配置非法 → 用回默认值
                parsed = parsePriceOrNull(DEFAULT_PRICES.get(id));
            }
            if (parsed != null) PRICES.put(id, parsed);
        }
    }

    /**
     * tryParse returns null for a malformed id instead of throwing, and an unknown id resolves to
     * air in the item registry, so air is treated as missing too.
     */
    private static Item parseItem(String id, Item fallback) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        return item == null || item == Items.AIR ? fallback : item;
    }

    /**
     * 解析形如 "12/4, 18/8, 24/12, 30/4, 40/2" 为 [[emerald, metal], ...]。
     * 任何格式错误都返回 null（交给上层使用 fallback）。
     */
    @Nullable
    private static int[][] parsePriceOrNull(@Nullable String raw) {
        if (raw == null) return null;
        // Splitting on commas gives one part per tier; more than five parts are accepted and the
        // extras are ignored.
        String[] parts = raw.split(",");
        if (parts.length < 5) return null;
        int[][] out = new int[5][2];
        for (int t = 0; t < 5; t++) {
            // Each part must hold an emerald count and a metal count separated by a slash, for
            // example " 18/8" becomes 18 and 8; any further slash-separated field is ignored.
            String[] em = parts[t].trim().split("/");
            if (em.length < 2) return null;
            try {
                // Negative numbers are clamped to 0 rather than rejected, so "-3/4" yields 0
                // emeralds and 4 metal.
                out[t][0] = Math.max(0, Integer.parseInt(em[0].trim()));
                out[t][1] = Math.max(0, Integer.parseInt(em[1].trim()));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return out;
    }
}
