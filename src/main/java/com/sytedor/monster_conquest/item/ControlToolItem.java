/*
 * Turns clicks with a held staff into server-side orders for army units: a selection step records
 * a target, and later move, attack and follow commands are sent to whichever units the current
 * mode resolves to. trySelect writes the selected entity UUID, faction and squad number into the
 * stack's custom data and into the player's PlayerCommandState. collectTargets then reads the mode
 * from the stack and the army, faction and squad from that state to build the list of units that
 * receive an order. goTo and attackTarget choose between the player's squad system (squad-wide
 * orders, lone-unit orders) and direct orders on commanders or soldiers. A war horse is swapped
 * for its first passenger in nearly every lookup, so clicking a mounted unit acts on the rider.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.FactionDisplay;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 指挥长杖（Control Tool）
 *
 * 模式：
 * - SINGLE   : 只控制选中的那一个单位
 * - ARMY     : 控制选中的统领；否则控制该军队中选中支队（或全部可见支队）的士兵 / 选中的空手单位
 * - FACTION  : 控制附近选中阵营的统领；没有统领时控制该阵营的士兵
 *
 * 模式与选中信息存在 ItemStack.customData 上（NBT 风格）。
 */
public class ControlToolItem extends Item {

    /**
     * Keys inside the stack's custom-data tag. Every read copies the tag, and every write puts
     * back the whole modified copy, so keys stored by other code on the same stack survive each
     * update.
     */
    private static final String KEY_MODE = "Mode";
    private static final String KEY_SELECTED = "SelectedEntity";
    private static final String KEY_SELECTED_FACTION = "SelectedFaction";
    private static final String KEY_SELECTED_SQUAD = "SelectedSquad";

    public ControlToolItem(Properties props) {
        super(props);
    }

    // ============== 模式 ==============

    public enum Mode {
        /**
         * Declaration order sets the cycle that next() walks (SINGLE, ARMY, FACTION, then SINGLE
         * again), so a new constant joins the cycle at its declared position.
         */
        SINGLE("item.monster_conquest.control_tool.mode.single"),
        ARMY("item.monster_conquest.control_tool.mode.army"),
        FACTION("item.monster_conquest.control_tool.mode.faction");

        private final String translationKey;

        Mode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public Component getDisplayName() {
            return Component.translatable(translationKey);
        }

        /**
         * Wraps with modulo: from FACTION (ordinal 2), (2 + 1) % 3 = 0 gives SINGLE.
         */
        public Mode next() {
            Mode[] all = values();
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * A missing or unrecognised stored name makes valueOf throw, and the catch turns that into
     * SINGLE, so a fresh stack always starts in single-unit mode.
     */
    public static Mode getMode(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String m = tag.getString(KEY_MODE);
        try {
            return Mode.valueOf(m);
        } catch (Exception e) {
            return Mode.SINGLE;
        }
    }

    /**
     * Edits a copy of the existing tag and replaces the component, because the component is not
     * edited in place.
     */
    public static void setMode(ItemStack stack, Mode mode) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(KEY_MODE, mode.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 切换模式 + 推送消息给玩家。 */
    public static void cycleMode(Player player, ItemStack stack) {
        // Reads, advances and stores the mode in one pass. The true flag shows the confirmation on
        // the action bar rather than in chat.
        Mode next = getMode(stack).next();
        setMode(stack, next);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.control_tool.mode_switched", next.getDisplayName()),
                true);
    }

    /** 选中实体的 UUID（可能为 null）。 */
    @Nullable
    public static UUID getSelected(ItemStack stack) {
        // The hasUUID check lets a stack that was never used for selection return null instead of
        // reading a missing key.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(KEY_SELECTED) ? tag.getUUID(KEY_SELECTED) : null;
    }

    /** 记录的选中阵营；未记录时为 null */
    @Nullable
    public static ResourceLocation getSelectedFaction(ItemStack stack) {
        // Returns null both when no faction was ever stored and when the stored text cannot be
        // parsed, because tryParse also yields null for malformed input.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String s = tag.getString(KEY_SELECTED_FACTION);
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }

    /**
     * 当前选定的支队编号：
     *   &gt;0 指定第 N 支；0 全部；-1 该玩家的空手单位
     */
    public static int getSelectedSquad(ItemStack stack) {
        // A missing key reads as 0, so a stack with no recorded squad means "all squads".
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getInt(KEY_SELECTED_SQUAD);
    }

    // ============== 选中 ==============

    /**
     * 服务端尝试选中一个实体。成功后把选中的军队/阵营/支队写入玩家命令状态和物品数据。
     */
    public boolean trySelect(Player player, Entity target, ItemStack stack) {
        // Selection runs only on the server. On the client the method returns false without
        // sending a message.
        if (!(player.level() instanceof ServerLevel sl)) return false;
        // A war horse carrying a living rider is replaced by that rider, so the faction and
        // ownership checks below judge the rider, not the horse.
        Entity effectiveTarget = selectableTarget(target);
        target = effectiveTarget;
        // Rejects any target that is not living, after the horse has been swapped for its rider.
        if (!(target instanceof LivingEntity)) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.not_controllable"), true);
            return false;
        }

        ResourceLocation faction = resolveFaction(target);
        // 既无阵营也不属于任何军队的实体不可选中
        UUID armyUuid = AbstractArmySoldier.resolveArmyUuid(target, player.level());
        // Either a faction or an army UUID is enough to pass. Only entities with neither are
        // refused.
        if (faction == null && armyUuid == null) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.not_in_army"), true);
            return false;
        }
        // Creative players skip the ownership check and may select any faction's unit. In
        // survival, the target's faction must equal the player's own per-player faction id, so a
        // target with a null faction also fails here.
        if (!player.isCreative()) {
            // 必须是我方
            ResourceLocation myFaction = FactionIds.player(player.getUUID());
            if (!myFaction.equals(faction)) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.control_tool.no_permission"), true);
                return false;
            }
        }
        // 解析命令中目标对应的支队编号：
        //   支队士兵 -> squadId（>0）
        //   空手士兵或空手骑兵 -> -1
        //   其他 -> 0
        int selectedSquad = resolveSquadFromTarget(target);

