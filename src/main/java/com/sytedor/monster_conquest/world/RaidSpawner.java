/*
 * Watches vanilla village raids that players are standing in, once every 20 ticks. It detects new
 * waves by comparing each raid's spawned group count with the value in seenWave, then adds illager
 * patrol captain squads near that wave. In every level with players, it then pairs each
 * raid-anchored illager unit near a player with a RaidAnchorEntity proxy that the vanilla raid
 * counts. It keeps the proxy on the unit's position and health, copies glowing back onto the unit,
 * and removes proxies whose unit is gone. The unit link is stored as a tag on the proxy. seenWave
 * is the only state kept between ticks, and it is pruned to the raids seen in the current pass.
 */
package com.sytedor.monster_conquest.world;

import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.RaidAnchorEntity;
import com.sytedor.monster_conquest.entity.commanders.patrol.IllagerPatrolCaptain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 袭击刷新逻辑。监测村庄袭击，在新波次到来时刷新额外的灾厄巡逻队长，
 * 并为参与袭击的灾厄单位维护代理锚点实体，以接入原版袭击系统。
 */
public final class RaidSpawner {

    /**
     * Added to every proxy; Pillagers carrying it that are not RaidAnchorEntity are treated as
     * older proxies and discarded.
     */
    public static final String PROXY_TAG = "mc_raid_proxy";
    /** 每个代理锚点都带上所对应单位的 UUID，以便重新链接。 */
    private static final String UNIT_TAG_PREFIX = "mc_raid_unit_";
    /**
     * Once per second at the normal 20 ticks per second.
     */
    private static final int MONITOR_INTERVAL = 20;

    /** 袭击为键（维度ID + "#" + raidId）-> 上次看到的波次。 */
    private static final Map<String, Integer> seenWave = new LinkedHashMap<>();

