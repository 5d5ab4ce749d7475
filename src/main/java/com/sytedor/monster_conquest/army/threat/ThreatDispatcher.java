/*
 * Turns one hostile contact between a victim and an attacker into hostility records on the server:
 * army-versus-army relations, commander hatred lists, soldier targets and the shared hatred pools
 * of player armies. propagate is the single entry point; it filters the event, then takes either a
 * throttled fast path or the full path, calling each dispatch helper once in each direction. The
 * truce end time, the reset stamp and the per-victim throttle map are plain static fields, so
 * every caller and every level shares them. The truce is compared against
 * victim.level().getGameTime(), so startTruce must be given a time from that same clock.
 */
package com.sytedor.monster_conquest.army.threat;

import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 仇恨傳播的單一入口。
 *
 * <p>來源只需呼叫 {@link #propagate(LivingEntity, LivingEntity)}，內部處理：
 * <ul>
 *   <li>和平模式／創造／旁觀排除；
 *   <li>友軍分類排除（{@link CombatRules#isFriendly}）；
 *   <li>陣營仇恨傳播（{@link ArmyThreatUtil#propagateThreatToFaction}）；
 *   <li>雙向派發到仇恨方／受害方所屬軍隊的指揮官與卒；
 *   <li><b>軍隊敵對判定</b>：雙方屬不同軍隊且不同陣營時，經 {@link ArmyRelations} 設為敵對；
 *   <li>玩家軍隊成員透過 {@link PlayerCommandState} 寫入「共享仇恨池」與「敵軍隊伍 UUID 池」。</li>
 * </ul>
 */
public final class ThreatDispatcher {

    private ThreatDispatcher() {}

    /**
     * 預設停戰期長度（tick）。
     */
    public static final int TRUCE_DURATION_TICKS = 100;
    /**
     * 軍隊停戰期結束的 game time tick 絕對值。
     * 用 {@link Long#MIN_VALUE} 當作哨兵代表「無停戰」；{@code gameTime < truceUntilGameTime} 期間不傳播仇恨。
     */
    private static long truceUntilGameTime = Long.MIN_VALUE;

    /**
     * 仇恨重置訊號 stamp；每次呼叫 {@link #requestHatredReset()} 遞增。
     */
    private static long hatredResetStamp = 0L;

    /**
     * A caller can keep the returned value and compare it later; a different value means
     * requestHatredReset ran in between.
     */
    public static long hatredResetStamp() {
        return hatredResetStamp;
    }

    public static void requestHatredReset() {
        hatredResetStamp += 1;
    }

    /**
     * 開始停戰期：持續 {@code durationTicks}（至少 1 tick）。
     * 多次呼叫按「最晚結束時間」更新；不會從長停戰期縮回短停戰期。
     */
    public static void startTruce(long nowGT, int durationTicks) {
        // Example: nowGT 1000 with durationTicks 0 gives until 1001, and with 100 gives 1100.
        long until = nowGT + Math.max(1, durationTicks);
        // Keeps the later end: after a truce ending at 1100, a call producing 1050 leaves 1100, so
        // only clearTruce can shorten a truce.
        if (until > truceUntilGameTime) truceUntilGameTime = until;
    }

    /** 清除停戰期。 */
    public static void clearTruce() {
        // With the sentinel, isTruceActive is false for every possible game time.
        truceUntilGameTime = Long.MIN_VALUE;
    }

    /** 是否仍在停戰期內。 */
    public static boolean isTruceActive(long nowGT) {
        // Strict comparison: with an end of 1100, tick 1099 is still in truce and tick 1100 is
        // not.
        return nowGT < truceUntilGameTime;
    }

    /**
     * 同一 victim 在此時間窗內的重複傳播只走快速路徑，不再跑完整傳播流程。
     */
    private static final int PROPAGATE_THROTTLE_TICKS = 20;
    /** victim UUID → 上次完整傳播的 game time tick。每個 victim 最多存一筆。 */
    private static final Map<UUID, Integer> lastPropagateTick = new HashMap<>();

    /**
     * 任一可能的仇恨來源呼叫：attacker 與 victim 應視為敵對。
     *
     * <p><b>節流</b>：同一 {@code victim} 在 {@link #PROPAGATE_THROTTLE_TICKS}
     * 內重複進入時走快速路徑——僅執行：
     * 軍隊敵對標記、指揮官仇恨標記、玩家共享仇恨。省略：
     * <ul>
     *   <li>{@link ArmyThreatUtil#propagateThreatToFaction}；</li>
     *   <li>{@link #dispatchToArmy} 的派發；</li>
     *   <li>{@link #notifyArmyMembers} 對所屬軍隊的通知。</li>
     * </ul>
     *
     * @param victim  受害者
     * @param attacker 攻擊者
     */
    public static void propagate(LivingEntity victim, LivingEntity attacker) {
        if (victim == null || attacker == null) return;
        if (victim == attacker) return;
        // Client-side calls return here, so all state below is only changed on the server.
        if (victim.level().isClientSide) return;
        if (!(victim.isAlive() && attacker.isAlive())) return;
        // Only the victim's side is checked for peaceful mode.
        if (PeacefulUtil.isPeaceful(victim)) return;

        // 停戰期內不傳播
        long nowGT = victim.level().getGameTime();
        // This returns before the throttle map is touched, so the first hit after a truce ends
        // always takes the full path.
        if (nowGT < truceUntilGameTime) {
            return;
        }

        if (attacker instanceof Player player) {
            // Only a creative or spectator attacker is excluded; such a player as victim still
            // passes.
            if (player.isCreative() || player.isSpectator()) return;
        }

        // 友軍之間不傳播
        if (CombatRules.isFriendly(victim, attacker)) return;

        // 節流：同 victim 短時間內只跑一次完整傳播
        int nowTick = (int) (nowGT % Integer.MAX_VALUE);
        // nowTick is the game time reduced modulo Integer.MAX_VALUE so that it fits the Integer
        // map values; game time 5000 stays 5000.
        Integer last = lastPropagateTick.get(victim.getUUID());
        // Example: with last 1000, a hit at 1015 (difference 15) takes the fast path and a hit at
        // 1020 runs in full. The fast path does not rewrite the map, so the window counts from the
        // last full run: hits at 1000, 1010 and 1019 all fall inside it.
        if (last != null && (nowTick - last) < PROPAGATE_THROTTLE_TICKS) {
            // The fast path still records army hostility, commander hatred in both directions and
            // player shared hatred; soldiers are not retargeted.
            tryEstablishArmyHostility(victim, attacker);
            markArmyLeaderHatredOnly(victim, attacker);
            markArmyLeaderHatredOnly(attacker, victim);
            markPlayerSharedHatredIfApplicable(victim, attacker);
            markPlayerSharedHatredIfApplicable(attacker, victim);
            return;
        }

        // 開始完整傳播：登記 victim 的最後傳播 tick。
        // 超過 256 條就清掉超過 1200 tick 沒活動的紀錄。
        lastPropagateTick.put(victim.getUUID(), nowTick);
        // Pruning runs only above 256 entries and drops entries idle for more than 1200 ticks,
        // e.g. an entry from tick 100 is dropped at tick 1400. If all entries are recent, the map
        // stays above 256.
        if (lastPropagateTick.size() > 256) {
            lastPropagateTick.entrySet().removeIf(e -> (nowTick - e.getValue()) > 1200);
        }

        // 雙方軍隊敵對標記
        tryEstablishArmyHostility(victim, attacker);

        // 1) 陣營傳播
        ArmyThreatUtil.propagateThreatToFaction(victim, attacker);

        // 2) 雙向派發：victim / attacker 各自找到所屬軍隊成員，幫各自指揮官記下對方為仇恨
        dispatchToArmy(victim, attacker);
        // The reverse call lets the victim's own army also record the attacker.
        dispatchToArmy(attacker, victim);

        // 2.5) 同軍隊互助：通知同軍隊成員，沒目標的卒改以對方為目標
        notifyArmyMembers(victim, attacker);
        // The reverse call alerts the attacker's army about the victim as well.
        notifyArmyMembers(attacker, victim);

        // 3) 玩家共享仇恨：若一方屬於玩家，將對方加入該玩家的共享仇恨池
        markPlayerSharedHatredIfApplicable(victim, attacker);
        // In the reverse call, a player-side attacker adds the victim to its own owner's pool.
        markPlayerSharedHatredIfApplicable(attacker, victim);
    }

    /**
     * 把 {@code target} 擴展成共享仇恨應該記錄的候選集合：
     * {@code target} 本身，以及沿召喚關係（召喚主、存活召喚物）連接的存活實體。
     */
    public static List<LivingEntity> expandSummonThreatTargets(LivingEntity target, ServerLevel level) {
        // out is both the result list and a breadth-first queue. The seen set removes duplicates
        // by UUID, so summoner and child links that loop back still end the walk.
        List<LivingEntity> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        addThreatTarget(out, seen, target);

        // 以 index-walk 處理佇列：每個加入的軍隊卒再擴展其召喚主與召喚物，
        // 直到候選集合不再成長，孫輩召喚物也會納入。
        for (int i = 0; i < out.size(); i++) {
            LivingEntity entry = out.get(i);
            // Players, horses and other non-soldier entries stay in the result but are never
            // expanded.
            if (!(entry instanceof AbstractArmySoldier soldier)) continue;

            // The summoner is only looked up for summoned soldiers; addThreatTarget drops a null
            // or dead summoner.
            if (soldier.isSummoned()) {
                addThreatTarget(out, seen, soldier.getSummoner());
            }
            for (AbstractArmySoldier child : soldier.getLivingSummonedSoldiers(level)) {
                addThreatTarget(out, seen, child);
            }
            // 另以 summonerUuid 在附近範圍內反查召喚物
            for (AbstractArmySoldier child : level.getEntitiesOfClass(AbstractArmySoldier.class,
                    soldier.getBoundingBox().inflate(com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange),
                    e -> e.isSummoned() && soldier.getUUID().equals(e.getSummonerUuid()))) {
                // Children found both through getLivingSummonedSoldiers and by this range search
                // are added once, because seen rejects the repeat.
                addThreatTarget(out, seen, child);
            }
        }
        // If target itself is dead or removed, the list comes back empty and nothing is expanded.
        return out;
    }

    private static void addThreatTarget(List<LivingEntity> out, Set<UUID> seen, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()) return;
        // seen.add returns false for a UUID already present, so only its first occurrence is
        // appended.
        if (seen.add(target.getUUID())) out.add(target);
    }

    /**
     * 將候選（target 及其召喚關係）寫入 {@code state} 的共享仇恨個體池，
     * 並將候選所屬、非本方的軍隊 UUID 寫入敵軍隊伍池。
     */
    public static void markPlayerSharedHatred(PlayerCommandState state, LivingEntity target, ServerLevel level) {
        if (state == null || target == null) return;
        long nowGT = level.getGameTime();
        List<LivingEntity> candidates = expandSummonThreatTargets(target, level);

        for (LivingEntity enemy : candidates) {
            UUID enemyArmy = resolveArmyUuidOrphanFriendly(enemy);
            // An army UUID equal to the state's owner UUID is not written to the enemy army pool,
            // but the entity itself is still recorded on the next line.
            if (enemyArmy != null && !enemyArmy.equals(state.getOwnerUuid())) {
                state.markSharedHatredArmy(enemyArmy, nowGT);
            }
            state.markSharedHatredEntity(enemy.getUUID(), nowGT);
        }
        state.tickSharedHatred(nowGT);
        state.tickSharedHatredEntities(nowGT);
    }

    /**
     * 軍隊成員與 {@code enemy} 交戰時通知同軍隊成員（僅 NPC 軍隊）。
     * 指揮官存活時記下仇恨，已列入其仇恨清單就交由指揮官處理；
     * 否則同軍隊中沒有目標、可攻擊的卒各自以 {@code enemy} 為目標。
     */
    private static void notifyArmyMembers(LivingEntity member, LivingEntity enemy) {
        // Level entity lookups below need ServerLevel, so other levels stop here.
        if (!(member.level() instanceof ServerLevel sl)) return;
        if (enemy == null || !enemy.isAlive()) return;

        // 1. 取得 member 所屬的軍隊 UUID
        UUID army = resolveArmyUuidOrphanFriendly(member);
        // A null army means the entity is not a commander, soldier, horse or player, or it is a
        // horse without an owner.
        if (army == null) return;
        // 玩家軍隊不在此處理
        if (isPlayerArmyUuid(army, member.level())) return;

        // 2. 嘗試找到指揮官本體（不在已載入實體中時為 null）
        Entity leader = sl.getEntities().get(army);

        // 3. 指揮官已將 enemy 列入仇恨清單時交由指揮官處理；否則由各卒自行設定目標。
        boolean leaderKnows = false;
        // The army UUID is the commander's entity UUID for commanders and soldiers, so the entity
        // lookup above finds the leader. For a soldier without a commander, the lookup returns the
        // soldier itself, which is not a commander, so it falls through to the range scan.
        if (leader instanceof AbstractArmyCommander cmd && cmd.isAlive()) {
            if (cmd.canAttack(enemy)) cmd.markAsHatred(enemy);
            // The match is by identity. Even when canAttack is false, enemy may already be in the
            // list from an earlier event, and then it counts as known.
            for (LivingEntity h : cmd.getHatredList()) {
                if (h == enemy) { leaderKnows = true; break; }
            }
        }
        // When the commander already lists enemy, no soldier target is changed here.
        if (leaderKnows) {
            return;
        }

        // Reached when the leader is dead, or alive but not listing enemy. Only soldiers with no
        // target, or a dead one, switch to enemy; live targets are kept.
        if (leader instanceof AbstractArmyCommander commander) {
            for (AbstractArmySoldier s : commander.getSoldiers()) {
                if (s.isAlive() && !s.isAttackStopped() && s.canAttack(enemy)) {
                    LivingEntity cur = s.getTarget();
                    if (cur == null || !cur.isAlive()) s.setTarget(enemy);
                }
            }
            return;
        }

        // 4. 找不到指揮官實體時，改以範圍內同軍隊的卒代替。
        //    掃描半徑為 GeneralConfig.armyFollowRange × 2。
        double range = com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange * 2;
        net.minecraft.world.phys.AABB box = member.getBoundingBox().inflate(range);
        for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!s.isAlive() || s == member) continue;
            UUID sArmy = s.getCommanderUuid().orElse(null);
            // A soldier qualifies only if its own commander UUID equals member's army, it is not
            // attack-stopped and it can attack enemy.
            if (sArmy == null || !sArmy.equals(army) || s.isAttackStopped() || !s.canAttack(enemy)) continue;
            LivingEntity cur = s.getTarget();
            if (cur == null || !cur.isAlive()) s.setTarget(enemy);
        }
    }

    /**
     * 找出 {@code owner} 所屬的玩家，並將 {@code enemy} 寫入該玩家的共享仇恨。
     *
     * <p>「玩家方」包含：玩家本身 / 屬於玩家軍隊的軍隊卒 / 主人屬於玩家方的戰馬。
     */
    private static void markPlayerSharedHatredIfApplicable(LivingEntity owner, LivingEntity enemy) {
        if (owner == null || enemy == null) return;
        // 友軍不列入共享仇恨
        if (CombatRules.isFriendly(owner, enemy)) return;
        if (!(owner.level() instanceof ServerLevel sl)) return;
        Player playerOwner = resolvePlayerOwner(owner);
        if (playerOwner == null) return;
        // PlayerArmyManager.get may return null; markPlayerSharedHatred returns early on a null
        // state.
        PlayerCommandState st = PlayerArmyManager.get(playerOwner.getUUID());
        markPlayerSharedHatred(st, enemy, sl);
    }

    /**
     * 解析任一實體對應的「玩家主人」（玩家本人 / 軍隊卒屬主 / 戰馬主人）。
     */
    @Nullable
    private static Player resolvePlayerOwner(LivingEntity e) {
        if (e instanceof Player p) return p;
        if (e instanceof AbstractArmySoldier s && s.isPlayerArmy()) {
            return s.getCommanderPlayer();
        }
        if (e instanceof WarHorseEntity h) {
            UUID owner = h.getOwnerUuid();
            if (owner == null) return null;
            if (h.level() instanceof ServerLevel sl) {
                // The owner must be a loaded entity; a horse whose owner is not loaded yields
                // null.
                Entity o = sl.getEntities().get(owner);
                if (o instanceof Player p) return p;
                // A horse owned by a player-army soldier maps to that soldier's commanding player.
                // Only this one step of indirection is followed.
                if (o instanceof AbstractArmySoldier s && s.isPlayerArmy()) {
                    return s.getCommanderPlayer();
                }
            }
        }
        return null;
    }

    /**
     * 把 enemy 派發給 member 所屬軍隊。
     *
     * <ul>
     *   <li>指揮官自身：若可攻擊就加入仇恨。</li>
     *   <li>卒：指揮官存活時交給指揮官；指揮官不在或已死亡時卒自行記仇並設定目標。</li>
     *   <li>戰馬：交給主人處理。</li>
     * </ul>
     */
    private static void dispatchToArmy(LivingEntity member, LivingEntity enemy) {
        // A dead enemy never gets dispatched.
        if (enemy == null || !enemy.isAlive()) return;

        if (member instanceof AbstractArmyCommander c) {
            if (c.canAttack(enemy)) c.markAsHatred(enemy);
            return;
        }
        if (member instanceof AbstractArmySoldier s) {
            AbstractArmyCommander cmd = s.getCommander();
            // If the commander is alive but cannot attack enemy, nothing happens, because the
            // personal-hatred branch below requires a missing or dead commander.
            if (cmd != null && cmd.isAlive() && cmd.canAttack(enemy)) {
                cmd.markAsHatred(enemy);
            }
            // 指揮官不在或已死：此卒自行接受仇恨
            if ((cmd == null || !cmd.isAlive()) && s.canAttack(enemy)) {
                s.markPersonalHatred(enemy);
                LivingEntity current = s.getTarget();
                // Personal hatred is recorded even when the soldier keeps its current live target.
                if (current == null || !current.isAlive()) s.setTarget(enemy);
            }
            return;
        }
        if (member instanceof WarHorseEntity h) {
            // 戰馬跟隨主人一同遞交仇恨
            UUID owner = h.getOwnerUuid();
            if (owner != null && h.level() instanceof ServerLevel sl) {
                Entity o = sl.getEntities().get(owner);
                // Recurses on the owner, so a horse owned by a soldier routes through that
                // soldier's commander. An owner that is not loaded receives nothing.
                if (o instanceof LivingEntity le) dispatchToArmy(le, enemy);
            }
        }
    }

    /**
     * 當 victim 與 attacker 屬於不同軍隊、且不同陣營時，
     * 經 {@link ArmyRelations#setHostile} 設定雙方軍隊敵對。
     *
     * <p>雙方都是玩家軍隊時，僅在 {@link PlayerConfig#autoHostilityBetweenPlayerArmies} 為 true 時設定。
     */
    private static void tryEstablishArmyHostility(LivingEntity victim, LivingEntity attacker) {
        UUID victimArmy = resolveArmyUuidOrphanFriendly(victim);
        UUID attackerArmy = resolveArmyUuidOrphanFriendly(attacker);
        // Resolution is done through resolveArmyUuidOrphanFriendly, so soldiers without a
        // commander count as one-member armies.
        if (victimArmy == null || attackerArmy == null) return; // 任一方無法判定所屬軍隊
        if (victimArmy.equals(attackerArmy)) return;     // 同軍隊內部互攻

        // 同陣營不建立敵對
        net.minecraft.resources.ResourceLocation victimFaction = com.sytedor.monster_conquest.army.threat.ArmyThreatUtil.factionOf(victim);
        net.minecraft.resources.ResourceLocation attackerFaction = com.sytedor.monster_conquest.army.threat.ArmyThreatUtil.factionOf(attacker);
        // Hostility is blocked only when both factions are known and equal; a null faction on
        // either side does not block it.
        if (victimFaction != null && attackerFaction != null && victimFaction.equals(attackerFaction)) return;

        // A soldier counts as a player army when its commander UUID belongs to a player.
        boolean victimIsPlayer  = isPlayerArmyUuid(victimArmy,  victim.level());
        boolean attackerIsPlayer = isPlayerArmyUuid(attackerArmy, attacker.level());

        // 玩家兩軍隊互攻：依 PlayerConfig.autoHostilityBetweenPlayerArmies 決定是否建立敵對
        if (victimIsPlayer && attackerIsPlayer && !PlayerConfig.autoHostilityBetweenPlayerArmies) {
            return;
        }

        // 已敵對則不重複設定
        if (ArmyRelations.isHostile(victimArmy, attackerArmy)) return;

        // Reached when at least one side is an NPC army, or when both are player armies and the
        // config flag is true.
        ArmyRelations.setHostile(victimArmy, attackerArmy);
    }

    /**
     * 將實體解析為所屬軍隊的 UUID：
     * 指揮官自身；卒的 commanderUuid，沒有時為卒自身；
     * 戰馬主人所屬軍隊（主人不在已載入實體中時為主人 UUID）；玩家為玩家 UUID。
     */
    private static UUID resolveArmyUuidOrphanFriendly(LivingEntity e) {
        if (e instanceof AbstractArmyCommander c) return c.getUUID();
        if (e instanceof AbstractArmySoldier s) {
            java.util.Optional<UUID> cmd = s.getCommanderUuid();
            if (cmd.isPresent()) return cmd.get();
            // A soldier without a commander becomes an army of itself, so two such soldiers
            // fighting resolve to different armies.
            return s.getUUID();
        }
        if (e instanceof WarHorseEntity h) {
            UUID ownerUuid = h.getOwnerUuid();
            if (ownerUuid == null) return null;
            if (h.level() instanceof ServerLevel sl) {
                Entity owner = sl.getEntities().get(ownerUuid);
                // For a loaded owner, the owner's own resolution is used, e.g. a soldier owner
                // yields its commander UUID.
                if (owner instanceof LivingEntity le) return resolveArmyUuidOrphanFriendly(le);
                // An owner that is not loaded is treated as its own army.
                return ownerUuid;
            }
            return null;
        }
        if (e instanceof Player p) return p.getUUID();
        return null;
    }

    /**
     * 該 UUID 是否對應玩家（在線或存在於 GameProfileCache）。
     */
    private static boolean isPlayerArmyUuid(UUID army, Level level) {
        if (army == null) return false;
        if (level instanceof ServerLevel sl) {
            // A UUID counts as a player if that player is online or if the profile cache has an
            // entry for it.
            if (sl.getServer().getPlayerList().getPlayer(army) != null) return true;
            net.minecraft.server.players.GameProfileCache pc = sl.getServer().getProfileCache();
            // With no profile cache available, an offline UUID is treated as not belonging to a
            // player.
            return pc != null && pc.get(army).isPresent();
        }
        return false;
    }

    /**
     * 只讓 member 本身（若為指揮官）或其存活指揮官記下 enemy 為仇恨。
     */
    private static void markArmyLeaderHatredOnly(LivingEntity member, LivingEntity enemy) {
        // Used by the throttled path. A soldier whose commander is missing or dead gets no
        // personal hatred and no new target here, unlike dispatchToArmy.
        if (enemy == null || !enemy.isAlive()) return;
        if (member instanceof AbstractArmyCommander commander) {
            if (commander.canAttack(enemy)) commander.markAsHatred(enemy);
            return;
        }
        if (member instanceof AbstractArmySoldier s) {
            AbstractArmyCommander cmd = s.getCommander();
            if (cmd != null && cmd.isAlive() && cmd.canAttack(enemy)) cmd.markAsHatred(enemy);
        }
    }

}
