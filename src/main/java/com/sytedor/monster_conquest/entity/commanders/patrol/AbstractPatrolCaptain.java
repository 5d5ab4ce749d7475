/*
 * Abstract captain that leads a fixed squad: on its first server-side tick it summons three
 * soldiers once. It records that in saved data so a reloaded captain does not summon again. It
 * replaces base recruiting and top-up summoning with no-ops.
 */
package com.sytedor.monster_conquest.entity.commanders.patrol;

import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public abstract class AbstractPatrolCaptain extends AbstractArmyCommander {

    /**
     * Size of the initial squad, also returned as the stray-recruit capacity.
     */
    public static final int PATROL_SOLDIER_COUNT = 3;

    /**
     * False on a fresh entity, and also after loading if the PatrolInit tag is absent, since
     * getBoolean yields false for a missing key.
     */
    private boolean initialSquadSpawned = false;

    protected AbstractPatrolCaptain(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Empty override without a super call, so patrols never run the base recruiting step.
     */
    @Override
    protected void tryRecruit() {
    }

    @Override
    protected int recruitStrayCapacity() {
        return PATROL_SOLDIER_COUNT;
    }

    @Override
    protected void trySummonIfFew() {
    }

    /**
     * Despawns when far from players only while isWild() holds.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return this.isWild();
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0D));
    }

    @Override
    public void tick() {
        super.tick();
        // Squad summoning happens only on the server side.
        if (this.level().isClientSide) {
            return;
        }

        if (!this.initialSquadSpawned) {
            // The flag is set before the loop, so later ticks skip summoning and the squad is
            // created at most once.
            this.initialSquadSpawned = true;
            for (int i = 0; i < PATROL_SOLDIER_COUNT; i++) {
                summonRandomSoldier();
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PatrolInit", this.initialSquadSpawned);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.initialSquadSpawned = tag.getBoolean("PatrolInit");
    }

}