    private RaidSpawner() {}

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % MONITOR_INTERVAL != 0) {
            return;
        }

        // 收集玩家所在位置的活跃袭击。
        Map<String, Raid> active = new LinkedHashMap<>();
        // putIfAbsent keeps one entry per raid when several players stand in the same raid.
        Map<String, ServerLevel> activeLevel = new LinkedHashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.level() instanceof ServerLevel level)) {
                continue;
            }
            Raid raid = level.getRaidAt(player.blockPosition());
            if (raid == null || !raid.isStarted() || !raid.isActive() || raid.isOver()) {
                continue;
            }
            String key = raidKey(level, raid);
            active.putIfAbsent(key, raid);
            activeLevel.putIfAbsent(key, level);
        }

        // When spawning is off, no waves are recorded, so switching it on mid-raid first records a
        // baseline instead of spawning.
        if (FactionConfig.illagerRaidSpawnEnabled) {
            for (Map.Entry<String, Raid> entry : active.entrySet()) {
                Raid raid = entry.getValue();
                int wave = raid.getGroupsSpawned();
                Integer prev = seenWave.get(entry.getKey());
                // The first sighting only records the current wave, so waves already out before
                // the raid was first seen get no reinforcements.
                if (prev == null) {
                    seenWave.put(entry.getKey(), wave);
                    continue;
                }
                // For example, a recorded 2 and a current 3 spawn reinforcements for wave 3; if
                // two waves start between passes, only the latest one triggers a single spawn.
                if (wave > prev) {
                    seenWave.put(entry.getKey(), wave);
                    spawnWaveReinforcements(activeLevel.get(entry.getKey()), raid, wave);
                }
            }
        }
        // Raids that ended or have no player inside lose their entry, so a player who leaves and
        // comes back causes a fresh baseline rather than a spawn.
        seenWave.keySet().retainAll(active.keySet());

        // 每个有玩家的世界：维护单位与代理锚点的绑定。
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) {
                continue;
            }
            maintainAnchors(level);
        }

        // Because 40 is a multiple of 20, this runs on every second monitor pass.
        if (server.getTickCount() % 40 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level() instanceof ServerLevel level) {
                    VillageDefense.refreshRaidAlert(level, player);
                }
            }
        }
    }

    /** 新波次到来后刷新巡逻队长分队。 */
    private static void spawnWaveReinforcements(ServerLevel level, Raid raid, int wave) {
        RandomSource random = level.random;
        // With a configured maximum of 3, wave 5 gives min(3, 5) = 3, then randomly 2 or 3; wave 1
        // always gives exactly 1 squad.
        int maxSquads = Math.max(1, FactionConfig.illagerRaidMaxSquadsPerWave);
        int squads = Math.min(maxSquads, wave);
        if (squads > 1) {
            squads -= random.nextInt(2);
        }
        squads = Math.max(1, squads);

        // Squads gather near the mean position of the new wave's raiders and fall back to the raid
        // centre when none of them can be found.
        Vec3 base = waveSpawnPoint(level, raid, wave);
        if (base == null) {
            base = Vec3.atCenterOf(raid.getCenter());
        }

        for (int i = 0; i < squads; i++) {
            spawnPatrolSquad(level, raid, base);
        }
    }

    @Nullable
    private static Vec3 waveSpawnPoint(ServerLevel level, Raid raid, int wave) {
        // Only living raiders of the given wave in this level count. Proxies are left out so they
        // cannot pull the mean toward the units they shadow. The result is null when nothing
        // qualifies.
        double x = 0;
        double y = 0;
        double z = 0;
        int count = 0;
        for (Raider raider : raid.getAllRaiders()) {
            if (raider == null || !raider.isAlive() || raider.isRemoved()) {
                continue;
            }
            if (raider.getWave() != wave || raider.level() != level
                    || raider instanceof RaidAnchorEntity) {
                continue;
            }
            x += raider.getX();
            y += raider.getY();
            z += raider.getZ();
            count++;
        }
        if (count == 0) {
            return null;
        }
        return new Vec3(x / count, y / count, z / count);
    }

    private static void spawnPatrolSquad(ServerLevel level, Raid raid, Vec3 base) {
        // Two searches are tried in turn, and if both fail the unchecked base point itself is
        // used.
        Vec3 pos = ArmySpawnUtil.findSafeSpawnNear(level, base, 2.0, 6.0, 3, level.random);
        if (pos == null) {
            pos = ArmySpawnUtil.findSurfaceSpawn(level, BlockPos.containing(base), level.random, 2.0, 6.0);
        }
        if (pos == null) {
            pos = base;
        }

        IllagerPatrolCaptain captain = (IllagerPatrolCaptain) ModEntities.ILLAGER_PATROL_CAPTAIN.get().create(level);
        if (captain == null) {
            return;
        }
        captain.moveTo(pos.x, pos.y, pos.z, level.random.nextFloat() * 360f, 0);
        captain.setFactionId(FactionIds.ILLAGER);
        // maintainAnchors only picks up units whose anchor reports isRaid, so this binding is what
        // lets the captain receive a proxy.
        captain.getAnchor().bind(ArmyAnchor.Type.RAID, raid.getCenter());

        level.addFreshEntity(captain);
    }

    /**
     * 将每个锚定在袭击上的存活灾厄单位映射到一个 {@link RaidAnchorEntity} 代理上，交由原版袭击追踪；
     * 并移除已无对应单位的代理及旧版 {@link Pillager} 代理。
     */
    private static void maintainAnchors(ServerLevel level) {
        // Both maps are keyed by unit UUID. The 256-block boxes of nearby players can overlap, and
        // the map keys make a repeated find harmless.
        Map<UUID, RaidAnchorEntity> anchors = new HashMap<>();
        Map<UUID, LivingEntity> units = new HashMap<>();
        for (ServerPlayer player : level.players()) {
            AABB box = player.getBoundingBox().inflate(256);
            for (RaidAnchorEntity anchor : level.getEntitiesOfClass(RaidAnchorEntity.class, box)) {
                UUID unitId = linkedUnitId(anchor);
                if (unitId != null) {
                    // Anchors without a readable unit tag are not entered here, so they are
                    // neither updated nor removed.
                    anchors.put(unitId, anchor);
                }
            }
            for (Pillager legacy : level.getEntitiesOfClass(Pillager.class, box,
                    p -> !(p instanceof RaidAnchorEntity) && p.getTags().contains(PROXY_TAG))) {
                discardLegacyProxy(legacy);
            }
            for (AbstractArmySoldier soldier : level.getEntitiesOfClass(AbstractArmySoldier.class, box,
                    s -> s.isAlive() && s.getAnchor().isRaid()
                            && FactionIds.ILLAGER.equals(s.getFactionId()))) {
                units.put(soldier.getUUID(), soldier);
            }
            for (AbstractArmyCommander commander : level.getEntitiesOfClass(AbstractArmyCommander.class, box,
                    c -> c.isAlive() && c.getAnchor().isRaid()
                            && FactionIds.ILLAGER.equals(c.getFactionId()))) {
                units.put(commander.getUUID(), commander);
            }
        }

        for (Map.Entry<UUID, LivingEntity> unit : units.entrySet()) {
            RaidAnchorEntity anchor = anchors.get(unit.getKey());
            if (anchor == null) {
                createUnitAnchor(level, unit.getValue());
                continue;
            }
            updateUnitAnchor(level, anchor, unit.getValue());
        }

        // A proxy is removed when its unit died, lost its raid anchor, changed faction, or is
        // outside every player's box.
        for (Map.Entry<UUID, RaidAnchorEntity> orphan : anchors.entrySet()) {
            if (!units.containsKey(orphan.getKey())) {
                removeUnitAnchor(orphan.getValue());
            }
        }
    }

    private static void createUnitAnchor(ServerLevel level, LivingEntity unit) {
        Raid raid = level.getRaidAt(unit.blockPosition());
        // A proxy is only created while the unit stands inside a started, active raid; otherwise
        // the unit is retried on the next pass.
        if (raid == null || !raid.isStarted() || !raid.isActive() || raid.isOver()) {
            return;
        }
        RaidAnchorEntity anchor = (RaidAnchorEntity) ModEntities.RAID_ANCHOR.get().create(level);
        if (anchor == null) {
            return;
        }
        anchor.moveTo(unit.getX(), unit.getY(), unit.getZ(), 0f, 0f);
        anchor.enforceAnchorState();
        anchor.addTag(PROXY_TAG);
        anchor.addTag(UNIT_TAG_PREFIX + unit.getUUID());
        AttributeInstance maxHealth = anchor.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Maximum health is at least 1, and current health at least 0.5, so the proxy never
            // starts at zero health, which would make it dead on arrival.
            maxHealth.setBaseValue(Math.max(1f, unit.getMaxHealth()));
        }
        anchor.setHealth(Math.max(0.5f, unit.getHealth()));
        level.addFreshEntity(anchor);
        // The proxy joins at the raid's current wave, at least 1, as a recruited raider, and the
        // boss bar is then refreshed to include its health.
        raid.joinRaid(Math.max(1, raid.getGroupsSpawned()), anchor, null, true);
        raid.updateBossbar();
    }

    private static void updateUnitAnchor(ServerLevel level, RaidAnchorEntity anchor, LivingEntity unit) {
        anchor.enforceAnchorState();
        // A squared distance above 1.0 means the proxy is more than one block from its unit;
        // smaller drifts are left alone.
        if (anchor.position().distanceToSqr(unit.position()) > 1.0) {
            anchor.moveTo(unit.getX(), unit.getY(), unit.getZ(), 0f, 0f);
        }
        float health = Math.max(0.5f, unit.getHealth());
        // Health changes under 0.05 are ignored, so the boss bar is refreshed only when the health
        // really moves.
        if (Math.abs(anchor.getHealth() - health) > 0.05f) {
            anchor.setHealth(health);
            Raid raid = level.getRaidAt(anchor.blockPosition());
            if (raid != null) {
                raid.updateBossbar();
            }
        }
        MobEffectInstance glow = anchor.getEffect(MobEffects.GLOWING);
        if (glow != null) {
            // Glowing on the proxy is copied onto the unit with a floor of 20 ticks, which lasts
            // until the next pass: a proxy glow of 5 ticks gives the unit 20, and one of 60 gives
            // 60.
            unit.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                    Math.max(20, glow.getDuration()), 0, false, false));
        }
    }

    private static void removeUnitAnchor(RaidAnchorEntity anchor) {
        Raid raid = anchor.getCurrentRaid();
        if (raid != null) {
            // Leaving the raid before the discard stops the raid from still counting this proxy.
            raid.removeFromRaid(anchor, false);
        }
        anchor.discard();
    }

    @Nullable
    private static UUID linkedUnitId(RaidAnchorEntity anchor) {
        // Only the first tag with the prefix is read; if its text is not a valid UUID, the result
        // is null and later tags are not checked.
        for (String tag : anchor.getTags()) {
            if (tag.startsWith(UNIT_TAG_PREFIX)) {
                try {
                    return UUID.fromString(tag.substring(UNIT_TAG_PREFIX.length()));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void discardLegacyProxy(Pillager legacy) {
        Raid raid = legacy.getCurrentRaid();
        if (raid != null) {
            raid.removeFromRaid(legacy, false);
        }
        legacy.discard();
    }

    private static String raidKey(ServerLevel level, Raid raid) {
        // Raid ids are only unique within one level, so the dimension id is prefixed, giving keys
        // like "minecraft:overworld#3".
        return level.dimension().location() + "#" + raid.getId();
    }
}
