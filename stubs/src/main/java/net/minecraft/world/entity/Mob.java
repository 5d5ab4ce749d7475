// Stand-in for Minecraft's Mob: goal and target selectors, navigation, move/look/jump controls, target; AI then movement each tick.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, canPickUpLoot, noAi, aggressive, leftHanded;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        // This stub only asks whether the block below is solid, while the game checks that block's
        // isValidSpawn for the entity type.
        return reason == MobSpawnType.SPAWNER || level.getBlockState(below).isSolid();
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    /** Riding a mob, the mount's navigation and controls steer, like the game. */
    public PathNavigation getNavigation() {
        return isPassenger() && getVehicle() instanceof Mob mount ? mount.getNavigation() : navigation;
    }

    public MoveControl getMoveControl() {
        return isPassenger() && getVehicle() instanceof Mob mount ? mount.getMoveControl() : moveControl;
    }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    @Nullable
    public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) {
        LivingChangeTargetEvent ev = new LivingChangeTargetEvent(this, target);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return;
        this.target = ev.getNewAboutToBeSetTarget();
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }



    @Override
    protected int getBaseExperienceReward() { return xpReward; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }



    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public boolean removeWhenFarAway(double distanceSqr) { return true; }

    protected boolean shouldDespawnInPeaceful() { return false; }

    /** As the game: gone in Peaceful when shouldDespawnInPeaceful; else, unless persistent, when the nearest player is over 128 blocks away and removeWhenFarAway agrees. */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (isPersistenceRequired() || requiresCustomPersistence()) return;
        double nearest = -1.0;
        for (net.minecraft.world.entity.player.Player p : level().players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(this);
            if (nearest < 0.0 || d < nearest) nearest = d;
        }
        // The game also despawns at random between 32 and 128 blocks once the mob has been idle
        // long enough; this stub only removes mobs beyond 128 blocks.
        if (nearest > 128.0 * 128.0 && removeWhenFarAway(nearest)) discard();
    }

    public void setCanPickUpLoot(boolean can) { canPickUpLoot = can; }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public float getPathfindingMalus(PathType type) {
        Float f = pathfindingMalus.get(type);
        return f == null ? type.getMalus() : f;
    }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        // The game also adds a random follow-range bonus and makes about one mob in twenty
        // left-handed here; this stub returns data unchanged, so leftHanded stays false unless
        // loaded from a save.
        return data;
    }

    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    public void lookAt(Entity entity, float maxYRot, float maxXRot) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, h) * 180.0 / Math.PI);
        setXRot(getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - getXRot()), -maxXRot, maxXRot));
        setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()), -maxYRot, maxYRot));
    }

    protected void playAttackSound() {
    }

    public boolean doHurtTarget(Entity target) {
        float damage = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
        DamageSource source = damageSources().mobAttack(this);
        boolean hit = target.hurt(source, damage);
        if (hit) {
            float kb = getKnockback(target, source);
            if (kb > 0.0F && target instanceof LivingEntity le) {
                le.knockback(kb * 0.5F, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
            playAttackSound();
        }
        return hit;
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        return !noAi && getFirstPassenger() instanceof Mob rider ? rider : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount % 5 == 0) updateControlFlags();
    }

    protected void updateControlFlags() {
        boolean free = !(getControllingPassenger() instanceof Mob);
        goalSelector.setControlFlag(Goal.Flag.MOVE, free);
        // The game also turns JUMP off while the mob rides a boat; this stub does not.
        goalSelector.setControlFlag(Goal.Flag.JUMP, free);
        goalSelector.setControlFlag(Goal.Flag.LOOK, free);
    }

    /** Target goals, goals, navigation, custom step, then the move, look and jump controls. */
    @Override
    protected void serverAiStep() {
        if (noAi || level().isClientSide) return;
        // The game runs full goal evaluation only every other tick and updates sensing first; this
        // stub ticks both selectors fully every tick.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The game also saves equipment, drop chances and more here; this stub keeps only these
        // four flags, so setDropChance values are lost on reload.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
