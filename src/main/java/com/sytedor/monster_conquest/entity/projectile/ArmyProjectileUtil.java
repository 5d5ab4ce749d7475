/*
 * Decides whether an army projectile should spare an entity. resolveCommander maps an entity to
 * the commander UUID it answers to, and a war horse resolves through its owner entity, looked up
 * in the server level. isFriendly checks the target first against the shooter's commander UUID,
 * then against the faction reported by ArmyThreatUtil, an alliance in either direction, and native
 * kinship. Both methods are static and keep no state between calls.
 */
package com.sytedor.monster_conquest.entity.projectile;

import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ArmyThreatUtil;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * 军团远程弹类共用逻辑：发射者所属指挥官解析（士兵 → 其指挥官；{@link AbstractArmyCommander} 与玩家为自身 UUID；
 * 军马 → 其主人的指挥官）与同派/结盟识别，供 {@link ArmyTrident} 等弹类统一调用。
 */
public final class ArmyProjectileUtil {

    /**
     * The private constructor keeps this a static-only holder that is never instantiated.
     */
    private ArmyProjectileUtil() {}

    /** 把实体解析为其所属指挥官 UUID，无法解析时返回 null。 */
    @Nullable
    public static UUID resolveCommander(@Nullable Entity e) {
        if (e == null) return null;
        if (e instanceof AbstractArmySoldier s) {
            return s.getCommanderUuid().orElse(null);
        }
        if (e instanceof AbstractArmyCommander c) {
            return c.getUUID();
        }
        if (e instanceof Player p) {
            return p.getUUID();
        }
        // A horse owned by a soldier yields that soldier's commander, because the owner entity is
        // passed back into this method. On the client, or when the owner is not loaded, the result
        // is null.
        if (e instanceof WarHorseEntity h) {
            UUID owner = h.getOwnerUuid();
            if (owner == null) return null;
            if (!(h.level() instanceof ServerLevel sl)) return null;
            return resolveCommander(sl.getEntities().get(owner));
        }
        return null;
    }

    /**
     * true 当 target 与发射者（commander + faction）属同一军团或友方。
     * <p>规则：
     * <ol>
     *   <li>目标实体的指挥官 == shooterCommander → 友军</li>
     *   <li>目标实体的派别 == shooterFaction → 友军</li>
     *   <li>双方派别任一方向结盟（{@link FactionAlly#isAlly}）→ 友军</li>
     *   <li>目标属于发射者派别对应的原住民族群（{@link NativePeace#kinOf}）→ 友军</li>
     * </ol>
     */
    public static boolean isFriendly(@Nullable UUID shooterCommander, @Nullable ResourceLocation shooterFaction,
                                     Entity target) {
        // A null shooter commander skips the UUID test, so a shooter known only by faction is
        // still judged by the faction rules below.
        if (shooterCommander != null) {
            UUID tc = resolveCommander(target);
            if (tc != null && tc.equals(shooterCommander)) return true;
        }
        if (shooterFaction != null) {
            // With no faction on the target, only the native-kin test below can still mark it
            // friendly.
            ResourceLocation tf = ArmyThreatUtil.factionOf(target);
            if (tf != null) {
                if (tf.equals(shooterFaction)) return true;
                if (FactionAlly.isAlly(shooterFaction, tf) || FactionAlly.isAlly(tf, shooterFaction)) return true;
            }
            // 目标与发射者派别属同一原住民族群时视为友军
            if (NativePeace.isKin(target, NativePeace.kinOf(shooterFaction))) return true;
        }
        return false;
    }
}
