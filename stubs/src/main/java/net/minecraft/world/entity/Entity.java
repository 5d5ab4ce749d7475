// Stand-in for Minecraft's Entity: position, rotation, motion, box, tags, passengers, synched data, NBT; plain movement.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import org.jetbrains.annotations.Nullable;

public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected final RandomSource random = RandomSource.create();
    protected UUID uuid = Mth.createInsecureUUID(random);
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private final EntityDimensions dimensions;
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean noPhysics, horizontalCollision, verticalCollision, hasImpulse, hurtMarked;
    public float fallDistance;
    public int invulnerableTime;
    private boolean onGround, noGravity, invulnerable, silent, shiftKeyDown, swimming, sprinting, invisible;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private CompoundTag persistentData;
    @Nullable private Component customName;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this::onSyncedDataUpdated);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }


    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer getServer() { return level.getServer(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public RandomSource getRandom() { return random; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }


    // ---- position and rotation ----
    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double heightScale) { return position.y + getBbHeight() * heightScale; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public BlockPos blockPosition() { return blockPosition; }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }

    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()) + getEyeHeight(), Mth.lerp(partialTicks, zo, getZ()));
    }

    public Vec3 getPosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()), Mth.lerp(partialTicks, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }


    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
        for (Entity p : passengers) positionRider(p);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {
    }


    /**
     * For a living entity this uses head yaw; the game's getLookAngle uses body yaw from getYRot,
     * and only getViewVector follows the head.
     */
    public Vec3 getLookAngle() { return calculateViewVector(xRot, getYHeadRotOrYRot()); }

    private float getYHeadRotOrYRot() { return this instanceof LivingEntity ? getYHeadRot() : yRot; }

    /**
     * Ignores partialTicks; the game's getViewVector interpolates pitch and yaw between the
     * previous and current tick.
     */
    public Vec3 getViewVector(float partialTicks) { return getLookAngle(); }


    /** The unit vector of a look: yaw 0 faces +z (south), yaw 90 faces -x; pitch 90 looks straight down. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD, yaw = yRot * Mth.DEG_TO_RAD;
        float horizontal = Mth.cos(pitch);
        return new Vec3(-Mth.sin(yaw) * horizontal, -Mth.sin(pitch), Mth.cos(yaw) * horizontal);
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }


    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    /** Pushes two overlapping entities apart, like the game's entity push. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double d = Math.sqrt(max);
        dx /= d;
        dz /= d;
        double f = Math.min(1.0, 1.0 / d) * 0.05;
        dx *= f;
        dz *= f;
        if (!isVehicle() && isPushable()) push(-dx, 0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0, dz);
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public boolean isPushable() { return false; }

    public boolean isPickable() { return false; }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    @Nullable
    public net.minecraft.world.item.ItemStack getWeaponItem() { return null; }

    public boolean canBeCollidedWith() { return false; }

    public boolean onGround() { return onGround; }


    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0, -g, 0));
    }

    /**
     * Moves by the given amount. No collision with walls; only the ground: an entity coming down onto a
     * block with a collision shape stops on top of it.
     */
    public void move(MoverType type, Vec3 movement) {
        // The mover type is ignored and horizontalCollision is never set; the game sweeps the
        // whole box against blocks and entities, steps up ledges and applies block speed factors.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        double nx = getX() + movement.x, nz = getZ() + movement.z, ny = getY() + movement.y;
        horizontalCollision = false;
        verticalCollision = false;
        boolean ground = false;
        if (movement.y <= 0) {
            double floor = floorBelow(nx, getY() + 0.001, nz);
            if (ny <= floor) {
                ny = floor;
                ground = true;
                verticalCollision = movement.y < 0;
            }
        }
        if (ground && fallDistance > 0) {
            checkFallDamage();
        } else if (!ground && movement.y < 0) {
            fallDistance -= (float) movement.y;
        }
        onGround = ground;
        setPos(nx, ny, nz);
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0, deltaMovement.z);
        checkInsideBlocks();
    }

    private void checkFallDamage() {
        float dist = fallDistance;
        fallDistance = 0;
        if (dist > 0) causeFallDamage(dist, 1.0F, damageSources().fall());
    }

    /** Top of the highest solid block at or below y (under x,z), or -infinity when there is none close by. */
    protected double floorBelow(double x, double y, double z) {
        // Searches only the column under the centre, four blocks down; the game tests every block
        // the moving box overlaps, so there an entity whose box overhangs a ledge still stands on
        // it.
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int top = Mth.floor(y);
        for (int by = top; by > top - 4; by--) {
            BlockPos p = new BlockPos(bx, by, bz);
            BlockState state = level.getBlockState(p);
            if (!state.getCollisionShape(level, p).isEmpty()) return by + 1.0;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Empty here; the game calls entityInside on each block the box touches, so cobwebs, fire and
     * pressure plates do nothing to entities in this stub.
     */
    protected void checkInsideBlocks() {
    }

    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    /**
     * Checks one block at the feet, ignoring fluid height; the game tracks water contact over the
     * whole box.
     */
    public boolean isInWater() {
        return !level.getBlockState(blockPosition).getFluidState().isEmpty() && !isInLava();
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition).getFluidState().getType() == net.minecraft.world.level.material.Fluids.LAVA;
    }

    public boolean isUnderWater() {
        return level.getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).getFluidState().getType() == net.minecraft.world.level.material.Fluids.WATER;
    }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    /**
     * The game also bars swimming while riding and keeps a swimming sprinter swimming while only
     * in water; here sprint and water at eye level are needed every call.
     */
    public void updateSwimming() { swimming = isSprinting() && isUnderWater(); }

    public boolean isSprinting() { return sprinting; }


    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isSpectator() { return false; }

    /**
     * Always false here; the game compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    public boolean isAttackable() { return true; }

    /** Brightness for light-sensitive mobs; the stand-in has no lighting, so full light. */
    public float getLightLevelDependentMagicValue() { return 1.0F; }

    /** The first block hit along the view direction within the range (the game's pick, blocks only). */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTicks, boolean fluids) {
        Vec3 from = getEyePosition(partialTicks);
        return net.minecraft.world.entity.projectile.ProjectileUtil.clipBlocks(level, from, from.add(getViewVector(partialTicks).scale(range)));
    }

    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public net.minecraft.core.Direction getDirection() {
        int i = Mth.floor(getYRot() / 90.0 + 0.5) & 3;
        return switch (i) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }

    // ---- box and size ----
    public AABB getBoundingBox() { return bb; }


    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) { return true; }

    // ---- distances ----
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // ---- life ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        if (invulnerableTime > 0) invulnerableTime--;
        // Fire here burns on in water and hurts in lava; the game puts it out in water and skips
        // the 20-tick burn damage while in lava.
        if (remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else if (remainingFireTicks-- % 20 == 0) hurt(damageSources().onFire(), 1.0F);
        }
        tickCount++;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * The source is ignored: invulnerable blocks every source, even those the game lets bypass
     * invulnerability, and fire-immune or fall-immune types gain nothing from this check.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }

    public boolean fireImmune() { return type.fireImmune(); }

    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }


    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }

    public int getTicksRequiredToFreeze() { return 140; }

    public boolean isFullyFrozen() { return ticksFrozen >= getTicksRequiredToFreeze(); }

    /**
     * Always true here; the game returns false for types in its freeze-immune entity type tag.
     */
    public boolean canFreeze() { return true; }


    public void setAirSupply(int air) { airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }


    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Called by the level before each tick; only mobs despawn. */
    public void checkDespawn() {}

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void handleEntityEvent(byte id) {
    }

    // ---- tags, names, data ----
    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }


    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() { return customName != null ? customName : getTypeName(); }

    protected Component getTypeName() { return type.getDescription(); }

    /**
     * Returns the bare name; the game adds team formatting, a hover showing the entity and the
     * UUID as insertion text.
     */
    public Component getDisplayName() { return getName(); }



    public void setCustomName(@Nullable Component name) { customName = name; }

    // ---- sound ----
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }


    public void setSilent(boolean silent) { this.silent = silent; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && sound != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Nullable
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    @Nullable
    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    @Nullable
    public LivingEntity getControllingPassenger() { return null; }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle.vehicle; e != null; e = e.vehicle) if (e == this) return false;
        // Without force only canAddPassenger is checked; the game also refuses a sneaking rider or
        // one on boarding cooldown.
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
        positionRider(passenger);
    }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
        double c = Math.cos(-yRot * Mth.DEG_TO_RAD), s = Math.sin(-yRot * Mth.DEG_TO_RAD);
        passenger.setPos(getX() + at.x * c + at.z * s, getY() + at.y, getZ() + at.z * c - at.x * s);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0.0, dims.passengerAttachmentHeight() * scale, 0.0);
    }

    // ---- saving ----
    @Nullable
    protected final String getEncodeId() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    /** The type id written with the entity, or null when its type is not saved. */
    @Nullable
    public String getEncodeIdForSave() { return getEncodeId(); }

    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        // Any removed entity refuses to save here; the game still saves one removed by unloading
        // into its chunk.
        if (id == null || isRemoved() || isPassenger()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    /**
     * Passengers are not written; the game saves them nested under Passengers, so a mounted group
     * reloads together.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Plain text only, read back by load as a literal; the game stores the name as a JSON
        // component with its styling.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        writeAttachments(tag);
        addAdditionalSaveData(tag);
        return tag;
    }

    private static double num(ListTag list, int i) { return ((net.minecraft.nbt.NumericTag) list.get(i)).getAsDouble(); }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        // Values are taken as stored; the game zeroes any motion component above 10 in size and
        // clamps the position into world bounds.
        if (motion.size() == 3) setDeltaMovement(num(motion, 0), num(motion, 1), num(motion, 2));
        if (pos.size() == 3) setPos(num(pos, 0), num(pos, 1), num(pos, 2));
        if (rot.size() == 2) {
            setYRot((float) num(rot, 0));
            setXRot((float) num(rot, 1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.get(i).getAsString());
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAttachments(tag);
        readAdditionalSaveData(tag);
    }

    // ---- network (one process: the packet only carries the numbers) ----
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return new ClientboundAddEntityPacket(getId(), getUUID(), getX(), getY(), getZ(), getXRot(), getYRot(), getType(), 0,
                getDeltaMovement(), getYHeadRot());
    }

    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

    }
}
