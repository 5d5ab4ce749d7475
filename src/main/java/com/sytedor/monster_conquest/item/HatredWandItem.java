/*
 * Implements a wand whose player actions change hostility between armies and factions, or push a
 * target onto nearby units. The wand's mode and current selection live in the stack's custom data.
 * trySelect must store an army or faction before tryMarkHostile can act, and toggleMode decides
 * which of the two is read. Marking records hostility between two groups through ArmyRelations or
 * FactionHostility; a target outside any group is instead handed to nearby units of the selected
 * group. resetHostility wipes all of that runtime hatred and starts a short truce through
 * ThreatDispatcher. Selecting and marking return false unless they run on a ServerLevel.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.FactionDisplay;
import com.sytedor.monster_conquest.util.PeacefulUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 仇恨魔杖。
 * 左键：根据当前模式在目标上记录仇恨（具体见 tryMarkHostile）。
 * Shift+左键：选中阵营或军团（根据当前模式）。
 * 中键：切换"军团/阵营"模式。
 * 右键：重置所有仇恨、停战一段时间。
 */
public class HatredWandItem extends Item {

    /**
     * Custom-data keys. The army and faction selections sit under separate keys, so switching mode
     * keeps the other mode's selection.
     */
    private static final String KEY_SELECTED_ARMY    = "SelectedArmy";
    private static final String KEY_SELECTED_FACTION = "SelectedFaction";
    /** 当前模式：army（针对军团）/ faction（针对阵营） */
    private static final String KEY_MODE             = "Mode";

    /** 左键 CD 刻数 */
    public static final int COOLDOWN_TICKS = 10;

    public HatredWandItem(Properties props) {
        super(props);
    }

    // ── 模式 ────────────────────────────────────────────────────────────────

    public static boolean isFactionMode(ItemStack stack) {
        // A stack with no mode key reads as an empty string, so a fresh wand is in army mode; only
        // the exact value "faction" selects faction mode.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return "faction".equals(tag.getString(KEY_MODE));
    }

