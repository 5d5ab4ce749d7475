/*
 * Keeps each level's saved path routes, keyed by string, along with revision counters for spawner
 * routes, unit-to-spawner bindings and per-route orphan counters. Edits go through addPoint,
 * setRoute, setRouteMode and clear, which bump the revision of spawner keys and mark the data
 * dirty so save writes routes, revisions and bindings back to NBT. refreshSpawnerRoute copies a
 * spawner's route into a bound unit's own key whenever the spawner revision differs from the one
 * last copied. cleanup drops a route once two consecutive checks confirm its holder is gone, and
 * keeps it while the holder's chunks are unloaded. effectiveKey picks which route a soldier or
 * commander follows, and the static geometry helpers measure distance to a route for leash checks.
 */
package com.sytedor.monster_conquest.path;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.block.SpawnPointBlock;
import com.sytedor.monster_conquest.block.SpawnPointBlockEntity;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 巡逻/接点路线的持久化数据（SavedData），按层(Level)存储。
 *
 * 路线键规则：
 *  - 玩家军队战士：squad:<玩家UUID>:<队伍id>
 *  - 无指挥官 NPC/Boss 级：unit:<单位UUID>
 *  - 有指挥官的 NPC/Boss 小弟：army:<指挥官UUID>（整支共享一条）
 *  - 生成点：spawner:<方块坐标>
 *
 * 维护规则：
 *  - 周期清理：检查路线仍属于谁；持有者连续 2 次检查未命中才删除，吸收方块放置早于实体读盘等
 *    世界加载顺序问题。持有者未加载时保守保留，持有者确认不在才移除。
 *  - 绑定到生成点的单位在生成点路线版本变化时复制其路线到 unit: key。
 */
public final class PathRoutes extends SavedData {

    /**
     * Name under which the level's data storage files this object.
     */
    private static final String DATA_NAME = "monster_conquest_path_routes";

    /**
     * Holds every route by key; load and save skip empty routes, and cleanup removes any it finds.
     */
    private final Map<String, PathRoute> routes = new HashMap<>();
    /**
     * Only spawner keys get entries here, because bumpRouteRevision filters on the prefix; a
     * missing key reads as revision 0 in refreshSpawnerRoute.
     */
    private final Map<String, Long> routeRevisions = new HashMap<>();
    /**
     * Maps a unit UUID to its spawner key and the spawner revision last copied into that unit's
     * route.
     */
    private final Map<UUID, SpawnerBinding> spawnerBindings = new HashMap<>();
    /**
     * Counts consecutive cleanup passes that found no holder; it is never saved, so counts start
     * again from zero after a reload.
     */
    private final Map<String, Integer> orphanPasses = new HashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first cleanup call always runs, then blocks a second run
     * within the same game tick.
     */
    private long lastCleanupGameTime = Long.MIN_VALUE;

    /**
     * The revision is compared against routeRevisions to decide whether the unit's copy is stale.
     */
    private record SpawnerBinding(String spawnerKey, long revision) {
    }

    /**
     * 玩家当前的选区快照。
     */
    public record Selection(String key, Component label, int kind, int squad, long pos,
                             @org.jetbrains.annotations.Nullable UUID owner) {
        /**
         * Fills kind, squad and pos with zero and owner with null, for selections that only need a
         * key and label.
         */
        public Selection(String key, Component label) {
            this(key, label, 0, 0, 0L, null);
        }
    }

    /**
     * Static, so it is shared by all levels and never saved; an entry stays until setSelection is
     * called with null.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    /* ========== 会话选区（会话级、不落盘） ========== */

    public static void setSelection(UUID player, @org.jetbrains.annotations.Nullable Selection sel) {
        if (sel == null) SELECTIONS.remove(player);
        else SELECTIONS.put(player, sel);
    }

    @org.jetbrains.annotations.Nullable
    public static Selection selectionOf(UUID player) {
        return SELECTIONS.get(player);
    }

    /* ========== 实例获取 ========== */

