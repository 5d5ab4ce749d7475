/*
 * Periodically tries to add one wild patrol captain per loaded level near a randomly picked
 * player. tick gates on the server tick count and the configured chance, then trySpawnInLevel runs
 * a chain of early-return checks (game rules, difficulty, players, a random roll, eligible kinds,
 * player state, loaded area, biome, ground, crowding) before it builds the entity. PatrolKind ties
 * each faction to the one dimension it may appear in, reads its on/off switch from FactionConfig,
 * and creates the matching entity type. Nothing is kept between calls, so each check starts fresh.
 */
package com.sytedor.monster_conquest.world;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 自然生成巡逻队长。
 *
 * <p>每隔一段时间按概率在某名玩家附近（且玩家不在村庄附近）生成一名野生的
 * {@link AbstractPatrolCaptain}。
 *
 * <p>每种队伍独立开关刷新（{@code naturalPatrol*Enabled}），且仅在对应维度生效。
 * 生成位置需区块已加载、生物群系允许巡逻，并有稳固的地面支撑。
 */
public final class NaturalPatrolSpawner {

    private static final int MIN_DISTANCE = 24;
    private static final int MAX_DISTANCE = 48;
    private static final int CHUNK_RADIUS = 10;
    /** 周边 48 格内已有存活的巡逻队长则跳过，避免抱团。 */
    private static final double CROWD_RADIUS = 48.0;
    private static final int OPEN_SKY = 3;

    private NaturalPatrolSpawner() {}

    public static void tick(MinecraftServer server) {
        // The floor of 200 ticks also keeps the modulo below from dividing by zero when the
        // configured interval is 0 or negative; a configured 100 becomes 200.
        int interval = Math.max(200, FactionConfig.naturalPatrolCheckInterval);
        if (server.getTickCount() % interval != 0) {
            return;
        }
        if (FactionConfig.naturalPatrolChance <= 0.0) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            trySpawnInLevel(level);
        }
    }

    private static void trySpawnInLevel(ServerLevel level) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_DO_PATROL_SPAWNING)) {
            return;
        }
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return;
        }
        RandomSource random = level.random;
        // nextDouble is in [0, 1), so a chance of 0.25 lets about a quarter of checks continue,
        // and a chance of 1 or more always passes.
        if (random.nextDouble() >= FactionConfig.naturalPatrolChance) {
            return;
        }

        // Only kinds bound to this level's dimension qualify, so the overworld offers up to four
        // kinds, the Nether and the End one each, and any other dimension none.
        List<PatrolKind> candidates = new ArrayList<>();
        for (PatrolKind kind : PatrolKind.values()) {
            if (kind.dimension == level.dimension() && kind.enabled()) {
                candidates.add(kind);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        // One player is drawn per level per check; drawing a spectator ends the attempt instead of
        // drawing again.
        ServerPlayer player = players.get(random.nextInt(players.size()));
        if (player.isSpectator()) {
            return;
        }
        if (level.isCloseToVillage(player.blockPosition(), 2)) {
            return;
        }

        // Each axis gets 24 + nextInt(25), so 24 to 48 blocks, with a random sign: for example 24
        // + 10 with a negative sign gives -34. The target sits in a square ring around the player
        // at the player's own Y.
        int dx = (MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1))
                * (random.nextBoolean() ? -1 : 1);
        int dz = (MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1))
                * (random.nextBoolean() ? -1 : 1);
        BlockPos target = player.blockPosition().offset(dx, 0, dz);
        // The radius is in blocks, so this requires the whole 21 by 21 block area centred on the
        // target to be loaded.
        if (!level.hasChunksAt(target.getX() - CHUNK_RADIUS, target.getZ() - CHUNK_RADIUS,
                target.getX() + CHUNK_RADIUS, target.getZ() + CHUNK_RADIUS)) {
            return;
        }
        if (level.getBiome(target).is(BiomeTags.WITHOUT_PATROL_SPAWNS)) {
            return;
        }

        // The search starts from the centre of the target block, and OPEN_SKY is passed through as
        // one of its limits; a null result means no usable spot was found.
        Vec3 pos = ArmySpawnUtil.findSupportedSpawn(level, Vec3.atCenterOf(target), 0.5, 6.0,
                4, 10, OPEN_SKY, false, random);
        if (pos == null) {
            return;
        }
        // 已有队长出没则跳过，约束空间密度。
        if (!level.getEntitiesOfClass(AbstractPatrolCaptain.class, new AABB(pos, pos).inflate(CROWD_RADIUS),
                LivingEntity::isAlive).isEmpty()) {
            return;
        }

        // The kind is drawn uniformly only after the position passed every check, so a failed
        // attempt never depends on which faction would have spawned.
        PatrolKind kind = candidates.get(random.nextInt(candidates.size()));
        AbstractPatrolCaptain captain = kind.create(level);
        if (captain == null) {
            return;
        }
        // The yaw is random in [0, 360) and the pitch is level.
        captain.moveTo(pos.x, pos.y, pos.z, random.nextFloat() * 360f, 0);
        captain.setFactionId(kind.faction);
        // Captains spawned here are marked wild; RaidSpawner creates its captains without this
        // call.
        captain.setWild(true);
        level.addFreshEntity(captain);
    }

    /**
     * enabled reads FactionConfig on every call, so a changed switch applies from the next check.
     */
    private enum PatrolKind {
        UNDEAD(FactionIds.UNDEAD, Level.OVERWORLD),
        ILLAGER(FactionIds.ILLAGER, Level.OVERWORLD),
        NEUTRAL(FactionIds.NEUTRAL, Level.OVERWORLD),
        MONSTER(FactionIds.MONSTER, Level.OVERWORLD),
        NETHER(FactionIds.NETHER, Level.NETHER),
        END(FactionIds.END, Level.END);

        private final ResourceLocation faction;
        private final ResourceKey<Level> dimension;

        PatrolKind(ResourceLocation faction, ResourceKey<Level> dimension) {
            this.faction = faction;
            this.dimension = dimension;
        }

        boolean enabled() {
            return switch (this) {
                case UNDEAD -> FactionConfig.naturalPatrolUndeadEnabled;
                case ILLAGER -> FactionConfig.naturalPatrolIllagerEnabled;
                case NEUTRAL -> FactionConfig.naturalPatrolNeutralEnabled;
                case MONSTER -> FactionConfig.naturalPatrolMonsterEnabled;
                case NETHER -> FactionConfig.naturalPatrolNetherEnabled;
                case END -> FactionConfig.naturalPatrolEndEnabled;
            };
        }

        /**
         * Each constant maps to its registered entity type; the result is null when the type's
         * create returns null, and the caller then skips the spawn.
         */
        @Nullable
        AbstractPatrolCaptain create(ServerLevel level) {
            EntityType<? extends AbstractPatrolCaptain> type = switch (this) {
                case UNDEAD -> ModEntities.UNDEAD_PATROL_CAPTAIN.get();
                case ILLAGER -> ModEntities.ILLAGER_PATROL_CAPTAIN.get();
                case NEUTRAL -> ModEntities.NEUTRAL_PATROL_CAPTAIN.get();
                case MONSTER -> ModEntities.MONSTER_PATROL_CAPTAIN.get();
                case NETHER -> ModEntities.NETHER_PATROL_CAPTAIN.get();
                case END -> ModEntities.END_PATROL_CAPTAIN.get();
            };
            return type.create(level);
        }
    }

}
