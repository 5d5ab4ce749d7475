/*
 * Turns army units in the world back into spawn-egg stacks in the player's inventory, writing
 * faction, cavalry and gear data into the egg's custom data along with a flag marking it as made
 * by this tool. tryRetrieve reads the mode stored on the main-hand stack and builds a
 * RetrievalPlan. The plan splits the chosen entities into units to pack as eggs and summoned
 * soldiers that are simply discarded. tryRetrieve then checks ownership, packs, discards and
 * reports one combined message. In ARMY mode the plan grows a list breadth-first through commander
 * peers, same-army soldiers and summon links, with a UUID set keeping each entity once.
 * retrieveUnit and notifyRetrieveResult run the same single-unit path with the result and the
 * feedback kept apart.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;
import com.sytedor.monster_conquest.player.PlayerArmyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredItem;

import org.jetbrains.annotations.Nullable;

/**
 * 召回兵符 —— 将单位收回为刷怪蛋（保留阵营、骑乘与装备数据）
 */
public class RetrievalToolItem extends Item {
    /**
     * Custom-data keys written into every egg this tool makes; KEY_FROM_TOOL is the flag that both
     * isFromTool overloads read back.
     */
    public static final String KEY_FACTION    = "FactionId";
    public static final String KEY_CAVALRY    = "Cavalry";
    public static final String KEY_FROM_TOOL  = "FromTool";

    /**
     * Retrieval scope: SINGLE packs only the clicked unit, ARMY expands to its whole army; the
     * declaration order sets the cycling order used by next().
     */
    public enum Mode {
        SINGLE("item.monster_conquest.retrieval_tool.mode.single"),
        ARMY("item.monster_conquest.retrieval_tool.mode.army");

        private final String translationKey;

        Mode(String translationKey) {
            this.translationKey = translationKey;
        }

        public Component getDisplayName() {
            return Component.translatable(translationKey);
        }

