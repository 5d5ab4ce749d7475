// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud that vanishes after its duration.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        noPhysics = true;
    }


    @Override
    public void tick() {
        super.tick();
        // Only expires here; the game's cloud also applies effects to entities in its radius.
        if (tickCount >= duration) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Duration", duration); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { duration = tag.getInt("Duration"); }
}
