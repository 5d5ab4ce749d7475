// Stand-in for Minecraft's Level: blocks (flat ground by rule plus a map of changed positions), block entities,
// entities by id and UUID, game and day time, random; real queries, ray clips and collision checks over them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a whole world in memory on fixed flat ground: changed blocks by packed position, block
 * entities with their tickers, and entities by id and UUID, all reached through shared() so that a
 * client level can read the server's. Block, light, collision, ray and entity queries scan these
 * maps directly instead of chunk data.
 */
public abstract class Level implements LevelAccessor {
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static final RegistryAccess REGISTRIES = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    /**
     * Every dimension here spans y from -64 up to 319, while vanilla's nether and end run from 0
     * to 255.
     */
    private static final int MIN_Y = -64, HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /**
     * Every level gets this one type whatever its dimension key, while vanilla looks up each
     * dimension's own type.
     */
    private final DimensionType dimensionType = new DimensionType(true, 0, UniformInt.of(0, 7));
    private final DamageSources damageSources = new DamageSources();
    private final GameRules gameRules = new GameRules();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private int topChangedY = MIN_Y;
    protected long gameTime, dayTime;
    private final LevelEntityGetter<Entity> entityGetter = new LevelEntityGetter<>() {
        @Override public Entity get(int id) { return live(shared().entitiesById.get(id)); }
        @Override public Entity get(UUID uuid) { return live(shared().entitiesByUuid.get(uuid)); }
    };

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    /** The level whose blocks, entities and clock this one shows: itself; a client level may show the server's. */
    protected Level shared() { return this; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public RegistryAccess registryAccess() { return REGISTRIES; }
    public DamageSources damageSources() { return damageSources; }
    @Nullable public MinecraftServer getServer() { return null; }
    /**
     * Fixed here, while vanilla reads the difficulty from the level's data.
     */
    @Override public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    public GameRules getGameRules() { return gameRules; }

    // ---- time ----
    @Override public long getGameTime() { return shared().gameTime; }
    public long getDayTime() { return shared().dayTime; }
    /** Sky darkening from the time of day (0 sunrise, 6000 noon: 0; 18000 midnight: 11). */
    public int getSkyDarken() {
        // Uses only a sine of the day fraction, while vanilla works from the sun angle and also
        // darkens for rain and thunder.
        double angle = (getDayTime() % 24000L) / 24000.0 * Math.PI * 2;
        return (int) Math.round(Mth.clamp(0.5 - Math.sin(angle) * 2.0, 0.0, 1.0) * 11);
    }
    /**
     * Always false here, while vanilla reports thunder from the level's weather.
     */
    public boolean isThundering() { return false; }

    // ---- blocks ----
    public int getMinBuildHeight() { return MIN_Y; }
    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT; }

