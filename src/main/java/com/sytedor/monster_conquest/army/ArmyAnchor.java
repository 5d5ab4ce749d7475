/*
 * Binds a unit to a block position with a type (village or raid) and derives a spherical activity
 * zone from the block centre and a radius configured per type. Units expose their anchor through
 * AnchoredUnit, anchorOf reads it from any entity, and targetAllowed combines contains with the
 * raid-unit check to decide whether an anchored attacker may lock a target. An unbound anchor
 * never restricts anything. State is written and read under a caller-chosen key prefix, so one tag
 * can hold several anchors.
 */
package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.config.FactionConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 地点绑定：民兵营/袭击据点的中心与半径。
 * <p>区域判定：统一用「球形」半径判断——{@link #contains(Vec3)}、{@link #distanceSqr(Entity)}、{@link #randomPointNear}。
 */
public final class ArmyAnchor {

    public enum Type { NONE, VILLAGE, RAID }

    /** 标记接口：带有地点锚点的单位。 */
    public interface AnchoredUnit {
        ArmyAnchor getAnchor();
    }

    /**
     * Type and pos change together only in bind and clear; the is* checks also test pos, so a type
     * without a position still counts as unbound.
     */
    private Type type = Type.NONE;
    @Nullable
    private BlockPos pos;

    public Type getType() {
        return type;
    }

    /** 是否绑定了地点。 */
    public boolean isBound() {
        return type != Type.NONE && pos != null;
    }

    /** 是否绑定在民兵营据点。 */
    public boolean isVillage() {
        return type == Type.VILLAGE && pos != null;
    }

    /** 是否绑定在袭击据点。 */
    public boolean isRaid() {
        return type == Type.RAID && pos != null;
    }

    @Nullable
    public BlockPos getPos() {
        return pos;
    }

    public void bind(Type type, BlockPos pos) {
        this.type = type;
        // The immutable copy keeps a mutable BlockPos passed by the caller from moving the anchor
        // later.
        this.pos = pos.immutable();
    }

    public void clear() {
        this.type = Type.NONE;
        this.pos = null;
    }

    /** 活动半径。 */
    public double radius() {
        return switch (type) {
            case NONE -> 0.0;
            // The radius is read from config on every call, so a changed config value applies at
            // once to units that are already bound.
            case VILLAGE -> FactionConfig.villagerVillageRadius;
            case RAID -> FactionConfig.illagerRaidRadius;
        };
    }

    /** 锚点中心（方块中心）。 */
    public Vec3 center() {
        if (pos == null) {
            return Vec3.ZERO;
        }
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** 到锚点中心距离的平方。未绑定视为 0（即无限制）。 */
    public double distanceSqr(Entity entity) {
        return isBound() ? entity.distanceToSqr(center()) : 0.0;
    }

    /** 实体（以脚部位置）是否在活动半径内。未绑定视为始终在内。 */
    public boolean contains(Entity entity) {
        if (!isBound()) {
            return true;
        }
        double r = radius();
        // Squared distances are compared to avoid a square root; with radius 32 the limit is 1024,
        // so an entity 30 blocks away (900) is inside.
        return distanceSqr(entity) <= r * r;
    }

    /** 某点是否在活动半径内。 */
    public boolean contains(Vec3 point) {
        if (!isBound()) {
            return true;
        }
        double r = radius();
        return point.distanceToSqr(center()) <= r * r;
    }

    /** 中心附近随机一点；factor 为半径比例（限制在 0.05~1），最小 2 格。 */
    public Vec3 randomPointNear(RandomSource random, double factor) {
        // For example, radius 48 with factor 0.5 gives 24, and factor 0.01 is clamped to 0.05
        // (2.4). An unbound anchor has radius 0, so the floor of 2 applies.
        double r = Math.max(2.0, radius() * Mth.clamp(factor, 0.05, 1.0));
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Taking the square root of a uniform value spreads points evenly over the disc's area
        // instead of bunching them at the centre; the height stays at the centre's Y.
        double dist = Math.sqrt(random.nextDouble()) * r;
        Vec3 c = center();
        return new Vec3(c.x + Math.cos(angle) * dist, c.y, c.z + Math.sin(angle) * dist);
    }

    public void save(CompoundTag tag, String prefix) {
        if (!isBound()) {
            // Nothing is written when unbound, so load later finds an empty type string and
            // clears.
            return;
        }
        tag.putString(prefix + "Type", type.name());
        tag.putLong(prefix + "Pos", pos.asLong());
    }

    public void load(CompoundTag tag, String prefix) {
        String raw = tag.getString(prefix + "Type");
        if (raw.isEmpty()) {
            clear();
            return;
        }
        // An unknown name makes valueOf throw, and the catch clears the anchor; a stored NONE also
        // ends unbound.
        try {
            Type parsed = Type.valueOf(raw);
            BlockPos p = BlockPos.of(tag.getLong(prefix + "Pos"));
            if (parsed == Type.NONE) {
                clear();
            } else {
                bind(parsed, p);
            }
        } catch (Exception e) {
            clear();
        }
    }

    /**
     * 取实体身上的锚点。
     */
    @Nullable
    public static ArmyAnchor anchorOf(@Nullable Entity entity) {
        return entity instanceof AnchoredUnit unit ? unit.getAnchor() : null;
    }

    /**
     * 攻击者是否可以锁定目标：攻击者未绑定锚点时不限制；目标在锚点半径内时允许；
     * 绑定民兵营的攻击者还可攻击袭击方单位；其余拒绝。
     *
     * @param attacker 攻击者
     * @param target   被攻击目标
     */
    public static boolean targetAllowed(@Nullable Entity attacker, @Nullable Entity target) {
        if (attacker == null || target == null) {
            return true;
        }
        ArmyAnchor anchor = anchorOf(attacker);
        if (anchor == null || !anchor.isBound()) {
            return true; /* 无锚点不限制 */
        }
        // The target's feet position is tested against the same sphere that contains uses.
        if (anchor.contains(target.position())) {
            return true; /* 目标在半径内 */
        }
        /* 民兵营单位可追击袭击方单位 */
        if (anchor.isVillage() && isRaidUnit(target)) {
            return true;
        }
        /* 其余拒绝 */
        return false;
    }

    private static boolean isRaidUnit(Entity target) {
        ArmyAnchor targetAnchor = anchorOf(target);
        if (targetAnchor != null && targetAnchor.isRaid()) {
            return true;
        }
        // A vanilla raider only counts while its raid is active.
        if (target instanceof Raider raider) {
            return raider.hasActiveRaid();
        }
        return false;
    }
}
