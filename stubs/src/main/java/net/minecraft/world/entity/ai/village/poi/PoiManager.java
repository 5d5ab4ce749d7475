// Stand-in for Minecraft's PoiManager: the points of interest of a level (the flat stand-in world has none unless added).
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final List<PoiRecord> records = new ArrayList<>();

    public void add(BlockPos pos, Holder<PoiType> type) { records.add(new PoiRecord(pos, type)); }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typeFilter, BlockPos pos, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        return records.stream().filter(r -> typeFilter.test(r.getPoiType()) && r.getPos().distSqr(pos) <= r2);
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }
}