        // 在玩家命令状态中记录当前选中支队/阵营
        com.sytedor.monster_conquest.player.PlayerCommandState state =
                com.sytedor.monster_conquest.player.PlayerArmyManager.get(player.getUUID());
        // The command state is what collectTargets, goTo and commandFollowHere read for ARMY and
        // FACTION modes and for squad choice. The stack copy below supplies the entity UUID that
        // SINGLE mode and lone-unit lookups use, and feeds the tooltip.
        state.setControlToolSelectedArmy(armyUuid);
        state.setControlToolSelectedFaction(faction);
        state.setControlToolSelectedSquad(selectedSquad);

        // 把选中的实体 UUID 写到 ItemStack 的 customData
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putUUID(KEY_SELECTED, target.getUUID());
        // The faction key is written only when a faction was resolved. Otherwise whatever value
        // the tag already held stays in place.
        if (faction != null) tag.putString(KEY_SELECTED_FACTION, faction.toString());
        tag.putInt(KEY_SELECTED_SQUAD, selectedSquad);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // A null player argument broadcasts the sound to everyone nearby, including the selecting
        // player.
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.6F, 1.4F);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.control_tool.selected", describeTarget(target)),
                true);
        return true;
    }

    /**
     * Only the first passenger counts. A horse with no living first passenger is returned
     * unchanged.
     */
    private static Entity selectableTarget(Entity target) {
        if (target instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof LivingEntity) {
                return rider;
            }
        }
        return target;
    }

    /**
     * Squad ids of zero or less collapse to -1. For example, a soldier in squad 3 gives 3, a
     * soldier in squad 0 gives -1, and a commander or plain mob gives 0. The horse branch only
     * matters when a horse reaches this method unswapped, because trySelect replaces ridden horses
     * first.
     */
    private static int resolveSquadFromTarget(Entity target) {
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
            return s.getSquadId() <= 0 ? -1 : s.getSquadId();
        }
        if (target instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier rs) {
                return rs.getSquadId() <= 0 ? -1 : rs.getSquadId();
            }
        }
        return 0;
    }

    // ============== 移动 ==============

    /** 按模式把所有目标单位移动到方块上方 */
    public boolean goTo(Player player, BlockPos pos, ItemStack stack) {
        // Aims at the centre of the block's top face. Block (10, 64, -3) becomes (10.5, 65, -2.5).
        return goTo(player, new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), stack);
    }

    /** 按模式把所有目标单位移动到指定位置 */
    public boolean goTo(Player player, Vec3 dest, ItemStack stack) {
        // Orders are issued only server-side. The mode is re-read from the stack on every call, so
        // a mode switch applies to the very next order.
        if (!(player.level() instanceof ServerLevel sl)) return false;
        Mode mode = getMode(stack);

        List<LivingEntity> targets = collectTargets(player, sl, mode, stack);
        if (targets.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.no_targets"), true);
            return false;
        }

        // Recovers the block below the destination for the chat message. For (10.5, 65, -2.5),
        // flooring gives block 10 64 -3.
        BlockPos pos = BlockPos.containing(dest.x, dest.y - 1, dest.z);

        // 全是玩家自己的小兵 → 走 orderMove（写入玩家命令状态）
        boolean allOwn = true;
        for (LivingEntity t : targets) {
            if (!isOwnSoldier(player, t)) { allOwn = false; break; }
        }

        if (allOwn) {
            com.sytedor.monster_conquest.player.PlayerCommandState state =
                    com.sytedor.monster_conquest.player.PlayerArmyManager.get(player.getUUID());
            // 先刷新各支队的占用状态
            refreshOccupiedSquads(player, sl);
            // 单选时若目标是可见支队的成员，改为对其所在支队下令；真正的空手单位单独移动
            int selSquad = state.getControlToolSelectedSquad();
            // SINGLE always counts as a one-unit selection. ARMY counts only when the selected
            // squad is the lone marker -1.
            boolean loneSelected = (mode == Mode.SINGLE) || (mode == Mode.ARMY && selSquad == -1);
            // Clamped to at least 1, so a config value of 0 or below still treats squad 1 as
            // visible.
            int maxVisible = Math.max(1, com.sytedor.monster_conquest.config.PlayerConfig.maxPlayerSquads);
            // SINGLE and FACTION order squad 0 (all) unless redirected below. ARMY uses the squad
            // chosen at selection time.
            int targetSquad = (mode == Mode.ARMY) ? selSquad : 0;
            boolean squadRedirect = false;
            // Example with maxVisible 4: a lone soldier in squad 0 or squad 7 gets its own move
            // order and the method returns. A soldier in squad 2 redirects the order to all of
            // squad 2.
            if (loneSelected && targets.size() == 1
                    && targets.get(0) instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier lone) {
                int sid = lone.getSquadId();
                if (sid < 1 || sid > maxVisible) {
                    // 真正的空手单位：单独下达移动
                    state.orderLoneMove(player, sl, lone, dest, player.level().getGameTime());
                    sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.6F);
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.control_tool.ordered",
                                    1, pos.getX() + " " + pos.getY() + " " + pos.getZ()),
                            true);
                    return true;
                }
                // squadId 在 1..maxVisible：改为对整个支队下令
                targetSquad = sid;
                squadRedirect = true;
            }
            // ① 先解析"当前参考点"（在 orderMove 之前）
            //    用目标支队在 orderMove 之前的 formationAnchor，没有时回退到玩家位置。
            Vec3 origin = resolveCurrentAnchor(state, targetSquad);
            // When no squad anchor is found, including the lone case where targetSquad is -1, the
            // facing is measured from the player's position.
            if (origin == null) origin = player.position();

            // ② 朝向取参考点指向目的地的方向；距离过近时沿用玩家朝向
            double dx = dest.x - origin.x;
            double dz = dest.z - origin.z;
            float yaw = player.getYRot();
            // Facing is recomputed only when the horizontal distance exceeds 0.1 blocks (squared
            // threshold 0.01). Otherwise the player's current yaw is kept.
            if (dx * dx + dz * dz > 0.01) {
                // Converts the direction to Minecraft yaw, where 0 faces +Z. A destination due
                // east (dx = 10, dz = 0) gives atan2(-10, 0) = -90 degrees.
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            }

            // Only the command state receives the order here. The individual units are not called
            // directly, unlike the direct path below.
            state.orderMove(targetSquad, dest, yaw, player.level().getGameTime());
            int count;
            if (squadRedirect) {
                // 重定向到支队时统计整个支队的人数
                count = countSquadSoldiers(player, sl, targetSquad);
            } else {
                // Without a redirect, the reported number is how many soldiers collectTargets
                // returned.
                count = 0;
                for (LivingEntity t : targets) if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier) count++;
            }

            if (count == 0) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.control_tool.no_units"), true);
                return false;
            }

            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.6F);
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.ordered",
                            count, pos.getX() + " " + pos.getY() + " " + pos.getZ()),
                    true);
            return true;
        }

        // 含统领或非本人的士兵 → 直接下达行军/移动命令
        int count = 0;
        for (LivingEntity t : targets) {
            if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
                c.issueDirectMarchOrder(dest);
                count++;
            } else if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
                s.issueDirectMoveOrder(dest);
                count++;
            }
        }
        if (count == 0) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.no_units"), true);
            return false;
        }

        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.6F);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.control_tool.ordered",
                        count, pos.getX() + " " + pos.getY() + " " + pos.getZ()),
                true);
        return true;
    }

    /** 当前操作支队的编队锚点：用于计算"从锚点到 dest 的朝向"。
     *  targetSquad==0 时取第一个已占用且有锚点的支队，否则取对应支队；都没有时返回 null。 */
    @Nullable
    private static Vec3 resolveCurrentAnchor(com.sytedor.monster_conquest.player.PlayerCommandState state, int targetSquad) {
        // A negative squad means a lone unit, and those have no formation centre.
        if (targetSquad < 0) return null; // 空手单位不引入 formation 中心，由调用者回退到玩家位置
        if (targetSquad > 0) {
            // A specific squad returns its anchor directly, even when that squad is unoccupied or
            // its anchor is null.
            return state.stateForSoldier(targetSquad).getFormationAnchor();
        }
        // For "all squads", squads are checked in id order. If squad 1 is occupied but has no
        // anchor and squad 2 has one, squad 2's anchor is used.
        int max = Math.max(1, com.sytedor.monster_conquest.config.PlayerConfig.maxPlayerSquads);
        for (int id = 1; id <= max; id++) {
            if (state.isSquadOccupied(id)) {
                Vec3 a = state.stateForSoldier(id).getFormationAnchor();
                if (a != null) return a;
            }
        }
        return null;
    }

    /** 统计玩家附近属于该玩家、位于指定支队的存活小兵数。 */
    private static int countSquadSoldiers(Player player, ServerLevel sl, int squadId) {
        // Squad 0 and lone markers never count as a squad and return 0.
        if (squadId <= 0) return 0;
        int n = 0;
        // Uses the same search box as ARMY-mode collection: the player's bounding box grown by
        // twice armyFollowRange on every side.
        double range = com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange * 2.0;
        for (com.sytedor.monster_conquest.entity.AbstractArmySoldier s :
                sl.getEntitiesOfClass(com.sytedor.monster_conquest.entity.AbstractArmySoldier.class,
                        player.getBoundingBox().inflate(range))) {
            // Ownership means the soldier's commander UUID equals the player's UUID. A soldier
            // with no commander never matches.
            if (s.isAlive() && player.getUUID().equals(s.getCommanderUuid().orElse(null))
                    && s.getSquadId() == squadId) n++;
        }
        return n;
    }

    /** 给所有目标单位下达攻击 target 的命令 */
    public boolean attackTarget(Player player, LivingEntity target, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel sl)) return false;
        // 不能攻击自己或自己乘坐的坐骑
        if (target == player) return false;
        if (target == player.getVehicle()) return false;
        // 和平模式下禁止攻击
        if (com.sytedor.monster_conquest.util.PeacefulUtil.isPeaceful(player)) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.peaceful_no_attack"), true);
            return true;
        }

        Mode mode = getMode(stack);
        List<LivingEntity> units = collectTargets(player, sl, mode, stack);
        if (units.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.no_targets"), true);
            return false;
        }
        // A single selected unit cannot be ordered to attack itself or the mount it is riding.
        if (units.size() == 1) {
            LivingEntity only = units.get(0);
            if (only == target || only.getVehicle() == target) return false;
        }

        // 解析目标阵营与所属军队，用于友方判定和敌对关系
        ResourceLocation targetFaction = resolveFaction(target);
        UUID targetArmy = com.sytedor.monster_conquest.entity.AbstractArmySoldier.resolveArmyUuid(target, sl);

        // Uses the same clamped visible-squad limit as goTo, so both methods agree on which units
        // count as lone.
        int maxVisibleSquads = Math.max(1, com.sytedor.monster_conquest.config.PlayerConfig.maxPlayerSquads);
        // 本人的空手单位（含骑兵）单独下达攻击
        if (units.size() == 1 && units.get(0) instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier lone) {
            // The lone path applies only to the player's own soldier whose squad lies outside
            // 1..maxVisible. Anything else falls through to the per-unit loop.
            if (player.getUUID().equals(lone.getCommanderUuid().orElse(null))
                    && (lone.getSquadId() < 1 || lone.getSquadId() > maxVisibleSquads)) {
                ResourceLocation myFaction = lone.getFactionId();
                // Same faction or allied factions block the order. A null faction on either side
                // is never friendly, so unaffiliated mobs remain valid targets.
                if (isFriendlyFaction(myFaction, targetFaction)) {
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.control_tool.same_faction"), true);
                    return false;
                }
                com.sytedor.monster_conquest.player.PlayerCommandState st =
                        com.sytedor.monster_conquest.player.PlayerArmyManager.get(player.getUUID());
                long nowGT = player.level().getGameTime();
                st.orderLoneAttack(player, sl, lone, target, nowGT);
                sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 0.8F);
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.control_tool.attack_ordered",
                                1, target.getName().getString()), true);
                return true;
            }
        }

        // Collects the squad ids of the player's own squad soldiers, so the squad-level attack
        // below is issued once per squad instead of once per soldier.
        Set<Integer> affectedSquads = new HashSet<>();
        int count = 0;
        int blockedByFaction = 0;
        for (LivingEntity t : units) {
            // Skipping the target itself keeps it out of the list of attackers.
            if (t == target) continue;
            if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
                // Units with attacking stopped are skipped and do not count toward either tally.
                if (s.isAttackStopped()) continue;
                ResourceLocation myFaction = s.getFactionId();
                // The blocked tally only chooses between the "same faction" and "no units"
                // messages when nothing was ordered.
                if (isFriendlyFaction(myFaction, targetFaction)) { blockedByFaction++; continue; }
                UUID myArmy = com.sytedor.monster_conquest.entity.AbstractArmySoldier.resolveArmyUuid(s, sl);
                // Hostility is recorded only when both armies can be resolved.
                if (myArmy != null && targetArmy != null) {
                    com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(myArmy, targetArmy);
                }
                // 取消手动移动后下达攻击命令
                s.cancelManualMoveOrder();
                s.commandAttackTarget(target, 36000); // 36000 tick = 30 分钟
                // Only soldiers this player commands update the player's command state. Other
                // soldiers, for example in creative FACTION mode, receive just the direct attack
                // above.
                if (player.getUUID().equals(s.getCommanderUuid().orElse(null))) {
                    s.markPlayerCommanded();
                    // squadId 为 0 时直接应用攻击命令；支队成员汇总后统一下令
                    if (s.getSquadId() == 0) {
                        com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(
                                s, com.sytedor.monster_conquest.player.PlayerArmyManager.get(player.getUUID()))
                                .applyAttackOrder(player.level().getGameTime());
                    } else {
                        affectedSquads.add(s.getSquadId());
                    }
                }
                count++;
            } else if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
                ResourceLocation myFaction = c.getFactionId();
                if (isFriendlyFaction(myFaction, targetFaction)) { blockedByFaction++; continue; }
                UUID myArmy = c.getUUID();
                if (targetArmy != null) {
                    com.sytedor.monster_conquest.army.relation.ArmyRelations.setHostile(myArmy, targetArmy);
                }
                // The commander is allowed past its patrol leash for a short time, marks the
                // target as hated, and targets it.
                c.allowPatrolLeashBypass(200);
                c.markAsHatred(target);
                c.setTarget(target);
                // Every non-stopped soldier under the commander gets the same attack, but only the
                // commander adds to count.
                for (com.sytedor.monster_conquest.entity.AbstractArmySoldier s : c.getSoldiers()) {
                    if (s.isAttackStopped()) continue;
                    s.cancelManualMoveOrder();
                    s.commandAttackTarget(target, 36000);
                }
                count++;
            }
        }

        // Nothing was ordered: the message reports a friendly-faction block if any unit was
        // blocked that way, otherwise no usable units.
        if (count == 0) {
            if (blockedByFaction > 0) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.control_tool.same_faction"), true);
            } else {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.control_tool.no_units"), true);
            }
            return false;
        }

        com.sytedor.monster_conquest.player.PlayerCommandState state =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(player.getUUID());
        long now = player.level().getGameTime();
        if (state != null) {
            // 标记玩家共享的仇恨目标
            com.sytedor.monster_conquest.army.threat.ThreatDispatcher.markPlayerSharedHatred(state, target, sl);
        }
        // Occupancy is refreshed before the squad-wide attack, the same order of steps goTo uses
        // before moving squads.
        if (state != null && !affectedSquads.isEmpty()) {
            // 先刷新支队占用状态，再对受影响的支队下达攻击
            refreshOccupiedSquads(player, sl);
            state.orderAttack(affectedSquads, now);
        }
        if (state != null) {
            // A precise strike on the target starts only in SINGLE or ARMY mode and only when
            // squads were involved. FACTION mode ends any strike already running.
            if (mode == Mode.SINGLE || mode == Mode.ARMY) {
                if (!affectedSquads.isEmpty()) {
                    state.startPreciseStrike(target.getUUID(),
                            com.sytedor.monster_conquest.player.PlayerCommandState.expandArmyTargets(sl, target),
                            affectedSquads, now, 36000L);
                }
            } else if (mode == Mode.FACTION) {
                state.endPreciseStrike();
            }
        }

        // 单个单位代表整支队时，报告整支队的人数
        int reportCount = count;
        if (units.size() == 1 && affectedSquads.size() == 1) {
            reportCount = Math.max(count, countSquadSoldiers(player, sl, affectedSquads.iterator().next()));
        }

        // This sound plays at the target's position, unlike the other confirmation sounds, which
        // play at the player.
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 0.8F);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.control_tool.attack_ordered",
                        reportCount, target.getName().getString()),
                true);
        return true;
    }

    // ============== 状态指令 ==============

    /** 命令：跟随玩家。作用于当前选中的支队。 */
    public boolean commandFollowHere(Player player, ItemStack stack) {
        // Does nothing, and returns false, when the player has no command state yet.
        if (!(player.level() instanceof ServerLevel sl)) return false;
        com.sytedor.monster_conquest.player.PlayerCommandState state =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(player.getUUID());
        if (state == null) return false;
        // 先刷新支队占用状态再应用指令
        refreshOccupiedSquads(player, sl);
        // 空手单位（selectedSquad == -1）：直接对选中的单位下达跟随
        int targetSquad = state.getControlToolSelectedSquad();
        // A lone selection is resolved from the stack's stored UUID. A dead or missing unit
        // returns false without a message.
        if (targetSquad == -1) {
            com.sytedor.monster_conquest.entity.AbstractArmySoldier lone = resolveSelectedSoldier(sl, stack);
            if (lone == null || !lone.isAlive()) return false;
            com.sytedor.monster_conquest.player.PlayerCommandState.stateForCommand(lone, state)
                    .applyFollowOrder(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FOLLOW);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.4F);
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.control_tool.follow_lone_ordered", lone.getName()),
                    true);
            return true;
        }
        // The player's selected squad is swapped for the staff's squad so setMovement applies to
        // it. The finally block restores the original choice even if setMovement throws.
        int oldSelected = state.getSelectedSquad();
        state.setSelectedSquad(targetSquad);
        try {
            state.setMovement(com.sytedor.monster_conquest.player.PlayerCommandState.MovementMode.FOLLOW);
        } finally {
            state.setSelectedSquad(oldSelected);
        }
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.4F);
        // Squad 0 reports "all squads"; any other number names that squad.
        Component msg = targetSquad == 0
                ? Component.translatable("msg.monster_conquest.control_tool.follow_all_ordered")
                : Component.translatable("msg.monster_conquest.control_tool.follow_squad_ordered", targetSquad);
        player.displayClientMessage(msg, true);
        return true;
    }

    /** 服务端玩家：刷新其各支队的占用状态。 */
    private static void refreshOccupiedSquads(Player player, ServerLevel sl) {
        // Only server players have their occupancy refreshed. For any other Player this is a
        // no-op.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.sytedor.monster_conquest.player.PlayerArmyManager.refreshOccupiedSquads(sp);
        }
    }

    private static boolean isOwnSoldier(Player player, LivingEntity t) {
        // Commanders and non-army entities never count as the player's own soldier.
        if (t instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
            return player.getUUID().equals(s.getCommanderUuid().orElse(null));
        }
        return false;
    }

    /** 判定两个阵营是否友方：相同或结盟；任一为 null 时返回 false。 */
    private static boolean isFriendlyFaction(@Nullable ResourceLocation mine, @Nullable ResourceLocation target) {
        if (mine == null || target == null) return false;
        return mine.equals(target) || com.sytedor.monster_conquest.army.relation.FactionAlly.isAlly(mine, target);
    }

    /** 取物品中记录的选中士兵；选中的是战马时取其骑手。 */
    @Nullable
    private static com.sytedor.monster_conquest.entity.AbstractArmySoldier resolveSelectedSoldier(
            ServerLevel sl, ItemStack stack) {
        UUID sel = getSelected(stack);
        if (sel == null) return null;
        // Looks up the UUID only in this level, so a unit in another dimension, or one not
        // currently loaded, gives null.
        Entity e = sl.getEntities().get(sel);
        if (e instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            return rider instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s ? s : null;
        }
        return e instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s ? s : null;
    }

    // ============== 目标收集 ==============

    /** 按当前模式收集所有受命支配实体 */
    private List<LivingEntity> collectTargets(Player player, ServerLevel sl, Mode mode, ItemStack stack) {
        // The list stays empty when the player has no command state yet, so goTo and attackTarget
        // report that there are no targets.
        List<LivingEntity> out = new ArrayList<>();
        com.sytedor.monster_conquest.player.PlayerCommandState state =
                com.sytedor.monster_conquest.player.PlayerArmyManager.getIfPresent(player.getUUID());
        if (state == null) return out;

        switch (mode) {
            case SINGLE -> {
                // SINGLE returns at most one living unit: the selected entity, or the living rider
                // when the selection is a war horse. A dead or missing entity gives an empty list.
                UUID sel = getSelected(stack);
                if (sel != null) {
                    // 这里需要取到实体才能给命令；从 sl 直接拿
                    net.minecraft.world.entity.Entity e = sl.getEntities().get(sel);
                    if (e instanceof WarHorseEntity horse) {
                        net.minecraft.world.entity.Entity rider = horse.getFirstPassenger();
                        if (rider instanceof LivingEntity le && le.isAlive()) {
                            out.add(le);
                        }
                    } else if (e instanceof LivingEntity le && le.isAlive()) {
                        out.add(le);
                    }
                }
            }
            case ARMY -> {
                UUID armyUuid = state.getControlToolSelectedArmy();
                // With no army selected, the player's UUID is used as the army, which matches
                // soldiers whose commander is the player.
                if (armyUuid == null) armyUuid = player.getUUID();
                net.minecraft.world.entity.Entity cmd = sl.getEntities().get(armyUuid);
                // When the army UUID names a living commander, only that commander is returned.
                // attackTarget then orders its soldiers through it.
                if (cmd instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c && c.isAlive()) {
                    out.add(c);
                    return out;
                }
                // 空手单位（selectedSquad < 0）选中的是单个士兵或骑兵，只操作该单体
                int selSquad = state.getControlToolSelectedSquad();
                int maxVisible = Math.max(1, com.sytedor.monster_conquest.config.PlayerConfig.maxPlayerSquads);
                // A negative squad returns at most the single stored soldier, resolved through its
                // horse if needed.
                if (selSquad < 0) {
                    com.sytedor.monster_conquest.entity.AbstractArmySoldier lone = resolveSelectedSoldier(sl, stack);
                    if (lone != null && lone.isAlive()) out.add(lone);
                    return out;
                }
                // selSquad == 0 = 所有可见支队（1..maxVisible）的成员
                // selSquad > 0  = 仅该支队成员
                double range = com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange * 2.0;
                net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(range);
                for (com.sytedor.monster_conquest.entity.AbstractArmySoldier s :
                        sl.getEntitiesOfClass(com.sytedor.monster_conquest.entity.AbstractArmySoldier.class, box)) {
                    if (!s.isAlive()) continue;
                    java.util.UUID su = s.getCommanderUuid().orElse(null);
                    if (!armyUuid.equals(su)) continue;
                    int sid = s.getSquadId();
                    // With maxVisible 4, squad 0 includes members of squads 1 to 4, while squad 3
                    // includes only squad 3. Soldiers in squad 0 or squad 5 are left out when all
                    // squads are selected.
                    boolean include = (selSquad > 0) ? (sid == selSquad) : (sid >= 1 && sid <= maxVisible);
                    if (include) out.add(s);
                }
            }
            case FACTION -> {
                // The faction comes from the command state, not the stack.
                ResourceLocation faction = state.getControlToolSelectedFaction();
                if (faction == null) return out;
                double range = com.sytedor.monster_conquest.config.GeneralConfig.armyFollowRange * 2.0;
                net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(range);
                for (com.sytedor.monster_conquest.entity.AbstractArmyCommander c :
                        sl.getEntitiesOfClass(com.sytedor.monster_conquest.entity.AbstractArmyCommander.class, box)) {
                    if (!c.isAlive()) continue;
                    if (!faction.equals(c.getFactionId())) continue;
                    out.add(c);
                }
                // Commanders take precedence. Soldiers of the faction are gathered only when no
                // living commander of it is in range.
                if (out.isEmpty()) {
                    for (com.sytedor.monster_conquest.entity.AbstractArmySoldier s :
                            sl.getEntitiesOfClass(com.sytedor.monster_conquest.entity.AbstractArmySoldier.class, box)) {
                        if (!s.isAlive()) continue;
                        if (!faction.equals(s.getFactionId())) continue;
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    // ============== 工具 ==============

    private static Component describeTarget(Entity target) {
        // A commander is described by its faction's display name.
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
            return Component.translatable(
                    "msg.monster_conquest.control_tool.desc.commander",
                    FactionDisplay.displayName(c.getFactionId()));
        }
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
            UUID cmd = s.getCommanderUuid().orElse(null);
            // Shows the first eight characters of the commander UUID, or "-" when the soldier has
            // no commander.
            String shortId = cmd == null ? "-" : cmd.toString().substring(0, 8);
            return Component.translatable(
                    "msg.monster_conquest.control_tool.desc.soldier",
                    s.getSoldierType().name(), shortId, squadLabel(s.getSquadId()));
        }
        // A horse is described by its rider's soldier details when it carries an army soldier,
        // otherwise by a generic horse label.
        if (target instanceof com.sytedor.monster_conquest.entity.WarHorseEntity horse) {
            net.minecraft.world.entity.Entity rider = horse.getFirstPassenger();
            if (rider instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier rs) {
                UUID cmd = rs.getCommanderUuid().orElse(null);
                String shortId = cmd == null ? "-" : cmd.toString().substring(0, 8);
                return Component.translatable(
                        "msg.monster_conquest.control_tool.desc.horse_with_squad",
                        rs.getSoldierType().name(), shortId, squadLabel(rs.getSquadId()));
            }
            return Component.translatable("msg.monster_conquest.control_tool.desc.horse");
        }
        return target.getName();
    }

    private static Component squadLabel(int squadId) {
        // Squad 0 or below shows the lone-unit label. Positive squads show their number.
        return squadId <= 0
                ? Component.translatable("msg.monster_conquest.control_tool.squad.lone")
                : Component.literal(String.valueOf(squadId));
    }

    /** 取实体所属阵营。马特殊处理：取骑手的（骑手就在上面时），或主人的阵营。 */
    @Nullable
    private static ResourceLocation resolveFaction(Entity target) {
        // Check order matters: commanders and soldiers use their own faction id, and players get
        // their per-player faction id.
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmyCommander c) {
            return c.getFactionId();
        }
        if (target instanceof com.sytedor.monster_conquest.entity.AbstractArmySoldier s) {
            return s.getFactionId();
        }
        if (target instanceof net.minecraft.world.entity.player.Player p) {
            return FactionIds.player(p.getUUID());
        }
        // A horse uses its living rider's faction when that resolves. Otherwise it uses its
        // owner's faction, but only when the owner is loaded in this server level. An unloaded
        // owner, or a call on the client, gives null.
        if (target instanceof WarHorseEntity h) {
            net.minecraft.world.entity.Entity rider = h.getFirstPassenger();
            if (rider instanceof LivingEntity le) {
                ResourceLocation fac = resolveFaction(le);
                if (fac != null) return fac;
            }
            java.util.UUID o = h.getOwnerUuid();
            if (o != null && h.level() instanceof ServerLevel sl) {
                Entity owner = sl.getEntities().get(o);
                return owner == null ? null : resolveFaction(owner);
            }
        }
        return null;
    }

    // ============== Tooltip ==============

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The mode shown is read from the stack, so it matches what the next order will use.
        Mode mode = getMode(stack);
        tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.select")
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.mode", mode.getDisplayName())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.goto")
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.order")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Only the first eight characters of the selected UUID are shown.
        UUID sel = getSelected(stack);
        if (sel != null) {
            tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.selected",
                    sel.toString().substring(0, 8)).withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.not_selected")
                    .withStyle(ChatFormatting.GRAY));
        }
        ResourceLocation f = getSelectedFaction(stack);
        if (f != null) {
            tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.faction",
                    FactionDisplay.displayName(f)).withStyle(ChatFormatting.GOLD));
        }
        // Reads the local client player to decide whether to add the creative-only warning line
        // for non-creative players.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null && !mc.player.isCreative()) {
            tooltip.add(Component.translatable("item.monster_conquest.control_tool.tooltip.creative_only")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
