/*
 * A bodiless camera entity that has no physics and no gravity, is never drawn, picked, collided
 * with or pushed, and reports itself as a spectator. It syncs and saves no data of its own.
 */
package com.sytedor.monster_conquest.client.rts;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * RTS 模式下作为观战相机的幽灵实体。
 */
public class VirtualCamera extends Entity {
    public VirtualCamera(Level level) {
        // Reuses the vanilla marker entity type instead of a type of its own.
        super(EntityType.MARKER, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    /**
     * Returning false at every squared distance keeps it from ever being rendered.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isSpectator() { return true; }
}
