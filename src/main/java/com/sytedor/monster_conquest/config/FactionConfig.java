/*
 * Declares the mod's faction settings as one NeoForge TOML spec and copies the loaded values into
 * public static fields and lookup maps that the rest of the mod reads. The static initializer adds
 * every entry to a shared builder, with its default, range and validator, and builds SPEC last.
 * onLoad runs for each ModConfigEvent that carries SPEC. It replaces every enemy, hostile and ally
 * set with a fresh copy, then clears and refills the per-faction summon and conversion maps. Until
 * the first such event the runtime fields hold empty sets, zero and false, and the query helpers
 * return their fallbacks. The helpers key the maps by a faction ResourceLocation's toString form,
 * so those IDs must match the seven "monster_conquest:..." strings hard-coded in onLoad.
 */
package com.sytedor.monster_conquest.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * FactionConfig — 阵营敌对 / 结盟 / 转化 / 召唤 / 巡逻 / 袭击增援的 TOML 配置。
 * <p>
 * 通用全局部分：
 * <pre>
 * defaultEnemies = []   # 兜底：士兵/首领默认仇视（所有阵营共享）
 * </pre>
 * <p>
 * 阵营独立部分（每个阵营一份额外敌对名单，与全局名单独立检查）：
 * <pre>
 * [factionEnemies]
 * undead = ["minecraft:villager", "minecraft:iron_golem", "minecraft:player"]
 * ...
 * </pre>
 * <p>
 * 阵营间硬敌对（TOML 可配）：
 * <pre>
 * [factionHostile]
 * undead = ["monster_conquest:villager", "monster_conquest:player"]
 * ...
 * </pre>
 */
@EventBusSubscriber(modid = "monster_conquest")
public class FactionConfig {

    /**
     * Every define call in the static block adds an entry to this one builder in call order, which
     * is also the order of keys in the TOML file; build() at the end of the block freezes the
     * result into SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * 原版敌对生物 ID 列表，用作村民阵营与玩家阵营的默认仇视名单。
     */
    private static final List<String> VANILLA_MONSTER_ENEMIES = List.of(
            "minecraft:zombie",
            "minecraft:husk",
            "minecraft:drowned",
            "minecraft:zombie_villager",
            "minecraft:zombified_piglin",
            "minecraft:zombie_horse",
            "minecraft:skeleton",
            "minecraft:stray",
            "minecraft:bogged",
            "minecraft:wither_skeleton",
            "minecraft:spider",
            "minecraft:cave_spider",
            "minecraft:creeper",
            "minecraft:enderman",
            "minecraft:phantom",
            "minecraft:silverfish",
            "minecraft:endermite",
            "minecraft:witch",
            "minecraft:vindicator",
            "minecraft:pillager",
            "minecraft:ravager",
            "minecraft:vex",
            "minecraft:evoker",
            "minecraft:illusioner",
            "minecraft:blaze",
            "minecraft:ghast",
            "minecraft:magma_cube",
            "minecraft:slime",
            "minecraft:hoglin",
            "minecraft:zoglin",
            "minecraft:piglin",
            "minecraft:piglin_brute",
            "minecraft:guardian",
            "minecraft:elder_guardian",
            "minecraft:shulker",
            "minecraft:breeze",
            "minecraft:warden",
            "minecraft:ender_dragon",
            "minecraft:wither"
    );

    /** 全局默认敌对列表（所有阵营共享兜底）。 */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DEFAULT_ENEMIES_DEF;

    // 阵营独立敌对名单（每个阵营一份，与全局名单独立检查）
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_UNDEAD_ENEMIES_DEF;
    /**
     * Like the undead entry above, each of these holds a list of entity IDs checked by
     * validateEntityName; onLoad copies each one into the factionXxxEnemies set of the same
     * faction.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_VILLAGER_ENEMIES_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_ILLAGER_ENEMIES_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NETHER_ENEMIES_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_END_ENEMIES_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_MONSTER_ENEMIES_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NEUTRAL_ENEMIES_DEF;

    /** 所有玩家阵营额外仇视的生物类型。 */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PLAYER_FACTION_ENEMIES_DEF;


    /** 阵营级硬敌对：某阵营默认敌视的其它阵营（可 TOML 配置）。 */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_UNDEAD_HOSTILE_DEF;
    /**
     * These lists hold faction IDs rather than entity IDs and are checked by validateFactionName;
     * onLoad copies each into the matching factionXxxHostile set.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_VILLAGER_HOSTILE_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_ILLAGER_HOSTILE_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NETHER_HOSTILE_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_END_HOSTILE_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_MONSTER_HOSTILE_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NEUTRAL_HOSTILE_DEF;

    /** 所有玩家阵营默认共同敌视的其它阵营（即'大玩家阵营'的敌对名单，独立于各 factionHostile.*）。 */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PLAYER_FACTION_HOSTILE_DEF;


    /**
     * 阵营单向结盟：阵营 X 默认视为同盟的阵营列表。可含 {@code monster_conquest:player}
     * 表示对所有玩家免伤。
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_UNDEAD_ALLY_DEF;
    /**
     * The ally lists for all seven factions default to empty and use the faction-ID validator;
     * onLoad copies each into the matching factionXxxAlly set.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_VILLAGER_ALLY_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_ILLAGER_ALLY_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NETHER_ALLY_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_END_ALLY_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_MONSTER_ALLY_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_NEUTRAL_ALLY_DEF;

    /**
     * These default rule lists are assigned in the static block before the define calls that use
     * them as defaults, so that order must be kept.
     */
    private static final List<String> UNDEAD_CONVERSION_DEFAULTS;
    private static final List<String> ILLAGER_CONVERSION_DEFAULTS;

    /**
     * Each faction has a flag and a rule list; onLoad merges each pair through putConversion into
     * factionConversionEnabled and factionConversionRules, keyed by "monster_conquest:<faction>".
     */
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_UNDEAD_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_UNDEAD_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_VILLAGER_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_VILLAGER_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_ILLAGER_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_ILLAGER_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_NETHER_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_NETHER_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_END_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_END_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_MONSTER_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_MONSTER_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_CONVERSION_NEUTRAL_ENABLED_DEF;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FACTION_CONVERSION_NEUTRAL_DEF;


    /** 召唤间隔（tick），默认200=10秒。所有阵营共享。 */
    public static final ModConfigSpec.IntValue SUMMON_INTERVAL_DEF;
    /** 首领加载后多少 tick 内禁止召唤。 */
    public static final ModConfigSpec.IntValue SUMMON_LOAD_GRACE_DEF;

