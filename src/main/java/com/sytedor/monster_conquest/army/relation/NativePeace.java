/*
 * Decides whether army entities are at peace with vanilla mobs of matching kin. An entity in the
 * illager faction is peaceful toward the illager kin types, and an entity in the villager faction
 * toward villagers and iron golems. Both factionOf and isKin resolve a war horse through its
 * owner, found by UUID on the server level, so a horse takes its owner's faction and kin.
 * isPeacefulPair checks both directions, so argument order does not matter.
 */
package com.sytedor.monster_conquest.army.relation;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

/**
 * 原版群体与同族阵营之间的和平关系：灾厄阵营与灾厄群体、村民阵营与村民群体彼此不为敌。
 */
public final class NativePeace {

    private NativePeace() {}

    /** 灾厄侧群体。 */
    public static final Set<EntityType<?>> ILLAGER_KIN = Set.of(
            EntityType.PILLAGER, EntityType.VINDICATOR, EntityType.WITCH,
            EntityType.EVOKER, EntityType.RAVAGER, EntityType.VEX);

    /** 村民侧群体。铁傀儡守护村民，同列亲和。 */
    public static final Set<EntityType<?>> VILLAGER_KIN = Set.of(
            EntityType.VILLAGER, EntityType.IRON_GOLEM);

    /**
     * 任一方的阵营与另一方的原版群体同族 → 亲和（不互为敌对）。
     * <p>战马按其 owner 判断。
     */
    public static boolean isPeacefulPair(@Nullable Entity a, @Nullable Entity b) {
        // A null entity, or an entity paired with itself, is never treated as a peaceful pair.
        if (a == null || b == null || a == b) return false;
        ResourceLocation facA = factionOf(a);
        // First direction: a's faction against b's vanilla type. The second block swaps the roles.
        if (facA != null) {
            if (FactionIds.ILLAGER.equals(facA) && isKin(b, ILLAGER_KIN)) return true;
            if (FactionIds.VILLAGER.equals(facA) && isKin(b, VILLAGER_KIN)) return true;
        }
        ResourceLocation facB = factionOf(b);
        if (facB != null) {
            if (FactionIds.ILLAGER.equals(facB) && isKin(a, ILLAGER_KIN)) return true;
            if (FactionIds.VILLAGER.equals(facB) && isKin(a, VILLAGER_KIN)) return true;
        }
        return false;
    }

    /** 生物（战马则按其 owner）是否属于该群体集合。 */
    public static boolean isKin(Entity entity, Set<EntityType<?>> kin) {
        if (entity instanceof WarHorseEntity horse) {
            Entity owner = horseOwner(horse);
            // With no resolvable owner, the horse is not kin. If the owner is itself a horse, the
            // check recurses.
            return owner != null && isKin(owner, kin);
        }
        return kin.contains(entity.getType());
    }

    /**
     * 阵营 → 同族群体集合；无同族时返回空集合。
     */
    public static Set<EntityType<?>> kinOf(@Nullable ResourceLocation faction) {
        // A null faction matches neither branch and falls through to the empty set.
        if (FactionIds.ILLAGER.equals(faction)) return ILLAGER_KIN;
        if (FactionIds.VILLAGER.equals(faction)) return VILLAGER_KIN;
        return Set.of();
    }

    /** 实体阵营：士兵 / 指挥官直接读，战马按 owner 链。 */
    @Nullable
    public static ResourceLocation factionOf(@Nullable Entity entity) {
        if (entity instanceof AbstractArmySoldier s) return s.getFactionId();
        if (entity instanceof AbstractArmyCommander c) return c.getFactionId();
        if (entity instanceof WarHorseEntity horse) {
            Entity owner = horseOwner(horse);
            return owner == null ? null : factionOf(owner);
        }
        return null;
    }

    /** 在服务端按 UUID 取战马的 owner。 */
    @Nullable
    private static Entity horseOwner(WarHorseEntity horse) {
        UUID ownerUuid = horse.getOwnerUuid();
        // Owners are only looked up on a server level; on the client, and for ownerless horses,
        // this returns null.
        if (ownerUuid == null || !(horse.level() instanceof ServerLevel sl)) return null;
        // Only finds entities that are loaded in this horse's own level.
        return sl.getEntities().get(ownerUuid);
    }
}