        /**
         * Wraps with a modulo over all constants: with two values, SINGLE (0) gives (0+1)%2 = 1,
         * ARMY, and ARMY (1) gives (1+1)%2 = 0, SINGLE.
         */
        public Mode next() {
            Mode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * The mode is stored as the enum constant's name, so renaming a constant makes stacks saved
     * earlier fall back to SINGLE in getMode.
     */
    private static final String KEY_MODE = "Mode";

    public RetrievalToolItem(Properties props) {
        super(props);
    }

    public static boolean isFromTool(ItemStack stack) {
        // A stack without CUSTOM_DATA reads as an empty tag, and a missing key reads as false, so
        // ordinary eggs are not reported as tool eggs.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getBoolean(KEY_FROM_TOOL);
    }

    /** CompoundTag 版本：检测 FromTool */
    public static boolean isFromTool(CompoundTag tag) {
        return tag.getBoolean(KEY_FROM_TOOL);
    }

    public static Mode getMode(ItemStack stack) {
        // Works on a copy of the tag; reading never changes the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String mode = tag.getString(KEY_MODE);
        try {
            // A missing or unrecognised name makes valueOf throw, and the catch turns that into
            // SINGLE, the default mode.
            return Mode.valueOf(mode);
        } catch (Exception e) {
            return Mode.SINGLE;
        }
    }

    public static void setMode(ItemStack stack, Mode mode) {
        // copyTag returns a copy, so the edited tag must be stored back with set below; without
        // that the mode change would be lost.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(KEY_MODE, mode.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Reads the current mode, advances it, stores it on the same stack and shows the new mode in
     * the action bar (the true argument selects the overlay).
     */
    public static void cycleMode(Player player, ItemStack stack) {
        Mode next = getMode(stack).next();
        setMode(stack, next);
        player.displayClientMessage(Component.translatable("msg.monster_conquest.retrieval_tool.mode_switched", next.getDisplayName()), true);
    }

    /** 服务端使用召回兵符召回 target，已处理（含提示）时返回 true */
    public boolean tryRetrieve(Player player, Entity target) {
        // Does all its work on the server; on a client level it returns false at once.
        if (!(player.level() instanceof ServerLevel sl)) return false;
        // The mode comes from the main-hand stack, not from any stack passed in, so the tool must
        // be held in the main hand for its mode to apply.
        Mode mode = getMode(player.getMainHandItem());
        // The search box is the target's box grown by twice armyFollowRange on every side; for a
        // range of 32 that adds 64 blocks each way.
        RetrievalPlan plan = buildRetrievalPlan(mode, sl, target.getBoundingBox().inflate(GeneralConfig.armyFollowRange * 2), target);
        List<Entity> targets = plan.targets();
        // Ownership is judged on the clicked target only. A refusal still returns true because the
        // player has already been told why.
        if (!canRetrieve(player, target)) {
            player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.not_owner"), true);
            return true;
        }

        // Maps each summoned soldier in the plan to its first non-summoned ancestor, used below to
        // decide which summons leave with their root.
        Map<UUID, UUID> summonRoots = resolveSummonRoots(targets, sl);
        // UUIDs of soldiers and commanders actually packed into eggs in this call.
        Set<UUID> packedRoots = new HashSet<>();
        int count = 0;
        int failedFull = 0;
        // Each egg target yields OK, FULL or INVALID; INVALID results are neither counted nor
        // reported.
        for (Entity t : plan.eggTargets()) {
            RetrieveResult result = retrieveSingle(player, sl, t);
            switch (result) {
                case OK -> {
                    count++;
                    // A riderless horse also returns OK and counts, but it adds no root because it
                    // is neither soldier nor commander.
                    if (t instanceof AbstractArmySoldier soldier) packedRoots.add(soldier.getUUID());
                    else if (t instanceof AbstractArmyCommander commander) packedRoots.add(commander.getUUID());
                }
                case FULL -> failedFull++;
            }
        }
        AbstractArmySoldier directSummon = plan.directSummon();
        // In SINGLE mode a clicked summoned soldier is discarded directly without an egg, whatever
        // its root did.
        if (directSummon != null && !directSummon.isRemoved()) {
            directSummon.discardSummonedInstance();
            count++;
        }
        // Remaining summoned soldiers are discarded unless their root is known and was not packed
        // in this call. For example, a summon whose root failed with FULL stays in the world
        // beside that root. A summon with no resolved root is still discarded.
        for (AbstractArmySoldier soldier : plan.summonedTargets()) {
            if (soldier.isRemoved() || soldier == directSummon) continue;
            UUID root = summonRoots.get(soldier.getUUID());
            if (root != null && !packedRoots.contains(root)) continue;
            soldier.discardSummonedInstance();
            count++;
        }

        // Returning false tells the caller nothing was handled, which happens when every target
        // was INVALID.
        if (count == 0 && failedFull == 0) return false;
        // One sound is played at the clicked target's position no matter how many units were
        // taken.
        if (count > 0) {
            sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.ENDER_CHEST_CLOSE, SoundSource.PLAYERS, 1f, 1.3f);
        }
        // Message priority: a partial success reports both counts; otherwise a full inventory,
        // then one unit, then the total count.
        if (failedFull > 0 && count > 0) {
            player.displayClientMessage(Component.translatable(
                    "item.monster_conquest.retrieval_tool.inventory_full_partial", count, failedFull), true);
        } else if (failedFull > 0) {
            player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.inventory_full"), true);
        } else if (count == 1) {
            player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.collected"), true);
        } else {
            player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.collected_count", count), true);
        }
        return true;
    }

    /**
     * resolveRider maps a soldier to itself and a war horse to its soldier or commander rider;
     * anything else gives null and the clicked entity is used as it is.
     */
    public static RetrievalPlan buildRetrievalPlan(Mode mode, ServerLevel level, AABB box, Entity target) {
        List<Entity> targets = new ArrayList<>();
        Entity single = resolveRider(target);
        if (single == null) single = target;
        if (mode == Mode.ARMY) {
            targets.addAll(collectArmyMembers(level, box, single));
        } else {
            targets.add(single);
        }
        // ARMY expansion drops dead or removed entities, so the list can come back empty; the
        // clicked unit is then added alone so the plan never has zero targets.
        if (targets.isEmpty()) {
            targets.add(single);
        }
        List<Entity> eggTargets = new ArrayList<>();
        List<AbstractArmySoldier> summonedTargets = new ArrayList<>();
        for (Entity entity : targets) {
            // Summoned soldiers never become eggs. Every other entity, including ones that are not
            // army units, goes to eggTargets, where retrieveSingle returns INVALID for anything it
            // does not recognise.
            if (entity instanceof AbstractArmySoldier soldier && soldier.isSummoned()) {
                summonedTargets.add(soldier);
            } else {
                eggTargets.add(entity);
            }
        }
        // Set only in SINGLE mode when the resolved unit is itself summoned; in ARMY mode summons
        // go through summonedTargets and the root rule in tryRetrieve.
        AbstractArmySoldier directSummon = mode == Mode.SINGLE
                && single instanceof AbstractArmySoldier soldier
                && soldier.isSummoned() ? soldier : null;
        // List.copyOf leaves the plan holding unmodifiable lists that later changes to the working
        // lists cannot affect.
        return new RetrievalPlan(List.copyOf(targets), List.copyOf(eggTargets), List.copyOf(summonedTargets), directSummon);
    }

    /**
     * Follows summoner links upward from each summoned soldier until it meets a soldier that is
     * not summoned. With A summoning B and B summoning C, both B and C map to A. No entry is made
     * when a link is null, when the parent cannot be found in the level, or when the parent is not
     * a soldier.
     */
    private static Map<UUID, UUID> resolveSummonRoots(List<Entity> targets, ServerLevel level) {
        Map<UUID, UUID> roots = new HashMap<>();
        for (Entity entity : targets) {
            if (!(entity instanceof AbstractArmySoldier summoned) || !summoned.isSummoned()) continue;
            Set<UUID> visited = new HashSet<>();
            AbstractArmySoldier current = summoned;
            // visited stops the walk if summoner links ever form a loop, since add returns false
            // on a repeated UUID.
            while (current != null && current.isSummoned() && visited.add(current.getUUID())) {
                UUID parentId = current.getSummonerUuid();
                if (parentId == null) break;
                Entity parentEntity = level.getEntities().get(parentId);
                if (!(parentEntity instanceof AbstractArmySoldier parent)) break;
                if (!parent.isSummoned()) {
                    roots.put(summoned.getUUID(), parent.getUUID());
                    break;
                }
                current = parent;
            }
        }
        return roots;
    }

    /**
     * 展开“触发目标”所属的整支军队：
     * - 指挥官 + 同 commanderUuid 的士兵，以及召唤关系上的成员
     * - 玩家军队只收集同一小队的士兵
     */
    public static List<Entity> collectArmyMembers(ServerLevel sl, AABB box, Entity target) {
        List<Entity> expanded = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        Entity rider = resolveRider(target);
        // The seed is the horse's rider when a war horse was clicked, so expansion starts from the
        // unit rather than the mount.
        addOnce(expanded, seen, rider != null ? rider : target);

        // Index-based loop over a list that grows while it runs, so members added later are
        // expanded too; the seen set stops repeats and so ends the loop.
        for (int i = 0; i < expanded.size(); i++) {
            Entity member = expanded.get(i);
            // Commanders pull in the soldiers that name them as commander; soldiers pull in summon
            // links and then their army peers.
            if (member instanceof AbstractArmyCommander commander) {
                addCommanderArmyPeers(expanded, seen, commander, sl, box);
            } else if (member instanceof AbstractArmySoldier soldier) {
                expandSummonRelations(expanded, seen, soldier, sl);
                addArmyPeers(expanded, seen, soldier, sl, box);
            }
        }
        return expanded;
    }

    /** 仅展开召唤父子/直属召唤列表闭包，不展开同队伍 peer。 */
    public static List<Entity> collectSummoningClosure(List<Entity> initial, ServerLevel sl) {
        List<Entity> expanded = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        // Seeds are deduplicated the same way, so a repeated or dead entity in initial is dropped.
        for (Entity entity : initial) addOnce(expanded, seen, entity);
        for (int i = 0; i < expanded.size(); i++) {
            if (expanded.get(i) instanceof AbstractArmySoldier soldier) expandSummonRelations(expanded, seen, soldier, sl);
        }
        return expanded;
    }

    private static void expandSummonRelations(List<Entity> out, Set<UUID> seen,
                                              AbstractArmySoldier soldier, ServerLevel level) {
        // The summoner is added only for summoned soldiers; addOnce ignores a null result.
        if (soldier.isSummoned()) addOnce(out, seen, soldier.getSummoner());
        for (AbstractArmySoldier summoned : soldier.getLivingSummonedSoldiers(level)) {
            addOnce(out, seen, summoned);
        }
        // 兜底扫描：附近以该士兵为召唤者的单位。
        double scan = Math.max(GeneralConfig.armyFollowRange, 256.0);
        // The radius is the larger of armyFollowRange and 256, so a range of 32 still scans 256
        // blocks each way. Soldiers are matched by the UUID of their summoner rather than through
        // the soldier's own summon list.
        for (AbstractArmySoldier nearby : level.getEntitiesOfClass(AbstractArmySoldier.class,
                soldier.getBoundingBox().inflate(scan),
                candidate -> candidate.isSummoned() && soldier.getUUID().equals(candidate.getSummonerUuid()))) {
            addOnce(out, seen, nearby);
        }
    }

    private static void addArmyPeers(List<Entity> out, Set<UUID> seen,
                                     AbstractArmySoldier anchor, ServerLevel level, AABB box) {
        // A null army UUID means the soldier belongs to no army, so it gains no peers.
        UUID army = AbstractArmySoldier.resolveArmyUuid(anchor, level);
        if (army == null) return;
        // Player armies are known to PlayerArmyManager; for them only live soldiers in the same
        // squad with the same commander UUID inside the box are gathered, and no commander entity
        // is added.
        if (PlayerArmyManager.getIfPresent(army) != null) {
            int squadId = anchor.getSquadId();
            for (AbstractArmySoldier candidate : level.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
                // orElse(null) means a soldier without a commander never equals the army UUID and
                // is skipped.
                if (!candidate.isAlive() || !army.equals(candidate.getCommanderUuid().orElse(null))) continue;
                if (candidate.getSquadId() != squadId) continue;
                addOnce(out, seen, candidate);
            }
            return;
        }
        // For other armies the army UUID is looked up as an entity; a live commander found there
        // is added, then every live soldier in the box that names it.
        Entity commander = level.getEntities().get(army);
        if (commander instanceof AbstractArmyCommander c && c.isAlive()) addOnce(out, seen, c);
        for (AbstractArmySoldier candidate : level.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!candidate.isAlive()) continue;
            if (!army.equals(candidate.getCommanderUuid().orElse(null))) continue;
            addOnce(out, seen, candidate);
        }
    }