    // 每阵营独立召唤配置：召唤开关 + 最低士兵数
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_UNDEAD_ENABLED_DEF;
    /**
     * Each faction has a flag and a minimum count; onLoad passes each pair to putSummon, which
     * stores them in factionSummonEnabled and factionMinSoldier under the faction's ID string.
     */
    public static final ModConfigSpec.IntValue FACTION_SUMMON_UNDEAD_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_VILLAGER_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_VILLAGER_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_ILLAGER_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_ILLAGER_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_NETHER_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_NETHER_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_END_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_END_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_MONSTER_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_MONSTER_MIN_DEF;
    public static final ModConfigSpec.BooleanValue FACTION_SUMMON_NEUTRAL_ENABLED_DEF;
    public static final ModConfigSpec.IntValue FACTION_SUMMON_NEUTRAL_MIN_DEF;

    /** 村民阵营是否随村庄自然刷出巡逻队（1 名巡逻队长 + 3 名士兵）。 */
    public static final ModConfigSpec.BooleanValue VILLAGER_VILLAGE_SPAWN_ENABLED_DEF;
    /** 每个村庄最多同时存在的村庄巡逻队长数量（每名队长出生带 3 名士兵）。 */
    public static final ModConfigSpec.IntValue VILLAGER_VILLAGE_MAX_CAPTAINS_DEF;
    /** 村庄巡逻队的活动半径（格）：巡逻 / 战斗 / 索敌都不会离开村庄范围。 */
    public static final ModConfigSpec.DoubleValue VILLAGER_VILLAGE_RADIUS_DEF;
    /** 村庄巡逻队自然生成的检测间隔（tick）。 */
    public static final ModConfigSpec.IntValue VILLAGER_VILLAGE_CHECK_INTERVAL_DEF;
    /** 村庄巡逻队是否保护村民（类似铁傀儡，把攻击村民的实体设为仇恨目标）。 */
    public static final ModConfigSpec.BooleanValue VILLAGER_VILLAGE_DEFEND_DEF;


    /** 野外巡逻队生成检测间隔（tick）。 */
    public static final ModConfigSpec.IntValue NATURAL_PATROL_CHECK_INTERVAL_DEF;
    /** 每次检测生成巡逻队的概率（0~1）。 */
    public static final ModConfigSpec.DoubleValue NATURAL_PATROL_CHANCE_DEF;
    /**
     * Six per-faction flags, each copied by onLoad into the naturalPatrolXxxEnabled field of the
     * same name.
     */
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_UNDEAD_DEF;
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_ILLAGER_DEF;
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_NEUTRAL_DEF;
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_MONSTER_DEF;
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_NETHER_DEF;
    public static final ModConfigSpec.BooleanValue NATURAL_PATROL_END_DEF;

    /** 袭击期间是否向袭击中心派出部队（1 名巡逻队长 + 3 名士兵）。 */
    public static final ModConfigSpec.BooleanValue ILLAGER_RAID_SPAWN_ENABLED_DEF;
    /** 每一波袭击最多刷出的增援队数量（每队 1 名队长 + 3 名士兵）。 */
    public static final ModConfigSpec.IntValue ILLAGER_RAID_MAX_SQUADS_DEF;
    /** 袭击增援士兵出现高于 T0 装备的概率。 */
    public static final ModConfigSpec.DoubleValue ILLAGER_RAID_HIGH_TIER_CHANCE_DEF;
    /** 袭击增援部队的活动半径（格）。 */
    public static final ModConfigSpec.DoubleValue ILLAGER_RAID_RADIUS_DEF;

    /**
     * SPEC is built once, at the end of the static block; onLoad compares the event's spec to this
     * instance by reference so it ignores events for any other config.
     */
    public static final ModConfigSpec SPEC;

    // 每阵营独立配置
    public static final Map<String, Boolean> factionSummonEnabled = new HashMap<>();
    /**
     * These two maps are final, so onLoad clears and refills them instead of replacing them, and
     * any reference to them stays valid. They are empty before the first load, and the getters
     * below then return their fallbacks.
     */
    public static final Map<String, Integer> factionMinSoldier = new HashMap<>();


