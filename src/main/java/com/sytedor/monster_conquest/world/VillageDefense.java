/*
 * Rallies villager-faction village units against threats. When a villager is hurt, village units
 * whose anchor area contains that villager record the attacker: commanders mark it as hated, and
 * soldiers without a live target switch to it. refreshRaidAlert scans around one player for such
 * units whose anchor lies inside an active raid. Commanders there hate every live raider plus
 * illager raid-anchored army units, while leaderless, idle soldiers target the nearest raider.
 * Illager unit lists are cached per raid id for one call only, so several commanders at the same
 * raid share one entity scan.
 */
package com.sytedor.monster_conquest.world;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class VillageDefense {

    private VillageDefense() {}

    /**
     * Returns early unless both village config switches are on, the victim is a Villager on a
     * server level and not peaceful, and the attacker is a different, living entity.
     */
    public static void onVillagerAttacked(LivingEntity villager, LivingEntity attacker) {
        if (!FactionConfig.villagerVillageSpawnEnabled) return;
        if (!FactionConfig.villagerVillageDefend) return;
        if (!(villager instanceof Villager)) return;
        if (!(villager.level() instanceof ServerLevel level)) return;
        if (PeacefulUtil.isPeaceful(villager)) return;
        if (attacker == null || attacker == villager || !attacker.isAlive()) return;

        // The search range never drops below 32 blocks: a configured radius of 20 still inflates
        // the box by 32 on each side, while 48 inflates it by 48.
        double range = Math.max(32.0D, FactionConfig.villagerVillageRadius);
        AABB box = villager.getBoundingBox().inflate(range);

        for (AbstractArmyCommander commander : level.getEntitiesOfClass(AbstractArmyCommander.class, box)) {
            if (!commander.isAlive() || !commander.isVillageBound()) continue;
            if (!FactionIds.VILLAGER.equals(commander.getFactionId())) continue;
            // The anchor-area check keeps units from a neighbouring village that fall inside the
            // search box from reacting.
            if (!commander.getAnchor().contains(villager.position())) continue;
            // Revenge memory is set before the canAttack check, so it is recorded even for
            // attackers the commander cannot fight.
            commander.setLastHurtByMob(attacker);
            if (commander.canAttack(attacker)) {
                commander.markAsHatred(attacker);
            }
        }

        for (AbstractArmySoldier soldier : level.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            // Soldiers are filtered by an anchor of village type, while commanders use
            // isVillageBound.
            if (!soldier.isAlive() || !soldier.getAnchor().isVillage()) continue;
            if (!FactionIds.VILLAGER.equals(soldier.getFactionId())) continue;
            if (!soldier.getAnchor().contains(villager.position())) continue;
            soldier.setLastHurtByMob(attacker);
            if (!soldier.canAttack(attacker)) continue;
            LivingEntity current = soldier.getTarget();
            // A live existing target is kept; only soldiers with no target, or a dead one, take
            // the attacker.
            if (current == null || !current.isAlive()) {
                soldier.setTarget(attacker);
            }
        }
    }


    public static void refreshRaidAlert(ServerLevel level, net.minecraft.world.entity.player.Player player) {
        if (PeacefulUtil.isPeaceful(player)) return;

        // Only units within 128 blocks of this player are considered, so villages far from the
        // player are left alone.
        AABB box = player.getBoundingBox().inflate(128.0D);
        java.util.Map<Integer, List<LivingEntity>> raidUnitsCache = new java.util.HashMap<>();

        for (AbstractArmyCommander commander : level.getEntitiesOfClass(AbstractArmyCommander.class, box,
                c -> c.isAlive() && c.isVillageBound() && FactionIds.VILLAGER.equals(c.getFactionId()))) {
            Raid raid = activeRaidAt(level, commander.getAnchorPos());
            if (raid == null) continue;
            // The first commander at a given raid triggers the area scan; later commanders at that
            // raid reuse the list.
            List<LivingEntity> raidUnits = raidUnitsCache.computeIfAbsent(raid.getId(), id -> collectRaidUnits(level, raid));
            markRaidUnits(raid, commander, raidUnits);
        }

        for (AbstractArmySoldier soldier : level.getEntitiesOfClass(AbstractArmySoldier.class, box,
                s -> s.isAlive() && s.getAnchor().isVillage() && FactionIds.VILLAGER.equals(s.getFactionId()))) {
            Raid raid = activeRaidAt(level, soldier.getAnchor().getPos());
            if (raid == null) continue;
            AbstractArmyCommander commander = soldier.getCommander();
            // Soldiers whose commander is still alive are skipped here, so only leaderless
            // soldiers without a live target receive one.
            if (commander != null && commander.isAlive()) continue;
            LivingEntity current = soldier.getTarget();
            if (current != null && current.isAlive()) continue;
            // The nearest pick looks only at the raid's own raiders, not at the illager army units
            // that commanders also hate.
            LivingEntity nearest = nearestRaidUnit(level, raid, soldier);
            if (nearest != null) {
                soldier.setTarget(nearest);
            }
        }
    }

    @Nullable
    private static Raid activeRaidAt(ServerLevel level, @Nullable net.minecraft.core.BlockPos pos) {
        if (pos == null) return null;
        Raid raid = level.getRaidAt(pos);
        // Raids that have not started, are inactive or are over count as no raid, so callers skip
        // the unit.
        if (raid == null || !raid.isStarted() || !raid.isActive() || raid.isOver()) return null;
        return raid;
    }

    private static List<LivingEntity> collectRaidUnits(ServerLevel level, Raid raid) {
        // The scan radius is the larger of 96 and the illager raid radius plus 64: a raid radius
        // of 50 gives 114, and 20 gives 96.
        double radius = Math.max(96.0D, FactionConfig.illagerRaidRadius + 64.0D);
        AABB area = new AABB(raid.getCenter()).inflate(radius);
        List<LivingEntity> out = new ArrayList<>();
        for (AbstractArmySoldier soldier : level.getEntitiesOfClass(AbstractArmySoldier.class, area,
                s -> s.isAlive() && s.getAnchor().isRaid() && FactionIds.ILLAGER.equals(s.getFactionId()))) {
            out.add(soldier);
        }
        for (AbstractArmyCommander other : level.getEntitiesOfClass(AbstractArmyCommander.class, area,
                c -> c.isAlive() && c.getAnchor().isRaid() && FactionIds.ILLAGER.equals(c.getFactionId()))) {
            out.add(other);
        }
        return out;
    }

    private static void markRaidUnits(Raid raid, AbstractArmyCommander commander, List<LivingEntity> raidUnits) {
        for (net.minecraft.world.entity.raid.Raider raider : raid.getAllRaiders()) {
            // Raiders that are null, dead, removed or in another level than the raid are not
            // marked.
            if (raider == null || !raider.isAlive() || raider.isRemoved() || raider.level() != raid.getLevel()) continue;
            commander.markAsHatred(raider);
        }
        for (LivingEntity unit : raidUnits) {
            // The commander is excluded so it is never marked as hating itself.
            if (unit == commander) continue;
            commander.markAsHatred(unit);
        }
    }

    @Nullable
    private static LivingEntity nearestRaidUnit(ServerLevel level, Raid raid, LivingEntity from) {
        LivingEntity best = null;
        // Squared distances are compared, and the start value of MAX_VALUE lets the first valid
        // raider win; null comes back when no raider qualifies.
        double bestDist = Double.MAX_VALUE;
        for (net.minecraft.world.entity.raid.Raider raider : raid.getAllRaiders()) {
            if (raider == null || !raider.isAlive() || raider.isRemoved() || raider.level() != level) continue;
            double dist = from.distanceToSqr(raider);
            if (dist < bestDist) {
                bestDist = dist;
                best = raider;
            }
        }
        return best;
    }
}