    public static void setFactionMode(ItemStack stack, boolean faction) {
        // The tag is edited and then stored back as a new CustomData; without the set call the
        // change would not reach the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(KEY_MODE, faction ? "faction" : "army");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 切换模式并提示玩家 */
    public static void toggleMode(Player player, ItemStack stack) {
        // The new mode is the inverse of the stored one, so a fresh wand switches to faction mode
        // on its first toggle.
        boolean now = !isFactionMode(stack);
        setFactionMode(stack, now);
        // Passing true shows the message on the action bar rather than in chat, as every message
        // of this wand does.
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.hatred_wand.mode_switched",
                Component.translatable(now
                        ? "item.monster_conquest.hatred_wand.mode.faction"
                        : "item.monster_conquest.hatred_wand.mode.army")), true);
    }

    // ── Shift+左键：选中军团 / 阵营（按当前模式） ───────────────────────────

    /**
     * Shift+左键：根据当前模式选中军团或阵营。
     *
     * @return true 表示事件已处理
     */
    public boolean trySelect(Player player, Entity target, ItemStack stack) {
        // Returns false on the client so only the server writes the selection. Every other path
        // returns true, meaning the event is consumed even when nothing was selected.
        if (!(player.level() instanceof ServerLevel sl)) return false;

        if (isFactionMode(stack)) {
            return trySelectFaction(player, target, stack, sl);
        } else {
            return trySelectArmy(player, target, stack, sl);
        }
    }

    /** 选中军团（按实体所属军团） */
    private boolean trySelectArmy(Player player, Entity target, ItemStack stack, ServerLevel sl) {
        // Null when the entity belongs to no army; the player is told so and the click still
        // counts as handled.
        UUID army = AbstractArmySoldier.resolveArmyUuid(target, player.level());
        if (army == null) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.not_in_army"), true);
            return true;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Overwrites any earlier army selection and leaves the faction key untouched.
        tag.putUUID(KEY_SELECTED_ARMY, army);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // With a null player the sound goes to every nearby listener, including the wielder.
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.6f, 1.4f);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.hatred_wand.army_selected"), true);
        return true;
    }

    /** 选中阵营（按实体所属 factionId） */
    private boolean trySelectFaction(Player player, Entity target, ItemStack stack, ServerLevel sl) {
        ResourceLocation faction = resolveFaction(target);
        if (faction == null) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.not_in_faction"), true);
            return true;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Stored as the id's string form and read back with tryParse in getSelectedFaction.
        tag.putString(KEY_SELECTED_FACTION, faction.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.6f, 1.4f);
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.hatred_wand.faction_selected",
                FactionDisplay.displayName(faction)), true);
        return true;
    }

    /**
     * 解析实体所属阵营。指挥官直接给阵营；士兵给自己 factionId 或所属指挥官阵营；
     * 战马给主人阵营；其他返回 null。
     */
    @Nullable
    public static ResourceLocation resolveFaction(Entity target) {
        if (target instanceof AbstractArmyCommander c) {
            return c.getFactionId();
        }
        // A soldier's own faction wins. Only when it is null is the commander's faction used, and
        // a soldier with neither yields null.
        if (target instanceof AbstractArmySoldier s) {
            ResourceLocation own = s.getFactionId();
            if (own != null) return own;
            AbstractArmyCommander cmd = s.getCommander();
            return cmd == null ? null : cmd.getFactionId();
        }
        if (target instanceof WarHorseEntity h) {
            UUID owner = h.getOwnerUuid();
            if (owner == null) return null;
            // The owner is looked up among loaded entities only on the server, so on the client,
            // or with the owner unloaded, the horse yields null. Recursion resolves the owner as a
            // commander, soldier or another horse.
            if (h.level() instanceof ServerLevel sl) {
                Entity o = sl.getEntities().get(owner);
                return o == null ? null : resolveFaction(o);
            }
        }
        return null;
    }

    // ── 左键：根据当前模式标记仇恨 ───────────────────────────────────────────

    /**
     * 左键：根据当前模式在目标上记录仇恨。
     *
     *  ── 军团模式 ──
     *  目标不属于任何军团   → 附近所选军团的单位追击目标
     *  目标属于其他军团     → 两军团互相仇恨
     *  目标属于所选军团     → 提示不能敌对自己
     *
     *  ── 阵营模式 ──
     *  目标不属于任何阵营   → 附近所选阵营的单位追击目标
     *  目标属于其他阵营     → 两阵营互相仇恨
     *  目标属于所选阵营     → 提示不能敌对自己
     */
    public boolean tryMarkHostile(Player player, Entity target, ItemStack stack) {
        // Checks run in a fixed order: server side, peaceful mode, target type, then the mode's
        // selection. Each failure shows a message and still returns true.
        if (!(player.level() instanceof ServerLevel sl)) return false;

        if (PeacefulUtil.isPeaceful(player)) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.peaceful"), true);
            return true;
        }
        // isValidTarget accepts only living entities, so for a target that passes, the
        // LivingEntity patterns below always match.
        if (!isValidTarget(target)) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.invalid_target"), true);
            return true;
        }

        if (isFactionMode(stack)) {
            ResourceLocation selected = getSelectedFaction(stack);
            if (selected == null) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.hatred_wand.select_faction_first"), true);
                return true;
            }
            ResourceLocation targetFaction = resolveFaction(target);

            // 目标不属于任何阵营 → 所选阵营的单位追击目标
            if (targetFaction == null) {
                // If markForFaction finds no live unit of the selected faction near the target,
                // the player gets the no-units message instead of feedback.
                if (target instanceof LivingEntity le && markForFaction(sl, selected, le)) {
                    feedback(player, sl, target, Component.translatable(
                            "msg.monster_conquest.hatred_wand.faction_attacks_target",
                            FactionDisplay.displayName(selected)));
                } else {
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.hatred_wand.no_faction_units"), true);
                }
                return true;
            }
            // Equality is on the full id, namespace and path, so a target resolving to the
            // selected faction is refused.
            if (targetFaction.equals(selected)) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.hatred_wand.self_hostile"), true);
                return true;
            }
            // The cooldown is checked only here and at the matching army step, after the self
            // check; while it runs the click is swallowed without a message. Sending units at a
            // target outside any group is not rate-limited.
            if (player.getCooldowns().isOnCooldown(this)) return true;
            // Cooldowns are keyed by the item, so the 10-tick wait covers every stack of this wand
            // the player holds.
            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);

            // 两阵营互相仇恨
            FactionHostility.setHostileLearned(selected, targetFaction);
            feedback(player, sl, target, Component.translatable(
                    "msg.monster_conquest.hatred_wand.faction_set_hostile",
                    FactionDisplay.displayName(targetFaction)));
            return true;
        }

        // 军团模式
        UUID selectedArmy = getSelectedArmy(stack);
        if (selectedArmy == null) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.select_army_first"), true);
            return true;
        }
        // Resolved against the player's level, the same way trySelectArmy resolved the selected
        // army.
        UUID targetArmy = AbstractArmySoldier.resolveArmyUuid(target, player.level());

        // 目标不属于任何军团 → 所选军团追击目标
        if (targetArmy == null) {
            // Same shape as the faction branch: feedback when markForArmy reached at least one
            // unit, otherwise the no-units message.
            if (target instanceof LivingEntity le && markForArmy(sl, selectedArmy, le)) {
                feedback(player, sl, target,
                        Component.translatable("msg.monster_conquest.hatred_wand.army_attacks_target"));
            } else {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.hatred_wand.no_army_units"), true);
            }
            return true;
        }
        if (targetArmy.equals(selectedArmy)) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.hatred_wand.self_hostile"), true);
            return true;
        }
        if (player.getCooldowns().isOnCooldown(this)) return true;
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);

        // 两军团互相仇恨
        ArmyRelations.setHostile(selectedArmy, targetArmy);

        // 立刻标记：所选军团指挥官记仇目标，目标军团指挥官记仇所选军团指挥官
        Entity a = sl.getEntities().get(selectedArmy);
        // Army UUIDs are looked up as entity UUIDs. a and b are used only when they resolve to a
        // loaded commander, so an unloaded one just skips the immediate marking while the relation
        // set above still stands.
        Entity b = sl.getEntities().get(targetArmy);
        // Commander A, and each of its soldiers that can attack, gets the clicked target at once.
        if (a instanceof AbstractArmyCommander cmdA
                && cmdA.isAlive() && target instanceof LivingEntity le
                && cmdA.canAttack(le)) {
            cmdA.markAsHatred(le);
            // 军团中能攻击目标的士兵也立刻锁定目标
            for (AbstractArmySoldier s : cmdA.getSoldiers()) {
                if (s.canAttack(le)) {
                    s.setTarget(le);
                    s.markPersonalHatred(le);
                }
            }
        }
        // Commander B is pointed at commander A, not at the clicked target, and only when A is a
        // loaded living entity that B can attack.
        if (b instanceof AbstractArmyCommander cmdB
                && cmdB.isAlive() && a instanceof LivingEntity aLive
                && cmdB.canAttack(aLive)) {
            cmdB.markAsHatred(aLive);
        }
        feedback(player, sl, target,
                Component.translatable("msg.monster_conquest.hatred_wand.army_set_hostile"));
        return true;
    }

    /** 阵营模式：让目标周围所选阵营的单位攻击 target，并在其身上记录仇恨。*/
    private static boolean markForFaction(ServerLevel sl,
                                          ResourceLocation faction,
                                          LivingEntity target) {
        // Becomes true once any commander or soldier is marked; the caller uses it to choose
        // between feedback and the no-units message.
        boolean any = false;
        // The search box grows the target's box by twice the follow range on each side; a follow
        // range of 16 reaches 32 blocks beyond the target in every direction.
        double range = GeneralConfig.armyFollowRange * 2.0;
        AABB box = target.getBoundingBox().inflate(range);

        // 同阵营的指挥官
        for (AbstractArmyCommander c :
                sl.getEntitiesOfClass(AbstractArmyCommander.class,
                        box)) {
            // Commanders only record hatred; unlike the soldiers below they are not given the
            // target directly.
            if (!c.isAlive() || !faction.equals(c.getFactionId())) continue;
            c.markAsHatred(target);
            any = true;
        }
        // 同阵营的士兵
        for (AbstractArmySoldier s :
                sl.getEntitiesOfClass(AbstractArmySoldier.class,
                        box)) {
            // Soldiers match on their own faction id only, so a soldier whose id is null is
            // skipped here even though resolveFaction would give it its commander's faction.
            if (!s.isAlive() || !faction.equals(s.getFactionId())) continue;
            s.setTarget(target);
            s.markPersonalHatred(target);
            any = true;
        }
        return any;
    }

    /** 军团模式：让 army 的指挥官/士兵都在 target 上记录仇恨。*/
    private static boolean markForArmy(ServerLevel sl, UUID army, LivingEntity target) {
        boolean any = false;
        double range = GeneralConfig.armyFollowRange * 2.0;
        AABB box = target.getBoundingBox().inflate(range);

        // 指挥官
        Entity cmdEntity = sl.getEntities().get(army);
        // The commander is found by UUID anywhere among loaded entities, not only inside the
        // search box.
        if (cmdEntity instanceof AbstractArmyCommander c
                && c.isAlive()) {
            c.markAsHatred(target);
            any = true;
        }
        // 玩家 PlayerCommandState（如该军团由玩家控制）
        PlayerCommandState cmdState =
                PlayerArmyManager.getIfPresent(army);
        // Shared hatred is marked for a player-led army but does not set any, so the result
        // depends only on the commander and soldiers.
        if (cmdState != null) {
            ThreatDispatcher.markPlayerSharedHatred(cmdState, target, sl);
        }
        // 士兵
        for (AbstractArmySoldier s :
                sl.getEntitiesOfClass(AbstractArmySoldier.class,
                        box)) {
            if (!s.isAlive()) continue;
            // Soldiers match when their commander UUID equals the army id; an absent commander
            // UUID becomes null and never matches.
            if (!army.equals(s.getCommanderUuid().orElse(null))) continue;
            // For a player-led army, only soldiers in squads accepted by matchesSquad are sent.
            if (cmdState != null && !cmdState.matchesSquad(s.getSquadId())) continue;
            s.setTarget(target);
            s.markPersonalHatred(target);
            any = true;
        }
        return any;
    }

    // ── 右键：重置仇恨 + 停战 ────────────────────────────────────────────────

    private static final int TRUCE_TICKS = 100;

    /** 清除所有运行期仇恨数据（不带反馈）。 */
    public static void clearRuntimeHatred(ServerLevel sl) {
        // Clears army-pair relations, learned faction hostility and every player state's shared
        // hatred, then asks ThreatDispatcher for a reset. It gives no feedback, so it can run
        // apart from resetHostility.
        ArmyRelations.clearAll();
        FactionHostility.clearLearnedHostility();
        for (PlayerCommandState st :
                PlayerArmyManager.all().values()) {
            st.clearSharedHatred();
            st.clearSharedHatredEntities();
        }
        ThreatDispatcher.requestHatredReset();
    }

    /**
     * 重置仇恨（全局）。
     * 同时设置全局停战计时器（5 秒）。
     */
    public void resetHostility(Player player, ServerLevel sl) {
        // Hatred is cleared first, then a truce of TRUCE_TICKS is started from the current game
        // time.
        clearRuntimeHatred(sl);
        long nowGT = sl.getGameTime();
        ThreatDispatcher.startTruce(nowGT, TRUCE_TICKS);
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.hatred_wand.reset_done"), true);
        // At 20 ticks a second, 100 ticks shows as 5 seconds; integer division drops any
        // remainder.
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.hatred_wand.truce", TRUCE_TICKS / 20), true);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    // ── 共用反馈 ────────────────────────────────────────────────────────────

    private static void feedback(Player player, ServerLevel sl, Entity target, Component msg) {
        // Sound and particles are placed on the target, unlike the selection sound, which plays at
        // the player.
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 0.8f);
        // Eight particles at 80% of the target's height, spread 0.4 on each axis with zero speed.
        sl.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                target.getX(), target.getY() + target.getBbHeight() * 0.8, target.getZ(),
                8, 0.4, 0.4, 0.4, 0);
        player.displayClientMessage(msg, true);
    }

    // ── 数据辅助 ─────────────────────────────────────────────────────────────

    @Nullable
    public static UUID getSelectedArmy(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Null when no UUID has been stored, as on a fresh wand.
        return tag.hasUUID(KEY_SELECTED_ARMY) ? tag.getUUID(KEY_SELECTED_ARMY) : null;
    }

    @Nullable
    public static ResourceLocation getSelectedFaction(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String s = tag.getString(KEY_SELECTED_FACTION);
        // An absent key reads as empty and gives null; a malformed string also gives null through
        // tryParse.
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }

    // ── Tooltip ─────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        // Only the current mode's selection is listed, though the other key may still hold a
        // value.
        boolean faction = isFactionMode(stack);
        tooltip.add(Component.translatable(
                "item.monster_conquest.hatred_wand.tooltip.left_click",
                Component.translatable(faction
                        ? "item.monster_conquest.hatred_wand.mode.faction"
                        : "item.monster_conquest.hatred_wand.mode.army"))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(
                "item.monster_conquest.hatred_wand.tooltip.shift_left_click")
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(
                "item.monster_conquest.hatred_wand.tooltip.middle_click")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(
                "item.monster_conquest.hatred_wand.tooltip.right_click")
                .withStyle(ChatFormatting.GRAY));
        if (faction) {
            ResourceLocation f = getSelectedFaction(stack);
            tooltip.add(Component.translatable(
                    "item.monster_conquest.hatred_wand.tooltip.selected_faction",
                    f == null ? Component.translatable("item.monster_conquest.hatred_wand.none")
                              : FactionDisplay.displayName(f))
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // Shows the first 8 characters of the UUID string plus an ellipsis; the standard form
            // has 36 characters, so the substring cannot run past the end.
            UUID a = getSelectedArmy(stack);
            tooltip.add(Component.translatable(
                    "item.monster_conquest.hatred_wand.tooltip.selected_army",
                    a == null ? Component.translatable("item.monster_conquest.hatred_wand.none")
                              : Component.literal(a.toString().substring(0, 8) + "..."))
                    .withStyle(ChatFormatting.GOLD));
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    // ── 目标有效性 ──────────────────────────────────────────────────────────

    public static boolean isValidTarget(Entity target) {
        // ArmorStand is a LivingEntity, so it must be rejected before the final check; the other
        // excluded types are not living entities.
        if (target instanceof ArmorStand)      return false;
        if (target instanceof AbstractArrow)   return false;
        if (target instanceof Projectile)      return false;
        if (target instanceof ExperienceOrb)   return false;
        if (target instanceof ItemEntity)      return false;
        if (target instanceof AreaEffectCloud) return false;
        return target instanceof LivingEntity;
    }
}
