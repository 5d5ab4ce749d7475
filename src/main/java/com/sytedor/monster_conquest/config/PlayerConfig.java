/*
 * Holds the player-army settings in a second NeoForge config spec, separate from the general one,
 * and copies them into static fields when that spec loads. It follows the same pattern: defines
 * chained on one builder, SPEC built after the last define, and an event handler that ignores
 * other specs before reading each handle.
 */
package com.sytedor.monster_conquest.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "monster_conquest")
public class PlayerConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The combat limit below defaults to 64, twice this 32-block limit, so soldiers may stray
     * further while fighting; the two values have independent bounds, and nothing here keeps one
     * above the other.
     */
    public static final ModConfigSpec.DoubleValue PLAYER_SOLDIER_TELEPORT_DISTANCE_DEF = BUILDER
            .comment("玩家阵营士兵与玩家超过此距离（格）时，自动传送到玩家身边。")
            .defineInRange("playerSoldierTeleportDistance", 32.0, 4.0, 256.0);

    public static final ModConfigSpec.DoubleValue PLAYER_SOLDIER_COMBAT_TELEPORT_DISTANCE_DEF = BUILDER
            .comment("跟随模式下战斗中士兵与玩家的最大距离（格）。超过就传送。")
            .comment("  非战斗时用 playerSoldierTeleportDistance。")
            .defineInRange("playerSoldierCombatTeleportDistance", 64.0, 8.0, 256.0);

    /**
     * The value is held between 1 and 20, so at least one squad is always allowed.
     */
    public static final ModConfigSpec.IntValue MAX_PLAYER_SQUADS_DEF = BUILDER
            .comment("玩家可用的最大小分队数量。")
            .defineInRange("maxPlayerSquads", 5, 1, 20);

    public static final ModConfigSpec.DoubleValue ENLIST_NEARBY_RADIUS_DEF = BUILDER
            .comment("R 轮盘「编入附近单兵」的搜索半径（格）。")
            .comment("  把该半径内属于玩家、且还没有编入任何小队的士兵收进当前选中的小队。")
            .defineInRange("enlistNearbyRadius", 64.0, 8.0, 256.0);

    public static final ModConfigSpec.BooleanValue AUTO_HOSTILITY_BETWEEN_PLAYER_ARMIES_DEF = BUILDER
            .comment("玩家小军队之间是否自动建立敌对关系。")
            .comment("  关闭（默认）：A 玩家的小分队打了 B 玩家的小分队，两边不会互相仇视。")
            .comment("  开启：被打后自动把对方军队（不是阵营）设为敌对，双向生效。")
            .comment("  NPC 阵营之间的军队永久自动敌对，不受此开关控制。")
            .define("autoHostilityBetweenPlayerArmies", false);

    /**
     * Built only after the last define above; it is the instance onLoad checks against.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * These mirrors stay at 0, 0.0 or false until onLoad runs, so any read made before this spec
     * loads sees zeros.
     */
    public static double playerSoldierTeleportDistance;
    public static double playerSoldierCombatTeleportDistance;
    public static int maxPlayerSquads;
    public static boolean autoHostilityBetweenPlayerArmies;
    public static double enlistNearbyRadius;

    @SubscribeEvent
    public static void onLoad(final ModConfigEvent event) {
        // GeneralConfig's handler receives the same events, so the check against this class's own
        // SPEC prevents reading these handles for the other spec.
        if (event.getConfig().getSpec() != SPEC) return;
        playerSoldierTeleportDistance = PLAYER_SOLDIER_TELEPORT_DISTANCE_DEF.get();
        playerSoldierCombatTeleportDistance = PLAYER_SOLDIER_COMBAT_TELEPORT_DISTANCE_DEF.get();
        maxPlayerSquads = MAX_PLAYER_SQUADS_DEF.get();
        autoHostilityBetweenPlayerArmies = AUTO_HOSTILITY_BETWEEN_PLAYER_ARMIES_DEF.get();
        enlistNearbyRadius = ENLIST_NEARBY_RADIUS_DEF.get();
    }
}
