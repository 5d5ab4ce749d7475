/*
 * Defines the mod's general tuning values as one NeoForge config spec and mirrors each value into
 * a plain static field. Every entry is chained onto a single builder, so the order of these field
 * initializers is the order of keys in the spec. SPEC must be built after the last define, because
 * a define placed after it would not be part of the spec. When a config event for this spec
 * arrives, onLoad copies each handle's current value into its matching static field, so the rest
 * of the mod can read plain fields instead of calling get() on the handles.
 */
package com.sytedor.monster_conquest.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The annotation alone registers the class on the event bus, so onLoad is called without any
 * manual listener registration.
 */
@EventBusSubscriber(modid = "monster_conquest")
public class GeneralConfig {

    /**
     * Shared by every define below; build() only captures what has been added to it before that
     * call.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Each handle pairs a key with a default and inclusive bounds that the spec enforces; for
     * example, recruitRadius defaults to 64 blocks and is held between 4 and 128.
     */
    public static final ModConfigSpec.IntValue RECRUIT_RADIUS_DEF = BUILDER
            .comment("统领招募士兵的半径（格）")
            .defineInRange("recruitRadius", 64, 4, 128);

    public static final ModConfigSpec.IntValue MAX_ARMY_SIZE_DEF = BUILDER
            .comment("每个统领可指挥的最大士兵数")
            .defineInRange("maxArmySize", 72, 1, 400);

    /**
     * Measured in game ticks at 20 per second, so the default 400 is 20 seconds and the bounds
     * span 1 second (20) to 5 minutes (6000).
     */
    public static final ModConfigSpec.IntValue THREAT_DURATION_DEF = BUILDER
            .comment("威胁持续时间（tick），默认400=20秒")
            .defineInRange("threatDuration", 400, 20, 6000);

    /**
     * At 20 ticks per second, the default of 10 gives a scan every half second, and the minimum of
     * 1 would scan every tick.
     */
    public static final ModConfigSpec.IntValue RECRUIT_INTERVAL_DEF = BUILDER
            .comment("统领招募扫描间隔（tick），默认10=0.5秒一次")
            .defineInRange("recruitInterval", 10, 1, 200);

    public static final ModConfigSpec.IntValue RECRUIT_PER_SCAN_DEF = BUILDER
            .comment("每次扫描最多转化的士兵数量")
            .defineInRange("recruitPerScan", 5, 1, 100);

    /**
     * Probabilities are bounded to 0.0 through 1.0, so the default 0.45 means roughly 45 of every
     * 100 conversions come out as cavalry.
     */
    public static final ModConfigSpec.DoubleValue CAVALRY_CONVERSION_CHANCE_DEF = BUILDER
            .comment("生物转化时成为骑兵的概率（0.0~1.0）。")
            .comment("  对所有阵营、所有兵种统一生效。")
            .comment("  不命中 → 保持步兵形态。")
            .defineInRange("cavalryConversionChance", 0.45, 0.0, 1.0);

    /**
     * Several comment() calls before one define all attach to the same key, which produces a
     * multi-line description in the file.
     */
    public static final ModConfigSpec.DoubleValue BONUS_TIER_CHANCE_DEF = BUILDER
            .comment("转化时直接获得更高等级装备的概率（0.0~1.0）。")
            .comment("  命中后按递减权重在 TIER_1 ~ TIER_4 之间随机：")
            .comment("    TIER_1 50% / TIER_2 25% / TIER_3 17% / TIER_4 8%")
            .comment("  未命中 → 使用 TIER_0。")
            .defineInRange("bonusTierChance", 0.15, 0.0, 1.0);

    public static final ModConfigSpec.IntValue TIER_UPGRADE_BASE_TICKS_DEF = BUILDER
            .comment("每级升级所需基础 tick 数")
            .defineInRange("tierUpgradeBaseTicks", 600, 20, 200000);

