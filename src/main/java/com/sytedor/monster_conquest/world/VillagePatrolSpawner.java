/*
 * Periodically spawns villager patrol captains at occupied villages that are below their captain
 * and soldier caps. tick runs every check interval and visits each level. A level is skipped when
 * the mob-spawning gamerule is off, when it is peaceful and peaceful removal is configured, or
 * when it has no players. Village POIs near the players are gathered and up to six random picks
 * are tried. Each pick is centred on nearby occupied POIs, checked against the unit counts
 * anchored there, and given a spawn spot. The first successful spawn ends the level, so each check
 * spawns at most one captain per level.
 */
package com.sytedor.monster_conquest.world;

import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.commanders.patrol.VillagerPatrolCaptain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;

public final class VillagePatrolSpawner {
    private static final int OPEN_SKY = 5;

    private VillagePatrolSpawner() {}

    public static void tick(MinecraftServer server) {
        if (!FactionConfig.villagerVillageSpawnEnabled) return;
        if (FactionConfig.villagerVillageMaxCaptains <= 0) return;

        int interval = Math.max(20, FactionConfig.villagerVillageCheckInterval);
        // The interval is clamped to at least 20 ticks; with 200, spawning runs on ticks 0, 200,
        // 400 and so on.
        if (server.getTickCount() % interval != 0) return;

        for (ServerLevel level : server.getAllLevels()) {
            trySpawnInLevel(level);
        }
    }

    private static void trySpawnInLevel(ServerLevel level) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        if (level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && GeneralConfig.peacefulRemovesUnits) return;

        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) return;

        RandomSource random = level.random;
        double radius = Math.max(16.0D, FactionConfig.villagerVillageRadius);
        // The merge radius is twice the village radius, clamped to 64 to 128. A radius of 16 gives
        // 64, 48 gives 96, and 80 gives 128.
        double mergeRadius = Math.min(128.0D, Math.max(64.0D, radius * 2.0D));
        // The set removes POIs found by several nearby players, and its insertion order keeps the
        // candidate list stable.
        Set<net.minecraft.core.BlockPos> villagePois = new LinkedHashSet<>();
        for (ServerPlayer player : players) {
            level.getPoiManager()
                    .getInRange(type -> type.is(PoiTypeTags.VILLAGE), player.blockPosition(), 96, PoiManager.Occupancy.IS_OCCUPIED)
                    .forEach(record -> villagePois.add(record.getPos().immutable()));
        }

        if (villagePois.isEmpty()) return;

        List<net.minecraft.core.BlockPos> candidates = new ArrayList<>(villagePois);
        // Picks are drawn with replacement, so up to six tries may repeat the same POI.
        int attempts = Math.min(candidates.size(), 6);
        for (int i = 0; i < attempts; i++) {
            net.minecraft.core.BlockPos seed = candidates.get(random.nextInt(candidates.size()));
            if (!level.isVillage(seed)) continue;

            net.minecraft.core.BlockPos center = villageCenter(level, seed);
            if (center == null) continue;

            AABB villageBox = new AABB(center).inflate(mergeRadius);
            // Units are found in a wider box but counted by where their anchor lies, so soldiers
            // that wander away still count toward their village.
            AABB queryBox = new AABB(center).inflate(mergeRadius + radius + 32.0D);

            int captains = 0;
            for (VillagerPatrolCaptain captain : level.getEntitiesOfClass(
                    VillagerPatrolCaptain.class,
                    queryBox,
                    c -> c.isAlive() && c.isVillageBound())) {
                net.minecraft.core.BlockPos anchor = captain.getAnchorPos();
                if (anchor != null && villageBox.contains(net.minecraft.world.phys.Vec3.atCenterOf(anchor))) captains++;
            }
            if (captains >= FactionConfig.villagerVillageMaxCaptains) continue;

            int soldiers = 0;
            for (AbstractArmySoldier soldier : level.getEntitiesOfClass(
                    AbstractArmySoldier.class,
                    queryBox,
                    s -> s.isAlive() && s.getAnchor().isVillage())) {
                net.minecraft.core.BlockPos anchor = soldier.getAnchor().getPos();
                if (anchor != null && villageBox.contains(net.minecraft.world.phys.Vec3.atCenterOf(anchor))) soldiers++;
            }
            // Soldiers of any faction with a village anchor count, and the cap is three per
            // allowed captain with room needed for three more. With a maximum of 2, the cap is 6
            // and a spawn needs 3 soldiers or fewer.
            if (soldiers + 3 > FactionConfig.villagerVillageMaxCaptains * 3) continue;

            // The first search uses smaller numeric bounds and a true flag; if it fails, a second
            // search runs with larger bounds and a false flag.
            net.minecraft.world.phys.Vec3 pos = ArmySpawnUtil.findSupportedSpawn(level, net.minecraft.world.phys.Vec3.atCenterOf(center), 2.0D, 12.0D, 6, 16, OPEN_SKY, true, random);
            if (pos == null) {
                pos = ArmySpawnUtil.findSupportedSpawn(level, net.minecraft.world.phys.Vec3.atCenterOf(center), 3.0D, 24.0D, 8, 20, OPEN_SKY, false, random);
            }
            if (pos == null) continue;

            VillagerPatrolCaptain captain = ModEntities.VILLAGER_PATROL_CAPTAIN.get().create(level);
            if (captain == null) continue;
            captain.moveTo(pos.x, pos.y, pos.z, random.nextFloat() * 360.0F, 0.0F);
            captain.setFactionId(FactionIds.VILLAGER);
            // The anchor is bound to the averaged centre, which is the position later checks test
            // against the village box.
            captain.getAnchor().bind(ArmyAnchor.Type.VILLAGE, center);
            level.addFreshEntity(captain);
            // Returning after one spawn caps each level at one new captain per check.
            return;
        }
    }

    // Average position of the occupied village POIs around the seed.
    private static net.minecraft.core.BlockPos villageCenter(ServerLevel level, net.minecraft.core.BlockPos seed) {
        // Only occupied village POIs within 64 blocks of the seed are averaged, so the centre can
        // shift away from the seed.
        List<net.minecraft.world.entity.ai.village.poi.PoiRecord> records = level.getPoiManager()
                .getInRange(type -> type.is(PoiTypeTags.VILLAGE), seed, 64, PoiManager.Occupancy.IS_OCCUPIED)
                .toList();
        if (records.isEmpty()) return null;

        // Coordinates are summed as longs so that many POIs cannot overflow an int.
        long sx = 0L, sy = 0L, sz = 0L;
        for (var record : records) {
            net.minecraft.core.BlockPos pos = record.getPos();
            sx += pos.getX();
            sy += pos.getY();
            sz += pos.getZ();
        }
        int n = records.size();
        // Each axis is rounded to the nearest block: x values 10 and 11 average to 10.5, which
        // rounds to 11.
        return new net.minecraft.core.BlockPos((int) Math.round((double) sx / n), (int) Math.round((double) sy / n), (int) Math.round((double) sz / n));
    }
}
