package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.util.UnitGearRules;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements net.minecraft.world.entity.monster.RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser

{

    protected static final EntityDataAccessor<Integer> DATA_SQUAD_ID = SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Byte> DATA_MANUAL_GEAR = SynchedEntityData.defineId(AbstractArmySoldier.class, EntityDataSerializers.BYTE);

    private final java.util.Set<java.util.UUID> summonedUnitIds = new java.util.LinkedHashSet<>();
    private final SummonedUnitState summonedUnitState = new SummonedUnitState();
    private net.minecraft.world.item.ItemStack dualBowStack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack dualMeleeSwordStack = net.minecraft.world.item.ItemStack.EMPTY;

    @Nullable
    private Vec3 manualFacingAnchor = null;

    private int obeyedMoveOrderStamp = Integer.MIN_VALUE;

    private int lastSquadMoveOrderStamp = Integer.MIN_VALUE;

    private boolean moveOrderPointReached = false;

    private void syncPlayerMoveOrder() {
        if (!this.isPlayerArmy()) return;
        net.minecraft.world.entity.player.Player owner = this.getCommanderPlayer();
        if (owner == null) return;
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss =
                com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(this, st);
        syncSquadPositionalOrder(st, ss);
        int stamp = ss.getMoveOrderStamp();
        long nowGT = this.level().getGameTime();
        if (this.obeyedMoveOrderStamp == Integer.MIN_VALUE) {
            this.obeyedMoveOrderStamp = stamp;
            if (!ss.isMoveOrderCommandActive(nowGT)) return;
        } else {
            if (stamp == this.obeyedMoveOrderStamp) return;
            this.obeyedMoveOrderStamp = stamp;
        }
        this.moveOrderPointReached = false;
        this.setAtFormationSlot(false);
        this.setManualMoveTarget(null);
        this.setManualFacingAnchor(null);

        boolean clearCombat = ss.shouldClearCombatOnMoveOrder();
        if (clearCombat) {
            this.setTarget(null);
            this.setLastHurtByMob(null);
            this.clearPersonalHatred();
            this.clearCommandedAttackTarget();
        }
        if (clearCombat || (this.getTarget() == null || !this.getTarget().isAlive())) {
            this.clearRoute();
            this.clearMarchRoute();
        }
        this.clearReachProbeMemo();
        if (com.sytedor.monster_conquest.config.GeneralConfig.debugMovementLog) {
            com.sytedor.monster_conquest.Monster_conquest.LOGGER.info(
                    "[MOVE-ORDER] t={} unit={} stamp={} active={} dest={} yaw={} combatClear={}",
                    this.tickCount,
                    this.getUUID().toString().substring(0, 8),
                    stamp,
                    ss.isMoveOrderCommandActive(nowGT),
                    ss.getMoveOrderDest() == null ? "-" : ss.getMoveOrderDest(),
                    String.format(java.util.Locale.ROOT, "%.1f", ss.getFormationAnchorYaw()),
                    clearCombat);
        }
    }

    private void syncSquadPositionalOrder(
            com.sytedor.monster_conquest.player.PlayerCommandState st,
            com.sytedor.monster_conquest.player.PlayerCommandState.SquadState effective) {
        int squadId = this.getSquadId();
        if (squadId <= 0) return;
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState squad = st.stateForSoldier(squadId);
        if (squad == effective) return;
        int squadStamp = squad.getMoveOrderStamp();
        if (this.lastSquadMoveOrderStamp == Integer.MIN_VALUE) {
            this.lastSquadMoveOrderStamp = squadStamp;
            if (squad.isMoveOrderCommandActive(this.level().getGameTime())) {
                effective.adoptPositionalOrderFrom(squad);
            }
            return;
        }
        if (squadStamp == this.lastSquadMoveOrderStamp) return;
        this.lastSquadMoveOrderStamp = squadStamp;
        effective.adoptPositionalOrderFrom(squad);
    }

    public int getSquadId() {
        return this.entityData.get(DATA_SQUAD_ID);
    }

    public void setSquadId(int id) {
        this.entityData.set(DATA_SQUAD_ID, Math.max(0, id));
    }

    public boolean isSummoned() {
        return this.summonedUnitState.isSummoned();
    }

    public void setSummoner(@Nullable java.util.UUID uuid) {
        this.summonedUnitState.setSummoner(uuid);
    }

    @Nullable
    public java.util.UUID getSummonerUuid() {
        return this.summonedUnitState.getSummonerUuid();
    }

    @Nullable
    public AbstractArmySoldier getSummoner() {
        java.util.UUID uuid = this.summonedUnitState.getSummonerUuid();
        if (uuid == null || !(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.getEntities().get(uuid);
        return entity instanceof AbstractArmySoldier soldier && soldier.isAlive() ? soldier : null;
    }

    public boolean isSummonerGone() {
        return this.summonedUnitState.isSummonerGone();
    }

    public boolean hasGroup() {
        if (this.isPlayerArmy()) {
            return this.getSquadId() > 0;
        }
        return this.getCommanderUuid().isPresent();
    }

    public void setSummonRoamAnchor(@Nullable Vec3 anchor) {
        this.summonedUnitState.setRoamAnchor(anchor);
    }

    public boolean hasSummonRoamAnchor() {
        return this.summonedUnitState.hasRoamAnchor();
    }

    public Vec3 getSummonRoamAnchor() {
        return this.summonedUnitState.getRoamAnchor(this.position());
    }

    private void tickSummonBinding() {
        if (!this.isSummoned()) {
            return;
        }
        AbstractArmySoldier summoner = this.getSummoner();
        this.summonedUnitState.tickSummonerPresence(summoner != null, this.position());
        if (summoner == null) {
            return;
        }
        net.minecraft.world.entity.LivingEntity current = this.getTarget();
        if (current != null && current.isAlive()) {
            return;
        }
        net.minecraft.world.entity.LivingEntity summonerTarget = summoner.getTarget();
        if (summonerTarget != null && summonerTarget.isAlive() && this.canAttack(summonerTarget)) {
            this.setTarget(summonerTarget);
        }
    }

    public void registerSummonedUnit(java.util.UUID summonId) {
        if (summonId == null || this.level().isClientSide) {
            return;
        }
        this.summonedUnitIds.add(summonId);
    }

    public void unregisterSummonedUnit(java.util.UUID summonId) {
        if (summonId != null) {
            this.summonedUnitIds.remove(summonId);
        }
    }

    public int countLivingSummons(net.minecraft.server.level.ServerLevel level) {
        // Summons that are not loaded stay tracked; only removed or dead ones are dropped.
        this.summonedUnitIds.removeIf(id -> {
            Entity entity = level.getEntities().get(id);
            return entity != null && (entity.isRemoved() || !entity.isAlive());
        });
        return this.summonedUnitIds.size();
    }

    public java.util.List<AbstractArmySoldier> getLivingSummonedSoldiers(net.minecraft.server.level.ServerLevel level) {
        this.summonedUnitIds.removeIf(id -> {
            Entity entity = level.getEntities().get(id);
            return entity != null && (entity.isRemoved() || !entity.isAlive());
        });
        java.util.List<AbstractArmySoldier> result = new java.util.ArrayList<>(this.summonedUnitIds.size());
        for (java.util.UUID id : this.summonedUnitIds) {
            Entity entity = level.getEntities().get(id);
            if (entity instanceof AbstractArmySoldier soldier && soldier.isAlive() && !soldier.isRemoved()) {
                result.add(soldier);
            }
        }
        return result;
    }

    public int clearSummonedUnits(net.minecraft.server.level.ServerLevel level) {
        int cleared = 0;
        for (AbstractArmySoldier summoned : this.getLivingSummonedSoldiers(level)) {
            if (summoned.isRemoved()) {
                continue;
            }
            summoned.discardSummonedInstance();
            cleared++;
        }
        return cleared;
    }

    public void discardSummonedInstance() {
        if (!this.isSummoned()) {
            return;
        }
        Entity mount = this.getVehicle();
        this.stopRiding();
        this.discard();
        if (mount instanceof WarHorseEntity horse && !horse.isRemoved()) {
            horse.discard();
        }
    }

    public boolean hasActiveCombatOrHatred() {
        net.minecraft.world.entity.LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            return true;
        }
        return this.isUnderRecentAttack() || !this.getPersonalHatredList().isEmpty();
    }

    public boolean hasRunningSummonGoal() {
        return this.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.isRunning() && goal.getGoal() instanceof com.sytedor.monster_conquest.ai.soldier.SummonMinionGoal);
    }

    private net.minecraft.nbt.ListTag saveSummonedUnits() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (java.util.UUID id : this.summonedUnitIds) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        return list;
    }

    private void loadSummonedUnits(net.minecraft.nbt.ListTag list) {
        this.summonedUnitIds.clear();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Id")) {
                this.summonedUnitIds.add(entry.getUUID("Id"));
            }
        }
    }

    private final net.minecraft.world.item.ItemStack[] manualGear = emptyStacks(6);
    private final net.minecraft.world.item.ItemStack[] defaultGear = emptyStacks(6);
    private final net.minecraft.world.item.ItemStack[] manualTactical = emptyStacks(18);
    private com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode movementOverride;
    private com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode attackOverride;
    private com.sytedor.monster_conquest.player.PlayerCommandState.RideMode rideOverride;
    private com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode formationOverride;

    public com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode getMovementOverride() {
        return this.movementOverride;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode getAttackOverride() {
        return this.attackOverride;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.RideMode getRideOverride() {
        return this.rideOverride;
    }

    public void setMovementOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode mode) {
        this.movementOverride = mode;
    }

    public void setAttackOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode mode) {
        this.attackOverride = mode;
    }

    public void setRideOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.RideMode mode) {
        this.rideOverride = mode;
    }

    public com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode getFormationOverride() {
        return this.formationOverride;
    }

    public void setFormationOverride(@Nullable com.sytedor.monster_conquest.player.PlayerCommandState.FormationMode mode) {
        this.formationOverride = mode;
    }

    public boolean hasStrategyOverride() {
        return this.movementOverride != null
                || this.attackOverride != null
                || this.rideOverride != null
                || this.formationOverride != null;
    }

    public void adoptStrategyFrom(com.sytedor.monster_conquest.player.PlayerCommandState.SquadState from) {
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState mine = this.loneState();
        if (mine != from) {
            mine.clear();
        }
        mine.setMovement(from.getMovement());
        mine.setAttackMode(from.getAttack());
        mine.setFormation(from.getFormation());
        mine.setRideMode(from.getRideMode());
        mine.adoptPositionalOrderFrom(from);
    }

    public void clearStrategyOverrides() {
        this.movementOverride = null;
        this.attackOverride = null;
        this.rideOverride = null;
        this.formationOverride = null;
    }

    private static net.minecraft.world.item.ItemStack[] emptyStacks(int count) {
        net.minecraft.world.item.ItemStack[] arr = new net.minecraft.world.item.ItemStack[count];
        for (int i = 0; i < count; i++) {
            arr[i] = net.minecraft.world.item.ItemStack.EMPTY;
        }
        return arr;
    }

    public static EquipmentSlot gearSlot(int index) {
        return ManagedUnit.gearSlot(index);
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public net.minecraft.world.item.ItemStack getManualGear(int index) {
        return this.manualGear[index];
    }

    @Override
    public void setManualGear(int index, net.minecraft.world.item.ItemStack stack) {
        if (!this.acceptsManualEquipment()) {
            this.manualGear[index] = net.minecraft.world.item.ItemStack.EMPTY;
            return;
        }
        net.minecraft.world.item.ItemStack previous = this.manualGear[index];
        this.manualGear[index] = stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack.copy();
        net.minecraft.world.item.ItemStack worn = this.getItemBySlot(gearSlot(index));
        net.minecraft.world.item.ItemStack want;

        if (!this.manualGear[index].isEmpty()) {
            want = wornManualStack(index);
        } else if (!this.defaultGear[index].isEmpty()) {
            want = this.defaultGear[index];
        } else if (!previous.isEmpty() && !net.minecraft.world.item.ItemStack.isSameItem(worn, previous)) {
            want = worn;
        } else {
            want = net.minecraft.world.item.ItemStack.EMPTY;
        }
        this.setItemSlot(gearSlot(index), want.copy());
        if (index == 5 && !previous.isEmpty() && this.isDualWeapon()
                && !this.usesTridentForDual()
                && net.minecraft.world.item.ItemStack.isSameItem(this.getMainHandItem(), previous)) {
            this.setItemSlot(EquipmentSlot.MAINHAND, this.defaultGear[4].copy());
        }
        this.refreshManualGearMask();
    }

    private net.minecraft.world.item.ItemStack wornManualStack(int index) {
        net.minecraft.world.item.ItemStack worn = this.manualGear[index].copy();
        if (worn.isEmpty()) {
            return worn;
        }
        if (worn.isEnchanted()) {
            return worn;
        }

        if (index >= 4 && !UnitGearRules.isMeleeWeapon(worn) && !UnitGearRules.isBow(worn)) {
            return worn;
        }
        net.minecraft.world.item.ItemStack def = this.enchantSourceFor(index);
        if (def.isEmpty()) return worn;
        if (!def.getEnchantments().isEmpty()) {
            worn.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                    def.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS));
        }
        return worn;
    }

    private net.minecraft.world.item.ItemStack enchantSourceFor(int index) {
        if (this.isDualWeapon() && !this.usesTridentForDual()) {
            if (index == 4) return this.dualMeleeSwordStack;
            if (index == 5) return this.dualBowStack;
        }
        return this.defaultGear[index];
    }

    @Override
    public boolean hasManualGear(int index) {
        return ((this.entityData.get(DATA_MANUAL_GEAR) & 1 << index) != 0);
    }

    private void refreshManualGearMask() {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (!this.manualGear[i].isEmpty()) mask |= 1 << i;
        }
        this.entityData.set(DATA_MANUAL_GEAR, (byte) mask);
    }

    @Override
    public void ensureDefaultGear() {
        for (int i = 0; i < 6; i++) {
            if (this.defaultGear[i].isEmpty() && this.manualGear[i].isEmpty()) {
                this.defaultGear[i] = this.getItemBySlot(gearSlot(i)).copy();
            }
        }
    }

    public boolean hasManualMainHand() {
        return !this.manualGear[4].isEmpty();
    }

    public boolean allowsCustomWeapons() {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack getManualTactical(int index) {
        return this.manualTactical[index];
    }

    @Override
    public void setManualTactical(int index, net.minecraft.world.item.ItemStack stack) {
        if (!this.acceptsManualEquipment()) {
            this.manualTactical[index] = net.minecraft.world.item.ItemStack.EMPTY;
            return;
        }
        this.manualTactical[index] = stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack.copy();
    }

    @Override
    public boolean hasTactical(java.util.function.Predicate<net.minecraft.world.item.ItemStack> test) {
        for (net.minecraft.world.item.ItemStack stack : this.manualTactical) {
            if (test.test(stack)) return true;
        }
        return false;
    }

    @Override
    public int findTactical(java.util.function.Predicate<net.minecraft.world.item.ItemStack> test) {
        for (int i = 0; i < 18; i++) {
            if (test.test(this.manualTactical[i])) return i;
        }
        return -1;
    }

    @Override
    public void clearTactical(int index) {
        if (index >= 0 && index < 18) {
            this.manualTactical[index] = net.minecraft.world.item.ItemStack.EMPTY;
        }
    }

    @Override
    public void clearManualEquipment() {
        this.ensureDefaultGear();
        for (int i = 0; i < 6; i++) {
            this.setManualGear(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
        for (int i = 0; i < 18; i++) {
            this.manualTactical[i] = net.minecraft.world.item.ItemStack.EMPTY;
        }
        this.refreshManualGearMask();
    }

    public void refreshDefaultGear() {
        for (int i = 0; i < 6; i++) {
            EquipmentSlot slot = gearSlot(i);
            this.defaultGear[i] = this.getItemBySlot(slot).copy();
            if (!this.manualGear[i].isEmpty()) {
                this.setItemSlot(slot, this.wornManualStack(i));
            }
        }
        this.refreshManualGearMask();
    }

    public void writeGearTag(net.minecraft.nbt.CompoundTag tag) {
        if (!this.acceptsManualEquipment()) {
            tag.put("ManualGear", new net.minecraft.nbt.ListTag());
            tag.put("ManualTactical", new net.minecraft.nbt.ListTag());
            return;
        }
        tag.put("ManualGear", stackListTag(this.manualGear));
        tag.put("ManualTactical", stackListTag(this.manualTactical));
    }

    public void readGearTag(net.minecraft.nbt.CompoundTag tag) {
        if (!this.acceptsManualEquipment()) {
            this.clearManualEquipment();
            return;
        }
        readStackList(tag.getList("ManualGear", net.minecraft.nbt.Tag.TAG_COMPOUND), this.manualGear);
        readStackList(tag.getList("ManualTactical", net.minecraft.nbt.Tag.TAG_COMPOUND), this.manualTactical);
        for (int i = 0; i < 6; i++) {
            net.minecraft.world.item.ItemStack want = this.manualGear[i].isEmpty()
                    ? this.defaultGear[i] : this.wornManualStack(i);
            this.setItemSlot(gearSlot(i), want.copy());
        }
        this.refreshManualGearMask();
    }

    private static net.minecraft.nbt.ListTag stackListTag(net.minecraft.world.item.ItemStack[] stacks) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.item.ItemStack stack : stacks) {
            list.add(net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
                    .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, stack).result()
                    .orElseGet(net.minecraft.nbt.CompoundTag::new));
        }
        return list;
    }

    private static void readStackList(net.minecraft.nbt.ListTag list, net.minecraft.world.item.ItemStack[] out) {
        for (int i = 0; i < out.length; i++) {
            if (i >= list.size()) {
                out[i] = net.minecraft.world.item.ItemStack.EMPTY;
                continue;
            }
            out[i] = net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
                    .parse(net.minecraft.nbt.NbtOps.INSTANCE, list.get(i)).result()
                    .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    @Nullable
    private com.sytedor.monster_conquest.player.PlayerCommandState.SquadState loneState = null;

    public com.sytedor.monster_conquest.player.PlayerCommandState.SquadState loneState() {
        if (this.loneState == null) {
            this.loneState = new com.sytedor.monster_conquest.player.PlayerCommandState.SquadState();

            this.loneState.setMovement(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FREE);
        }
        return this.loneState;
    }

    public void clearLoneState() {
        if (this.loneState == null) return;
        this.loneState.clear();
        this.loneState.setMovement(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FREE);
        this.lastSquadMoveOrderStamp = Integer.MIN_VALUE;
        this.moveOrderPointReached = false;
    }

    private boolean recruitStandby = false;

    @Nullable
    private Vec3 recruitStandbyAnchor = null;

    private boolean wild;

    public void markRecruitStandby(Vec3 anchor) {
        this.recruitStandby = true;
        this.recruitStandbyAnchor = anchor;
    }

    public boolean isRecruitStandby() {
        return this.recruitStandby;
    }

    private void tickRecruitStandby() {
        if (!this.recruitStandby) return;
        if (this.tickCount % 10 != 0) return;
        if (this.getSquadId() > 0
                || this.getManualMoveTarget() != null
                || this.getTarget() != null) {
            this.releaseRecruitStandby();
            return;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState.SquadState ss = this.loneState;
        if (ss == null) {
            this.releaseRecruitStandby();
            return;
        }
        if (ss.getRideMode() != com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.FORCED_INFANTRY
                || ss.getMovement() != com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.STATION
                || ss.getFormationAnchor() == null
                || (this.recruitStandbyAnchor != null
                    && ss.getFormationAnchor().distanceToSqr(this.recruitStandbyAnchor) > 4.0)) {
            this.releaseRecruitStandby();
        }
    }

    private void releaseRecruitStandby() {
        this.recruitStandby = false;
        this.recruitStandbyAnchor = null;
        if (this.loneState != null
                && this.loneState.getRideMode()
                        == com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.FORCED_INFANTRY) {
            this.loneState.setRideMode(
                    com.sytedor.monster_conquest.player.PlayerCommandState.RideMode.AUTO);
        }
    }

    @Nullable
    public Vec3 getManualFacingAnchor() {
        return this.manualFacingAnchor;
    }

    public void setManualFacingAnchor(@Nullable Vec3 v) {
        this.manualFacingAnchor = v;
    }

    public boolean isAttackStopped() {
        if (!this.isPlayerArmy()) {
            return false;
        }
        net.minecraft.world.entity.player.Player p = this.getCommanderPlayer();
        if (p == null) {
            return false;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) {
            return false;
        }
        return com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(this, st).getAttack()
                == com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode.STOP;
    }

    public boolean isFreeAggressiveStance() {
        if (!this.isPlayerArmy()) {
            return false;
        }
        net.minecraft.world.entity.player.Player p = this.getCommanderPlayer();
        if (p == null) {
            return false;
        }
        com.sytedor.monster_conquest.player.PlayerCommandState st =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(p.getUUID());
        if (st == null) {
            return false;
        }
        return com.sytedor.monster_conquest.player.PlayerCommandState
                .stateForCommand(this, st).getAttack()
                == com.sytedor.monster_conquest.player.PlayerCommandState.AttackMode.FREE_AGGRESSIVE;
    }
}
