/*
 * Records which entity summoned a unit and counts how long that summoner has been unloaded, then
 * fixes a roam point once a grace period passes. tickSummonerPresence is meant to run each tick;
 * isSummonerGone and getRoamAnchor read the result. save and load persist the summoner UUID and
 * the anchor but not the missing counter.
 */
package com.sytedor.monster_conquest.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SummonedUnitState {

    /**
     * At 20 ticks per second this grace period lasts three seconds.
     */
    private static final int SUMMONER_MISSING_GRACE_TICKS = 60;

    @Nullable
    private UUID summonerUuid;
    /** 召唤者消失超过宽限期时记录的漫游锚点。 */
    @Nullable
    private Vec3 roamAnchor;
    private int summonerMissingTicks;

    public void setSummoner(@Nullable UUID uuid) {
        this.summonerUuid = uuid;
        this.summonerMissingTicks = 0;
    }

    public boolean isSummoned() {
        return summonerUuid != null;
    }

    @Nullable
    public UUID getSummonerUuid() {
        return summonerUuid;
    }

    /**
     * Also true when no summoner is set, so an unsummoned unit always counts as gone.
     */
    public boolean isSummonerGone() {
        return summonerUuid == null || summonerMissingTicks > SUMMONER_MISSING_GRACE_TICKS;
    }

    /**
     * @param summonerLoaded 召唤者实体当前是否已加载。
     */
    public void tickSummonerPresence(boolean summonerLoaded, Vec3 currentPosition) {
        if (summonerUuid == null) return;
        if (summonerLoaded) {
            summonerMissingTicks = 0;
            return;
        }
        summonerMissingTicks++;
        // Equality is hit only on the 61st consecutive missing tick, the same tick isSummonerGone
        // turns true. The anchor is therefore taken once and does not follow the unit on later
        // ticks.
        if (summonerMissingTicks == SUMMONER_MISSING_GRACE_TICKS + 1) {
            roamAnchor = currentPosition;
        }
    }

    public void setRoamAnchor(@Nullable Vec3 anchor) {
        this.roamAnchor = anchor;
    }

    public boolean hasRoamAnchor() {
        return roamAnchor != null;
    }

    public Vec3 getRoamAnchor(Vec3 fallback) {
        return roamAnchor != null ? roamAnchor : fallback;
    }

    public void save(CompoundTag tag) {
        if (summonerUuid != null) {
            tag.putUUID("SummonedBy", summonerUuid);
        }
        if (roamAnchor != null) {
            tag.putDouble("SummonRoamX", roamAnchor.x);
            tag.putDouble("SummonRoamY", roamAnchor.y);
            tag.putDouble("SummonRoamZ", roamAnchor.z);
        }
    }

    /**
     * The counter restarts at zero, so after a reload a missing summoner gets a fresh grace period
     * while any saved anchor is restored.
     */
    public void load(CompoundTag tag) {
        this.summonerUuid = tag.hasUUID("SummonedBy") ? tag.getUUID("SummonedBy") : null;
        this.summonerMissingTicks = 0;
        if (tag.contains("SummonRoamX")) {
            this.roamAnchor = new Vec3(
                    tag.getDouble("SummonRoamX"),
                    tag.getDouble("SummonRoamY"),
                    tag.getDouble("SummonRoamZ"));
        } else {
            this.roamAnchor = null;
        }
    }
}
