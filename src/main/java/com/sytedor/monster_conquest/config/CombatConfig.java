/*
 * Declares the mod's combat settings (shield blocking, out-of-combat regeneration, archer arrows,
 * guns, army movement and ranges) as one NeoForge config spec, and copies each loaded value into a
 * plain static field that other code can read directly. Every define call chains onto the shared
 * BUILDER in static-initialization order, and build() then turns them into SPEC. The subscriber
 * annotation registers onLoad for config events. onLoad copies all nineteen values from SPEC into
 * the static fields.
 */
package com.sytedor.monster_conquest.config;

@net.neoforged.fml.common.EventBusSubscriber(modid = "monster_conquest")
public class CombatConfig {
    /**
     * One builder collects every key in declaration order; any define placed after the SPEC line
     * would not be part of the built spec.
     */
    private static final net.neoforged.neoforge.common.ModConfigSpec.Builder BUILDER = new net.neoforged.neoforge.common.ModConfigSpec.Builder();

    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue SHIELD_BLOCK_CHANCE_DEF = BUILDER
            .comment("持盾士兵/首领在举盾姿态下触发格挡判定的概率（0.0~1.0）。")
            .defineInRange("shieldBlockChance", 0.8, 0.0, 1.0);

    /**
     * Read together with the per-tier key below: the descriptions give a cap of base plus per-tier
     * times tier, so with the defaults a tier-2 shield absorbs at most 20 + 10×2 = 40 per block.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue SHIELD_BLOCK_MAX_ABSORB_DEF = BUILDER
            .comment("盾牌单次格挡能吸收的最大伤害（基础值，TIER_0）。超过部分正常结算。")
            .defineInRange("shieldBlockMaxAbsorb", 20.0, 0.0, 1000.0);

    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue SHIELD_BLOCK_MAX_ABSORB_PER_TIER_DEF = BUILDER
            .comment("盾牌每提升一级装备等级额外增加的最大吸收伤害。")
            .defineInRange("shieldBlockMaxAbsorbPerTier", 10.0, 0.0, 1000.0);

    /**
     * At 1.0 a successful block absorbs damage up to the cap above; the range keeps it a fraction
     * between 0 and 1.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue SHIELD_BLOCK_DAMAGE_REDUCTION_DEF = BUILDER
            .comment("格挡成功时对本次伤害应用的比例（0.0~1.0）。1.0 = 按吸收上限全部吸收。")
            .defineInRange("shieldBlockDamageReduction", 1.0, 0.0, 1.0);

    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue ENABLE_OUT_OF_COMBAT_REGEN_DEF = BUILDER
            .comment("士兵、首领、战马脱战后是否自动回血")
            .define("enableOutOfCombatRegen", true);

    /**
     * Ticks run at 20 per second, so the allowed range 20 to 6000 spans 1 second to 5 minutes
     * after combat ends.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue OUT_OF_COMBAT_REGEN_DELAY_DEF = BUILDER
            .comment("脱战后多久开始回血（tick）。默认100=5秒")
            .defineInRange("outOfCombatRegenDelay", 100, 20, 6000);

    /**
     * The range 10 to 600 ticks means healing happens at most every half second and at least every
     * 30 seconds.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue OUT_OF_COMBAT_REGEN_INTERVAL_DEF = BUILDER
            .comment("回血间隔（tick）。默认40=2秒回复一次")
            .defineInRange("outOfCombatRegenInterval", 40, 10, 600);

    /**
     * Per the description, the default of 3.0 yields actual launch speeds between 3.0×0.85 = 2.55
     * and 3.0×1.15 = 3.45.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue ARROW_SPEED_DEF = BUILDER
            .comment("军团射手箭矢的基础初速。实际发射速度会在此基础上乘以 0.85~1.15 的随机系数，",
                     "并会根据抛物线解算自动调整角度。不会固定于一个值。")
            .defineInRange("arrowSpeed", 3.0, 1.0, 20.0);

    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue ARROW_INACCURACY_DEF = BUILDER
            .comment("箭矢散布（越小越准）")
            .defineInRange("arrowInaccuracy", 0.3, 0.0, 10.0);

    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue ARROW_BASE_DAMAGE_DEF = BUILDER
            .comment("箭矢基础伤害")
            .defineInRange("arrowBaseDamage", 1.6, 0.0, 200.0);

    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue ARROW_LINGER_TICKS_DEF = BUILDER
            .comment("军团抛射物落地后存活的时间（tick），默认 60 = 3 秒")
            .defineInRange("arrowLingerTicks", 60, 0, 600);

    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue ARROW_FREEZE_BASE_SECONDS_DEF = BUILDER
            .comment("村民弓箭手箭矢造成冻结的基础时长（秒），默认 4 秒。")
            .defineInRange("arrowFreezeBaseSeconds", 4, 0, 30);

    /**
     * The default gives freeze time = base + 3×tier seconds, as traced in the key's own
     * description.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue ARROW_FREEZE_SECONDS_PER_TIER_DEF = BUILDER
            .comment("村民弓箭手箭矢冻结时长每提升一级装备等级的加成（秒）。")
            .comment("  默认 3 秒：T0 = 4 秒，T4 = 4 + 3×4 = 16 秒。")
            .defineInRange("arrowFreezeSecondsPerTier", 3, 0, 30);

    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue GUN_REQUIRE_AMMO_DEF = BUILDER
            .comment("玩家使用枪械（步枪 / 霰弹枪 / 狙击枪 / 火箭筒）时是否需要消耗弹药。")
            .comment("  开启：弹匣打空后自动装填，从背包消耗子弹 / 火箭弹。")
            .comment("  关闭：无限弹药，无需装填。")
            .define("gunRequireAmmo", true);

    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue GUN_HEADSHOT_DEF = BUILDER
            .comment("玩家子弹命中头部时是否造成额外伤害（不同枪械倍率不同）。")
            .define("gunHeadshot", true);

    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue ENABLE_MARCH_DEF = BUILDER
            .comment("首领在无战斗目标时是否自然游走：像原版生物那样随机找附近的位置散步。")
            .comment("开启后不强行拉直队伍朝向；")
            .comment("关闭（默认）时首领原地待命。控制工具手动指定的行军目标不受这个开关影响。")
            .define("enableMarch", false);

    public static final net.neoforged.neoforge.common.ModConfigSpec.BooleanValue ENABLE_STUCK_TELEPORT_NEAR_ENEMY_DEF = BUILDER
            .comment("军队战斗中真的卡住不动（撞墙 / 卡地形）、并且打不到敌人时，")
            .comment("  是否传送到敌方附近：")
            .comment("  · 只有「到敌人有可行路线」时才会传送到敌人附近；")
            .comment("    寻路不通（例如攻城时敌人站在城墙上）不会传送过去，只把该目标暂时拉黑（30 秒）。")
            .comment("  · 只是绕路 / 徘徊（一直在动但没接近目标）不会触发传送。")
            .comment("  · 能打到敌人（站桩射击 / 近战挥砍）时即使没有位移也不会传送。")
            .comment("  锚定单位（村庄巡逻 / 袭击增援）只在目标位于自己活动范围内时才会传送到敌人附近。")
            .comment("  关闭 → 卡住时只在原地附近找一个安全点传送，不会瞬移到敌人面前。")
            .comment("  开启 → 卡住且打不到时直接传送到目标周围（默认，便于快速接战）。")
            .define("enableStuckTeleportNearEnemy", true);

    /**
     * The lower bound of 64 blocks means this leash can never be set tighter than 64.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.IntValue MAX_COMBAT_DISTANCE_DEF = BUILDER
            .comment("战斗中士兵与首领的最大距离（格）。超过会被传送回首身边。")
            .defineInRange("maxCombatDistance", 128, 64, 512);

    /**
     * Measured from the hold anchor, not from the soldier's current position.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue HARD_STATION_RANGE_DEF = BUILDER
            .comment("硬驻守时近战 / 投掷兵的最大索敌半径（格）。")
            .comment("  目标相对驻守锚点超出此半径 → 不被视为敌人。")
            .comment("  弓手 / 双形态不受限（不移动，由 BallisticAim 判断能否命中）。")
            .defineInRange("hardStationRange", 48.0, 8.0, 256.0);

    /**
     * Built only after every define above has run, so SPEC contains all keys.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec SPEC = BUILDER.build();

    /**
     * Only the four shield fields start with the same defaults as their spec keys; the fields
     * below hold Java defaults (0, 0.0, false) until onLoad runs, so, for example,
     * maxCombatDistance reads 0 before the config loads.
     */
    public static double shieldBlockChance = 0.8;
    public static double shieldBlockMaxAbsorb = 20.0;
    public static double shieldBlockMaxAbsorbPerTier = 10.0;
    public static double shieldBlockDamageReduction = 1.0;
    public static boolean enableOutOfCombatRegen;
    public static int outOfCombatRegenDelay;
    public static int outOfCombatRegenInterval;
    public static double arrowSpeed;
    public static double arrowInaccuracy;
    public static double arrowBaseDamage;
    public static int arrowLingerTicks;
    public static int arrowFreezeBaseSeconds;
    public static int arrowFreezeSecondsPerTier;
    public static boolean gunRequireAmmo;
    public static boolean gunHeadshot;
    public static boolean enableMarch;
    public static boolean enableStuckTeleportNearEnemy;
    public static int maxCombatDistance;
    public static double hardStationRange;

