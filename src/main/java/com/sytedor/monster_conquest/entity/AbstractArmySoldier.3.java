package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.ai.soldier.EvokerSpellGoal;
import com.sytedor.monster_conquest.ai.soldier.FollowCommanderGoal;
import com.sytedor.monster_conquest.ai.soldier.FormationGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierManualMoveGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierMeleeAttackGoal;
import com.sytedor.monster_conquest.ai.soldier.SoldierRangedAttackGoal;
import com.sytedor.monster_conquest.ai.soldier.SummonMinionGoal;
import com.sytedor.monster_conquest.ai.soldier.WitchSupportGoal;
import com.sytedor.monster_conquest.ai.target.AttackConfiguredEnemyGoal;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.FactionShield;
import com.sytedor.monster_conquest.army.GuardAttributes;
import com.sytedor.monster_conquest.army.GuardStance;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.entity.soldiers.EvokerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VillagerPriestSoldier;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {


    protected static final EntityDataAccessor<Optional<UUID>> DATA_COMMANDER =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.OPTIONAL_UUID);

    protected static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);

    protected static final EntityDataAccessor<Integer> DATA_SOLDIER_TYPE =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);

    protected static final EntityDataAccessor<String> DATA_FACTION =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.STRING);

    protected static final EntityDataAccessor<Integer> DATA_SQUAD_ID =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);

    protected static final EntityDataAccessor<Byte> DATA_MANUAL_GEAR =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Integer> DATA_MELEE_ATTACK_TICK =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_STANCE =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SHIELD_GUARD_ATTACK_LOCK =
            SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);


    @Nullable
    private transient net.minecraft.world.entity.player.Player cachedPlayer = null;
    private int cachedPlayerTick = -1;

    private long spawnGameTime = -1L;
    private long lastProcessedOrderGen = -1L;
    private boolean playerOrderAccepted = false;
    private boolean playerEverOrdered = false;
    private long patrolLeashBypassUntil = 0L;

    private boolean wild = false;


    @Override
    @Nullable
    public ResourceLocation getFactionId() {
        String s = this.entityData.get(DATA_FACTION);
        if (s != null && !s.isEmpty()) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            if (rl != null) return rl;
        }
        UUID cmdUuid = getCommanderUuid().orElse(null);
        if (cmdUuid == null) return null;
        AbstractArmyCommander cmd = getCommander();
        if (cmd != null) return cmd.getFactionId();
        Player p = getCommanderPlayer();
        if (p != null) return FactionIds.player(p.getUUID());
        // Offline owner: still a player faction if the server knows the profile
        if (this.level() instanceof ServerLevel sl) {
            GameProfileCache cache = sl.getServer().getProfileCache();
            if (cache != null && cache.get(cmdUuid).isPresent()) return FactionIds.player(cmdUuid);
        }
        return null;
    }

    public void setFactionId(@Nullable ResourceLocation id) {
        this.entityData.set(DATA_FACTION, id == null ? "" : id.toString());
        if (id != null && FactionIds.isPlayer(id)) {
            UUID owner = FactionIds.parsePlayer(id);
            FactionRegistry.getOrCreatePlayer(owner);
        }
        refreshFactionShield();
    }

    private void refreshFactionShield() {
        if (this.level().isClientSide) return;
        if (hasManualGear(5)) return;
        ItemStack off = getOffhandItem();
        if (!off.is(Items.SHIELD)) return;
        FactionShield.apply(off, this.level(), getFactionId());
    }

    @Nullable
    public AbstractArmyCommander getCommander() {
        Optional<UUID> uuid = this.entityData.get(DATA_COMMANDER);
        if (uuid.isEmpty()) return null;
        if (this.level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntities().get(uuid.get());
            return entity instanceof AbstractArmyCommander c ? c : null;
        }
        return null;
    }

    @Nullable
    public Player getCommanderPlayer() {
        UUID uuid = getCommanderUuid().orElse(null);
        if (uuid == null) return null;
        if (this.level() instanceof ServerLevel sl) {
            // Cache the lookup for the current tick only
            if (this.cachedPlayerTick == this.tickCount && this.cachedPlayer != null) return this.cachedPlayer;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(uuid);
            this.cachedPlayer = p;
            this.cachedPlayerTick = this.tickCount;
            return p;
        }
        return null;
    }

    @Nullable
    public LivingEntity getLeaderEntity() {
        AbstractArmyCommander cmd = getCommander();
        if (cmd != null && cmd.isAlive()) return cmd;
        Player p = getCommanderPlayer();
        if (p != null && p.isAlive()) return p;
        return null;
    }

    // An order counts only for units that already existed when it was issued
    private void refreshPlayerOrder() {
        if (this.spawnGameTime < 0L) {
            this.spawnGameTime = this.level().getGameTime();
            if (!isPlayerArmy()) {
                this.playerOrderAccepted = false;
                return;
            }
            Player owner = getCommanderPlayer();
            if (owner == null) {
                this.playerOrderAccepted = false;
                return;
            }
            PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
            if (state == null) {
                this.playerOrderAccepted = false;
                return;
            }
            long lastIssued = state.getLastOrderIssuedGT();
            this.playerOrderAccepted = lastIssued < 0L || this.spawnGameTime < lastIssued;
            this.lastProcessedOrderGen = state.getCommandGen();
            return;
        }
        if (!isPlayerArmy()) {
            this.playerOrderAccepted = false;
            return;
        }
        Player owner = getCommanderPlayer();
        if (owner == null) return;
        PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (state == null) {
            this.playerOrderAccepted = false;
            return;
        }
        long gen = state.getCommandGen();
        if (gen == this.lastProcessedOrderGen) return;
        this.lastProcessedOrderGen = gen;
        long lastIssued = state.getLastOrderIssuedGT();
        this.playerOrderAccepted = lastIssued < 0L || this.spawnGameTime < lastIssued;
    }

    public boolean isPlayerOrderAccepted() {
        return this.playerOrderAccepted;
    }

    public void markPlayerCommanded() {
        this.playerEverOrdered = true;
        this.playerOrderAccepted = true;
    }

    public boolean isPlayerCommanded() {
        if (!isPlayerArmy()) return false;
        return getSquadId() > 0 || this.playerEverOrdered;
    }

    public boolean isVolleyActiveNow() {
        if (!isPlayerArmy()) return false;
        Player p = getCommanderPlayer();
        if (p == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).isVolleyActive(this.level().getGameTime());
    }

    public boolean isPlayerArmy() {
        UUID cmdUuid = getCommanderUuid().orElse(null);
        if (cmdUuid == null) {
            ResourceLocation f = getFactionId();
            return f != null && FactionIds.isPlayer(f);
        }
        if (getCommander() != null) return false;
        return getCommanderPlayer() != null || getFactionId() != null && FactionIds.isPlayer(getFactionId());
    }

    public boolean isHardStationed() {
        if (!isPlayerArmy()) return false;
        Player p = getCommanderPlayer();
        if (p == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) return false;
        PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, st);
        return ss.getMovement() == PlayerCommandState.MovementMode.STATION && !ss.isSoftStation();
    }

    public boolean isFreeRoaming() {
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState state = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (state == null) return false;
        return PlayerCommandState.stateForCommand(this, state).getMovement() == PlayerCommandState.MovementMode.FREE;
    }

    public Optional<UUID> getCommanderUuid() {
        return this.entityData.get(DATA_COMMANDER);
    }

    public void setCommanderUuid(UUID uuid) {
        this.entityData.set(DATA_COMMANDER, Optional.of(uuid));
        this.cachedPlayer = null; this.cachedPlayerTick = -1;
    }

    public void clearCommanderUuid() {
        this.entityData.set(DATA_COMMANDER, Optional.empty());
        this.cachedPlayer = null; this.cachedPlayerTick = -1;
    }

    @Nullable
    public static UUID resolveArmyUuid(Entity entity, Level level) {
        if (entity instanceof AbstractArmyCommander commander) return commander.getUUID();
        if (entity instanceof AbstractArmySoldier soldier) {
            Optional<UUID> cmd = soldier.getCommanderUuid();
            if (cmd.isPresent()) return cmd.get();
            return soldier.getUUID();
        }
        if (entity instanceof Player player) return player.getUUID();
        if (entity instanceof WarHorseEntity horse) {
            UUID ownerUuid = horse.getOwnerUuid();
            if (ownerUuid == null) return null;
            if (level instanceof ServerLevel serverLevel) {
                Entity owner = serverLevel.getEntities().get(ownerUuid);
                if (owner == null) return null;
                return resolveArmyUuid(owner, level);
            }
            return null;
        }
        return null;
    }


    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.ARMOR, 2.0)
                .add(GuardAttributes.SHIELD_GUARD_CHANCE, 0.80)
                .add(GuardAttributes.SHIELD_GUARD_REDUCTION, 1.0)
                .add(GuardAttributes.SHIELD_GUARD_LIMIT, 20.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMMANDER, Optional.empty());
        builder.define(DATA_TIER, 0);
        builder.define(DATA_SOLDIER_TYPE, getDefaultSoldierType().ordinal());
        builder.define(DATA_FACTION, "");
        builder.define(DATA_SQUAD_ID, 0);
        builder.define(DATA_MANUAL_GEAR, (byte) 0);
        builder.define(DATA_MELEE_ATTACK_TICK, 0);
        builder.define(DATA_SHIELD_GUARD_STANCE, GuardStance.LOWERED.id());
        builder.define(DATA_SHIELD_GUARD_ATTACK_LOCK, 0);
    }


    public boolean isWild() { return wild; }

    public void setWild(boolean wild) { this.wild = wild; }

    @Override
    public boolean removeWhenFarAway(double dist) {
        return wild;
    }

    @Override
    public void remove(RemovalReason reason) {
        if ((reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) && !level().isClientSide) {
            if (isSummoned() && level() instanceof ServerLevel serverLevel) {
                Entity owner = serverLevel.getEntities().get(getSummonerUuid());
                if (owner instanceof AbstractArmySoldier soldier) {
                    soldier.unregisterSummonedUnit(getUUID());
                }
            }
        }
        if (wild && reason == RemovalReason.DISCARDED && level() instanceof ServerLevel sl) {
            if (getVehicle() instanceof WarHorseEntity mount && !mount.isRemoved()) {
                mount.discard();
            } else {
                for (WarHorseEntity mount : sl.getEntitiesOfClass(WarHorseEntity.class,
                        getBoundingBox().inflate(16.0),
                        h -> getUUID().equals(h.getOwnerUuid()))) {
                    mount.discard();
                }
            }
        }
        super.remove(reason);
    }

    @Override
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
    }

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    public boolean fireImmune() { return getTier().ordinal() >= EquipmentTier.TIER_3.ordinal() || super.fireImmune(); }


    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SoldierManualMoveGoal(this));
        this.goalSelector.addGoal(2, new SoldierMeleeAttackGoal(this));
        this.goalSelector.addGoal(3, new SoldierRangedAttackGoal(this));
        if (this instanceof EvokerSoldier evoker) {
            this.goalSelector.addGoal(4, new EvokerSpellGoal(evoker));
            this.goalSelector.addGoal(5, new SummonMinionGoal(
                    evoker, ModEntities.VEX_FLYING, evoker.getMaxSummonedUnits(), evoker.getSummonIntervalTicks()));
        }
        if (this instanceof VillagerPriestSoldier priest) {
            this.goalSelector.addGoal(5, new SummonMinionGoal(
                    priest, ModEntities.ALLAY_FLYING, priest.getMaxSummonedUnits(), priest.getSummonIntervalTicks()));
        }
        this.goalSelector.addGoal(5, new WitchSupportGoal(this));
        this.goalSelector.addGoal(6, new FormationGoal(this));
        this.goalSelector.addGoal(7, new FollowCommanderGoal(this, 1.0, 4.0F, 24.0F));
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(0, new AttackConfiguredEnemyGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new com.sytedor.monster_conquest.ai.nav.ClimbPathNavigation(this, level);
    }

    @Override public PathNavigation getNavigation() {
        if (getVehicle() instanceof net.minecraft.world.entity.Mob mount) return mount.getNavigation();
        return super.getNavigation();
    }


    @Override
    protected boolean shouldDespawnInPeaceful() {
        return com.sytedor.monster_conquest.config.GeneralConfig.peacefulRemovesUnits;
    }

    @Override
    @Nullable public LivingEntity getTarget() {
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return null;
        return super.getTarget();
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target != null
            && (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)
                || !isPatrolTargetAllowed(target))) {
            return;
        }
        super.setTarget(target);
    }

    public boolean isPatrolTargetAllowed(@Nullable LivingEntity target) {
        if (target == null) return true;
        if (this.tickCount < this.patrolLeashBypassUntil) return true;
        if (isPlayerOrderedTarget(target)) return true;
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            com.sytedor.monster_conquest.path.PathRoutes routes = com.sytedor.monster_conquest.path.PathRoutes.get(sl);
            com.sytedor.monster_conquest.path.PathRoute route =
                    routes.route(routes.effectiveKey(this));
            return route == null || route.size() == 0
                    || com.sytedor.monster_conquest.path.PathRoutes.isWithinLeash(route, target.position());
        }
        return true;
    }

    public void allowPatrolLeashBypass(int ticks) {
        if (ticks <= 0) return;
        this.patrolLeashBypassUntil = Math.max(this.patrolLeashBypassUntil, this.tickCount + ticks);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(this)) return false;
        if (!isPatrolTargetAllowed(target)) return false;
        if (!allowsHardStationAttack(target)) return false;
        if (!com.sytedor.monster_conquest.army.ArmyAnchor.targetAllowed(this, target)) return false;
        if (isAttackStopped()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (target == this) return false;
        if (com.sytedor.monster_conquest.army.relation.NativePeace.isPeacefulPair(this, target)) return false;
        Player commanderPlayer = getCommanderPlayer();
        if (commanderPlayer != null && target == commanderPlayer) return false;
        if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity) return false;
        if (!(target instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier)
                && !(target instanceof AbstractArmyCommander)
                && !(target instanceof Player)) {
            return super.canAttack(target);
        }
        if (isFactionOrArmyFriendly(target)) return false;

        UUID myArmy = resolveArmyUuid(this, level());
        UUID targetArmy = resolveArmyUuid(target, level());
        ResourceLocation myFac = getFactionId();
        ResourceLocation targetFac = factionOf(target);

        if (myFac != null && targetFac != null
                && com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(myFac, targetFac)) return false;
        if (myArmy != null && myArmy.equals(targetArmy)) return false;
        if (getLastHurtByMob() == target)
            { ResourceLocation myF = getFactionId(); ResourceLocation theirF = factionOf(target); if (myF == null || theirF == null || !myF.equals(theirF)) return true; }
        if (myArmy != null && targetArmy != null
            && com.sytedor.monster_conquest.army.relation.ArmyRelations.isHostile(myArmy, targetArmy))
            return true;
        ResourceLocation myFaction = getFactionId();
        ResourceLocation targetFaction = factionOf(target);
        if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
            && com.sytedor.monster_conquest.army.FactionIds.isPlayer(myFaction)
            && com.sytedor.monster_conquest.army.FactionIds.isPlayer(targetFaction)) {
            return com.sytedor.monster_conquest.config.PlayerConfig.autoHostilityBetweenPlayerArmies;
        }
        if (myFaction != null && targetFaction != null && !myFaction.equals(targetFaction)
            && com.sytedor.monster_conquest.army.relation.FactionHostility.isHostile(myFaction, targetFaction))
            return true;
        return false;
    }
}
