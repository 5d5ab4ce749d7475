/*
 * Periodically spawns minion soldiers of one registered type around a summoning soldier,
 * server-side only, while its army shows signs of battle, and clears existing summons once that
 * signal is gone. Each tick counts a cooldown down; when it runs out, tick checks the battle
 * signal, the live-summon cap, creates the entity, probes a collision-free spot, copies the
 * summoner's faction, squad and commander links onto it, adds it to the level and registers it
 * with the summoner. The cooldown is the only mutable state and is reset after every decision.
 */
package com.sytedor.monster_conquest.ai.soldier;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public class SummonMinionGoal extends Goal {

    /**
     * Ticks between rechecks when nothing is summoned, and the lower bound for summonInterval.
     */
    private static final int CHECK_INTERVAL = 20;

    private final AbstractArmySoldier summoner;
    private final DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type;
    private final int maxAlive;
    /** 召唤间隔 / ticks between summons. */
    private final int summonInterval;

    /**
     * Stays -1 until start runs; tick pre-decrements it, so a value of 20 means action on the 20th
     * tick call.
     */
    private int cooldown = -1;

    public SummonMinionGoal(AbstractArmySoldier summoner,
                            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
                            int maxAlive,
                            int summonCooldown) {
        this.summoner = summoner;
        this.type = type;
        // A cap of zero or below still allows one live summon.
        this.maxAlive = Math.max(1, maxAlive);
        // Summons are never more frequent than the check interval, e.g. a requested cooldown of 5
        // becomes 20.
        this.summonInterval = Math.max(CHECK_INTERVAL, summonCooldown);
        // An empty flag set locks no movement, look or target control, so this goal runs alongside
        // the soldier's other goals.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        // Stops the goal on the client, in non-server levels and once the summoner dies or is
        // removed.
        return !summoner.level().isClientSide
                && summoner.level() instanceof ServerLevel
                && summoner.isAlive()
                && !summoner.isRemoved();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // nextInt(30) yields 0 to 29, so the first decision comes 20 to 49 ticks after start,
        // which spreads out summoners started together.
        this.cooldown = CHECK_INTERVAL + summoner.getRandom().nextInt(30);
    }

    @Override
    public void tick() {
        if (!(summoner.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (--cooldown > 0) {
            return;
        }

        // Without a battle signal, existing summons are removed and the check repeats after 20
        // ticks.
        if (!armyHasCombatOrHatred(serverLevel)) {
            summoner.clearSummonedUnits(serverLevel);
            cooldown = CHECK_INTERVAL;
            return;
        }

        int alive = summoner.countLivingSummons(serverLevel);
        // At the cap, the next check comes after only 20 ticks rather than the full summon
        // interval.
        if (alive >= maxAlive) {
            cooldown = CHECK_INTERVAL;
            return;
        }

        AbstractArmySoldier minion = createSummonedUnit(serverLevel);
        // Null when the registered type creates something that is not an army soldier; the full
        // interval then applies before retrying.
        if (minion == null) {
            cooldown = summonInterval;
            return;
        }

        Vec3 spawn = findSpawnSpot(serverLevel, minion);
        if (spawn == null) {
            // The probe entity was never added to the level, so it is discarded when no spot is
            // free.
            minion.discard();
            cooldown = summonInterval;
            return;
        }

        minion.moveTo(spawn.x, spawn.y, spawn.z, summoner.getYRot(), 0.0F);
        minion.setTier(EquipmentTier.TIER_0);
        minion.applyEquipment(EquipmentTier.TIER_0);
        minion.setHealth(minion.getMaxHealth());
        minion.setSummoner(summoner.getUUID());
        minion.setSummonRoamAnchor(spawn);
        minion.setFactionId(summoner.getFactionId());
        minion.setSquadId(summoner.getSquadId());
        summoner.getCommanderUuid().ifPresent(minion::setCommanderUuid);

        // Registration and effects happen only if the level accepts the entity, but the cooldown
        // below resets either way.
        if (summoner.level() instanceof ServerLevel level && level.addFreshEntity(minion)) {
            summoner.registerSummonedUnit(minion.getUUID());
            playSummonEffects(serverLevel, spawn);
        }
        cooldown = summonInterval;
    }

    /** 战场信号：有核心/召唤单位战斗仇恨，或统帅/共享语境仍有威胁。 / Battle signal: core units in combat/hatred, or commander/shared context still threatened. */
    private boolean armyHasCombatOrHatred(ServerLevel level) {
        // Checks run from cheapest to broadest and return at the first positive signal.
        if (summoner.hasActiveCombatOrHatred()) return true;
        for (AbstractArmySoldier summoned : summoner.getLivingSummonedSoldiers(level)) {
            if (summoned.hasActiveCombatOrHatred()) return true;
        }
        UUID armyUuid = AbstractArmySoldier.resolveArmyUuid(summoner, level);
        // With a follow range of 16, the box extends 32 blocks beyond the summoner on every side.
        AABB box = summoner.getBoundingBox().inflate(GeneralConfig.armyFollowRange * 2.0);
        List<AbstractArmySoldier> same = level.getEntitiesOfClass(
                AbstractArmySoldier.class,
                box,
                other -> other.isAlive()
                        && armyUuid != null
                        && armyUuid.equals(AbstractArmySoldier.resolveArmyUuid(other, level))
        );
        for (AbstractArmySoldier soldier : same) {
            if (soldier.hasActiveCombatOrHatred()) return true;
        }
        AbstractArmyCommander commander = summoner.getCommander();
        if (commander != null && commander.isAlive()) {
            LivingEntity target = commander.getTarget();
            if (target != null && target.isAlive()) return true;
            if (commander.isUnderRecentAttack()
                    || commander.getCurrentThreat() != null
                    || !commander.getHatredList().isEmpty()) {
                return true;
            }
        }
        // The commander UUID also keys the shared player command state, whose hatred is checked
        // against the current game time.
        UUID armyId = summoner.getCommanderUuid().orElse(null);
        if (armyId != null) {
            PlayerCommandState state = PlayerArmyManager.getIfPresent(armyId);
            if (state != null && state.hasActiveSharedHatred(level.getGameTime())) {
                return true;
            }
        }
        return false;
    }

    private AbstractArmySoldier createSummonedUnit(ServerLevel level) {
        EntityType<?> entityType = type.get();
        Entity created = entityType.create(level);
        return created instanceof AbstractArmySoldier minion ? minion : null;
    }

    private Vec3 findSpawnSpot(ServerLevel level, AbstractArmySoldier minion) {
        // Up to 24 random probes on a ring 1.5 to 4.0 blocks out, with height from 0.35 below to
        // 2.0 above the summoner, never lower than one block above the build floor.
        for (int i = 0; i < 24; i++) {
            double angle = summoner.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 1.5 + summoner.getRandom().nextDouble() * 2.5;
            double x = summoner.getX() + Math.cos(angle) * radius;
            double z = summoner.getZ() + Math.sin(angle) * radius;
            double y = summoner.getY() - 0.35 + summoner.getRandom().nextDouble() * 2.35;
            y = Math.max(y, level.getMinBuildHeight() + 1.0);
            // Moves the minion itself so its bounding box matches its size at the candidate
            // position before testing collisions.
            minion.moveTo(x, y, z, summoner.getYRot(), 0.0F);
            AABB box = minion.getBoundingBox();
            if (level.noCollision(minion, box)) {
                return new Vec3(x, y, z);
            }
        }
        return null;
    }

    private void playSummonEffects(ServerLevel level, Vec3 spawn) {
        level.playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 1.0F);
        // Compares holder identity, so only the exact VEX_FLYING holder gets the vex charge sound.
        if (type == ModEntities.VEX_FLYING) {
            level.playSound(null, spawn.x, spawn.y, spawn.z,
                    SoundEvents.VEX_CHARGE, SoundSource.HOSTILE, 0.8F, 1.15F);
        } else {
            level.playSound(null, spawn.x, spawn.y, spawn.z,
                    SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundSource.NEUTRAL, 1.0F, 1.1F);
        }
        // Puffs and enchant glyphs are spread in a small box centred slightly above the spawn
        // point.
        level.sendParticles(ParticleTypes.POOF,
                spawn.x, spawn.y + 0.4, spawn.z,
                14, 0.35, 0.35, 0.35, 0.02);
        level.sendParticles(ParticleTypes.ENCHANT,
                spawn.x, spawn.y + 0.5, spawn.z,
                12, 0.45, 0.55, 0.45, 0.6);
    }
}