    public static PathRoutes get(ServerLevel level) {
        // SavedData 的 Factory 签名用的是 net.minecraft.nbt.CompoundTag
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PathRoutes::new, PathRoutes::load),
                DATA_NAME);
    }

    /* ========== NBT ========== */

    private static PathRoutes load(CompoundTag tag, HolderLookup.Provider registries) {
        PathRoutes data = new PathRoutes();
        // Type 10 asks for compound elements; a missing list reads as empty, so old saves load
        // with no routes.
        ListTag list = tag.getList("Routes", 10); // 10 = Compound
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            PathRoute r = new PathRoute();
            try {
                // An unknown or missing mode name makes valueOf throw, and the route falls back to
                // PATROL.
                r.setMode(PathMode.valueOf(entry.getString("Mode")));
            } catch (Exception ignored) {
                r.setMode(PathMode.PATROL);
            }
            ListTag pts = entry.getList("Points", 10);
            for (int j = 0; j < pts.size(); j++) {
                CompoundTag p = pts.getCompound(j);
                r.add(new Vec3(p.getDouble("x"), p.getDouble("y"), p.getDouble("z")));
            }
            // Routes without points are dropped here, so the loaded map holds no empty routes.
            if (r.size() > 0) {
                data.routes.put(entry.getString("Key"), r);
            }
        }
        ListTag revisions = tag.getList("RouteRevisions", 10);
        for (int i = 0; i < revisions.size(); i++) {
            CompoundTag entry = revisions.getCompound(i);
            String key = entry.getString("Key");
            // Entries with an empty key are skipped rather than stored under an empty key.
            if (!key.isEmpty()) data.routeRevisions.put(key, entry.getLong("Revision"));
        }
        ListTag bindings = tag.getList("SpawnerBindings", 10);
        for (int i = 0; i < bindings.size(); i++) {
            CompoundTag entry = bindings.getCompound(i);
            try {
                // A missing or malformed UUID tag throws, and the catch skips just that binding.
                UUID unit = NbtUtils.loadUUID(entry.get("Unit"));
                String key = entry.getString("Spawner");
                if (!key.isEmpty()) data.spawnerBindings.put(unit,
                        new SpawnerBinding(key, entry.getLong("Revision")));
            } catch (RuntimeException ignored) {
            }
        }
        return data;
    }

    /**
     * Writes the three lists that load reads back, using the same tag names.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var e : routes.entrySet()) {
            PathRoute r = e.getValue();
            if (r.size() == 0) continue; // 空路线不落盘
            CompoundTag entry = new CompoundTag();
            entry.putString("Key", e.getKey());
            entry.putString("Mode", r.getMode().name());
            ListTag pts = new ListTag();
            for (Vec3 p : r.getPoints()) {
                CompoundTag pt = new CompoundTag();
                pt.putDouble("x", p.x);
                pt.putDouble("y", p.y);
                pt.putDouble("z", p.z);
                pts.add(pt);
            }
            entry.put("Points", pts);
            list.add(entry);
        }
        tag.put("Routes", list);
        ListTag revisions = new ListTag();
        for (var e : routeRevisions.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Key", e.getKey());
            entry.putLong("Revision", e.getValue());
            revisions.add(entry);
        }
        tag.put("RouteRevisions", revisions);
        ListTag bindings = new ListTag();
        for (var e : spawnerBindings.entrySet()) {
            CompoundTag entry = new CompoundTag();
            // UUIDs are written through NbtUtils so that loadUUID can read them back.
            entry.put("Unit", NbtUtils.createUUID(e.getKey()));
            entry.putString("Spawner", e.getValue().spawnerKey());
            entry.putLong("Revision", e.getValue().revision());
            bindings.add(entry);
        }
        tag.put("SpawnerBindings", bindings);
        return tag;
    }

    /* ========== key 辅助 ========== */

    public static String unitKey(UUID unit) {
        return "unit:" + unit;
    }

    public static String squadKey(UUID player, int squadId) {
        return "squad:" + player + ":" + squadId;
    }

    public static String armyKey(UUID commander) {
        return "army:" + commander;
    }

    public static String spawnerKey(BlockPos pos) {
        // Packs the position into a long; routeInUse parses it back with BlockPos.of.
        return "spawner:" + pos.asLong();
    }

    /* ========== 增删查 ========== */

    @Nullable
    public PathRoute route(@Nullable String key) {
        // Accepts a null key and returns null, so callers can pass effectiveKey results directly.
        return key == null ? null : routes.get(key);
    }

    /**
     * 往 key 对应路线加点；若路线为空则先设 mode。
     */
    public PathRoute addPoint(String key, PathMode mode, Vec3 pos) {
        PathRoute r = routes.computeIfAbsent(key, k -> new PathRoute());
        // Adding a point revives the route, so any orphan count built up so far is reset.
        orphanPasses.remove(key);
        // The mode is only applied to a fresh or empty route; an existing route keeps its mode and
        // the argument is ignored.
        if (r.size() == 0) {
            r.setMode(mode);
        }
        r.add(pos);
        markRouteChanged(key);
        return r;
    }

    /**
     * 整体设置 key 对应路线的模式 + 点列表；点列表为空时清除该路线。
     */
    public void setRoute(String key, PathMode mode, List<Vec3> pos) {
        // An empty list is treated as a delete, so the map never stores an empty route from this
        // path.
        if (pos.isEmpty()) {
            clear(key);
            return;
        }
        PathRoute r = routes.computeIfAbsent(key, k -> new PathRoute());
        orphanPasses.remove(key);
        r.setMode(mode);
        // Replaces all points, so the new list fully defines the route.
        r.clearPoints();
        for (Vec3 p : pos) {
            r.add(p);
        }
        markRouteChanged(key);
    }

    public boolean setRouteMode(@Nullable String key, PathMode mode) {
        PathRoute route = route(key);
        // Returns false without bumping the revision or marking dirty when there is no route or
        // the mode is unchanged.
        if (route == null || route.getMode() == mode) return false;
        route.setMode(mode);
        markRouteChanged(key);
        return true;
    }

    public void clear(@Nullable String key) {
        if (key == null) return;
        orphanPasses.remove(key);
        // Spawner keys get a bump even when no route existed, so bound units still see a revision
        // change and drop their copies.
        if (routes.remove(key) != null || key.startsWith("spawner:")) {
            bumpRouteRevision(key);
            setDirty();
        }
    }

    private void markRouteChanged(String key) {
        bumpRouteRevision(key);
        setDirty();
    }

    private void bumpRouteRevision(String key) {
        // merge starts a new spawner key at 1 and adds 1 on each later change, so a never-edited
        // spawner stays at the default of 0.
        if (key.startsWith("spawner:")) routeRevisions.merge(key, 1L, Long::sum);
    }

    public void bindSpawnerUnit(UUID unit, BlockPos spawnerPos) {
        String key = spawnerKey(spawnerPos);
        SpawnerBinding current = spawnerBindings.get(unit);
        // Rebinding to the same spawner keeps the stored revision and does not force a recopy.
        if (current != null && current.spawnerKey().equals(key)) return;
        // Long.MIN_VALUE never matches a real revision, so the next refresh copies the route.
        spawnerBindings.put(unit, new SpawnerBinding(key, Long.MIN_VALUE));
        setDirty();
    }

    public void unbindSpawnerUnit(UUID unit) {
        if (spawnerBindings.remove(unit) != null) setDirty();
    }

    /**
     * Returns true only when the unit's own route was actually replaced or removed.
     */
    public boolean refreshSpawnerRoute(Entity entity) {
        SpawnerBinding binding = spawnerBindings.get(entity.getUUID());
        if (binding == null) return false;
        // For example, a binding at revision 3 with the spawner now at 4 triggers a copy, while 4
        // against 4 returns early.
        long revision = routeRevisions.getOrDefault(binding.spawnerKey(), 0L);
        if (binding.revision() == revision) return false;
        PathRoute source = route(binding.spawnerKey());
        String unitKey = unitKey(entity.getUUID());
        boolean changed;
        // When the spawner no longer has a route, the unit's copied route is removed as well.
        if (source == null) {
            changed = routes.remove(unitKey) != null;
            orphanPasses.remove(unitKey);
        } else {
            // List.copyOf takes a snapshot of the points; setRoute marks this unit key dirty but
            // never bumps a revision for it.
            setRoute(unitKey, source.getMode(), List.copyOf(source.getPoints()));
            changed = true;
        }
        // Storing the current revision makes later calls return false until the spawner route
        // changes again.
        spawnerBindings.put(entity.getUUID(), new SpawnerBinding(binding.spawnerKey(), revision));
        setDirty();
        return changed;
    }

    /**
     * 周期清理。检查每条路线是否仍属于活跃持有者——生成器是否还在、实体
     * uuid 是否还在、玩家军队班是否还有存活实体。连续 2 次确认不在则移除。
     */
    public void cleanup(ServerLevel level, long nowGT) {
        // Guards against two passes in one tick, which would otherwise satisfy the two-pass rule
        // at once.
        if (nowGT == lastCleanupGameTime) return;
        lastCleanupGameTime = nowGT;
        boolean changed = false;

        Iterator<Map.Entry<String, PathRoute>> it = routes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PathRoute> e = it.next();
            String key = e.getKey();
            PathRoute r = e.getValue();
            // Empty routes are removed on the spot, without the two-pass delay.
            if (r == null || r.size() == 0) {
                it.remove();
                orphanPasses.remove(key);
                bumpRouteRevision(key);
                changed = true;
                continue;
            }
            Boolean stillInUse = routeInUse(level, key, r);
            if (stillInUse == null) { // 持有者区块未加载，保守保留
                orphanPasses.remove(key);
                continue;
            }
            if (!stillInUse) {
                // On the first miss the count is stored as 1; a second consecutive miss reaches 2
                // and removes the route, while an undetermined pass in between resets the count.
                int passes = orphanPasses.getOrDefault(key, 0) + 1;
                if (passes >= 2) { // 连续 2 次检查确认不在，吸收世界加载顺序问题
                    it.remove();
                    orphanPasses.remove(key);
                    bumpRouteRevision(key);
                    changed = true;
                    if (GeneralConfig.debugMovementLog) {
                        Monster_conquest.LOGGER.info("[PATH-CLEANUP] removed={} dimension={}",
                                key, level.dimension().location());
                    }
                } else {
                    orphanPasses.put(key, passes);
                }
            } else {
                orphanPasses.remove(key); // 持有者跳回活跃，清零粘性计数
            }
        }

        if (changed) setDirty();
    }

    /**
     * true = 仍有持有者；false = 确认无持有者；null = 无法确定（保守保留）。
     */
    @Nullable
    private Boolean routeInUse(ServerLevel level, String key, PathRoute route) {
        // Any parse failure, such as a bad UUID or number, ends in the catch and counts as no
        // holder.
        try {
            if (key.startsWith("spawner:")) {
                BlockPos pos = BlockPos.of(Long.parseLong(key.substring("spawner:".length())));
                // An unloaded spawner position is undetermined, so the route is kept.
                if (!level.isLoaded(pos)) return null;
                // Both the block entity and the block must still be spawn-point types.
                return level.getBlockEntity(pos) instanceof SpawnPointBlockEntity
                        && level.getBlockState(pos).getBlock() instanceof SpawnPointBlock;
            }
            if (key.startsWith("unit:")) {
                UUID id = UUID.fromString(key.substring("unit:".length()));
                Entity e = level.getEntities().get(id);
                // A found entity decides the answer directly.
                if (e != null) return !e.isRemoved() && e.isAlive();
                // An absent entity is only treated as gone when every route point's chunk is
                // loaded; otherwise it may simply be in an unloaded chunk.
                return allRouteChunksLoaded(level, route) ? false : null;
            }
            if (key.startsWith("army:")) {
                UUID id = UUID.fromString(key.substring("army:".length()));
                // Army keys hold the commander's UUID, so the route lives as long as the
                // commander.
                Entity e = level.getEntities().get(id);
                if (e != null) return !e.isRemoved() && e.isAlive();
                return allRouteChunksLoaded(level, route) ? false : null;
            }
            if (key.startsWith("squad:")) {
                String rest = key.substring("squad:".length());
                // Splits at the last colon because the slot number follows it; sep <= 0 means
                // there is no owner part.
                int sep = rest.lastIndexOf(':');
                if (sep <= 0) return false;
                UUID owner = UUID.fromString(rest.substring(0, sep));
                int slot = Integer.parseInt(rest.substring(sep + 1));
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
                // An offline owner gives no answer, so the route is kept.
                if (player == null) return null;
                // A logged-in owner does not prove that this route's army chunks are loaded.
                if (!allRouteChunksLoaded(level, route)) return null;
                // Only soldiers near the route are searched; a squad that has wandered outside
                // this box counts as absent.
                AABB box = routeArea(route);
                return !level.getEntitiesOfClass(AbstractArmySoldier.class, box,
                        s -> s.isAlive() && !s.isRemoved()
                                && owner.equals(s.getCommanderUuid().orElse(null))
                                && s.getSquadId() == slot).isEmpty();
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        // Keys with any other prefix are reported as having no holder.
        return false;
    }

    private static boolean allRouteChunksLoaded(ServerLevel level, PathRoute route) {
        // An empty route has no chunks to check, so it counts as loaded.
        if (route.size() == 0) return true;
        for (Vec3 point : route.getPoints()) {
            if (!level.isLoaded(BlockPos.containing(point))) return false;
        }
        return true;
    }

    /**
     * For example, points spanning x 0 to 10 with armyFollowRange 20 use pad 32, which gives x
     * from -32 to 42, while y always extends by 64.
     */
    private static AABB routeArea(PathRoute route) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vec3 point : route.getPoints()) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        double pad = Math.max(32.0D, GeneralConfig.armyFollowRange);
        return new AABB(minX - pad, minY - 64.0D, minZ - pad,
                maxX + pad, maxY + 64.0D, maxZ + pad);
    }

    /** Returns whether the target point is within the configured leash around any route segment. */
    public static boolean isWithinLeash(@Nullable PathRoute route, Vec3 pos) {
        // No route means no leash, and the radius is never less than 1.
        if (route == null || route.size() == 0) return true;
        return distanceToRoute(route, pos) <= Math.max(1.0D, GeneralConfig.patrolLeashRadius);
    }

    public static double distanceToRoute(PathRoute route, Vec3 pos) {
        // An empty route is infinitely far away, so a leash check against it always fails.
        if (route == null || route.size() == 0) return Double.MAX_VALUE;
        List<Vec3> points = route.getPoints();
        // A one-point route has no segments, so this is plain point distance.
        if (points.size() == 1) return pos.distanceTo(points.get(0));
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            best = Math.min(best, distanceToSegment(pos, points.get(i), points.get(i + 1)));
        }
        // A PATROL route with more than two points loops back to its start, so the closing segment
        // counts too; with two points it would only repeat the first segment.
        if (route.getMode() == PathMode.PATROL && points.size() > 2) {
            best = Math.min(best, distanceToSegment(pos, points.get(points.size() - 1), points.get(0)));
        }
        return best;
    }

    private static double distanceToSegment(Vec3 pos, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // Segments shorter than 0.001 are treated as a point to avoid dividing by nearly zero.
        if (lengthSq < 1.0E-6D) return pos.distanceTo(a);
        // Projects onto the segment and clamps; for a=(0,0,0), b=(10,0,0) and pos=(15,3,0), t is
        // 1.5 and is clamped to 1, giving the distance to (10,0,0), about 5.83.
        double t = pos.subtract(a).dot(ab) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return pos.distanceTo(a.add(ab.scale(t)));
    }

    /* ========== 查询（按优先级） ========== */

    public int pointCount(@Nullable String key) {
        PathRoute r = route(key);
        return r == null ? 0 : r.size();
    }

    /**
     * 战士有效 key：unit: > 玩家军队 squad: / 非玩家军队 army: > null。
     */
    @Nullable
    public String effectiveKey(AbstractArmySoldier soldier) {
        // A unit's own route overrides any shared squad or army route.
        String unitK = unitKey(soldier.getUUID());
        if (routes.containsKey(unitK)) return unitK;
        UUID ownerUuid = soldier.getCommanderUuid().orElse(null);
        // Without a commander, a soldier with no unit route follows nothing.
        if (ownerUuid == null) return null;
        if (soldier.isPlayerArmy()) {
            int squad = soldier.getSquadId();
            // 玩家军队战士不回退 army: 路线；未编队(squadId<=0)的只用自身 unit:
            if (squad > 0) {
                String squadK = squadKey(ownerUuid, squad);
                if (routes.containsKey(squadK)) return squadK;
                return null;
            }
            return null;
        }
        String army = armyKey(ownerUuid);
        // Non-player soldiers share their commander's army route.
        return routes.containsKey(army) ? army : null;
    }

    /**
     * Boss/指挥官：unit: > army: > null。
     */
    @Nullable
    public String effectiveKey(AbstractArmyCommander commander) {
        String unitK = unitKey(commander.getUUID());
        if (routes.containsKey(unitK)) return unitK;
        // Uses the commander's own UUID, which is the army key its soldiers fall back to.
        String army = armyKey(commander.getUUID());
        return routes.containsKey(army) ? army : null;
    }
}