    /** The flat ground like vanilla superflat: bedrock, two dirt, grass, then air. */
    protected BlockState naturalState(int y) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y == MIN_Y + 1 || y == MIN_Y + 2) return Blocks.DIRT.defaultBlockState();
        if (y == MIN_Y + 3) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        Level s = shared();
        BlockState st = s.blocks.get(pos.asLong());
        return st != null ? st : s.naturalState(pos.getY());
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Stores the state (the flag bits only matter to the game's client updates); replaces the block entity. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        Level s = shared();
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state == s.naturalState(pos.getY())) s.blocks.remove(key); else s.blocks.put(key, state);
        if (!state.isAir()) s.topChangedY = Math.max(s.topChangedY, pos.getY());
        BlockEntity be = s.blockEntities.get(key);
        if (old.getBlock() != state.getBlock()) {
            if (be != null) removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity created = eb.newBlockEntity(pos.immutable(), state);
                if (created != null) setBlockEntity(created);
            }
        } else if (be != null) {
            be.setBlockState(state);
        }
        // Only the block map and block entities change here, while vanilla also runs neighbour,
        // shape and light updates and the blocks' placement and removal hooks.
        return true;
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return shared().blockEntities.get(pos.asLong()); }
    @SuppressWarnings("unchecked")
    public void setBlockEntity(BlockEntity be) {
        Level s = shared();
        be.setLevel(s);
        be.clearRemoved();
        BlockEntity old = s.blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) { old.setRemoved(); s.tickers.remove(old); }
        if (be.getBlockState().getBlock() instanceof EntityBlock eb) {
            BlockEntityTicker<BlockEntity> t = eb.getTicker(s, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
            if (t != null) s.tickers.put(be, t);
        }
    }
    public void removeBlockEntity(BlockPos pos) {
        Level s = shared();
        BlockEntity be = s.blockEntities.remove(pos.asLong());
        if (be != null) { be.setRemoved(); s.tickers.remove(be); }
    }
    /** What the world's save keeps of the blocks: each changed position's block id and property values, with its block entity's data. */
    public net.minecraft.nbt.CompoundTag saveBlocks() {
        Level s = shared();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        s.blocks.forEach((key, state) -> {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag(), props = new net.minecraft.nbt.CompoundTag();
            t.putLong("Pos", key);
            t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            state.getValues().forEach((p, v) -> props.putString(p.getName(), String.valueOf(v)));
            t.put("Properties", props);
            BlockEntity be = s.blockEntities.get(key);
            if (be != null) t.put("BlockEntity", be.saveWithFullMetadata(registryAccess()));
            list.add(t);
        });
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        out.put("Blocks", list);
        return out;
    }

    /** Puts back the blocks of {@link #saveBlocks} and loads their block entities' data. */
    public void loadBlocks(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = tag.getList("Blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.getCompound(i), props = t.getCompound("Properties");
            var block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(t.getString("Name")));
            if (block == null) continue;
            BlockState state = block.defaultBlockState();
            for (var p : state.getValues().keySet()) if (props.contains(p.getName())) state = withValue(state, p, props.getString(p.getName()));
            BlockPos pos = BlockPos.of(t.getLong("Pos"));
            setBlock(pos, state, 2);
            BlockEntity be = getBlockEntity(pos);
            if (be != null && t.contains("BlockEntity")) be.loadWithComponents(t.getCompound("BlockEntity"), registryAccess());
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> p, String value) {
        for (T v : p.getPossibleValues()) if (String.valueOf(v).equals(value)) return state.setValue(p, v);
        return state;
    }

    /** Runs each block entity's ticker once (a snapshot, so tickers may change blocks). */
    protected void tickBlockEntities() {
        for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = e.getKey();
            if (!be.isRemoved()) e.getValue().tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    /** Height of the first cell above the column's top block of this kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Level s = shared();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.max(s.topChangedY, MIN_Y + 3); y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    /**
     * Any position within build height counts as loaded and every chunk as present, while vanilla
     * asks its chunk source.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return true; }
    /**
     * Always plains here, while vanilla reads the biome stored in the chunk.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return BuiltInRegistries.BIOME.getHolderOrThrow(Biomes.PLAINS); }

    // ---- light ----
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= shared().topChangedY; y++) {
            BlockState st = getBlockState(p.set(pos.getX(), y, pos.getZ()));
            if (st.canOcclude() || !st.getFluidState().isEmpty()) return false;
        }
        return true;
    }
    /** Sky light: 15 under open sky, else 0. Block light: the brightest emitting block minus its taxicab distance. */
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        // Vanilla reads light from its light engine, where sky light fades under translucent
        // blocks and block light spreads around opaque ones and is stopped by them. Here the sky
        // is all or nothing, and block light ignores whatever lies between source and position.
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = 0;
        for (Map.Entry<Long, BlockState> e : shared().blocks.entrySet()) {
            int emit = e.getValue().getLightEmission();
            if (emit <= best) continue;
            BlockPos p = BlockPos.of(e.getKey());
            int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
            best = Math.max(best, emit - d);
        }
        return best;
    }
    @Override public int getMaxLocalRawBrightness(BlockPos pos) { return getMaxLocalRawBrightness(pos, getSkyDarken()); }
    @Override public int getMaxLocalRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    // ---- collisions and rays ----
    /** Whether no block's collision shape overlaps the box. */
    public boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1, x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1, y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1, z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
            p.set(x, y, z);
            BlockState st = getBlockState(p);
            if (st.isAir()) continue;
            for (AABB b : st.getCollisionShape(this, p, ctx).toAabbs()) {
                if (b.move(x, y, z).intersects(box)) return false;
            }
        }
        return true;
    }
    /**
     * Only block shapes count here, while vanilla's noCollision also counts hard entity shapes
     * such as boats, and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }
    public boolean noCollision(AABB box) { return noBlockCollision(null, box); }
    public boolean noCollision(Entity entity) { return noBlockCollision(entity, entity.getBoundingBox()); }

    public Stream<BlockState> getBlockStates(AABB box) {
        List<BlockState> out = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) out.add(getBlockState(p));
        return out.stream();
    }

    /** Walks the ray cell by cell and returns the first shape it enters (a miss at the end point otherwise). */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        for (int guard = 0; guard < 100000; guard++) {
            BlockHitResult hit = clipCell(ctx, from, to, new BlockPos(x, y, z));
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        Direction dir = nearest(-d.x, -d.y, -d.z);
        return BlockHitResult.miss(to, dir, BlockPos.containing(to.x, to.y, to.z));
    }

    @Nullable private BlockHitResult clipCell(ClipContext ctx, Vec3 from, Vec3 to, BlockPos pos) {
        BlockState st = getBlockState(pos);
        List<AABB> boxes = new ArrayList<>(ctx.getBlockShape(st, this, pos).toAabbs());
        boxes.addAll(ctx.getFluidShape(st.getFluidState()).toAabbs());
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB b : boxes) {
            AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
            var at = w.contains(from) ? java.util.Optional.of(from) : w.clip(from, to);
            if (at.isPresent() && (best == null || at.get().distanceToSqr(from) < best.distanceToSqr(from))) { best = at.get(); bestBox = w; }
        }
        if (best == null) return null;
        boolean inside = bestBox.contains(from);
        return new BlockHitResult(best, faceOf(bestBox, best, to.subtract(from)), pos, inside);
    }

    private static Direction faceOf(AABB b, Vec3 p, Vec3 d) {
        double e = 1.0E-6;
        if (Math.abs(p.x - b.minX) < e && d.x > 0) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e && d.x < 0) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e && d.y > 0) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e && d.y < 0) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e && d.z > 0) return Direction.NORTH;
        if (Math.abs(p.z - b.maxZ) < e && d.z < 0) return Direction.SOUTH;
        return nearest(-d.x, -d.y, -d.z);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----
    @Nullable private static Entity live(@Nullable Entity e) { return e == null || e.isRemoved() ? null : e; }

    /** Adds the entity (its level set to this one); false if one with its UUID is already here. */
    public boolean addFreshEntity(Entity e) {
        Level s = shared();
        Entity same = s.entitiesByUuid.get(e.getUUID());
        // Re-adding the same object, or adding an entity already marked removed, succeeds here,
        // while the vanilla server refuses a removed entity and any UUID it already tracks.
        if (same != null && same != e && !same.isRemoved()) return false;
        e.setLevel(this);
        s.entitiesById.put(e.getId(), e);
        s.entitiesByUuid.put(e.getUUID(), e);
        return true;
    }
    /** Drops an entity from the level's storage (the level does this itself for removed entities each tick). */
    public void removeEntityFromStorage(Entity e) {
        Level s = shared();
        s.entitiesById.remove(e.getId(), e);
        s.entitiesByUuid.remove(e.getUUID(), e);
    }
    public LevelEntityGetter<Entity> getEntities() { return entityGetter; }
    /** Every live entity, as a copy safe to iterate while entities come and go. */
    public List<Entity> entitySnapshot() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : shared().entitiesById.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }
    /** Everything in storage, removed entities included (a copy). */
    protected List<Entity> storedEntities() { return new ArrayList<>(shared().entitiesById.values()); }
    @Nullable public Entity getEntity(int id) { return entityGetter.get(id); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : shared().entitiesById.values()) {
            if (e.isRemoved() || !clazz.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = clazz.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : shared().entitiesById.values()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public abstract List<? extends Player> players();

    // ---- effects (the stand-in plays and draws nothing) ----
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
}
