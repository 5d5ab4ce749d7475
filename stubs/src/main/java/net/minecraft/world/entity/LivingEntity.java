// Stand-in for Minecraft's LivingEntity: attributes, health, equipment, effects, damage with NeoForge's events, plain travel.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    protected boolean dead;
    public int deathTime, hurtTime, hurtDuration;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float speed;
    protected float lastHurt;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim, oAttackAnim;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private Entity lastHurtMob;
    private int lastHurtMobTimestamp;
    private int arrowCount;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
        yBodyRot = yHeadRot = getYRot();
    }

    /**
     * Adds fewer attributes than the real method, which also registers ones such as gravity,
     * scale, safe fall distance and max absorption.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() { return 0.08; }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }


    public int getArmorValue() {
        AttributeInstance a = getAttribute(Attributes.ARMOR);
        return a == null ? 0 : Mth.floor(a.getValue());
    }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getAbsorptionAmount() { return absorption; }

    /**
     * Clamps only at zero; the real method also caps the amount at the MAX_ABSORPTION attribute.
     */
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void heal(float amount) {
        LivingHealEvent ev = new LivingHealEvent(this, amount);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return;
        amount = ev.getAmount();
        if (amount > 0.0F && getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    /**
     * Damage as NeoForge runs it: LivingIncomingDamageEvent (cancellable), shield block (LivingShieldBlockEvent),
     * invulnerability ticks, armor, LivingDamageEvent.Pre/Post, health, knockback, death.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the real method, fire damage still applies under fire resistance and freezing
        // damage is not multiplied for freeze-sensitive types.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, source, amount);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount > 0.0F) {
            LivingShieldBlockEvent block = new LivingShieldBlockEvent(this, source, amount, isDamageSourceBlocked(source));
            NeoForge.EVENT_BUS.post(block);
            if (!block.isCanceled() && block.getBlocked()) {
                amount -= block.getBlockedDamage();
                if (block.getShieldDamage() > 0.0F) hurtCurrentlyUsedShield(block.getShieldDamage());
                if (amount <= 0.0F) return false;
            }
        }
        boolean fresh;
        // Damage tagged bypasses_cooldown still meets this cooldown here, unlike the real method.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = incoming.getInvulnerabilityTicks();
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
            fresh = true;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity le && le != this) setLastHurtByMob(le);
        if (attacker instanceof Player p) {
            lastHurtByPlayer = p;
            lastHurtByPlayerTime = 100;
        }
        if (attacker instanceof LivingEntity le2) le2.setLastHurtMob(this);
        if (fresh) {
            hurtMarked = true;
            Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : attacker;
            if (from != null && from != this) {
                double dx = from.getX() - getX(), dz = from.getZ() - getZ();
                if (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        // No totem of undying check: a lethal hit goes straight to die here.
        if (isDeadOrDying()) {
            SoundEvent s = getDeathSound();
            if (fresh && s != null) playSound(s, getSoundVolume(), 1.0F);
            die(source);
        } else if (fresh) {
            SoundEvent s = getHurtSound(source);
            if (s != null) playSound(s, getSoundVolume(), 1.0F);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // Only armor reduces the damage here; the real method also applies the resistance effect
        // and protection enchantments.
        amount = getDamageAfterArmorAbsorb(source, amount);
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, source, amount);
        NeoForge.EVENT_BUS.post(pre);
        amount = Math.max(0.0F, pre.getNewDamage());
        float afterAbsorb = Math.max(amount - absorption, 0.0F);
        setAbsorptionAmount(absorption - (amount - afterAbsorb));
        if (afterAbsorb > 0.0F) setHealth(getHealth() - afterAbsorb);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, afterAbsorb));
    }

    /** Armor reduction from the ARMOR and ARMOR_TOUGHNESS attributes (magic-like damage ignores armor). */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        // Worn armor loses no durability here, and the breach enchantment does not lower the armor
        // value as in the real calculation.
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.WITHER)
                || source.is(DamageTypes.SONIC_BOOM) || source.is(DamageTypes.DRAGON_BREATH)
                || source.is(DamageTypeTags.BYPASSES_ARMOR)) return damage;
        float armor = getArmorValue();
        AttributeInstance t = getAttribute(Attributes.ARMOR_TOUGHNESS);
        float toughness = t == null ? 0.0F : (float) t.getValue();
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - g / 25.0F);
    }

    /** True while a shield is raised and the damage comes from in front. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        // Piercing arrows can be blocked here, unlike the real method.
        if (!isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 view = calculateViewVector(0.0F, getYHeadRot());
        Vec3 to = from.subtract(position());
        to = new Vec3(to.x, 0.0, to.z).normalize();
        return to.dot(view) < 0.0;
    }

    protected void hurtCurrentlyUsedShield(float damage) {
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0.0F) setHealth(Math.min(1.0F, getMaxHealth()));
            return;
        }
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity le) le.setLastHurtMob(this);
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
    }

    /** No loot tables here: only the experience of a mob a player killed. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // One orb carries the whole reward; the real drop splits it over several orbs, checks the
        // doMobLoot rule and posts NeoForge's LivingExperienceDropEvent.
        int xp = getBaseExperienceReward();
        if (xp > 0 && lastHurtByPlayer != null && lastHurtByPlayerTime > 0 && shouldDropExperience()) {
            level.addFreshEntity(new ExperienceOrb(level, getX(), getY(), getZ(), xp));
        }
    }

    protected int getBaseExperienceReward() { return 0; }

    public boolean shouldDropExperience() { return !isBaby(); }

    protected void tickDeath() {
        // Removes on both sides; the real method removes only on the server, after broadcasting
        // the death particles.
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected SoundEvent getDeathSound() { return null; }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent ev = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return;
        strength = ev.getStrength();
        x = ev.getRatioX();
        z = ev.getRatioZ();
        AttributeInstance kr = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (kr == null ? 0.0 : kr.getValue());
        // Zero ratios give only the upward part here; the real method first swaps near-zero ratios
        // for small random ones.
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 d = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - push.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - push.z);
    }

    public boolean isBaby() { return false; }

    /** An axe in the main hand knocks shields down. */
    public boolean canDisableShield() { return getMainHandItem().getItem() instanceof net.minecraft.world.item.AxeItem; }

    protected float getKnockback(Entity target, DamageSource source) {
        return getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F;
    }

    protected float getSoundVolume() { return 1.0F; }


    // ---- combat memory ----
    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    @Nullable
    public Entity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity;
        lastHurtMobTimestamp = tickCount;
    }


    public boolean canAttack(LivingEntity target) {
        if (target instanceof Player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) return false;
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    /** Line of sight from eye to eye, stepping through the blocks in between. */
    public boolean hasLineOfSight(Entity other) {
        // Samples a point every quarter block and treats any occluding block with a collision
        // shape as a full wall; the real method ray-traces the collision shapes.
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        double len = to.distanceTo(from);
        int steps = Math.max(1, (int) Math.ceil(len * 4));
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState st = level().getBlockState(bp);
            if (st.canOcclude() && !st.getCollisionShape(level(), bp).isEmpty()) return false;
        }
        return true;
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        detectEquipmentUpdates();
    }

    /** Moves item attribute modifiers (weapons, armor) from the stacks that left a slot to the ones now in it. */
    protected void detectEquipmentUpdates() {
        // Compares stacks by reference and posts no LivingEquipmentChangeEvent; the real method
        // compares with ItemStack.matches and fires that event.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack cur = getItemBySlot(slot), old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (cur == old) continue;
            applyItemModifiers(old, slot, false);
            applyItemModifiers(cur, slot, true);
            lastEquipment.put(slot, cur);
        }
    }

    private void applyItemModifiers(ItemStack stack, EquipmentSlot slot, boolean add) {
        if (stack.isEmpty()) return;
        ItemAttributeModifiers mods = stack.getAttributeModifiers();
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            if (!e.slot().test(slot)) continue;
            AttributeInstance inst = getAttribute(e.attribute());
            if (inst == null) continue;
            if (add) inst.addOrUpdateTransientModifier(e.modifier());
            else inst.removeModifier(e.modifier().id());
        }
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** The weapon a living entity attacks with: its main-hand item. */
    @Override
    public ItemStack getWeaponItem() { return getMainHandItem(); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }



    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        return slot != null ? slot : EquipmentSlot.MAINHAND;
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public int getArrowCount() { return arrowCount; }

    public void setArrowCount(int count) { arrowCount = count; }

    // ---- using items ----
    public boolean isUsingItem() { return !useItem.isEmpty() && usedHand != null; }

    public ItemStack getUseItem() { return useItem; }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }



    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // Posts no LivingEntityUseItemEvent.Start, so listeners cannot change or cancel the
        // duration as in the real method.
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    /**
     * Blocks from the first tick of use; the real method needs five ticks of raising first.
     */
    public boolean isBlocking() { return isUsingItem() && useItem.getUseAnimation() == UseAnim.BLOCK; }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(getUsedItemHand()) != useItem) {
            stopUsingItem();
            return;
        }
        if (useItemRemaining > 0 && --useItemRemaining == 0 && !level().isClientSide) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = getUsedItemHand();
            stopUsingItem();
            if (result != getItemInHand(hand)) setItemInHand(hand, result);
        }
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    /**
     * Always 6 here; the real duration changes with haste and mining fatigue.
     */
    public int getCurrentSwingDuration() { return 6; }

    /** Moves straight to the spot when it is free of blocks and has ground below (within a few blocks down). */
    public boolean randomTeleport(double x, double y, double z, boolean broadcast) {
        BlockPos p = BlockPos.containing(x, y, z);
        // Descends at most eight blocks and stops at y -64; the real search goes to the world's
        // minimum build height and also rejects spots that collide with entities or hold liquid.
        for (int i = 0; i < 8 && p.getY() > -64 && level().getBlockState(p.below()).getCollisionShape(level(), p.below()).isEmpty(); i++) p = p.below();
        if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()
                || level().getBlockState(p.below()).getCollisionShape(level(), p.below()).isEmpty()) return false;
        teleportTo(x, p.getY(), z);
        if (this instanceof Mob m) m.getNavigation().stop();
        return true;
    }

    public float getSwimAmount(float partialTicks) { return 0.0F; }

    public float getAttackAnim(float partialTicks) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partialTicks;
    }

    private void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        oAttackAnim = attackAnim;
        attackAnim = swingTime / 6.0F;
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old != null) {
            // A weaker effect is dropped here; the real update keeps it as a hidden effect that
            // resumes when the stronger one ends, and NeoForge's effect events are not posted.
            if (old.getAmplifier() > instance.getAmplifier()
                    || old.getAmplifier() == instance.getAmplifier() && old.getDuration() >= instance.getDuration()) {
                return false;
            }
            effect.removeAttributeModifiers(attributes);
        }
        activeEffects.put(effect, instance);
        effect.addAttributeModifiers(attributes, instance.getAmplifier());
        effect.onEffectStarted(this, instance.getAmplifier());
        return true;
    }


    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }


    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect.value());
        if (old == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect e : activeEffects.keySet()) e.removeAttributeModifiers(attributes);
        activeEffects.clear();
        return true;
    }

    protected void tickEffects() {
        for (MobEffectInstance inst : java.util.List.copyOf(activeEffects.values())) {
            if (!inst.tick(this, () -> { })) {
                MobEffect effect = inst.getEffect().value();
                if (activeEffects.get(effect) == inst) {
                    activeEffects.remove(effect);
                    effect.removeAttributeModifiers(attributes);
                }
            }
        }
    }

    // ---- movement ----
    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setXxa(float v) { xxa = v; }

    public void setYya(float v) { yya = v; }

    public void setZza(float v) { zza = v; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }


    public boolean onClimbable() {
        if (isSpectator()) return false;
        return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    /** Freezing reaches it unless it is a spectator or wears a freeze-immune piece (data/minecraft/tags/item/freeze_immune_wearables). */
    @Override
    public boolean canFreeze() {
        if (isSpectator()) return false;
        for (ItemStack worn : getArmorSlots()) if (worn.is(FREEZE_IMMUNE_WEARABLES)) return false;
        return super.canFreeze();
    }

    private static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> FREEZE_IMMUNE_WEARABLES = net.minecraft.tags.TagKey.create(
            net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.ResourceLocation.withDefaultNamespace("freeze_immune_wearables"));

    public boolean isFallFlying() { return false; }


    /**
     * No block jump factor or jump boost here, unlike the real jump power.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

    public void jumpFromGround() {
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, Math.max(getJumpPower(), d.y), d.z);
        hasImpulse = true;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Uses a fixed three-block allowance and posts no LivingFallEvent; the real method reads
        // the safe fall distance and fall damage multiplier attributes and jump boost.
        int dmg = Mth.ceil((distance - 3.0F) * multiplier);
        if (dmg <= 0) return false;
        hurt(source, dmg);
        return true;
    }

    /**
     * Plain walking: the speed set by the move control pushes along zza/xxa in the facing direction (flying
     * speed in the air); gravity pulls down unless on ground or no-gravity; friction slows the motion.
     */
    public void travel(Vec3 input) {
        boolean liquid = isInWater() || isInLava();
        float moveSpeed = liquid ? 0.02F : onGround() ? getSpeed() * (0.21600002F / (0.546F * 0.546F * 0.546F)) : getFlyingSpeed();
        moveRelative(moveSpeed, input);
        if (!isNoGravity()) {
            if (liquid) setDeltaMovement(getDeltaMovement().add(0, -getGravity() / 4.0, 0));
            else if (!onGround()) applyGravity();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        // Friction is fixed here; the real method uses the friction of the block underfoot times
        // 0.91, so ice slides further, and slows lava motion by 0.5.
        double friction = liquid ? 0.8 : onGround() ? 0.546 : 0.91;
        setDeltaMovement(d.x * friction, liquid ? d.y * 0.8 : d.y * 0.98, d.z * friction);
    }

    protected float getFlyingSpeed() { return 0.02F; }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD), cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (Math.abs(getDeltaMovement().x) < 0.003 && Math.abs(getDeltaMovement().z) < 0.003) {
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        if (isDeadOrDying()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else {
            serverAiStep();
        }
        if (jumping && noJumpDelay == 0) {
            if (isInWater()) setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
            else if (onGround()) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        }
        if (!level().isClientSide && !isDeadOrDying()) {
            setTicksFrozen(Math.max(0, getTicksFrozen() - 2)); // no powder snow here: frost only thaws
            if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurt(damageSources().freeze(), 1.0F);
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected void serverAiStep() {
    }

    protected void pushEntities() {
        // No maxEntityCramming damage here; the real method hurts a mob pressed against more
        // entities than that game rule allows.
        for (Entity e : level().getEntities(this, getBoundingBox(), EntitySelector.pushableBy(this))) doPush(e);
    }

    protected void doPush(Entity other) { other.push(this); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        super.tick();
        detectEquipmentUpdates();
        updateUsingItem();
        updateSwingTime();
        if (!level().isClientSide) tickEffects();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        if (dx * dx + dz * dz > 0.0025) {
            float dir = (float) Mth.atan2(dz, dx) * (180.0F / (float) Math.PI) - 90.0F;
            yBodyRot += Mth.wrapDegrees(dir - yBodyRot) * 0.3F;
        }
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void rideTick() {
        super.rideTick();
        if (getVehicle() instanceof LivingEntity l) yBodyRot = l.yBodyRot;
    }

    // ---- saving ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Active effects are not saved here; the real method writes them under active_effects.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        tag.put("attributes", attributes.save());
        CompoundTag eq = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (!e.getValue().isEmpty()) eq.put(e.getKey().getName(), e.getValue().save(registryAccess()));
        }
        tag.put("Equipment", eq);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("Equipment")) {
            CompoundTag eq = tag.getCompound("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (eq.contains(slot.getName())) setItemSlot(slot, ItemStack.parseOptional(registryAccess(), eq.getCompound(slot.getName())));
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        absorption = tag.getFloat("AbsorptionAmount");
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
    }
}