    /**
     * Runs for each config event of the mod and refreshes every static field from the spec, so
     * values edited in the file take effect on the next event without restarting.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onLoad(final net.neoforged.fml.event.config.ModConfigEvent event) {
        // Events for any other config spec are skipped, so only this spec's values are copied.
        if (event.getConfig().getSpec() != SPEC) return;
        // Adding a new setting needs three matching edits: a define above SPEC, a static field,
        // and a copy line in this method.
        shieldBlockChance = SHIELD_BLOCK_CHANCE_DEF.get();
        shieldBlockMaxAbsorb = SHIELD_BLOCK_MAX_ABSORB_DEF.get();
        shieldBlockMaxAbsorbPerTier = SHIELD_BLOCK_MAX_ABSORB_PER_TIER_DEF.get();
        shieldBlockDamageReduction = SHIELD_BLOCK_DAMAGE_REDUCTION_DEF.get();
        enableOutOfCombatRegen = ENABLE_OUT_OF_COMBAT_REGEN_DEF.get();
        // The IntValue results unbox into the int fields; the spec has already clamped them to the
        // declared ranges.
        outOfCombatRegenDelay = OUT_OF_COMBAT_REGEN_DELAY_DEF.get();
        outOfCombatRegenInterval = OUT_OF_COMBAT_REGEN_INTERVAL_DEF.get();
        arrowSpeed = ARROW_SPEED_DEF.get();
        arrowInaccuracy = ARROW_INACCURACY_DEF.get();
        arrowBaseDamage = ARROW_BASE_DAMAGE_DEF.get();
        arrowLingerTicks = ARROW_LINGER_TICKS_DEF.get();
        arrowFreezeBaseSeconds = ARROW_FREEZE_BASE_SECONDS_DEF.get();
        arrowFreezeSecondsPerTier = ARROW_FREEZE_SECONDS_PER_TIER_DEF.get();
        gunRequireAmmo = GUN_REQUIRE_AMMO_DEF.get();
        gunHeadshot = GUN_HEADSHOT_DEF.get();
        enableMarch = ENABLE_MARCH_DEF.get();
        enableStuckTeleportNearEnemy = ENABLE_STUCK_TELEPORT_NEAR_ENEMY_DEF.get();
        maxCombatDistance = MAX_COMBAT_DISTANCE_DEF.get();
        // This is the last copy; every field that onLoad assigns now matches the loaded spec.
        hardStationRange = HARD_STATION_RANGE_DEF.get();
    }
}
