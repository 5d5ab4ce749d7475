/*
 * Spreads aggression when an army member is hit. It finds the victim's faction and stops on the
 * client, for creative-mode attackers, and for attackers in an allied or the same faction. Within
 * the configured support range, same-faction commanders mark the attacker as hated, and
 * same-faction soldiers without a living target take it as their target. Along the way, it records
 * army-level hostility between the responders' armies and the attacker's army through
 * ArmyRelations.
 */
package com.sytedor.monster_conquest.army.threat;

import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 兵团威胁传播共用工具。
 * <p>把受击仇恨链到附近同势力指挥官与士兵（markAsHatred + setHostile / setTarget）。
 */
public final class ArmyThreatUtil {

    private ArmyThreatUtil() {}

    /** 实体所属势力 ID：统帅 / 士兵直接读，战马按 owner 链，玩家为个人势力；其余返回 null。 */
    @Nullable
    public static ResourceLocation factionOf(net.minecraft.world.entity.Entity e) {
        // Commanders are tested before soldiers. Players get a per-UUID faction from
        // FactionIds.player.
        if (e instanceof AbstractArmyCommander c) return c.getFactionId();
        if (e instanceof AbstractArmySoldier s) return s.getFactionId();
        if (e instanceof WarHorseEntity h) {
            UUID owner = h.getOwnerUuid();
            // The horse owner is only resolved on a server level, and only if that owner is loaded
            // there.
            if (owner != null && h.level() instanceof ServerLevel sl) {
                net.minecraft.world.entity.Entity o = sl.getEntities().get(owner);
                return o == null ? null : factionOf(o);
            }
            return null;
        }
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            // 玩家单独成势力
            return com.sytedor.monster_conquest.army.FactionIds.player(p.getUUID());
        }
        return null;
    }

    /**
     * 把"victim 受到 attacker 攻击"的仇恨链到附近同势力指挥官。
     * <p>行为：
     * <ul>
     *   <li>同势力指挥官：{@code markAsHatred(attacker)} + 升成正式敌对兵团；</li>
     *   <li>同势力士兵：直接 {@code setTarget(attacker)}（若士兵已有存活目标则跳过，避免覆盖战术目标）。</li>
     * </ul>
     */
    public static void propagateThreatToFaction(LivingEntity victim, LivingEntity attacker) {
        if (victim.level().isClientSide) return;
        if (!(victim.level() instanceof ServerLevel sl)) return;
        if (attacker == null || !attacker.isAlive()) return;
        // Creative-mode players never trigger propagation.
        if (attacker instanceof net.minecraft.world.entity.player.Player p && p.isCreative()) return;

        ResourceLocation faction = factionOf(victim);
        // A victim with no faction, such as a plain vanilla mob, propagates nothing.
        if (faction == null) return;

        // 跳过友方（盟友 / 自势力）攻击者
        ResourceLocation attackerFaction = factionOf(attacker);
        // An attacker with no faction passes this filter and still draws a response.
        if (attackerFaction != null) {
            // Both argument orders are tried, so either call reporting an alliance stops
            // propagation.
            if (com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(faction, attackerFaction)
                    || com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(attackerFaction, faction)) {
                return;
            }
            if (faction.equals(attackerFaction)) return;  // 同势力内战
        }

        // When the attacker has no army, no army hostility is recorded, but responders still mark
        // or target the attacker.
        UUID attackerArmy = AbstractArmySoldier.resolveArmyUuid(attacker, sl);
        double range = GeneralConfig.factionSupportRange;
        // Grows the victim's box by range on every side; with a range of 16, it reaches 16 blocks
        // past each face.
        AABB box = victim.getBoundingBox().inflate(range);

        // 反馈仇恨到同势力指挥官（markAsHatred + setHostile 两路）
        for (AbstractArmyCommander c : sl.getEntitiesOfClass(AbstractArmyCommander.class, box)) {
            if (!c.isAlive() || c == victim) continue;
            if (!faction.equals(c.getFactionId())) continue;
            // 二次防御——指挥官不能攻击的对象则跳过
            if (!c.canAttack(attacker)) continue;
            // Skips linking a commander to its own army, which happens when the attacker belongs
            // to that commander.
            if (attackerArmy != null && !c.getUUID().equals(attackerArmy)) {
                com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(
                        c.getUUID(), attackerArmy);
            }
            c.markAsHatred(attacker);
        }

        // 反馈仇恨到同势力一般士兵（不覆盖已有战术目标）
        for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!s.isAlive() || s == victim) continue;
            if (!faction.equals(s.getFactionId())) continue;
            UUID sArmy = AbstractArmySoldier.resolveArmyUuid(s, sl);
            // For soldiers, army hostility is recorded before the target and canAttack checks, so
            // busy soldiers still link their army. Soldiers of the same army repeat this call with
            // the same pair.
            if (sArmy != null && attackerArmy != null && !sArmy.equals(attackerArmy)) {
                com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(
                        sArmy, attackerArmy);
            }
            LivingEntity cur = s.getTarget();
            // A soldier that already has a living target keeps it.
            if (cur != null && cur.isAlive()) continue;
            if (!s.canAttack(attacker)) continue; // 不能攻击的对象跳过，避免塞假目标
            s.setTarget(attacker);
        }
    }
}
