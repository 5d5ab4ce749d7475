/*
 * Connects the mod to NeoForge's game events and the server lifecycle. At startup it registers
 * attributes and spawn placement rules for commanders, patrol captains, soldiers, the war horse
 * and the raid anchor. Server start and stop set and clear the static server references and caches
 * held by the relation, army and spawn point managers, loading and saving player army data around
 * them. A per-tick server handler runs periodic saves, squad cleanup, RTS marker sync, route
 * expiry and the patrol and raid spawners. Combat handlers adjust damage, healing, knockback and
 * target choice, and the entity tick handler drives route following, iron golem aggression and
 * freezing.
 */
package com.sytedor.monster_conquest.event;

import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.PathProbe;
import com.sytedor.monster_conquest.ai.nav.RoutePlanner;
import com.sytedor.monster_conquest.army.CombatRules;
import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.army.relation.FactionAlly;
import com.sytedor.monster_conquest.army.relation.FactionHostility;
import com.sytedor.monster_conquest.army.relation.NativePeace;
import com.sytedor.monster_conquest.army.threat.ArmyThreatUtil;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.block.SpawnPointGlobal;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.effect.GrievousWoundEffect;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.soldiers.EvokerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.PiglinShieldSoldier;
import com.sytedor.monster_conquest.equipment.TacticalMending;
import com.sytedor.monster_conquest.item.BulletproofVestItem;
import com.sytedor.monster_conquest.item.HatredWandItem;
import com.sytedor.monster_conquest.item.WarmClothesItem;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncSquadPayload;
import com.sytedor.monster_conquest.path.PathRouteFollower;
import com.sytedor.monster_conquest.path.PathRoutes;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.player.SquadObservationCache;
import com.sytedor.monster_conquest.world.NaturalPatrolSpawner;
import com.sytedor.monster_conquest.world.RaidSpawner;
import com.sytedor.monster_conquest.world.VillageDefense;
import com.sytedor.monster_conquest.world.VillagePatrolSpawner;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "monster_conquest")
public class ModEvents {

    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // All seven commanders and all seven patrol captains build from the same commander
        // attribute set, so one stat change there reaches all fourteen types at once.
        event.put(ModEntities.UNDEAD_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.VILLAGER_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.ILLAGER_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.NETHER_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.END_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.MONSTER_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.NEUTRAL_COMMANDER.get(), AbstractArmyCommander.createAttributes().build());

        event.put(ModEntities.UNDEAD_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.VILLAGER_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.ILLAGER_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.NETHER_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.END_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.MONSTER_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());
        event.put(ModEntities.NEUTRAL_PATROL_CAPTAIN.get(), AbstractArmyCommander.createAttributes().build());

        // Soldiers, including the vex and allay flyers, share the soldier attribute set. Any new
        // custom living type needs its own entry in this handler.
        event.put(ModEntities.ZOMBIE_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.HUSK_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.DROWNED_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.ZOMBIE_VILLAGER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.SKELETON_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.STRAY_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.BOGGED_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.WITHER_SKELETON_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.WITCH_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.RIFLE_GUNNER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.SHOTGUN_GUNNER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.ROCKET_GUNNER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.SNIPER_GUNNER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.VINDICATOR_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.EVOKER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.VILLAGER_MACE_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.VILLAGER_ARCHER_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.VILLAGER_PRIEST_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.PIGLIN_SHIELD_SOLDIER.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.VEX_FLYING.get(), AbstractArmySoldier.createAttributes().build());
        event.put(ModEntities.ALLAY_FLYING.get(), AbstractArmySoldier.createAttributes().build());

        event.put(ModEntities.WAR_HORSE.get(), WarHorseEntity.createAttributes().build());