    static {
        // --- 敌对名单 ---
        DEFAULT_ENEMIES_DEF = BUILDER
                .comment("士兵和首领默认仇视并攻击的生物类型 ID 列表（全局兜底，所有阵营共享）。")
                .comment("填写格式为 namespace:path（如 minecraft:player）")
                .defineListAllowEmpty("defaultEnemies", List.of(), FactionConfig::validateEntityName);

        // --- 阵营独立敌对名单（与全局独立检查） ---
        FACTION_UNDEAD_ENEMIES_DEF = BUILDER
                .comment("亡灵阵营额外仇视的生物类型 ID（与全局 defaultEnemies 独立检查，任一命中即视为敌人）")
                .defineListAllowEmpty("factionEnemies.undead",
                        List.of("minecraft:villager", "minecraft:iron_golem", "minecraft:player"),
                        FactionConfig::validateEntityName);

        // The builder splits a dotted name such as factionEnemies.villager into a factionEnemies
        // table with a villager key. The villager default reuses VANILLA_MONSTER_ENEMIES, the same
        // list used as the playerFactionEnemies default.
        FACTION_VILLAGER_ENEMIES_DEF = BUILDER
                .comment("村民阵营额外仇视的生物类型 ID（独立检查）")
                .defineListAllowEmpty("factionEnemies.villager", VANILLA_MONSTER_ENEMIES,
                        FactionConfig::validateEntityName);

        // The illager, nether and monster factions share the same three default targets, listed in
        // different orders; order makes no difference once onLoad copies them into a HashSet.
        FACTION_ILLAGER_ENEMIES_DEF = BUILDER
                .comment("灾厄阵营额外仇视的生物类型 ID（独立检查）")
                .defineListAllowEmpty("factionEnemies.illager",
                        List.of("minecraft:villager", "minecraft:player", "minecraft:iron_golem"),
                        FactionConfig::validateEntityName);

        FACTION_NETHER_ENEMIES_DEF = BUILDER
                .comment("下界阵营额外仇视的生物类型 ID（独立检查）")
                .defineListAllowEmpty("factionEnemies.nether",
                        List.of("minecraft:villager", "minecraft:player", "minecraft:iron_golem"),
                        FactionConfig::validateEntityName);

        // An empty default means no extra entity targets; defineListAllowEmpty lets the user keep
        // the list empty.
        FACTION_END_ENEMIES_DEF = BUILDER
                .comment("末地阵营额外仇视的生物类型 ID（默认空：末地不默认仇视任何阵营 / 生物）")
                .defineListAllowEmpty("factionEnemies.end", List.of(),
                        FactionConfig::validateEntityName);

        FACTION_MONSTER_ENEMIES_DEF = BUILDER
                .comment("怪物阵营额外仇视的生物类型 ID（独立检查）")
                .defineListAllowEmpty("factionEnemies.monster",
                        List.of("minecraft:villager", "minecraft:player", "minecraft:iron_golem"),
                        FactionConfig::validateEntityName);

        // Same as end: empty by default and allowed to stay empty.
        FACTION_NEUTRAL_ENEMIES_DEF = BUILDER
                .comment("中立阵营额外仇视的生物类型 ID（默认空，不主动攻击）")
                .defineListAllowEmpty("factionEnemies.neutral", List.of(),
                        FactionConfig::validateEntityName);

        // --- 玩家阵营独立敌对名单 ---
        PLAYER_FACTION_ENEMIES_DEF = BUILDER
                .comment("所有玩家阵营额外仇视的生物类型 ID。")
                .comment("  适用于所有玩家（每个玩家的玩家阵营都共享这一份）。")
                .defineListAllowEmpty("playerFactionEnemies", VANILLA_MONSTER_ENEMIES,
                        FactionConfig::validateEntityName);

        // --- 阵营间硬敌对 ---
        FACTION_UNDEAD_HOSTILE_DEF = BUILDER
                .comment("亡灵阵营默认敌视的其它阵营 ID。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.undead",
                        List.of("monster_conquest:villager", "monster_conquest:player"),
                        FactionConfig::validateFactionName);

        // Unlike the other hostile defaults, the villager list names four factions and leaves out
        // monster_conquest:player.
        FACTION_VILLAGER_HOSTILE_DEF = BUILDER
                .comment("村民阵营默认敌视的其它阵营 ID。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.villager",
                        List.of("monster_conquest:undead", "monster_conquest:illager",
                                "monster_conquest:nether", "monster_conquest:monster"),
                        FactionConfig::validateFactionName);

        // Illager, nether and monster share the same two default hostile factions: villager and
        // all players.
        FACTION_ILLAGER_HOSTILE_DEF = BUILDER
                .comment("灾厄阵营默认敌视的其它阵营 ID。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.illager",
                        List.of("monster_conquest:villager", "monster_conquest:player"),
                        FactionConfig::validateFactionName);

        FACTION_NETHER_HOSTILE_DEF = BUILDER
                .comment("下界阵营默认敌视的其它阵营 ID。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.nether",
                        List.of("monster_conquest:villager", "monster_conquest:player"),
                        FactionConfig::validateFactionName);

        // The end list defaults to empty, like the neutral list below.
        FACTION_END_HOSTILE_DEF = BUILDER
                .comment("末地阵营默认敌视的其它阵营 ID（默认空：末地不默认仇视其他阵营）。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.end", List.of(),
                        FactionConfig::validateFactionName);

        // Same defaults as illager and nether.
        FACTION_MONSTER_HOSTILE_DEF = BUILDER
                .comment("怪物阵营默认敌视的其它阵营 ID。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.monster",
                        List.of("monster_conquest:villager", "monster_conquest:player"),
                        FactionConfig::validateFactionName);

        // An empty neutral hostile list, together with the empty neutral enemy list above, gives
        // that faction no default targets.
        FACTION_NEUTRAL_HOSTILE_DEF = BUILDER
                .comment("中立阵营默认敌视的其它阵营 ID（默认空）。")
                .comment("  可用 monster_conquest:player 表示'仇视所有玩家'。")
                .defineListAllowEmpty("factionHostile.neutral", List.of(),
                        FactionConfig::validateFactionName);

        // --- 玩家阵营通用硬敌对 ---
        PLAYER_FACTION_HOSTILE_DEF = BUILDER
                .comment("所有玩家阵营默认共同敌视的其它阵营 ID（即'大玩家阵营'的敌对名单）。")
                .comment("  举例：填 monster_conquest:undead → 所有玩家默认仇视亡灵。")
                .defineListAllowEmpty("playerFactionHostile",
                        List.of("monster_conquest:undead", "monster_conquest:nether",
                                "monster_conquest:monster", "monster_conquest:illager"),
                        FactionConfig::validateFactionName);

        // --- 阵营单向结盟 allyList ---
        FACTION_UNDEAD_ALLY_DEF = BUILDER
                .comment("亡灵阵营默认单向结盟的其它阵营 ID（可以填 monster_conquest:player 表示对所有玩家免伤）")
                .defineListAllowEmpty("factionAlly.undead", List.of(),
                        FactionConfig::validateFactionName);

        // The remaining ally lists also default to empty; only the undead entry's comment mentions
        // the player ID, but every ally list uses the same faction validator, so every one accepts
        // it.
        FACTION_VILLAGER_ALLY_DEF = BUILDER
                .comment("村民阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.villager", List.of(),
                        FactionConfig::validateFactionName);

        FACTION_ILLAGER_ALLY_DEF = BUILDER
                .comment("灾厄阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.illager", List.of(),
                        FactionConfig::validateFactionName);

        FACTION_NETHER_ALLY_DEF = BUILDER
                .comment("下界阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.nether", List.of(),
                        FactionConfig::validateFactionName);

        FACTION_END_ALLY_DEF = BUILDER
                .comment("末地阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.end", List.of(),
                        FactionConfig::validateFactionName);

        FACTION_MONSTER_ALLY_DEF = BUILDER
                .comment("怪物阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.monster", List.of(),
                        FactionConfig::validateFactionName);

        FACTION_NEUTRAL_ALLY_DEF = BUILDER
                .comment("中立阵营默认单向结盟的其它阵营 ID")
                .defineListAllowEmpty("factionAlly.neutral", List.of(),
                        FactionConfig::validateFactionName);

        // --- 阵营转化配置 ---
        UNDEAD_CONVERSION_DEFAULTS = List.of(
                "minecraft:zombie->monster_conquest:soldier_zombie",
                "minecraft:husk->monster_conquest:soldier_husk",
                "minecraft:drowned->monster_conquest:soldier_drowned",
                "minecraft:zombie_villager->monster_conquest:soldier_zombie_villager",
                "minecraft:wither_skeleton->monster_conquest:soldier_wither_skeleton",
                "minecraft:skeleton->monster_conquest:soldier_skeleton",
                "minecraft:stray->monster_conquest:soldier_stray",
                "minecraft:bogged->monster_conquest:soldier_bogged",
                "minecraft:witch->monster_conquest:soldier_witch"
        );

        // The pillager rule holds four targets joined by '|'. validateConversionRule parses each
        // part, but putConversion stores the whole string, so getConversionTarget returns all four
        // and the caller chooses among them. Witch appears in both the undead and illager
        // defaults; this causes no clash because each faction gets its own rule map.
        ILLAGER_CONVERSION_DEFAULTS = List.of(
                "minecraft:vindicator->monster_conquest:soldier_vindicator",
                "minecraft:evoker->monster_conquest:soldier_evoker",
                "minecraft:witch->monster_conquest:soldier_witch",
                "minecraft:pillager->monster_conquest:soldier_gunner_rifle|monster_conquest:soldier_gunner_shotgun|monster_conquest:soldier_gunner_rocket|monster_conquest:soldier_gunner_sniper"
        );

        // The flag is stored apart from the rule list. Rules are still loaded while the flag is
        // false, but getConversionTarget returns null for that faction until the flag is true.
        FACTION_CONVERSION_UNDEAD_ENABLED_DEF = BUILDER
                .comment("亡灵阵营首领是否可以把非本模组的生物转化为士兵（默认开启）。")
                .comment("  收编同阵营孤儿士兵是固定开启的，不受这里影响。")
                .define("factionConversion.undead.enabled", true);
        // Each rule must pass validateConversionRule; for example
        // "minecraft:zombie->monster_conquest:soldier_zombie" passes, while "minecraft:zombie"
        // with no arrow fails.
        FACTION_CONVERSION_UNDEAD_DEF = BUILDER
                .comment("亡灵阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .comment("  目标可写多个（用 | 分隔）随机选择；默认包含僵尸 / 尸壳 / 溺尸 / 僵尸村民 /")
                .comment("  凋零骷髅 / 骷髅 / 流浪者 / 沼骸 / 女巫。")
                .defineListAllowEmpty("factionConversion.undead.rules", UNDEAD_CONVERSION_DEFAULTS,
                        FactionConfig::validateConversionRule);

        // This faction is off by default and its rule list is empty, so turning only the flag on
        // still yields no conversions: the faction's rule map is empty and every lookup returns
        // null.
        FACTION_CONVERSION_VILLAGER_ENABLED_DEF = BUILDER
                .comment("村民阵营首领是否可以把非本模组的生物转化为士兵（默认关闭）。")
                .define("factionConversion.villager.enabled", false);
        FACTION_CONVERSION_VILLAGER_DEF = BUILDER
                .comment("村民阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .defineListAllowEmpty("factionConversion.villager.rules", List.of(),
                        FactionConfig::validateConversionRule);

        FACTION_CONVERSION_ILLAGER_ENABLED_DEF = BUILDER
                .comment("灾厄阵营首领是否可以把非本模组的生物转化为士兵（默认开启）。")
                .comment("  收编同阵营孤儿士兵是固定开启的，不受这里影响。")
                .define("factionConversion.illager.enabled", true);
        FACTION_CONVERSION_ILLAGER_DEF = BUILDER
                .comment("灾厄阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .comment("  目标可写多个（用 | 分隔）随机选择；默认包含卫道士 / 唤魔者 / 女巫，")
                .comment("  掠夺者默认随机转化为四种枪手之一。")
                .defineListAllowEmpty("factionConversion.illager.rules", ILLAGER_CONVERSION_DEFAULTS,
                        FactionConfig::validateConversionRule);

        // The nether, end, monster and neutral factions follow the same pattern as villager:
        // disabled, with empty rule lists.
        FACTION_CONVERSION_NETHER_ENABLED_DEF = BUILDER
                .comment("下界阵营首领是否可以把非本模组的生物转化为士兵（默认关闭）。")
                .define("factionConversion.nether.enabled", false);
        FACTION_CONVERSION_NETHER_DEF = BUILDER
                .comment("下界阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .defineListAllowEmpty("factionConversion.nether.rules", List.of(),
                        FactionConfig::validateConversionRule);

        FACTION_CONVERSION_END_ENABLED_DEF = BUILDER
                .comment("末地阵营首领是否可以把非本模组的生物转化为士兵（默认关闭）。")
                .define("factionConversion.end.enabled", false);
        FACTION_CONVERSION_END_DEF = BUILDER
                .comment("末地阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .defineListAllowEmpty("factionConversion.end.rules", List.of(),
                        FactionConfig::validateConversionRule);

        FACTION_CONVERSION_MONSTER_ENABLED_DEF = BUILDER
                .comment("怪物阵营首领是否可以把非本模组的生物转化为士兵（默认关闭）。")
                .define("factionConversion.monster.enabled", false);
        FACTION_CONVERSION_MONSTER_DEF = BUILDER
                .comment("怪物阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .defineListAllowEmpty("factionConversion.monster.rules", List.of(),
                        FactionConfig::validateConversionRule);

        FACTION_CONVERSION_NEUTRAL_ENABLED_DEF = BUILDER
                .comment("中立阵营首领是否可以把非本模组的生物转化为士兵（默认关闭）。")
                .define("factionConversion.neutral.enabled", false);
        FACTION_CONVERSION_NEUTRAL_DEF = BUILDER
                .comment("中立阵营可转化的怪物列表。格式：源实体ID->士兵实体ID")
                .defineListAllowEmpty("factionConversion.neutral.rules", List.of(),
                        FactionConfig::validateConversionRule);

        // --- 全局召唤范围 ---
        SUMMON_INTERVAL_DEF = BUILDER
                .comment("召唤间隔（tick），默认200=10秒。所有阵营共享。")
                .defineInRange("summonInterval", 200, 20, 12000);

        // Range 0 to 1200 ticks, which at 20 ticks per second is no delay up to one minute; the
        // default 100 is five seconds.
        SUMMON_LOAD_GRACE_DEF = BUILDER
                .comment("首领加载后延迟多少 tick 才允许召唤。默认100=5秒。所有阵营共享。")
                .defineInRange("summonLoadGraceTicks", 100, 0, 1200);

        // 每阵营独立配置：召唤开关 + 最低士兵数
        FACTION_SUMMON_UNDEAD_ENABLED_DEF = BUILDER
                .comment("亡灵阵营首领是否自动召唤士兵")
                .define("factionSummon.undead.enabled", true);
        // Range 0 to 64 with a default of 16. getFactionMinSoldier also returns 0 for unknown
        // factions, the same value this entry's comment treats as no summoning.
        FACTION_SUMMON_UNDEAD_MIN_DEF = BUILDER
                .comment("亡灵阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.undead.minSoldiers", 16, 0, 64);
        // The villager through neutral summon entries repeat the undead pattern: enabled by
        // default, with a minimum of 16 in the range 0 to 64.
        FACTION_SUMMON_VILLAGER_ENABLED_DEF = BUILDER
                .comment("村民阵营首领是否自动召唤士兵")
                .define("factionSummon.villager.enabled", true);
        FACTION_SUMMON_VILLAGER_MIN_DEF = BUILDER
                .comment("村民阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.villager.minSoldiers", 16, 0, 64);
        FACTION_SUMMON_ILLAGER_ENABLED_DEF = BUILDER
                .comment("灾厄阵营首领是否自动召唤士兵")
                .define("factionSummon.illager.enabled", true);
        FACTION_SUMMON_ILLAGER_MIN_DEF = BUILDER
                .comment("灾厄阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.illager.minSoldiers", 16, 0, 64);
        FACTION_SUMMON_NETHER_ENABLED_DEF = BUILDER
                .comment("下界阵营首领是否自动召唤士兵")
                .define("factionSummon.nether.enabled", true);
        FACTION_SUMMON_NETHER_MIN_DEF = BUILDER
                .comment("下界阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.nether.minSoldiers", 16, 0, 64);
        FACTION_SUMMON_END_ENABLED_DEF = BUILDER
                .comment("末地阵营首领是否自动召唤士兵")
                .define("factionSummon.end.enabled", true);
        FACTION_SUMMON_END_MIN_DEF = BUILDER
                .comment("末地阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.end.minSoldiers", 16, 0, 64);
        FACTION_SUMMON_MONSTER_ENABLED_DEF = BUILDER
                .comment("怪物阵营首领是否自动召唤士兵")
                .define("factionSummon.monster.enabled", true);
        FACTION_SUMMON_MONSTER_MIN_DEF = BUILDER
                .comment("怪物阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.monster.minSoldiers", 16, 0, 64);
        FACTION_SUMMON_NEUTRAL_ENABLED_DEF = BUILDER
                .comment("中立阵营首领是否自动召唤士兵")
                .define("factionSummon.neutral.enabled", true);
        FACTION_SUMMON_NEUTRAL_MIN_DEF = BUILDER
                .comment("中立阵营首领麾下士兵少于此数量时触发召唤（0 = 不召唤）")
                .defineInRange("factionSummon.neutral.minSoldiers", 16, 0, 64);

        // --- 村民阵营自然巡逻队（村庄刷出） ---
        VILLAGER_VILLAGE_SPAWN_ENABLED_DEF = BUILDER
                .comment("村民阵营是否随村庄自然刷出巡逻队（1 名巡逻队长 + 3 名士兵）。")
                .comment("  只以原版村庄判定为准：玩家附近已认领的村庄兴趣点（床 / 工作站）即视为村庄；")
                .comment("  不再要求村庄里必须有村民（原版已用 POI 定义村庄，村民被封住 / 埋住也不影响）。")
                .comment("  队长阵亡后，只要村庄仍未达到队长 / 士兵上限，就会像铁傀儡一样后续自然补刷。")
                .define("villageSpawn.villager.enabled", true);

        // Using the rule in this entry's comment with the default 3: with 2 captains and 6
        // soldiers, 6 + 3 = 9 ≤ 3 × 3, so a squad may spawn; with 7 soldiers, 10 > 9, so it may
        // not. A value of 0 allows no captains, because no count is below 0.
        VILLAGER_VILLAGE_MAX_CAPTAINS_DEF = BUILDER
                .comment("每个村庄最多同时存在的村庄巡逻队长数量（每名队长出生带 3 名士兵）。")
                .comment("  只有\"队长数 < 本上限 且 村庄士兵总数 + 3 ≤ 本上限 × 3\"时才会补刷新巡逻队；")
                .comment("  即每次补刷都为新队长要带的 3 名士兵预留位置，士兵总数不会超过上限 × 3。")
                .defineInRange("villageSpawn.villager.maxCaptains", 3, 0, 16);

        // A double value between 16 and 128 blocks, with a default of 48.
        VILLAGER_VILLAGE_RADIUS_DEF = BUILDER
                .comment("村庄巡逻队的活动半径（格）。")
                .comment("  巡逻时不会离开村庄范围；战斗与索敌也不会追击超出这个范围的敌人。")
                .defineInRange("villageSpawn.villager.radius", 48.0, 16.0, 128.0);

        // Range 100 to 24000 ticks, which is 5 seconds to 20 minutes at 20 ticks per second.
        VILLAGER_VILLAGE_CHECK_INTERVAL_DEF = BUILDER
                .comment("村庄巡逻队的自然刷出检测间隔（tick），默认 600 = 30 秒。")
                .defineInRange("villageSpawn.villager.checkIntervalTicks", 600, 100, 24000);

        VILLAGER_VILLAGE_DEFEND_DEF = BUILDER
                .comment("村庄巡逻队是否像铁傀儡一样保护村民：村民被攻击时立即对攻击者建立仇恨。")
                .comment("  只对村庄自然刷出的单位生效。")
                .define("villageSpawn.villager.defendVillagers", true);

        // --- 自然巡逻队（野外刷出） ---
        NATURAL_PATROL_CHECK_INTERVAL_DEF = BUILDER
                .comment("野外巡逻队的生成检测间隔（tick），换算： 1200 = 1 分钟。")
                .defineInRange("naturalPatrol.checkIntervalTicks", 6000, 200, 72000);

        // With the default 6000-tick interval (5 minutes) and a chance of 0.25, on average one
        // check in four spawns a patrol, which works out to one patrol about every 20 minutes.
        NATURAL_PATROL_CHANCE_DEF = BUILDER
                .comment("每次检测真正生成的概率（0~1），默认 0.25。")
                .defineInRange("naturalPatrol.spawnChance", 0.25, 0.0, 1.0);

        NATURAL_PATROL_UNDEAD_DEF = BUILDER
                .comment("主世界是否自然生成亡灵阵营巡逻队。")
                .define("naturalPatrol.undead.enabled", true);

        NATURAL_PATROL_ILLAGER_DEF = BUILDER
                .comment("主世界是否自然生成灾厄阵营巡逻队。")
                .define("naturalPatrol.illager.enabled", true);

        NATURAL_PATROL_NEUTRAL_DEF = BUILDER
                .comment("主世界是否自然生成中立阵营巡逻队（默认关）。")
                .define("naturalPatrol.neutral.enabled", false);

        NATURAL_PATROL_MONSTER_DEF = BUILDER
                .comment("主世界是否自然生成怪物阵营巡逻队（默认关）。")
                .define("naturalPatrol.monster.enabled", false);

        NATURAL_PATROL_NETHER_DEF = BUILDER
                .comment("下界是否自然生成下界阵营巡逻队（默认关）。")
                .define("naturalPatrol.nether.enabled", false);

        // The end patrol flag is stored like the others; this entry's comment notes the end patrol
        // has only a captain.
        NATURAL_PATROL_END_DEF = BUILDER
                .comment("末地是否自然生成末地阵营巡逻队（默认关）。")
                .comment("  末地阵营目前没有可召唤的士兵，末地巡逻队只有 1 名巡逻队长。")
                .define("naturalPatrol.end.enabled", false);

        // --- 灾厄袭击增援（袭击期间向袭击中心派出部队） ---
        ILLAGER_RAID_SPAWN_ENABLED_DEF = BUILDER
                .comment("灾厄阵营是否在袭击期间向袭击中心派出部队参战。")
                .comment("  派出的部队为 1 名巡逻队长 + 3 名士兵；袭击结束后仍未阵亡的部队会撤离（消失）。")
                .define("raidSpawn.illager.enabled", true);

        // The range 1 to 10 means at least one squad per wave is always allowed; the default is 5.
        ILLAGER_RAID_MAX_SQUADS_DEF = BUILDER
                .comment("每一波袭击最多刷出的灾厄巡逻队数量（每队 1 名队长 + 3 名士兵）。")
                .comment("  实际数量随袭击波次提高而增加，且不超过本上限。")
                .defineInRange("raidSpawn.illager.maxSquadsPerWave", 5, 1, 10);

        // Taking the split in this entry's comment at face value, the default 0.85 gives T0 15%,
        // T1 17%, T2 17%, T3 25.5% and T4 25.5% of soldiers.
        ILLAGER_RAID_HIGH_TIER_CHANCE_DEF = BUILDER
                .comment("袭击增援士兵出现「高于 T0 装备」的概率（默认 0.85；普通召唤为 bonusTierChance，默认 0.15）。")
                .comment("  命中后在 T1 ~ T4 之间随机：T1 20% / T2 20% / T3 30% / T4 30%。")
                .defineInRange("raidSpawn.illager.highTierChance", 0.85, 0.0, 1.0);

        // A double value between 16 and 160 blocks, with a default of 64.
        ILLAGER_RAID_RADIUS_DEF = BUILDER
                .comment("袭击增援的活动半径（格）：巡逻 / 战斗 / 索敌都不会离开袭击中心太远。")
                .defineInRange("raidSpawn.illager.radius", 64.0, 16.0, 160.0);

        // This must remain the last statement in the block; an entry defined after build() would
        // not be part of SPEC.
        SPEC = BUILDER.build();
    }

    // === 运行时字段 ===
    public static Set<String> defaultEnemies = new HashSet<>();

    // 阵营独立敌对名单
    public static Set<String> factionUndeadEnemies = new HashSet<>();
    /**
     * These set fields have initializers and appear below the static block, so Java runs those
     * initializers after the block. onLoad later replaces each set with a new one, so code should
     * read the field each time rather than keep an old set.
     */
    public static Set<String> factionVillagerEnemies = new HashSet<>();
    public static Set<String> factionIllagerEnemies = new HashSet<>();
    public static Set<String> factionNetherEnemies = new HashSet<>();
    public static Set<String> factionEndEnemies = new HashSet<>();
    public static Set<String> factionMonsterEnemies = new HashSet<>();
    public static Set<String> factionNeutralEnemies = new HashSet<>();
    /** 所有玩家阵营额外仇视的生物 ID 集合。 */
    public static Set<String> playerFactionEnemies = new HashSet<>();

    // 阵营间硬敌对运行时字段
    public static Set<String> factionUndeadHostile = new HashSet<>();
    /**
     * The hostile sets hold faction ID strings, such as "monster_conquest:player", in the form
     * given in the config.
     */
    public static Set<String> factionVillagerHostile = new HashSet<>();
    public static Set<String> factionIllagerHostile = new HashSet<>();
    public static Set<String> factionNetherHostile = new HashSet<>();
    public static Set<String> factionEndHostile = new HashSet<>();
    public static Set<String> factionMonsterHostile = new HashSet<>();
    public static Set<String> factionNeutralHostile = new HashSet<>();
    public static Set<String> playerFactionHostile = new HashSet<>();

    // 阵营间单向结盟运行时字段
    public static Set<String> factionUndeadAlly = new HashSet<>();
    /**
     * The ally sets start empty and stay empty after a load unless the user adds entries.
     */
    public static Set<String> factionVillagerAlly = new HashSet<>();
    public static Set<String> factionIllagerAlly = new HashSet<>();
    public static Set<String> factionNetherAlly = new HashSet<>();
    public static Set<String> factionEndAlly = new HashSet<>();
    public static Set<String> factionMonsterAlly = new HashSet<>();
    public static Set<String> factionNeutralAlly = new HashSet<>();

    /**
     * These fields hold 0 until the first load, even though the spec's minimum interval is 20.
     */
    public static int summonInterval;
    public static int summonLoadGraceTicks;

    /**
     * The village fields are plain copies of the specs above and keep their Java defaults (false
     * or 0) until onLoad runs.
     */
    public static boolean villagerVillageSpawnEnabled;
    public static int villagerVillageMaxCaptains;
    public static double villagerVillageRadius;
    public static int villagerVillageCheckInterval;
    public static boolean villagerVillageDefend;

    /**
     * Copied by onLoad from the naturalPatrol entries; the chance field keeps the 0.0 to 1.0 range
     * that the spec enforces.
     */
    public static int naturalPatrolCheckInterval;
    public static double naturalPatrolChance;
    public static boolean naturalPatrolUndeadEnabled;
    public static boolean naturalPatrolIllagerEnabled;
    public static boolean naturalPatrolNeutralEnabled;
    public static boolean naturalPatrolMonsterEnabled;
    public static boolean naturalPatrolNetherEnabled;
    public static boolean naturalPatrolEndEnabled;

    /**
     * Copied by onLoad from the raidSpawn.illager entries.
     */
    public static boolean illagerRaidSpawnEnabled;
    public static int illagerRaidMaxSquadsPerWave;
    public static double illagerRaidHighTierChance;
    public static double illagerRaidRadius;

    /**
     * Both maps are final and refilled by onLoad. Each inner rule map maps a trimmed source entity
     * ID to a raw target string, which may still contain '|' between several candidates.
     */
    public static final Map<String, Boolean> factionConversionEnabled = new HashMap<>();
    public static final Map<String, Map<String, String>> factionConversionRules = new HashMap<>();



    /** 按阵营 ID 查询是否允许召唤。 */
    public static boolean isFactionSummonEnabled(@Nullable ResourceLocation faction) {
        // A null faction counts as allowed.
        if (faction == null) return true;
        // A faction with no entry, including any faction before the first load, also counts as
        // allowed, because getOrDefault returns true.
        return factionSummonEnabled.getOrDefault(faction.toString(), true);
    }

    /** 按阵营 ID 查询最小士兵数。 */
    public static int getFactionMinSoldier(@Nullable ResourceLocation faction) {
        // Both a null faction and an unknown faction give 0, the same value the config uses to
        // mean no summoning.
        if (faction == null) return 0;
        return factionMinSoldier.getOrDefault(faction.toString(), 0);
    }

    /**
     * 转化规则：给定阵营和源实体 ID，返回该阵营配置的目标实体 ID（可能是 {@code |} 分隔的多个候选）；
     * 阵营未启用转化或没有对应规则时返回 null。
     */
    @Nullable
    public static String getConversionTarget(@Nullable ResourceLocation faction, @Nullable String srcEntityId) {
        // Returns null at the first check that fails: a null argument, conversion disabled for the
        // faction, no rule map for the faction, or no rule for the source.
        if (faction == null || srcEntityId == null) return null;
        // This check means rules for a disabled faction are loaded but never returned.
        if (!isFactionConversionEnabled(faction)) return null;
        // The key is the faction's toString form, for example "monster_conquest:undead", which
        // must match the strings passed to putConversion in onLoad.
        Map<String, String> rules = factionConversionRules.get(faction.toString());
        if (rules == null) return null;
        // The lookup is an exact string match against trimmed keys, so the caller should pass a
        // full "namespace:path" ID; passing "zombie" does not find "minecraft:zombie".
        return rules.get(srcEntityId);
    }

    /** 该阵营是否允许首领把非本模组生物转化为士兵。 */
    public static boolean isFactionConversionEnabled(@Nullable ResourceLocation faction) {
        // Null and unknown factions both count as disabled; this is the reverse of the summon
        // fallback, which counts them as allowed.
        if (faction == null) return false;
        return factionConversionEnabled.getOrDefault(faction.toString(), false);
    }

    // === ID 格式校验 ===

    private static boolean validateEntityName(Object obj) {
        // Any value that is not a String fails, so a number or a nested list in the TOML list is
        // rejected.
        if (obj instanceof String str) {
            if (str.isEmpty()) return false;
            try {
                // parse puts an ID without a colon in the minecraft namespace, so "zombie" is
                // accepted as "minecraft:zombie"; characters that are invalid in an ID, such as
                // upper case, make it throw.
                ResourceLocation rl = ResourceLocation.parse(str);
                // This rejects IDs whose path is empty, such as "minecraft:".
                return !rl.getPath().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * This is the same check as validateEntityName but without the explicit empty-string test; an
     * empty string is still rejected, either by the path check or by a parse exception.
     */
    private static boolean validateFactionName(Object obj) {
        if (obj instanceof String str) {
            try {
                ResourceLocation rl = ResourceLocation.parse(str);
                return !rl.getPath().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 转化规则格式：{@code 源实体ID->目标实体ID}。
     * 示例：{@code "minecraft:zombie->monster_conquest:soldier_zombie"}
     * <p>
     * 目标实体可写成多个候选用 {@code |} 分隔：
     * {@code "minecraft:pillager->monster_conquest:soldier_gunner_rifle|monster_conquest:soldier_gunner_shotgun|monster_conquest:soldier_gunner_rocket|monster_conquest:soldier_gunner_sniper"}
     */
    private static boolean validateConversionRule(Object obj) {
        // The same checks are repeated in putConversion, so a rule that passes here will also be
        // stored at load time.
        if (!(obj instanceof String s)) return false;
        int idx = s.indexOf("->");
        // idx ≤ 0 rejects a missing arrow (-1) or an arrow at the start, and idx ≥ length − 2
        // rejects an arrow with nothing after it. For example, "a->b" has length 4 and idx 1, so 1
        // < 2 passes, while "a->" has idx 1 and length 3, so 1 ≥ 1 fails.
        if (idx <= 0 || idx >= s.length() - 2) return false;
        try {
            // The source part is trimmed before parsing, so "minecraft:zombie -> x" is accepted,
            // and " ->x" fails because its source trims to an empty path.
            ResourceLocation src = ResourceLocation.parse(s.substring(0, idx).trim());
            if (src.getPath().isEmpty()) return false;
            String dstRaw = s.substring(idx + 2);
            // Each '|' candidate is trimmed and parsed on its own; an empty middle part, as in
            // "a->b||c", fails the path check.
            for (String part : dstRaw.split("\\|")) {
                ResourceLocation dst = ResourceLocation.parse(part.trim());
                if (dst.getPath().isEmpty()) return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception from parse, such as a bad character in any candidate, makes the whole
            // rule fail.
            return false;
        }
    }

    /**
     * Both maps are written under the same key, so they always hold the same set of faction keys.
     */
    private static void putSummon(String factionId, boolean enabled, int min) {
        factionSummonEnabled.put(factionId, enabled);
        factionMinSoldier.put(factionId, min);
    }

    /**
     * Builds a fresh rule map for one faction and stores it with the flag, replacing any earlier
     * map for that faction ID.
     */
    private static void putConversion(String factionId, boolean enabled, List<? extends String> raw) {
        factionConversionEnabled.put(factionId, enabled);
        // A LinkedHashMap keeps rules in config order. A second rule for the same source replaces
        // the target but keeps the first rule's position.
        Map<String, String> rules = new LinkedHashMap<>();
        for (String s : raw) {
            // Entries that are null or malformed are skipped rather than failing the load, using
            // the same index test as validateConversionRule.
            if (s == null || s.isEmpty()) continue;
            int idx = s.indexOf("->");
            if (idx <= 0 || idx >= s.length() - 2) continue;
            String src = s.substring(0, idx).trim();
            // The target is trimmed only at its outer ends, so spaces around '|' inside it are
            // kept; splitting is left to whoever reads the result.
            String dst = s.substring(idx + 2).trim();
            // Catches rules such as "a-> " whose target is only spaces: the index test passes, but
            // the target trims to empty.
            if (src.isEmpty() || dst.isEmpty()) continue;
            rules.put(src, dst);
        }
        factionConversionRules.put(factionId, rules);
    }

    /**
     * The handler receives every ModConfigEvent, including both the initial load and later
     * reloads, and refreshes all runtime fields each time.
     */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent event) {
        // The reference comparison skips events for any config whose spec is not this class's
        // SPEC.
        if (event.getConfig().getSpec() != SPEC) return;

        // Each set is a new HashSet copied from the current list, so duplicate IDs in the TOML
        // collapse, and the config list is not touched by later edits to the set.
        defaultEnemies = new HashSet<>(DEFAULT_ENEMIES_DEF.get());

        factionUndeadEnemies = new HashSet<>(FACTION_UNDEAD_ENEMIES_DEF.get());
        factionVillagerEnemies = new HashSet<>(FACTION_VILLAGER_ENEMIES_DEF.get());
        factionIllagerEnemies = new HashSet<>(FACTION_ILLAGER_ENEMIES_DEF.get());
        factionNetherEnemies = new HashSet<>(FACTION_NETHER_ENEMIES_DEF.get());
        factionEndEnemies = new HashSet<>(FACTION_END_ENEMIES_DEF.get());
        factionMonsterEnemies = new HashSet<>(FACTION_MONSTER_ENEMIES_DEF.get());
        factionNeutralEnemies = new HashSet<>(FACTION_NEUTRAL_ENEMIES_DEF.get());
        playerFactionEnemies = new HashSet<>(PLAYER_FACTION_ENEMIES_DEF.get());

        // The ally, enemy and hostile copies do not depend on one another, so their order inside
        // this method does not matter.
        factionUndeadAlly = new HashSet<>(FACTION_UNDEAD_ALLY_DEF.get());
        factionVillagerAlly = new HashSet<>(FACTION_VILLAGER_ALLY_DEF.get());
        factionIllagerAlly = new HashSet<>(FACTION_ILLAGER_ALLY_DEF.get());
        factionNetherAlly = new HashSet<>(FACTION_NETHER_ALLY_DEF.get());
        factionEndAlly = new HashSet<>(FACTION_END_ALLY_DEF.get());
        factionMonsterAlly = new HashSet<>(FACTION_MONSTER_ALLY_DEF.get());
        factionNeutralAlly = new HashSet<>(FACTION_NEUTRAL_ALLY_DEF.get());

        // The hostile sets keep faction ID strings exactly as written, without normalizing them
        // through ResourceLocation.
        factionUndeadHostile = new HashSet<>(FACTION_UNDEAD_HOSTILE_DEF.get());
        factionVillagerHostile = new HashSet<>(FACTION_VILLAGER_HOSTILE_DEF.get());
        factionIllagerHostile = new HashSet<>(FACTION_ILLAGER_HOSTILE_DEF.get());
        factionNetherHostile = new HashSet<>(FACTION_NETHER_HOSTILE_DEF.get());
        factionEndHostile = new HashSet<>(FACTION_END_HOSTILE_DEF.get());
        factionMonsterHostile = new HashSet<>(FACTION_MONSTER_HOSTILE_DEF.get());
        factionNeutralHostile = new HashSet<>(FACTION_NEUTRAL_HOSTILE_DEF.get());
        playerFactionHostile = new HashSet<>(PLAYER_FACTION_HOSTILE_DEF.get());

        // Scalar values are copied directly; the spec has already limited them to their ranges.
        summonInterval = SUMMON_INTERVAL_DEF.get();
        summonLoadGraceTicks = SUMMON_LOAD_GRACE_DEF.get();

        villagerVillageSpawnEnabled = VILLAGER_VILLAGE_SPAWN_ENABLED_DEF.get();
        villagerVillageMaxCaptains = VILLAGER_VILLAGE_MAX_CAPTAINS_DEF.get();
        villagerVillageRadius = VILLAGER_VILLAGE_RADIUS_DEF.get();
        villagerVillageCheckInterval = VILLAGER_VILLAGE_CHECK_INTERVAL_DEF.get();
        villagerVillageDefend = VILLAGER_VILLAGE_DEFEND_DEF.get();

        naturalPatrolCheckInterval = NATURAL_PATROL_CHECK_INTERVAL_DEF.get();
        naturalPatrolChance = NATURAL_PATROL_CHANCE_DEF.get();
        naturalPatrolUndeadEnabled = NATURAL_PATROL_UNDEAD_DEF.get();
        naturalPatrolIllagerEnabled = NATURAL_PATROL_ILLAGER_DEF.get();
        naturalPatrolNeutralEnabled = NATURAL_PATROL_NEUTRAL_DEF.get();
        naturalPatrolMonsterEnabled = NATURAL_PATROL_MONSTER_DEF.get();
        naturalPatrolNetherEnabled = NATURAL_PATROL_NETHER_DEF.get();
        naturalPatrolEndEnabled = NATURAL_PATROL_END_DEF.get();

        illagerRaidSpawnEnabled = ILLAGER_RAID_SPAWN_ENABLED_DEF.get();
        illagerRaidMaxSquadsPerWave = ILLAGER_RAID_MAX_SQUADS_DEF.get();
        illagerRaidHighTierChance = ILLAGER_RAID_HIGH_TIER_CHANCE_DEF.get();
        illagerRaidRadius = ILLAGER_RAID_RADIUS_DEF.get();

        // Both maps are cleared first so only the seven faction keys below remain. Between the
        // clear and the puts, lookups briefly see the getters' fallbacks.
        factionSummonEnabled.clear();
        factionMinSoldier.clear();
        // These literal IDs must match ResourceLocation.toString of the faction IDs that callers
        // pass to isFactionSummonEnabled and getFactionMinSoldier.
        putSummon("monster_conquest:undead", FACTION_SUMMON_UNDEAD_ENABLED_DEF.get(), FACTION_SUMMON_UNDEAD_MIN_DEF.get());
        putSummon("monster_conquest:villager", FACTION_SUMMON_VILLAGER_ENABLED_DEF.get(), FACTION_SUMMON_VILLAGER_MIN_DEF.get());
        putSummon("monster_conquest:illager", FACTION_SUMMON_ILLAGER_ENABLED_DEF.get(), FACTION_SUMMON_ILLAGER_MIN_DEF.get());
        putSummon("monster_conquest:nether", FACTION_SUMMON_NETHER_ENABLED_DEF.get(), FACTION_SUMMON_NETHER_MIN_DEF.get());
        putSummon("monster_conquest:end", FACTION_SUMMON_END_ENABLED_DEF.get(), FACTION_SUMMON_END_MIN_DEF.get());
        putSummon("monster_conquest:monster", FACTION_SUMMON_MONSTER_ENABLED_DEF.get(), FACTION_SUMMON_MONSTER_MIN_DEF.get());
        putSummon("monster_conquest:neutral", FACTION_SUMMON_NEUTRAL_ENABLED_DEF.get(), FACTION_SUMMON_NEUTRAL_MIN_DEF.get());

        // The conversion maps are refilled the same way; putConversion rebuilds each faction's
        // rule map from the current list.
        factionConversionEnabled.clear();
        factionConversionRules.clear();
        putConversion("monster_conquest:undead", FACTION_CONVERSION_UNDEAD_ENABLED_DEF.get(), FACTION_CONVERSION_UNDEAD_DEF.get());
        putConversion("monster_conquest:villager", FACTION_CONVERSION_VILLAGER_ENABLED_DEF.get(), FACTION_CONVERSION_VILLAGER_DEF.get());
        putConversion("monster_conquest:illager", FACTION_CONVERSION_ILLAGER_ENABLED_DEF.get(), FACTION_CONVERSION_ILLAGER_DEF.get());
        putConversion("monster_conquest:nether", FACTION_CONVERSION_NETHER_ENABLED_DEF.get(), FACTION_CONVERSION_NETHER_DEF.get());
        putConversion("monster_conquest:end", FACTION_CONVERSION_END_ENABLED_DEF.get(), FACTION_CONVERSION_END_DEF.get());
        putConversion("monster_conquest:monster", FACTION_CONVERSION_MONSTER_ENABLED_DEF.get(), FACTION_CONVERSION_MONSTER_DEF.get());
        putConversion("monster_conquest:neutral", FACTION_CONVERSION_NEUTRAL_ENABLED_DEF.get(), FACTION_CONVERSION_NEUTRAL_DEF.get());
    }
}
