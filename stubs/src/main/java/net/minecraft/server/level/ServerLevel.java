// Stand-in for Minecraft's ServerLevel: one dimension of the server; ticks its entities, block entities and clock, keeps saved data; saves and loads its blocks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one dimension in memory and saves it as two compressed NBT files, blocks.dat and
 * entities.dat, under region/, unlike the game's per-chunk region files. Entities read from disk
 * enter the level at its first tick, not as their chunks load.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final PoiManager poiManager = new PoiManager();
    private final net.minecraft.world.entity.raid.Raids raids = new net.minecraft.world.entity.raid.Raids(this);

    private final Path blocksFile;
    /** The entities read from {@code region/entities.dat}, added at the first tick as the game loads them with their chunks. */
    @Nullable private net.minecraft.nbt.ListTag entitiesToLoad;

    /** A level of the server whose saved data lives in {@code dataDir}, its blocks in {@code region/blocks.dat} beside it. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir, registryAccess());
        this.blocksFile = dataDir.resolveSibling("region").resolve("blocks.dat");
        try {
            if (java.nio.file.Files.isRegularFile(blocksFile)) loadBlocks(net.minecraft.nbt.NbtIo.readCompressed(blocksFile));
            Path entitiesFile = blocksFile.resolveSibling("entities.dat");
            if (java.nio.file.Files.isRegularFile(entitiesFile)) entitiesToLoad = net.minecraft.nbt.NbtIo.readCompressed(entitiesFile).getList("Entities", 10);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Reading " + blocksFile, e);
        }
    }

    /** Writes the level's blocks and block entities, then its saved data. */
    public void save() {
        try {
            java.nio.file.Files.createDirectories(blocksFile.getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(saveBlocks(), blocksFile);
            net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
            for (Entity e : entitySnapshot()) {
                net.minecraft.nbt.CompoundTag tag = saveWithPassengers(e);
                if (tag != null) entities.add(tag);
            }
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            root.put("Entities", entities);
            net.minecraft.nbt.NbtIo.writeCompressed(root, blocksFile.resolveSibling("entities.dat"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Writing " + blocksFile, e);
        }
        dataStorage.save();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public PoiManager getPoiManager() { return poiManager; }
    @Override public Difficulty getDifficulty() { return server.getWorldData().getDifficulty(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    /**
     * The game reads the spawn point from the level's saved data; here it is always x 0, z 0, four
     * blocks above the minimum build height.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, getMinBuildHeight() + 4, 0); }

    public net.minecraft.world.entity.raid.Raids getRaids() { return raids; }
    /** The active raid whose centre is within 96 blocks. */
    @Nullable public Raid getRaidAt(BlockPos pos) { return raids.getNearbyRaid(pos, 9216); }
    /** A village: a village point of interest within two sections (32 blocks). */
    public boolean isVillage(BlockPos pos) { return isCloseToVillage(pos, 2); }
    public boolean isCloseToVillage(BlockPos pos, int sections) {
        return poiManager.getInRange(t -> t.is(PoiTypeTags.VILLAGE), pos, sections * 16, PoiManager.Occupancy.IS_OCCUPIED).findAny().isPresent();
    }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    @Nullable public Entity getEntity(UUID uuid) { return getEntities().get(uuid); }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** Particles are only drawn by clients; returns how many players would have been sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The game sends particle packets only to players within 32 blocks and returns how many
        // got them; this stub sends nothing and counts every player in the level.
        return players().size();
    }

    /** One game tick: the clock, every entity's despawn check, every entity not riding (EntityTickEvent around it; riders after their vehicle), then block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (entitiesToLoad != null) {
            for (int i = 0; i < entitiesToLoad.size(); i++) loadWithPassengers(entitiesToLoad.getCompound(i), null);
            entitiesToLoad = null;
        }
        // Unlike the game's tick, no weather, raids or chunk ticking run here, and every entity in
        // the level ticks whatever its distance from players.
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved() || e.level() != this) continue;
            e.checkDespawn();
            if (e.isRemoved() || e.isPassenger()) continue;
            tickEntity(e, false);
        }
        for (Entity e : new ArrayList<>(storedEntities())) {
            if (e.isRemoved() || e.level() != this) removeEntityFromStorage(e);
        }
        tickBlockEntities();
    }

    private void tickEntity(Entity e, boolean riding) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            if (riding) e.rideTick(); else e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity p : e.getPassengers()) {
            if (!p.isRemoved() && p.getVehicle() == e && p.level() == this) tickEntity(p, true);
        }
    }

    /** An entity that is saved with the level (not a player, not riding) with its passengers nested, or null. */
    @Nullable
    private static net.minecraft.nbt.CompoundTag saveWithPassengers(Entity e) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (e instanceof net.minecraft.world.entity.player.Player || !e.save(tag)) return null;
        net.minecraft.nbt.ListTag passengers = new net.minecraft.nbt.ListTag();
        for (Entity p : e.getPassengers()) {
            net.minecraft.nbt.CompoundTag pt = new net.minecraft.nbt.CompoundTag();
            if (!(p instanceof net.minecraft.world.entity.player.Player) && p.getEncodeIdForSave() != null) {
                pt.putString("id", p.getEncodeIdForSave());
                passengers.add(p.saveWithoutId(pt));
            }
        }
        if (!passengers.isEmpty()) tag.put("Passengers", passengers);
        return tag;
    }

    private void loadWithPassengers(net.minecraft.nbt.CompoundTag tag, @Nullable Entity vehicle) {
        var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id")));
        Entity e = type == null ? null : type.create(this);
        if (e == null) return;
        e.load(tag);
        addFreshEntity(e);
        if (vehicle != null) e.startRiding(vehicle, true);
        net.minecraft.nbt.ListTag passengers = tag.getList("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) loadWithPassengers(passengers.getCompound(i), e);
    }
}