        // 袭击锚点：复用掠夺者属性
        event.put(ModEntities.RAID_ANCHOR.get(), Pillager.createAttributes().build());
    }

    /**
     * 注册指挥官与巡逻队长的自定义生成规则。
     */
    @SubscribeEvent
    public static void onSpawnPlacement(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for these types instead of combining
        // predicates with it. That leaves ground placement, the heightmap and checkArmySpawnRules
        // as the only rules for natural spawns.
        RegisterSpawnPlacementsEvent.Operation op = RegisterSpawnPlacementsEvent.Operation.REPLACE;
        event.register(ModEntities.UNDEAD_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.VILLAGER_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.ILLAGER_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.NETHER_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.END_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.MONSTER_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.NEUTRAL_COMMANDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);

        event.register(ModEntities.UNDEAD_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.VILLAGER_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.ILLAGER_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.NETHER_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.END_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.MONSTER_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
        event.register(ModEntities.NEUTRAL_PATROL_CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModEvents::checkArmySpawnRules, op);
    }

    /**
     * 自定义生成规则：非和平难度、足够黑暗（或生成原因忽略光照）且满足通用生物生成规则时允许生成。
     */
    private static <T extends Mob> boolean checkArmySpawnRules(
            EntityType<T> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random
    ) {
        // The checks short-circuit. Peaceful difficulty rejects at once. Spawn reasons for which
        // ignoresLightRequirements is true skip the darkness test. The generic mob rule is
        // consulted only after both pass.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && (MobSpawnType.ignoresLightRequirements(reason) || isDarkEnoughToSpawn(level, pos, random))
                && Mob.checkMobSpawnRules(type, level, reason, pos, random);
    }

    /**
     * Follows the same three steps as the vanilla hostile-monster darkness check, so commanders
     * and captains obey the usual monster light rules of whatever dimension they spawn in.
     */
    private static boolean isDarkEnoughToSpawn(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        // Sky light is compared with a random value from 0 to 31. Sky light 15 passes only when
        // the roll is 15 or more, which is 17 chances in 32. Sky light 0 can never exceed the
        // roll, so it always passes this step.
        if (level.getBrightness(LightLayer.SKY, pos) > random.nextInt(32)) {
            return false;
        }
        int blockLightLimit = level.dimensionType().monsterSpawnBlockLightLimit();
        // A limit of 15 or more switches the block-light test off, because block light cannot go
        // above 15. Otherwise any spot lit above the dimension's limit is rejected; a limit of 0,
        // for example, rejects any torch light at all.
        if (blockLightLimit < 15 && level.getBrightness(LightLayer.BLOCK, pos) > blockLightLimit) {
            return false;
        }
        // During a thunderstorm, brightness is read with sky darkening of 10. Surface spots
        // therefore count as darker, and more of them pass the final test.
        int light = level.getLevel().isThundering()
                ? level.getMaxLocalRawBrightness(pos, 10)
                : level.getMaxLocalRawBrightness(pos);
        // The final light level must not exceed a value sampled from the dimension's monster spawn
        // light provider, so the threshold can change from roll to roll.
        return light <= level.dimensionType().monsterSpawnLightTest().sample(random);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // All server references are set before ensureDefaults, loadFromDisk and the spawn point
        // load run, so those calls see the current server.
        ArmyRelations.setServer(event.getServer());
        FactionHostility.setServer(event.getServer());
        FactionAlly.setServer(event.getServer());
        FactionAlly.ensureDefaults();
        FactionHostility.ensureDefaults();
        PlayerArmyManager.setServer(event.getServer());
        PlayerArmyManager.loadFromDisk();
        SpawnPointGlobal.load(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // 服务器彻底停止：清理所有静态缓存，
        // 防止单机反复开关或不同存档之间的残留导致问题
        RoutePlanner.clearCaches();
        PathProbe.clearCaches();
        AiNavUtil.clearCaches();
        com.sytedor.monster_conquest.player.SquadObservationCache.clearAll();
        // Player army data is saved while PlayerArmyManager still holds the server. The reference
        // is set to null only afterwards, and the other managers drop theirs after that.
        PlayerArmyManager.saveToDisk();
        PlayerArmyManager.setServer(null);
        ArmyRelations.setServer(null);
        FactionHostility.setServer(null);
        FactionAlly.setServer(null);
        SpawnPointGlobal.reset();
        ThreatDispatcher.clearTruce();
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, and the pattern binds the typed player used below.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        // Hostility defaults for the player are ensured first. Then the server's selected squad is
        // pushed to the client, so its display matches the server state at login.
        FactionHostility.ensurePlayerDefaults(p.getUUID());

        PlayerCommandState state = PlayerArmyManager.get(p.getUUID());
        PacketDistributor.sendToPlayer(p, new SyncSquadPayload(state.getSelectedSquad()));
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // 离线时清理运行时观察缓存
        SquadObservationCache.clearPlayer(p.getUUID());
        // 清理该玩家的战术修补运行时状态
        TacticalMending.clear(p);
        // Runtime observation and mending state are dropped first. Then only this player's record
        // is written, instead of the full save that runs every 200 ticks.
        PlayerArmyManager.saveOne(p.getUUID());
    }

    @SubscribeEvent
    public static void onPickupXp(PlayerXpEvent.PickupXp event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Marks the player so the XpChange that follows can be told apart as orb experience;
        // onXpChange reads the mark through consumeOrbPickup.
        TacticalMending.noteOrbPickup(player);
    }

    /**
     * 拾取经验球后的经验变化：先用经验修复 {@link TacticalMending} 的装备，
     * 再从玩家实际获得的经验中扣除已用于修复的部分。
     */
    @SubscribeEvent
    public static void onXpChange(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only experience changes for which consumeOrbPickup reports a pending orb pickup go into
        // repairs. Any other gain passes through unchanged.
        if (!TacticalMending.consumeOrbPickup(player)) {
            return;
        }
        int amount = event.getAmount();
        // Zero and negative changes, such as experience loss, are left alone.
        if (amount <= 0) {
            return;
        }
        // repair returns how much experience it spent. For example, an orb worth 10 that spends 6
        // on repairs leaves the player 4. If repairs use the whole amount, the player gains 0.
        int used = TacticalMending.repair(player, amount);
        if (used > 0) {
            event.setAmount(amount - used);
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // 在 tick 结束后批量结算本 tick 提交的解绑回收
        FactionAlly.processPendingCleanups();
        // 每 10 秒保存一次玩家数据（防止崩溃丢失）
        if (event.getServer().getTickCount() % 200 == 0) {
            PlayerArmyManager.saveToDisk();
        }
        // 每 5 秒清理一次空的隐藏小队
        if (event.getServer().getTickCount() % 100 == 0) {
            for (ServerPlayer sp : event.getServer().getPlayerList().getPlayers()) {
                // getIfPresent can return null, and players without state are skipped rather than
                // handled here.
                PlayerCommandState st = PlayerArmyManager.getIfPresent(sp.getUUID());
                if (st != null) {
                    st.cleanupEmptyHiddenSquads(sp);
                }
            }
        }
        // 每秒推进 RTS 标记；需要时把框选单位 UUID 与移动目标标记同步到客户端
        if (event.getServer().getTickCount() % 20 == 0) {
            // One overworld game time is used for every player, whatever dimension they are in.
            long nowGT = event.getServer().overworld().getGameTime();
            for (ServerPlayer sp : event.getServer().getPlayerList().getPlayers()) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(sp.getUUID());
                // A packet goes out only when tickRtsMarker returns true. It carries both the
                // selected soldier UUIDs and the current move marker, so the client receives them
                // together.
                if (st != null && st.tickRtsMarker(nowGT)) {
                    PacketDistributor.sendToPlayer(sp,
                            new SyncRtsSelectionPayload(st.collectRtsSelectedSoldierUuids(sp), st.getRtsMoveMarker()));
                }
            }
            // 和平难度：清除运行时仇恨
            if (event.getServer().getWorldData().getDifficulty() == Difficulty.PEACEFUL) {
                // Runtime hatred is cleared at most once a second, while the world difficulty is
                // peaceful, and the overworld is passed in.
                HatredWandItem.clearRuntimeHatred(event.getServer().overworld());
            }
        }
        // 每 10 秒清理一次各维度的过期独立路径
        if (event.getServer().getTickCount() % 200 == 0) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Each dimension's route store expires entries against that dimension's own game
                // time.
                PathRoutes.get(level).cleanup(level, level.getGameTime());
            }
        }
        // 村庄自卫巡逻、袭击与自然巡逻生成器
        VillagePatrolSpawner.tick(event.getServer());
        RaidSpawner.tick(event.getServer());
        NaturalPatrolSpawner.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Deaths on the client are ignored, because route data is kept per ServerLevel.
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        PathRoutes routes = PathRoutes.get(level);
        if (event.getEntity() instanceof AbstractArmySoldier soldier) {
            // A soldier owns only a per-unit route. A commander may own both its own unit route
            // and its army route, so both keys are cleared and neither outlives it.
            routes.clear(PathRoutes.unitKey(soldier.getUUID()));
        } else if (event.getEntity() instanceof AbstractArmyCommander commander) {
            routes.clear(PathRoutes.unitKey(commander.getUUID()));
            routes.clear(PathRoutes.armyKey(commander.getUUID()));
        }
    }

    /**
     * 受击相关逻辑（LivingIncomingDamageEvent 阶段）。
     *
     * 1. 防弹衣对弹射物伤害减免（玩家与 ManagedUnit）
     * 2. ManagedUnit 攻击者清除受击无敌帧
     * 3. NativePeace 和平对、友方尖牙伤害 → 取消事件
     * 4. 否则通过 ThreatDispatcher 广播威胁
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;

        DamageSource src = event.getSource();
        // This attacker may be null. The vest reduction and cooldown reset below run before the
        // null check, so they apply even to hits without an attacker.
        LivingEntity attacker = CombatRules.damageAttacker(src);

        // 1、防弹衣：玩家受到弹射物伤害时按防弹衣减免
        if (victim instanceof net.minecraft.server.level.ServerPlayer vestPlayer
                && (src.getDirectEntity() instanceof Projectile
                    || src.is(DamageTypeTags.IS_PROJECTILE))) {
            // The new amount is written back only when the vest lowers it, so a vest result equal
            // to or above the original never raises a projectile hit.
            float before = event.getAmount();
            float after = BulletproofVestItem.applyProjectileReduction(vestPlayer, before);
            if (after < before) event.setAmount(after);
        }

        // 2、防弹衣：ManagedUnit 受到弹射物伤害时按防弹衣减免
        if (victim instanceof ManagedUnit vestUnit
                && (src.getDirectEntity() instanceof Projectile
                    || src.is(DamageTypeTags.IS_PROJECTILE))) {
            // The same one-way reduction applies to managed units; for these the vest is read from
            // the unit instead of a player.
            float before = event.getAmount();
            float after = BulletproofVestItem.applyProjectileReduction(vestUnit, before);
            if (after < before) event.setAmount(after);
        }

        // ManagedUnit 攻击者：清除受害者的受击无敌帧
        boolean managedAttacker = attacker instanceof ManagedUnit;
        
        if (managedAttacker) {
            // Both the current hurt cooldown and the cooldown this hit would set are cleared, so
            // rapid hits from managed units each land instead of being absorbed. This runs before
            // the peace check, so it happens even when the event is cancelled below.
            victim.invulnerableTime = 0;
            event.setInvulnerabilityTicks(0);
        }

        // Self-inflicted hits and hits without an attacker stop here, after the vest reduction and
        // cooldown reset already applied.
        if (attacker == null || attacker == victim) return;

        // 3、NativePeace 判定为和平的一对：直接取消事件
        if (NativePeace.isPeacefulPair(victim, attacker)) {
            // Cancelling before every later step means a peaceful pair neither alerts village
            // defense nor spreads threat.
            event.setCanceled(true);
            return;
        }

        // 4、村民被打：通知村庄防御
        if (victim instanceof Villager attackedVillager) {
            // Village defense is notified before the fang check. A fang hit on a villager from a
            // friendly caster still reports the attacker, even though the damage is then
            // cancelled.
            VillageDefense.onVillagerAttacked(attackedVillager, attacker);
        }

        // 5、尖牙（EvokerFangs）命中与攻击者友好的单位：直接取消，不进入威胁广播
        if (src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.EvokerFangs
                && CombatRules.isFriendly(attacker, victim)) {
            // Fang damage between friendly parties is dropped entirely, so the evoker's area spell
            // does not hurt its own side, and no threat is spread.
            event.setCanceled(true);
            return;
        }

        // 6、仅在攻击者为 ManagedUnit 或受害者为玩家时广播威胁
        if (!managedAttacker && !(victim instanceof Player)) return;
        
        ThreatDispatcher.propagate(victim, attacker);
    }

    /**
     * 重创（GRIEVOUS_WOUND）：幻术师士兵召唤的尖牙（EvokerFangs）造成实际伤害后，对受害者施加重创。
     */
    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // 未实际造成伤害则跳过
        if (event.getNewDamage() <= 0f) return;

        // 仅处理 EvokerFangs 的伤害源
        if (!(event.getSource().getDirectEntity() instanceof EvokerFangs)) return;
        // For fang damage, getEntity is the fangs' owner. So only fangs summoned by an
        // EvokerSoldier apply the wound, and only after more than zero damage was actually dealt.
        if (event.getSource().getEntity() instanceof EvokerSoldier evoker) {
            evoker.applyGrievousWound(event.getEntity());
        }
    }

    // ================================================================
    // 重创：治疗削减 / 禁疗
    // ================================================================

    /**
     * 按重创等级的倍率改写回血量；倍率不大于 0 时完全禁疗。
     * 不区分治疗来源。
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        MobEffectInstance wound = event.getEntity().getEffect(ModEffects.GRIEVOUS_WOUND);
        if (wound == null) return;
        float amount = event.getAmount();
        if (amount <= 0f) return;
        // The wound amplifier selects the multiplier. For example, if healingMultiplier gave 0.5,
        // a heal of 4 would become 2. A multiplier of 0 or less cancels the heal outright rather
        // than setting it to 0.
        float multiplier = GrievousWoundEffect.healingMultiplier(wound.getAmplifier());
        if (multiplier <= 0f) {
            event.setCanceled(true); // 完全禁疗
            return;
        }
        event.setAmount(amount * multiplier);
    }

    // ================================================================
    // 目标选择阶段拦截：NativePeace 与铁傀儡
    // ================================================================

    /**
     * <ul>
     *   <li>NativePeace 判定为和平的一对：取消换目标；</li>
     *   <li>铁傀儡不以模组单位为目标，除非该单位敌视铁傀儡，或双方之间已有仇怨
     *       （见 {@link #golemHasGrudge}）。</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // Clearing a target to null is never blocked by this handler.
        if (newTarget == null) return;
        // Peaceful pairs block a new target for any mob, before the golem-specific rule is
        // checked.
        if (NativePeace.isPeacefulPair(event.getEntity(), newTarget)) {
            event.setCanceled(true);
            return;
        }

        // A golem may still target a mod unit that hates golems or that already has a grudge with
        // it, and targets that are not mod units pass untouched. tickIronGolemAggro picks only
        // golem-hating units, so its setTarget calls get past this filter, though a peaceful pair
        // can still cancel them.
        if (event.getEntity() instanceof IronGolem golem && (isModUnit(newTarget)
                && !unitHatesIronGolems(newTarget) && !golemHasGrudge(golem, newTarget))) {
            event.setCanceled(true);
        }
    }

    /**
     * 该单位所属派系是否敌视铁傀儡：
     * 派系敌对名单（玩家派系读配置，其余读 {@code Faction.getDefaultHostileEntityTypes()}）
     * 或全局默认敌对名单中含 iron_golem。
     */
    private static boolean unitHatesIronGolems(LivingEntity unit) {
        ResourceLocation fac = ArmyThreatUtil.factionOf(unit);
        // Units with no faction are never counted as golem haters.
        if (fac == null) return false;
        // Enemy lists hold entity type ids as strings, so the golem's registry key is compared in
        // string form.
        String ironGolemKey = EntityType.getKey(EntityType.IRON_GOLEM).toString();
        Set<String> enemies;
        // Player factions use the configured enemy list. Other factions use their registered
        // defaults, which are treated as null when the faction is not registered.
        if (FactionIds.isPlayer(fac)) {
            // 玩家派系：读取配置的敌对名单
            enemies = FactionConfig.playerFactionEnemies;
        } else {
            Faction faction = FactionRegistry.get(fac);
            enemies = faction == null ? null : faction.getDefaultHostileEntityTypes();
        }
        // The faction's own list is checked first. A null or non-matching list falls through to
        // the global default enemy list, which counts for every faction.
        if (enemies != null && enemies.contains(ironGolemKey)) return true;
        // 全局默认敌对名单
        Set<String> global = FactionConfig.defaultEnemies;
        return global != null && global.contains(ironGolemKey);
    }

    private static boolean isModUnit(LivingEntity target) {
        return target instanceof AbstractArmySoldier
                || target instanceof AbstractArmyCommander
                || target instanceof WarHorseEntity;
    }

    /**
     * 铁傀儡与目标之间是否已有仇怨：铁傀儡已锁定该目标，或目标（战马则连同其骑手，
     * 无骑手时为其主人）最近被铁傀儡打过、打过铁傀儡、或正以铁傀儡为目标。
     */
    private static boolean golemHasGrudge(IronGolem golem, LivingEntity target) {
        // A target the golem already holds counts as a grudge, so the target filter does not drop
        // the golem's existing lock.
        if (golem.getTarget() == target) return true;
        LivingEntity unit = target;
        // For a war horse, the grudge is judged on its rider. If it has no rider, the grudge is
        // judged on the owner, found by UUID in this server level. If neither resolves, the horse
        // itself is used.
        if (target instanceof WarHorseEntity horse) {
            Entity rider = horse.getFirstPassenger();
            if (rider instanceof LivingEntity le) {
                unit = le;
            } else {
                UUID owner = horse.getOwnerUuid();
                if (owner != null && horse.level() instanceof ServerLevel sl) {
                    Entity e = sl.getEntities().get(owner);
                    if (e instanceof LivingEntity le) unit = le;
                }
            }
        }
        // Both the original target and the resolved unit are checked, so a rider or owner who
        // fought the golem lets the golem go after the horse.
        for (LivingEntity u : new LivingEntity[] {target, unit}) {
            if (u == null) continue;
            // Any of three links counts: the unit last hurt the golem, the golem was the unit's
            // last victim, or the unit is a mob currently targeting the golem.
            if (golem.getLastHurtByMob() == u) return true;
            if (u.getLastHurtMob() == golem) return true;
            if (u instanceof net.minecraft.world.entity.Mob m && m.getTarget() == golem) return true;
        }
        return false;
    }

    /**
     * 铁傀儡主动索敌：没有存活目标时，扫描周围 16 格内敌视铁傀儡的士兵与指挥官，
     * 选最近且可攻击者为目标。
     */
    private static void tickIronGolemAggro(IronGolem golem) {
        // The golem's own tickCount sets the scan cadence, so golems spawned at different times
        // scan on different ticks.
        if (golem.tickCount % 20 != 0) return; // 每秒扫描一次
        LivingEntity cur = golem.getTarget();
        if (cur != null && cur.isAlive()) return; // 已有目标不抢断
        if (!(golem.level() instanceof ServerLevel sl)) return;
        // Inflating the box by 16 on each side makes a box-shaped search, so its corners reach
        // farther than 16 blocks.
        AABB box = golem.getBoundingBox().inflate(16);
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (AbstractArmySoldier s : sl.getEntitiesOfClass(AbstractArmySoldier.class, box)) {
            if (!s.isAlive() || !unitHatesIronGolems(s)) continue;
            double d = golem.distanceToSqr(s);
            // The strict comparison keeps the first match on ties. Soldiers are scanned before
            // commanders, so a soldier wins an exact tie.
            if (d < bestSq) { bestSq = d; best = s; }
        }
        for (AbstractArmyCommander c : sl.getEntitiesOfClass(AbstractArmyCommander.class, box)) {
            if (!c.isAlive() || !unitHatesIronGolems(c)) continue;
            double d = golem.distanceToSqr(c);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        // canAttack is checked only for the nearest candidate. If it fails, no farther candidate
        // is tried until the next scan a second later.
        if (best != null && golem.canAttack(best)) {
            golem.setTarget(best);
        }
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        // 猪灵盾兵持有盾卫栈且处于举盾姿态时不受击退
        if (entity instanceof PiglinShieldSoldier piglinShield
                && piglinShield.hasShieldGuardStack() && piglinShield.isShieldGuardPoseVisible()) {
            event.setCanceled(true);
            return;
        }
        // 骑乘中的士兵与指挥官不受击退
        if (!entity.isPassenger()) return;
        if (entity instanceof AbstractArmySoldier || entity instanceof AbstractArmyCommander) {
            event.setCanceled(true);
        }
    }

    /**
     * 服务端实体 tick 前：推进路径跟随与铁傀儡索敌，并处理冻结：
     * 穿着暖衣的实体清除冻结；完全冻结且 {@code canFreeze()} 为 false 的实体每 40 tick 受 1 点冻伤。
     */
    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        // Only living entities on the server side are processed.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide) return;

        // 独立路径跟随
        PathRouteFollower.tick(living);

        // The golem aggro scan is called every tick, after route following, and spaces itself out
        // internally.
        if (living instanceof IronGolem golem) {
            tickIronGolemAggro(golem);
        }

        // Entities with no freeze build-up stop here, so the freeze logic below never runs for
        // them.
        if (living.getTicksFrozen() <= 0) return;

        // Frost-immune wearers have all freeze build-up wiped at the start of each of their ticks.
        if (WarmClothesItem.isFrostImmune(living)) {
            living.setTicksFrozen(0);
            return;
        }

        // 完全冻结的冻伤
        if (living.tickCount % 40 == 0 && living.isFullyFrozen() && !living.canFreeze()) {
            // Entities whose canFreeze is false but that are fully frozen take 1 freeze damage
            // every 40 ticks, an average of 0.5 per second. Entities that can freeze are left to
            // the vanilla freezing damage, which uses the same cadence.
            living.hurt(living.damageSources().freeze(), 1.0F);
        }
    }
}
