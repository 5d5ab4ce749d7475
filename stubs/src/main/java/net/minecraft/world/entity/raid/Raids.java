// Stand-in for Minecraft's Raids: the raids of a level; a raid is made at the village around a player (as a Raid Omen does) and found again near its centre.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import org.jetbrains.annotations.Nullable;

public class Raids {
    private final ServerLevel level;
    private final Map<Integer, Raid> raidMap = new LinkedHashMap<>();
    private int nextId = 1;

    public Raids(ServerLevel level) { this.level = level; }

    /** The raid of the village around {@code pos} (its centre: the average of the village points within 64 blocks), made if there is none. */
    @Nullable
    public Raid createOrExtendRaid(ServerPlayer player, BlockPos pos) {
        if (player.isSpectator()) return null;
        List<PoiRecord> points = level.getPoiManager().getInRange(t -> t.is(PoiTypeTags.VILLAGE), pos, 64, PoiManager.Occupancy.IS_OCCUPIED).toList();
        BlockPos center = pos;
        if (!points.isEmpty()) {
            double x = 0, y = 0, z = 0;
            for (PoiRecord p : points) {
                x += p.getPos().getX();
                y += p.getPos().getY();
                z += p.getPos().getZ();
            }
            center = BlockPos.containing(x / points.size(), y / points.size(), z / points.size());
        }
        Raid raid = level.getRaidAt(center);
        if (raid == null) {
            raid = new Raid(nextId++, level, center);
            raidMap.put(raid.getId(), raid);
        }
        return raid;
    }

    /** The nearest active raid whose centre is within sqrt(distanceSqr) of {@code pos}. */
    @Nullable
    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        Raid best = null;
        double bestD = distanceSqr;
        for (Raid raid : raidMap.values()) {
            double d = raid.getCenter().distSqr(pos);
            if (raid.isActive() && d < bestD) {
                best = raid;
                bestD = d;
            }
        }
        return best;
    }
}