    public static final ModConfigSpec.BooleanValue PLAYER_SOLDIER_TIER_UPGRADE_DEF = BUILDER
            .comment("玩家阵营士兵是否随时间自动升级装备等级（默认关闭：")
            .comment("  募兵站按等级招募，花哪一级的钱就一直是哪一级）。")
            .comment("  关闭后，玩家阵营士兵不会自动升级（NPC 首领的士兵不受此影响）。")
            .define("playerSoldierTierUpgrade", false);

    /**
     * The lower bound of 20 ticks keeps at least one second between form switches.
     */
    public static final ModConfigSpec.IntValue FORM_SWITCH_COOLDOWN_DEF = BUILDER
            .comment("士兵在骑兵/步兵之间切换形态的冷却（tick）")
            .defineInRange("formSwitchCooldown", 40, 20, 2000);

    public static final ModConfigSpec.BooleanValue ENABLE_FORM_SWITCH_DEF = BUILDER
            .comment("是否允许士兵在骑兵/步兵之间自动切换形态。关闭后士兵将保持转化时的兵种")
            .define("enableFormSwitch", true);

    public static final ModConfigSpec.DoubleValue ARMY_FOLLOW_RANGE_DEF = BUILDER
            .comment("军团的索敌 / 活动范围上限（格）。招募、阵型刷新、仇恨传播、")
            .comment("  工具扫描等系统仍统一使用这个值；各兵种的索敌半径已细分：")
            .comment("  近战 32 / 投掷 40 / 弓手·双形态 96 / 枪手按枪械射程 /")
            .comment("  首领基类兜底 64，各阵营最多 128（受此项上限），")
            .comment("  但都不会超过这里的设置：调小会整体收紧，调大只放开上限。")
            .defineInRange("armyFollowRange", 128.0, 32.0, 256.0);

    public static final ModConfigSpec.DoubleValue FACTION_SUPPORT_RANGE_DEF = BUILDER
            .comment("同阵营威胁传播的扫描半径（格）。")
            .comment("  当一个 NPC 阵营单位进入战斗 / 被攻击时，")
            .comment("  会向本半径内的所有同阵营单位（首领 / 士兵 / 孤儿士兵）广播威胁。")
            .comment("  独立于 armyFollowRange。调小 → 支援更局部；调大 → 支援更全局。")
            .defineInRange("factionSupportRange", 64.0, 16.0, 256.0);

    /**
     * Initialized to the spec default of 24.0, so code reading it before the first config event
     * gets a usable radius instead of 0.0.
     */
    public static double patrolLeashRadius = 24.0;
    public static final ModConfigSpec.DoubleValue PATROL_LEASH_RADIUS_DEF = BUILDER
            .comment("设置了路径点巡逻的单位允许离开路线的最大距离（格）。")
            .comment("  敌人在这个范围内会正常追击 / 攻击；目标逃出范围后放弃追击并回到路线。")
            .comment("  路径点、玩家小编队、NPC 军队和刷怪点动态同步到单位的路线共用。")
            .defineInRange("patrolLeashRadius", 24.0, 4.0, 128.0);

    public static final ModConfigSpec.BooleanValue PEACEFUL_REMOVES_UNITS_DEF = BUILDER
            .comment("和平难度下是否像原版怪物一样清除本模组的所有单位（士兵 / 首领 / 巡逻队长）。")
            .comment("  默认关闭：单位保留在世界上，只是不结仇、不索敌、不攻击。")
            .comment("  开启后，切换到和平难度时所有单位（含玩家阵营单位）会被直接清除，")
            .comment("  与和平难度下原版怪物的行为一致。")
            .define("peacefulRemovesUnits", false);

    public static final ModConfigSpec.BooleanValue DEBUG_MOVEMENT_LOG_DEF = BUILDER
            .comment("调试用：每秒输出一行单位行为调用诊断日志（前缀 [MOVE-DIAG]）。")
            .comment("  排查复杂问题。")
            .define("debugMovementLog", false);

