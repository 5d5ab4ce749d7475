/*
 * A splash potion thrown by witch and priest soldiers. It bursts on a collision or, after its
 * first few ticks, when a qualifying combat unit comes within 2 blocks with a clear line of sight.
 * Kind, tier, caster, commander, faction and heal target come from the shooter constructor,
 * configure and setIntendedTarget. They decide who may set it off (a HEAL potion only its intended
 * target, other kinds only non-allies) and what applySplash does to each visible living entity in
 * range. applySplash sorts targets into ally or enemy with isAlly plus NativePeace and passes each
 * one to WitchSoldier or VillagerPriestSoldier, chosen by caster. All settings are saved to NBT.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ArmyThreatUtil;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.soldiers.VillagerPriestSoldier;
import com.sytedor.monster_conquest.entity.soldiers.WitchSoldier;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 女巫与牧师药水抛射物。
 * <p>命中或飞近目标时碎裂，对范围内视线可达的单位按友方 / 敌方施加对应种类的药水作用；
 * 具体效果由 {@link WitchSoldier} 或 {@link VillagerPriestSoldier} 决定。
 * 视觉：紫色 WITCH 粒子。
 */
public class WitchPotionEntity extends ThrowableItemProjectile {

    /** 碎裂作用范围——水平半径 4 格 */
    public static final double SPLASH_RADIUS = 4.0;
    /** 飞近起爆的检测半径 */
    private static final double PROXIMITY_RADIUS = 2.0;
    /** 飞行满此 tick 数后才开始飞近起爆检测 */
    private static final int MIN_FLIGHT_TICKS = 3;
    /**
     * Downward acceleration per tick, returned by getDefaultGravity.
     */
    public static final double FLIGHT_GRAVITY = 0.03;
    public static final double FLIGHT_DRAG = 0.99;

    /** 药水种类。 */
    public enum Kind { HEAL, POISON, HARM, WEAKEN }
    /** 投掷者——决定 ally/enemy 作用走 WitchSoldier 还是 VillagerPriestSoldier。 */
    public enum Caster { WITCH, PRIEST }
    /**
     * Defaults for a potion built by the type-only constructor and never configured: a tier-0
     * harming potion thrown by a witch.
     */
    private Kind kind = Kind.HARM;
    private Caster caster = Caster.WITCH;
    private int tier = 0;
    /**
     * Commander whose units count as allies. When it is null, every commander-based ally test
     * fails and only faction matching remains.
     */
    @Nullable private UUID commanderUuid;
    /** HEAL 时被指派的友军目标。 */
    @Nullable private UUID intendedTargetUuid;
    /** 投放者所属派系（结盟判定用，即使 commanderUuid 为 null 也能识别）。 */
    @Nullable private ResourceLocation factionId;

    public WitchPotionEntity(EntityType<? extends WitchPotionEntity> type, Level level) {
        super(type, level);
    }

    /** 由投掷者创建；投掷者为士兵时取其指挥官与派系。 */
    public WitchPotionEntity(Level level, LivingEntity shooter) {
        super(ModEntities.WITCH_POTION.get(), shooter, level);
        // A non-soldier shooter leaves commander and faction null and the caster as WITCH, unless
        // configure is called afterwards.
        if (shooter instanceof AbstractArmySoldier s) {
            this.commanderUuid = s.getCommanderUuid().orElse(null);
            this.factionId = s.getFactionId();
            if (s instanceof VillagerPriestSoldier) {
                this.caster = Caster.PRIEST;
            }
        }
    }

    public void configure(Kind kind, int tier, @Nullable UUID commanderUuid, @Nullable ResourceLocation factionId, Caster caster) {
        this.kind = kind;
        this.caster = caster;
        // Tier is clamped to the range 0 to 4, so 7 becomes 4 and -1 becomes 0.
        this.tier = Math.max(0, Math.min(tier, 4));
        this.commanderUuid = commanderUuid;
        this.factionId = factionId;
    }

    /** 投放者类型，默认 WITCH。 */
    public Caster getCaster() { return caster; }

    /** 标记 HEAL 时的友军治疗目标。 */
    public void setIntendedTarget(@Nullable UUID targetUuid) {
        this.intendedTargetUuid = targetUuid;
    }

    @Override
    protected double getDefaultGravity() {
        // 投掷物应该有抛物线，而不是几乎直线
        return FLIGHT_GRAVITY;
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SPLASH_POTION;
    }