    private static void addCommanderArmyPeers(List<Entity> out, Set<UUID> seen,
                                              AbstractArmyCommander commander, ServerLevel level, AABB box) {
        // The commander's own UUID is the key its soldiers store as their commander UUID.
        UUID army = commander.getUUID();
        for (AbstractArmySoldier candidate : level.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!candidate.isAlive()) continue;
            if (!army.equals(candidate.getCommanderUuid().orElse(null))) continue;
            addOnce(out, seen, candidate);
        }
    }

    private static void addOnce(List<Entity> out, Set<UUID> seen, @Nullable Entity entity) {
        // Dead, removed and null entities never enter a list, and the UUID set keeps the
        // first-found order while preventing duplicates across all expansion steps.
        if (entity == null || !entity.isAlive() || entity.isRemoved()) return;
        if (seen.add(entity.getUUID())) out.add(entity);
    }

    @Nullable
    private static Entity resolveRider(Entity target) {
        if (target instanceof AbstractArmySoldier s) {
            return s;
        }
        if (target instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof AbstractArmySoldier || rider instanceof AbstractArmyCommander) {
                return rider;
            }
        }
        return null;
    }

    /** 单次召回结果，便于批量统计与提示语区分 */
    public enum RetrieveResult { OK, FULL, INVALID }

    /** 单次召回单个单位，返回召回结果（不播音、不提示）。 */
    public static RetrieveResult retrieveUnit(Player player, Entity target) {
        // Always plans in SINGLE mode, whatever mode is stored on the held stack.
        if (!(player.level() instanceof ServerLevel sl)) return RetrieveResult.INVALID;
        RetrievalPlan singlePlan = buildRetrievalPlan(Mode.SINGLE, sl, target.getBoundingBox().inflate(GeneralConfig.armyFollowRange * 2), target);
        if (singlePlan.directSummon() != null) {
            singlePlan.directSummon().discardSummonedInstance();
            return RetrieveResult.OK;
        }
        // Only the first egg target is packed; in SINGLE mode the plan holds just one.
        if (singlePlan.eggTargets().isEmpty()) return RetrieveResult.INVALID;
        return retrieveSingle(player, sl, singlePlan.eggTargets().get(0));
    }

    /** 根据结果发出声音 + 提示。 */
    public static void notifyRetrieveResult(Player player, RetrieveResult result, double x, double y, double z) {
        // Mirrors the single-unit messages of tryRetrieve, with INVALID staying silent.
        switch (result) {
            case OK -> {
                player.level().playSound(null, x, y, z, SoundEvents.ENDER_CHEST_CLOSE, SoundSource.PLAYERS, 1f, 1.3f);
                player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.collected"), true);
            }
            case FULL -> player.displayClientMessage(Component.translatable("item.monster_conquest.retrieval_tool.inventory_full"), true);
            case INVALID -> { /* 不提示 */ }
        }
    }

    private static RetrieveResult retrieveSingle(Player player, ServerLevel sl, Entity target) {
        AbstractArmySoldier soldier = null;
        AbstractArmyCommander commander = null;
        WarHorseEntity horse = null;

        // A clicked horse and a clicked rider both end up with the unit and its horse set, so the
        // unit is packed with its mount either way.
        if (target instanceof WarHorseEntity h) {
            Entity rider = h.getFirstPassenger();
            if (rider instanceof AbstractArmySoldier s) {
                soldier = s;
                horse = h;
            } else if (rider instanceof AbstractArmyCommander c) {
                commander = c;
                horse = h;
            } else {
                h.discard();
                return RetrieveResult.OK; // 没有士兵或指挥官骑乘的战马直接销毁，不算失败
            }
        } else if (target instanceof AbstractArmySoldier s) {
            soldier = s;
            if (s.getVehicle() instanceof WarHorseEntity h) horse = h;
        } else if (target instanceof AbstractArmyCommander c) {
            commander = c;
            if (c.getVehicle() instanceof WarHorseEntity h) horse = h;
        } else {
            return RetrieveResult.INVALID;
        }

        // When a soldier was found it takes priority; otherwise commander is set, since every
        // other path has already returned.
        ItemStack egg = (soldier != null)
                ? makeEggFromSoldier(soldier, horse)
                : makeCommanderEgg(commander, horse);

        if (egg == null || egg.isEmpty()) return RetrieveResult.INVALID;

        // In survival a full inventory returns FULL before anything is discarded, so the unit
        // stays in the world; in creative the egg is dropped at the player instead.
        if (!player.getInventory().add(egg)) {
            if (player.isCreative()) {
                player.drop(egg, false);
            } else {
                return RetrieveResult.FULL;
            }
        }

        // Each unit is dismounted before discard, and the horse is then discarded as well so no
        // empty mount is left; the isRemoved check avoids discarding it twice.
        if (soldier != null) { soldier.stopRiding(); soldier.discard(); }
        if (commander != null) { commander.stopRiding(); commander.discard(); }
        if (horse != null && !horse.isRemoved()) horse.discard();

        return RetrieveResult.OK;
    }

    // ==================== 内部工具 ====================

    /** 解析单位归属阵营。 */
    @Nullable
    public static ResourceLocation resolveFaction(Entity target) {
        // Soldiers use their own faction first and then their commander's. A horse uses its owner,
        // looked up in the level and resolved recursively; an owner that cannot be found gives
        // null, because no instanceof test matches null.
        if (target instanceof AbstractArmyCommander c) return c.getFactionId();
        if (target instanceof AbstractArmySoldier s) {
            ResourceLocation own = s.getFactionId();
            if (own != null) return own;
            AbstractArmyCommander cmd = s.getCommander();
            return cmd == null ? null : cmd.getFactionId();
        }
        if (target instanceof WarHorseEntity h) {
            UUID o = h.getOwnerUuid();
            if (o != null && h.level() instanceof ServerLevel sl) {
                return resolveFaction(sl.getEntities().get(o));
            }
        }
        return null;
    }

    /** 判定玩家是否可召回该单位：玩家派系方要求同一名玩家，其它派系谁都可召回。 */
    public static boolean canRetrieve(Player player, Entity target) {
        // Creative players may take anything. A unit with no faction cannot be taken, any
        // non-player faction can be taken by anyone, and a player faction only by the player whose
        // UUID it encodes.
        if (player.isCreative()) return true;
        ResourceLocation faction = resolveFaction(target);
        if (faction == null) return false;
        if (!FactionIds.isPlayer(faction)) return true;
        return player.getUUID().equals(FactionIds.parsePlayer(faction));
    }

    private static ItemStack makeEggFromSoldier(AbstractArmySoldier soldier, @Nullable WarHorseEntity horse) {
        SoldierSpawnEggItem eggItem = pickEggItem(soldier);
        // No matching registered egg yields an empty stack, which retrieveSingle reports as
        // INVALID.
        if (eggItem == null) return ItemStack.EMPTY;

        ItemStack stack = new ItemStack(eggItem);
        // Only eggs covering several levels store a tier index; single-level eggs already fix the
        // tier.
        if (!eggItem.isSingleLevel()) {
            SoldierSpawnEggItem.writeTierIdxStatic(stack, soldier.getTier().ordinal());
        }

        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ResourceLocation faction = soldier.getFactionId();
        if (faction != null) tag.putString(KEY_FACTION, faction.toString());
        // Cavalry is recorded only when the egg supports toggling it and the soldier is mounted or
        // is a cavalry type.
        tag.putBoolean(KEY_CAVALRY, eggItem.canToggleCavalry() && (horse != null || soldier.getSoldierType().isCavalry()));
        tag.putBoolean(KEY_FROM_TOOL, true);
        // Gear is written into the same tag copy before it is stored on the stack, alongside the
        // faction and flags.
        soldier.writeGearTag(tag);

        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** 按实体类型与等级在注册表中找到对应的士兵刷怪蛋 */
    @Nullable
    private static SoldierSpawnEggItem pickEggItem(AbstractArmySoldier soldier) {
        // Scans the whole item registry in its iteration order and returns the first egg that
        // matches.
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof SoldierSpawnEggItem egg)) continue;
            if (!egg.isForEntityType(soldier.getType())) continue;
            // Fixed-tier soldiers need single-level eggs; other soldiers need a multi-level egg
            // whose default tier equals their current tier.
            if (egg.isSingleLevel() != soldier.hasFixedTier()) continue;
            if (!egg.isSingleLevel() && egg.getDefaultTier() != soldier.getTier()) continue;
            return egg;
        }
        return null;
    }

    private static ItemStack makeCommanderEgg(AbstractArmyCommander commander, @Nullable WarHorseEntity horse) {
        ResourceLocation faction = commander.getFactionId();
        // Patrol captains get a patrol-captain egg and all other commanders get a commander egg,
        // both chosen by faction.
        boolean patrol = commander instanceof AbstractPatrolCaptain;
        ItemStack stack = eggForFaction(faction, patrol);
        if (stack.isEmpty()) return ItemStack.EMPTY;

        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (faction != null) tag.putString(KEY_FACTION, faction.toString());
        // Unlike soldiers, a commander's cavalry flag depends only on whether a horse was found.
        tag.putBoolean(KEY_CAVALRY, horse != null);
        tag.putBoolean(KEY_FROM_TOOL, true);
        commander.writeGearTag(tag);

        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Fixed mapping for seven factions in each of the two egg families; a null or unlisted faction
     * gives an empty stack and so an INVALID retrieval.
     */
    private static ItemStack eggForFaction(@Nullable ResourceLocation faction, boolean patrol) {
        if (faction == null) return ItemStack.EMPTY;
        DeferredItem<CommanderSpawnEggItem> egg;
        if (patrol) {
            if (faction.equals(FactionIds.UNDEAD))   egg = Monster_conquest.UNDEAD_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.VILLAGER))  egg = Monster_conquest.VILLAGER_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.ILLAGER))   egg = Monster_conquest.ILLAGER_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.NETHER))    egg = Monster_conquest.NETHER_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.END))       egg = Monster_conquest.END_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.MONSTER))   egg = Monster_conquest.MONSTER_PATROL_CAPTAIN_EGG;
            else if (faction.equals(FactionIds.NEUTRAL))   egg = Monster_conquest.NEUTRAL_PATROL_CAPTAIN_EGG;
            else return ItemStack.EMPTY;
        } else {
            if (faction.equals(FactionIds.UNDEAD))   egg = Monster_conquest.UNDEAD_COMMANDER_EGG;
            else if (faction.equals(FactionIds.VILLAGER))  egg = Monster_conquest.VILLAGER_COMMANDER_EGG;
            else if (faction.equals(FactionIds.ILLAGER))   egg = Monster_conquest.ILLAGER_COMMANDER_EGG;
            else if (faction.equals(FactionIds.NETHER))    egg = Monster_conquest.NETHER_COMMANDER_EGG;
            else if (faction.equals(FactionIds.END))       egg = Monster_conquest.END_COMMANDER_EGG;
            else if (faction.equals(FactionIds.MONSTER))   egg = Monster_conquest.MONSTER_COMMANDER_EGG;
            else if (faction.equals(FactionIds.NEUTRAL))   egg = Monster_conquest.NEUTRAL_COMMANDER_EGG;
            else return ItemStack.EMPTY;
        }
        return new ItemStack((ItemLike) egg.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The current mode line comes first, followed by the fixed description lines; the
        // superclass lines are appended last.
        Mode mode = getMode(stack);
        tooltip.add(Component.translatable("item.monster_conquest.retrieval_tool.tooltip.mode",
                mode.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("item.monster_conquest.retrieval_tool.tooltip1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.retrieval_tool.tooltip2")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.retrieval_tool.tooltip3")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.retrieval_tool.tooltip.left_click")
                .withStyle(ChatFormatting.AQUA));
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    /**
     * targets holds every chosen entity and feeds root resolution; eggTargets are packed into
     * eggs; summonedTargets are discarded; directSummon is the clicked summoned soldier in SINGLE
     * mode.
     */
    public record RetrievalPlan(List<Entity> targets,
                                List<Entity> eggTargets,
                                List<AbstractArmySoldier> summonedTargets,
                                @Nullable AbstractArmySoldier directSummon) {}
}