    /**
     * The range starts at 0 rather than 1 because the description uses 0 to turn the keep-loaded
     * window off.
     */
    public static final ModConfigSpec.IntValue UNIT_KEEP_LOADED_SECONDS_DEF = BUILDER
            .comment("玩家部队\u201c离队维持加载\u201d秒数：")
            .comment("  士兵还在主人身边时，会不断给所在区块续一张短时的加载票；")
            .comment("  主人突然传送走 / 快速跑远后，部队还会多保持加载这么多秒再卸载 \u2014\u2014")
            .comment("  这段时间足够\u201c跟随传送\u201d把士兵带回主人身边，不会在卸载的瞬间冻在原地。")
            .comment("  0 = 关闭（部队一离开加载范围就立刻卸载）。")
            .defineInRange("unitKeepLoadedSeconds", 5, 0, 60);

    /**
     * Declared ahead of SPEC but not initialized, so it reads false until onLoad assigns it.
     */
    public static boolean updateCheckEnabled;
    public static final ModConfigSpec.BooleanValue UPDATE_CHECK_ENABLED_DEF = BUILDER
            .comment("客户端启动进入世界后，是否读取构建分支的 gradle.properties 检查版本。")
            .comment("  同时校验 minecraft_version 和 mod_loader；分支未知时不检查。")
            .comment("  每次启动只尝试一次；关闭后完全不发起网络请求。")
            .define("updateCheckEnabled", true);

    /**
     * Built after every define above; onLoad compares incoming events against this exact instance.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * These mirrors start at Java defaults (0, 0.0 or false) and hold those values until onLoad
     * first runs, so reads made before the config loads see zeros.
     */
    public static int recruitRadius;
    public static int maxArmySize;
    public static int threatDuration;
    public static int recruitInterval;
    public static int recruitPerScan;
    public static double cavalryConversionChance;
    public static double bonusTierChance;
    public static int tierUpgradeBaseTicks;
    public static boolean playerSoldierTierUpgrade;
    public static int formSwitchCooldown;
    public static boolean enableFormSwitch;
    public static double armyFollowRange;
    public static double factionSupportRange;
    public static boolean peacefulRemovesUnits;
    public static boolean debugMovementLog;
    public static int unitKeepLoadedSeconds;

    /**
     * ModConfigEvent covers both initial loading and reloading, so these fields are refreshed
     * whenever the config changes, not only at startup.
     */
    @SubscribeEvent
    public static void onLoad(final ModConfigEvent event) {
        // PlayerConfig listens to the same events, so this identity check keeps the handler from
        // reading these handles when a different spec fires.
        if (event.getConfig().getSpec() != SPEC) return;
        recruitRadius = RECRUIT_RADIUS_DEF.get();
        maxArmySize = MAX_ARMY_SIZE_DEF.get();
        threatDuration = THREAT_DURATION_DEF.get();
        recruitInterval = RECRUIT_INTERVAL_DEF.get();
        recruitPerScan = RECRUIT_PER_SCAN_DEF.get();
        cavalryConversionChance = CAVALRY_CONVERSION_CHANCE_DEF.get();
        bonusTierChance = BONUS_TIER_CHANCE_DEF.get();
        tierUpgradeBaseTicks = TIER_UPGRADE_BASE_TICKS_DEF.get();
        playerSoldierTierUpgrade = PLAYER_SOLDIER_TIER_UPGRADE_DEF.get();
        formSwitchCooldown = FORM_SWITCH_COOLDOWN_DEF.get();
        enableFormSwitch = ENABLE_FORM_SWITCH_DEF.get();
        armyFollowRange = ARMY_FOLLOW_RANGE_DEF.get();
        factionSupportRange = FACTION_SUPPORT_RANGE_DEF.get();
        patrolLeashRadius = PATROL_LEASH_RADIUS_DEF.get();
        peacefulRemovesUnits = PEACEFUL_REMOVES_UNITS_DEF.get();
        debugMovementLog = DEBUG_MOVEMENT_LOG_DEF.get();
        unitKeepLoadedSeconds = UNIT_KEEP_LOADED_SECONDS_DEF.get();
        updateCheckEnabled = UPDATE_CHECK_ENABLED_DEF.get();
    }
}