    /**
     * 是否为军团单位、玩家或军马。只有这类实体飞近时才会触发起爆，
     * 其他实体被扫到时药水继续飞行。
     */
    private static boolean isCombatUnit(Entity e) {
        return e instanceof AbstractArmySoldier
                || e instanceof AbstractArmyCommander
                || e instanceof Player
                || e instanceof WarHorseEntity;
    }

    /**
     * HEAL 药水只命中指定的治疗目标；其他种类不命中友方。
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        // Non-living entities stay hittable, so the potion still shatters on them.
        if (!super.canHitEntity(target)) return false;
        if (target instanceof LivingEntity living) {
            if (kind == Kind.HEAL) {
                // A HEAL potion with no intended target can hit no living entity. It bursts only
                // on blocks or on non-living entities.
                return isIntendedTarget(living);
            } else {
                return !isAlly(living);
            }
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Stops here if super.tick already removed the potion, for example after onHit discarded
        // it.
        if (isRemoved()) return;
        if (level().isClientSide) {
            // The client draws a witch particle every 4 ticks, placed behind the potion against
            // its velocity and raised by 0.2.
            if (tickCount % 4 == 0) {
                Vec3 v = getDeltaMovement();
                level().addParticle(ParticleTypes.WITCH,
                        getX() - v.x * 0.25, getY() - v.y * 0.25 + 0.2, getZ() - v.z * 0.25, 0, 0, 0);
            }
            return;
        }
        // 飞行最初几 tick 不检测，避免刚离手就在投掷者身边起爆
        if (tickCount > MIN_FLIGHT_TICKS) {
            AABB box = getBoundingBox().inflate(PROXIMITY_RADIUS, PROXIMITY_RADIUS, PROXIMITY_RADIUS);
            Entity potionOwner = getOwner();
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                    ent -> ent.isAlive() && ent != getOwner())) {
                // 非战斗单位忽略
                if (!isCombatUnit(e)) continue;
                // 与投掷者和平相处的单位不触发起爆
                if (NativePeace.isPeacefulPair(potionOwner, e)) continue;
                // The trigger rule mirrors canHitEntity. Line of sight is tested last, so the ray
                // trace runs only for units that would otherwise trigger the burst.
                boolean shouldTrigger = kind == Kind.HEAL ? isIntendedTarget(e) : !isAlly(e);
                if (shouldTrigger && hasLineOfSight(e)) {
                    // Discarding right after the burst means the same potion cannot also burst on
                    // a later collision.
                    applySplash();
                    discard();
                    return;
                }
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        if (level().isClientSide) return;
        // A rejected entity collision returns without bursting or discarding the potion.
        if (result instanceof EntityHitResult entityHit && !canHitEntity(entityHit.getEntity())) {
            return;
        }
        // The splash is applied once, then super.onHit runs the inherited hit handling and the
        // potion is removed.
        applySplash();
        super.onHit(result);
        discard();
    }

    private boolean isIntendedTarget(Entity entity) {
        return intendedTargetUuid != null && intendedTargetUuid.equals(entity.getUUID());
    }

    /**
     * 碎裂时对范围（水平 4 格、垂直 2 格）内所有单位按 ally/enemy 施加对应种类的作用。
     * <p>
     * ally 判定：
     * <ul>
     *   <li>玩家 / commander 自身——即本 commander</li>
     *   <li>士兵——属于本 commander</li>
     *   <li>军马——主人经 ServerLevel 反查属于本 commander</li>
     *   <li>同派或结盟派系</li>
     * </ul>
     * 与投掷者和平相处的单位也按友方处理。敌方 → applyToEnemy；友方 → applyToAlly。
     */
    private void applySplash() {
        if (!(level() instanceof ServerLevel sl)) return;
        // The area is the potion's box grown by 4 blocks horizontally and 2 vertically, so a
        // potion at y 64 reaches from about y 62 to y 66 plus its own height.
        AABB aabb = getBoundingBox().inflate(SPLASH_RADIUS, SPLASH_RADIUS / 2, SPLASH_RADIUS);
        sl.playSound(null, getX(), getY(), getZ(),
                SoundEvents.SPLASH_POTION_BREAK,
                SoundSource.HOSTILE,
                1f, 1f);
        sl.sendParticles(ParticleTypes.WITCH,
                getX(), getY() + 0.3, getZ(),
                8, SPLASH_RADIUS * 0.15, SPLASH_RADIUS * 0.1, SPLASH_RADIUS * 0.15, 0);

        Entity owner = getOwner();
        // Every living entity in the box, including the thrower, is sorted into ally or enemy.
        // Only targets out of sight are skipped.
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, aabb, e -> e.isAlive())) {
            // 视线检查——障碍阻断
            if (!hasLineOfSight(target)) continue;
            // A unit at peace with the thrower receives the ally effect, rather than just being
            // spared.
            if (isAlly(target) || NativePeace.isPeacefulPair(owner, target)) {
                if (caster == Caster.PRIEST) {
                    VillagerPriestSoldier.applyToAlly(target, tier, kind, this);
                } else {
                    WitchSoldier.applyToAlly(target, tier, kind, this);
                }
            } else {
                if (caster == Caster.PRIEST) {
                    VillagerPriestSoldier.applyToEnemy(target, tier, kind, this, owner);
                } else {
                    WitchSoldier.applyToEnemy(target, tier, kind, this, owner);
                }
            }
        }
    }

    /** 视线检查——从药水当前位置向目标中心 ray trace，方块阻断则返 false。 */
    private boolean hasLineOfSight(LivingEntity target) {
        // The ray runs from the potion's position to the centre of the target's box, colliding
        // with block shapes and ignoring fluids. Any block hit makes the result false.
        Vec3 from = position();
        Vec3 to = target.getBoundingBox().getCenter();
        HitResult hit = level().clip(new ClipContext(
                from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** 多维 ally 判定——见 applySplash 注释。 */
    private boolean isAlly(LivingEntity e) {
        // Commander identity is checked on players and commanders first, then soldiers that share
        // the commander, then horses through their loaded owner. Faction equality and
        // FactionAlly.isAlly, with this potion's faction as the first argument, come last.
        if (commanderUuid != null) {
            if (e instanceof Player p && p.getUUID().equals(commanderUuid)) return true;
            if (e instanceof AbstractArmyCommander c && c.getUUID().equals(commanderUuid)) return true;
        }
        if (commanderUuid != null && e instanceof AbstractArmySoldier s
                && commanderUuid.equals(s.getCommanderUuid().orElse(null))) return true;
        if (e instanceof WarHorseEntity horse) {
            UUID owner = horse.getOwnerUuid();
            if (owner != null && level() instanceof ServerLevel sl) {
                // A horse whose owner is not loaded cannot match through its owner, but it can
                // still match by faction below.
                Entity ho = sl.getEntities().get(owner);
                if (ho instanceof AbstractArmySoldier s) {
                    if (commanderUuid != null && commanderUuid.equals(s.getCommanderUuid().orElse(null))) return true;
                } else if (ho instanceof AbstractArmyCommander c) {
                    if (commanderUuid != null && c.getUUID().equals(commanderUuid)) return true;
                } else if (ho instanceof Player p) {
                    if (commanderUuid != null && p.getUUID().equals(commanderUuid)) return true;
                }
            }
        }
        // 派系级：同派或结盟视为友方
        if (factionId != null) {
            ResourceLocation targetFaction =
                    ArmyThreatUtil.factionOf(e);
            if (targetFaction != null) {
                if (factionId.equals(targetFaction)) return true; // 同派
                if (FactionAlly.isAlly(factionId, targetFaction)) return true;
            }
        }
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Kind", kind.name());
        tag.putString("Caster", caster.name());
        tag.putInt("Tier", tier);
        if (commanderUuid != null) tag.putUUID("Cmd", commanderUuid);
        if (intendedTargetUuid != null) tag.putUUID("IntendedTarget", intendedTargetUuid);
        if (factionId != null) tag.putString("Faction", factionId.toString());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An unknown or missing name makes valueOf throw, so the field falls back to HARM or
        // WITCH, matching the field defaults.
        try { this.kind = Kind.valueOf(tag.getString("Kind")); } catch (Exception ignored) { this.kind = Kind.HARM; }
        try { this.caster = Caster.valueOf(tag.getString("Caster")); } catch (Exception ignored) { this.caster = Caster.WITCH; }
        // Tier is read as stored; a missing key gives 0.
        this.tier = tag.getInt("Tier");
        if (tag.hasUUID("Cmd")) this.commanderUuid = tag.getUUID("Cmd");
        if (tag.hasUUID("IntendedTarget")) this.intendedTargetUuid = tag.getUUID("IntendedTarget");
        if (tag.contains("Faction")) {
            this.factionId = ResourceLocation.tryParse(tag.getString("Faction"));
        }
    }
}
