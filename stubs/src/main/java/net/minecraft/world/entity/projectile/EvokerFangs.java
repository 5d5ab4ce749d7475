// Stand-in for Minecraft's EvokerFangs: after a warm-up, bites living entities it touches with indirect magic, then vanishes.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private boolean sentSpikeEvent;
    private int lifeTicks = 22;
    @Nullable private LivingEntity owner;
    @Nullable private UUID ownerUUID;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        warmupDelayTicks = warmupDelay;
        setOwner(owner);
        setYRot(yRot * (180.0F / (float) Math.PI));
        setPos(x, y, z);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public LivingEntity getOwner() {
        if (owner == null && ownerUUID != null && level() instanceof ServerLevel sl && sl.getEntity(ownerUUID) instanceof LivingEntity le) owner = le;
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8) {
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2))) dealDamageTo(e);
            }
            // Only sets the flag; the game here broadcasts an entity event so clients play the
            // bite animation and sound.
            if (!sentSpikeEvent) sentSpikeEvent = true;
            if (--lifeTicks < 0) discard();
        }
    }

    private void dealDamageTo(LivingEntity target) {
        LivingEntity o = getOwner();
        if (!target.isAlive() || target.isInvulnerable() || target == o) return;
        if (o == null) target.hurt(damageSources().magic(), 6.0F);
        else if (!o.isAlliedTo(target)) target.hurt(damageSources().indirectMagic(this, o), 6.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        warmupDelayTicks = tag.getInt("Warmup");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Warmup", warmupDelayTicks);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }
}
