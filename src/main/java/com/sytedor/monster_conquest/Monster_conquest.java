/*
 * Registers the mod's content and wiring at load time. Deferred registers for blocks, items, block
 * entities and one creative tab are filled with entries: commander and patrol-captain eggs, tiered
 * and flying soldier eggs, guns, ammo, gear, lances, tools and three blocks. The constructor
 * attaches these registers, and those held by other classes, to the mod event bus. Static fields
 * only describe entries through suppliers; the real objects are built when the registry events
 * fire, so code reads them through get() after registration has run. The constructor also loads
 * five common config files, puts seven faction singletons into FactionRegistry, and subscribes two
 * listeners: one declares every network payload with its codec and handler, the other logs at
 * common setup.
 */
package com.sytedor.monster_conquest;

import com.mojang.logging.LogUtils;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.GuardAttributes;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.army.factions.EndFaction;
import com.sytedor.monster_conquest.army.factions.IllagerFaction;
import com.sytedor.monster_conquest.army.factions.MonsterFaction;
import com.sytedor.monster_conquest.army.factions.NetherFaction;
import com.sytedor.monster_conquest.army.factions.NeutralFaction;
import com.sytedor.monster_conquest.army.factions.UndeadFaction;
import com.sytedor.monster_conquest.army.factions.VillagerFaction;
import com.sytedor.monster_conquest.block.RecruitmentStationBlock;
import com.sytedor.monster_conquest.block.SpawnPointBlock;
import com.sytedor.monster_conquest.block.SpawnPointBlockEntity;
import com.sytedor.monster_conquest.block.TradeStationBlock;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.config.RecruitConfig;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.equipment.ModAttachments;
import com.sytedor.monster_conquest.gun.GunItem;
import com.sytedor.monster_conquest.gun.GunSpecs;
import com.sytedor.monster_conquest.item.AmmoBoxItem;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.item.BulletproofVestItem;
import com.sytedor.monster_conquest.item.CommanderBlade;
import com.sytedor.monster_conquest.item.CommanderSpawnEggItem;
import com.sytedor.monster_conquest.item.ControlToolItem;
import com.sytedor.monster_conquest.item.FactionBannerItem;
import com.sytedor.monster_conquest.item.GuideBookItem;
import com.sytedor.monster_conquest.item.HatredWandItem;
import com.sytedor.monster_conquest.item.HorseWhistleItem;
import com.sytedor.monster_conquest.item.LanceItem;
import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.item.RetrievalToolItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.item.SpawnPointBlockItem;
import com.sytedor.monster_conquest.item.WarmClothesItem;
import com.sytedor.monster_conquest.menu.ModMenus;
import com.sytedor.monster_conquest.network.ClientboundPayloadRouter;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionAllySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.FactionHostilitySnapshotPayload;
import com.sytedor.monster_conquest.network.clientbound.faction.OpenFactionGuiPayload;
import com.sytedor.monster_conquest.network.clientbound.gun.GunStatusPayload;
import com.sytedor.monster_conquest.network.clientbound.gun.SyncEquipmentPayload;
import com.sytedor.monster_conquest.network.clientbound.path.SyncPathRoutePayload;
import com.sytedor.monster_conquest.network.clientbound.recruit.OpenRecruitGuiPayload;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncRtsSelectionPayload;
import com.sytedor.monster_conquest.network.clientbound.sync.SyncSquadPayload;
import com.sytedor.monster_conquest.network.clientbound.trade.OpenTradeGuiPayload;
import com.sytedor.monster_conquest.network.serverbound.backpack.OpenBackpackFromSlotPayload;
import com.sytedor.monster_conquest.network.serverbound.backpack.OpenEquippedBackpackPayload;
import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;
import com.sytedor.monster_conquest.network.serverbound.command.SelectSquadPayload;
import com.sytedor.monster_conquest.network.serverbound.egg.CycleEggFactionPayload;
import com.sytedor.monster_conquest.network.serverbound.egg.ToggleEggCavalryPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.DeleteFactionPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.RequestOpenFactionGuiPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionAllyPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionHostilityPayload;
import com.sytedor.monster_conquest.network.serverbound.gun.GunFirePayload;
import com.sytedor.monster_conquest.network.serverbound.gun.OpenAmmoBoxFromSlotPayload;
import com.sytedor.monster_conquest.network.serverbound.gun.OpenTacticalEquipmentSlotsPayload;
import com.sytedor.monster_conquest.network.serverbound.item.ControlToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.item.CrosshairSelectPayload;
import com.sytedor.monster_conquest.network.serverbound.item.CrosshairUsePayload;
import com.sytedor.monster_conquest.network.serverbound.item.HatredWandModePayload;
import com.sytedor.monster_conquest.network.serverbound.item.RetrievalToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.path.PathToolModePayload;
import com.sytedor.monster_conquest.network.serverbound.path.PathToolSelectPayload;
import com.sytedor.monster_conquest.network.serverbound.recruit.RecruitSoldierPayload;
import com.sytedor.monster_conquest.network.serverbound.recruit.UpgradeSoldierPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsCommandPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSelectPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSelectSimilarPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSquadClickPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsTogglePayload;
import com.sytedor.monster_conquest.network.serverbound.spawn.OpenSpawnPointEditorPayload;
import com.sytedor.monster_conquest.network.serverbound.spawn.SpawnPointConfigPayload;
import com.sytedor.monster_conquest.network.serverbound.trade.BuyTradeOfferPayload;
import com.sytedor.monster_conquest.network.serverbound.unit.UnitControlPayload;
import com.sytedor.monster_conquest.network.serverbound.unit.UnitRetrievePayload;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(Monster_conquest.MODID)
public class Monster_conquest {
    /**
     * This is the namespace for every registry name created here, so an entry registered as
     * "rifle" becomes monster_conquest:rifle. The config paths in the constructor spell the same
     * name out as a literal rather than reading this field, so renaming this value does not move
     * those files.
     */
    public static final String MODID = "monster_conquest";
    /**
     * It is public so any class can log through it. Within this class, only commonSetup writes to
     * it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Blocks are only described here and are built when the block registry event fires. That event
     * comes before the item one, so item suppliers below may safely call get() on a block.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MODID);
    /**
     * Every egg, weapon, tool and block item in this class goes through this register. It only
     * takes effect once attached to the mod bus in the constructor; without that, none of these
     * entries would exist and any get() on them would fail.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MODID);
    /**
     * The single block entity type, for the spawn point, looks its block up with get(). That
     * relies on the block registry having been filled first.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    /**
     * Holds the one creative tab, MC_TAB, whose contents are chosen by its displayItems callback.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Each commander egg pairs a faction id from FactionIds with a supplier of the commander
     * entity type. The lambda around ModEntities...get() means the entity type is looked up only
     * when the egg asks for it, not while the item object is being built during item registration.
     * All seven commander eggs are RARE.
     */
    public static final DeferredItem<CommanderSpawnEggItem> UNDEAD_COMMANDER_EGG = ITEMS.register("undead_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.UNDEAD, () -> ModEntities.UNDEAD_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<CommanderSpawnEggItem> VILLAGER_COMMANDER_EGG = ITEMS.register("villager_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.VILLAGER, () -> ModEntities.VILLAGER_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<CommanderSpawnEggItem> ILLAGER_COMMANDER_EGG = ITEMS.register("illager_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.ILLAGER, () -> ModEntities.ILLAGER_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<CommanderSpawnEggItem> NETHER_COMMANDER_EGG = ITEMS.register("nether_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.NETHER, () -> ModEntities.NETHER_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<CommanderSpawnEggItem> END_COMMANDER_EGG = ITEMS.register("end_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.END, () -> ModEntities.END_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<CommanderSpawnEggItem> MONSTER_COMMANDER_EGG = ITEMS.register("monster_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.MONSTER, () -> ModEntities.MONSTER_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));
    /**
     * This is the last of the seven commander eggs. The faction ids used here match the seven
     * factions the constructor registers with FactionRegistry.
     */
    public static final DeferredItem<CommanderSpawnEggItem> NEUTRAL_COMMANDER_EGG = ITEMS.register("neutral_commander_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.NEUTRAL, () -> ModEntities.NEUTRAL_COMMANDER.get(), new Item.Properties().rarity(Rarity.RARE)));

    /**
     * Patrol captain eggs reuse CommanderSpawnEggItem with the same per-faction pattern and the
     * same lazy entity supplier. They point at the patrol captain entity types and use UNCOMMON
     * rarity, one step below the commanders.
     */
    public static final DeferredItem<CommanderSpawnEggItem> UNDEAD_PATROL_CAPTAIN_EGG = ITEMS.register("undead_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.UNDEAD, () -> ModEntities.UNDEAD_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> VILLAGER_PATROL_CAPTAIN_EGG = ITEMS.register("villager_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.VILLAGER, () -> ModEntities.VILLAGER_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> ILLAGER_PATROL_CAPTAIN_EGG = ITEMS.register("illager_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.ILLAGER, () -> ModEntities.ILLAGER_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> NETHER_PATROL_CAPTAIN_EGG = ITEMS.register("nether_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.NETHER, () -> ModEntities.NETHER_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> END_PATROL_CAPTAIN_EGG = ITEMS.register("end_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.END, () -> ModEntities.END_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> MONSTER_PATROL_CAPTAIN_EGG = ITEMS.register("monster_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.MONSTER, () -> ModEntities.MONSTER_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CommanderSpawnEggItem> NEUTRAL_PATROL_CAPTAIN_EGG = ITEMS.register("neutral_patrol_captain_spawn_egg",
            () -> new CommanderSpawnEggItem(FactionIds.NEUTRAL, () -> ModEntities.NEUTRAL_PATROL_CAPTAIN.get(), new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * This is the shared factory for tiered soldier eggs. Unlike the commander eggs, it hands the
     * entity holder itself to the item instead of a lambda around get(). The id becomes the
     * registry path, and def and tier go to the item. Properties stay at their defaults, so these
     * eggs have common rarity and the default stack size.
     */
    private static DeferredItem<SoldierSpawnEggItem> soldierEgg(
            String id, EquipmentTier tier,
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
            SoldierType def) {
        // DeferredRegister rejects a second entry under the same name. Each id string passed to
        // this helper, and to ITEMS.register anywhere in this class, must therefore be unique.
        return ITEMS.register(id, () -> new SoldierSpawnEggItem(type, def, tier,
                new Item.Properties()));
    }

    // 飞行单位固定 T0
    private static DeferredItem<SoldierSpawnEggItem> fixedTierFlyingEgg(
            String id,
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type) {
        // Flying eggs take no tier or type parameters: the type is always FLYING and the tier
        // always TIER_0. They pass two extra boolean arguments, true then false, which select a
        // different SoldierSpawnEggItem constructor from the one soldierEgg calls. They are also
        // marked UNCOMMON.
        return ITEMS.register(id, () -> new SoldierSpawnEggItem(type, SoldierType.FLYING, EquipmentTier.TIER_0,
                true, false, new Item.Properties().rarity(Rarity.UNCOMMON)));
    }

    // 僵尸 (zombie)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_T0 = soldierEgg("soldier_zombie_tier_0", EquipmentTier.TIER_0, ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Each tiered unit gets five eggs, tiers 0 to 4, with ids ending in _tier_N. Within a group
     * only the EquipmentTier changes, so changing a unit's entity or SoldierType means editing all
     * five lines. Zombies use MELEE_INFANTRY.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_T1 = soldierEgg("soldier_zombie_tier_1", EquipmentTier.TIER_1, ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_T2 = soldierEgg("soldier_zombie_tier_2", EquipmentTier.TIER_2, ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_T3 = soldierEgg("soldier_zombie_tier_3", EquipmentTier.TIER_3, ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_T4 = soldierEgg("soldier_zombie_tier_4", EquipmentTier.TIER_4, ModEntities.ZOMBIE_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 尸壳 (husk)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_HUSK_T0 = soldierEgg("soldier_husk_tier_0", EquipmentTier.TIER_0, ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Husks repeat the zombie setup, MELEE_INFANTRY, but spawn HUSK_SOLDIER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_HUSK_T1 = soldierEgg("soldier_husk_tier_1", EquipmentTier.TIER_1, ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_HUSK_T2 = soldierEgg("soldier_husk_tier_2", EquipmentTier.TIER_2, ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_HUSK_T3 = soldierEgg("soldier_husk_tier_3", EquipmentTier.TIER_3, ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_HUSK_T4 = soldierEgg("soldier_husk_tier_4", EquipmentTier.TIER_4, ModEntities.HUSK_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 溺尸 (drowned)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_DROWNED_T0 = soldierEgg("soldier_drowned_tier_0", EquipmentTier.TIER_0, ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY);
    /**
     * Drowned are registered as DUAL_INFANTRY, unlike the melee type given to zombies, husks and
     * zombie villagers.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_DROWNED_T1 = soldierEgg("soldier_drowned_tier_1", EquipmentTier.TIER_1, ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_DROWNED_T2 = soldierEgg("soldier_drowned_tier_2", EquipmentTier.TIER_2, ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_DROWNED_T3 = soldierEgg("soldier_drowned_tier_3", EquipmentTier.TIER_3, ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_DROWNED_T4 = soldierEgg("soldier_drowned_tier_4", EquipmentTier.TIER_4, ModEntities.DROWNED_SOLDIER, SoldierType.DUAL_INFANTRY);

    // 僵尸村民 (zombie_villager)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_VILLAGER_T0 = soldierEgg("soldier_zombie_villager_tier_0", EquipmentTier.TIER_0, ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Zombie villagers use MELEE_INFANTRY. Their ids carry the longer soldier_zombie_villager_
     * prefix, which keeps them apart from the plain soldier_zombie_ ids above.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_VILLAGER_T1 = soldierEgg("soldier_zombie_villager_tier_1", EquipmentTier.TIER_1, ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_VILLAGER_T2 = soldierEgg("soldier_zombie_villager_tier_2", EquipmentTier.TIER_2, ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_VILLAGER_T3 = soldierEgg("soldier_zombie_villager_tier_3", EquipmentTier.TIER_3, ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ZOMBIE_VILLAGER_T4 = soldierEgg("soldier_zombie_villager_tier_4", EquipmentTier.TIER_4, ModEntities.ZOMBIE_VILLAGER_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 骷髅 (skeleton)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_SKELETON_T0 = soldierEgg("soldier_skeleton_tier_0", EquipmentTier.TIER_0, ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY);
    /**
     * Skeletons, strays and bogged are all ARCHER_INFANTRY and differ only in the entity holder
     * they spawn.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_SKELETON_T1 = soldierEgg("soldier_skeleton_tier_1", EquipmentTier.TIER_1, ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_SKELETON_T2 = soldierEgg("soldier_skeleton_tier_2", EquipmentTier.TIER_2, ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_SKELETON_T3 = soldierEgg("soldier_skeleton_tier_3", EquipmentTier.TIER_3, ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_SKELETON_T4 = soldierEgg("soldier_skeleton_tier_4", EquipmentTier.TIER_4, ModEntities.SKELETON_SOLDIER, SoldierType.ARCHER_INFANTRY);

    // 流浪者 (stray)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_STRAY_T0 = soldierEgg("soldier_stray_tier_0", EquipmentTier.TIER_0, ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY);
    /**
     * Stray eggs follow the skeleton pattern, pointing at STRAY_SOLDIER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_STRAY_T1 = soldierEgg("soldier_stray_tier_1", EquipmentTier.TIER_1, ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_STRAY_T2 = soldierEgg("soldier_stray_tier_2", EquipmentTier.TIER_2, ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_STRAY_T3 = soldierEgg("soldier_stray_tier_3", EquipmentTier.TIER_3, ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_STRAY_T4 = soldierEgg("soldier_stray_tier_4", EquipmentTier.TIER_4, ModEntities.STRAY_SOLDIER, SoldierType.ARCHER_INFANTRY);

    // 沼骸 (bogged)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_BOGGED_T0 = soldierEgg("soldier_bogged_tier_0", EquipmentTier.TIER_0, ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY);
    /**
     * Bogged eggs follow the same archer pattern with BOGGED_SOLDIER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_BOGGED_T1 = soldierEgg("soldier_bogged_tier_1", EquipmentTier.TIER_1, ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_BOGGED_T2 = soldierEgg("soldier_bogged_tier_2", EquipmentTier.TIER_2, ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_BOGGED_T3 = soldierEgg("soldier_bogged_tier_3", EquipmentTier.TIER_3, ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_BOGGED_T4 = soldierEgg("soldier_bogged_tier_4", EquipmentTier.TIER_4, ModEntities.BOGGED_SOLDIER, SoldierType.ARCHER_INFANTRY);

    // 凋灵骷髅 (wither_skeleton)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITHER_SKELETON_T0 = soldierEgg("soldier_wither_skeleton_tier_0", EquipmentTier.TIER_0, ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY);
    /**
     * Wither skeletons use DUAL_INFANTRY, the same type as the drowned, not the archer type of the
     * other skeleton kinds.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITHER_SKELETON_T1 = soldierEgg("soldier_wither_skeleton_tier_1", EquipmentTier.TIER_1, ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITHER_SKELETON_T2 = soldierEgg("soldier_wither_skeleton_tier_2", EquipmentTier.TIER_2, ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITHER_SKELETON_T3 = soldierEgg("soldier_wither_skeleton_tier_3", EquipmentTier.TIER_3, ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITHER_SKELETON_T4 = soldierEgg("soldier_wither_skeleton_tier_4", EquipmentTier.TIER_4, ModEntities.WITHER_SKELETON_SOLDIER, SoldierType.DUAL_INFANTRY);

    // 女巫 (witch)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITCH_T0 = soldierEgg("soldier_witch_tier_0", EquipmentTier.TIER_0, ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY);
    /**
     * Witches use THROWER_INFANTRY, a type shared in this class only with the villager priests
     * further down.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITCH_T1 = soldierEgg("soldier_witch_tier_1", EquipmentTier.TIER_1, ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITCH_T2 = soldierEgg("soldier_witch_tier_2", EquipmentTier.TIER_2, ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITCH_T3 = soldierEgg("soldier_witch_tier_3", EquipmentTier.TIER_3, ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_WITCH_T4 = soldierEgg("soldier_witch_tier_4", EquipmentTier.TIER_4, ModEntities.WITCH_SOLDIER, SoldierType.THROWER_INFANTRY);

    // 枪手单位
    // 步枪枪手
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_RIFLE_T0 = soldierEgg("soldier_gunner_rifle_tier_0", EquipmentTier.TIER_0, ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    /**
     * All four gunner units use GUNNER_INFANTRY. They are told apart only by their entity holders
     * (rifle, shotgun, rocket and sniper gunner soldiers), each across the same five tiers.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_RIFLE_T1 = soldierEgg("soldier_gunner_rifle_tier_1", EquipmentTier.TIER_1, ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_RIFLE_T2 = soldierEgg("soldier_gunner_rifle_tier_2", EquipmentTier.TIER_2, ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_RIFLE_T3 = soldierEgg("soldier_gunner_rifle_tier_3", EquipmentTier.TIER_3, ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_RIFLE_T4 = soldierEgg("soldier_gunner_rifle_tier_4", EquipmentTier.TIER_4, ModEntities.RIFLE_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);

    // 霰弹枪枪手
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SHOTGUN_T0 = soldierEgg("soldier_gunner_shotgun_tier_0", EquipmentTier.TIER_0, ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    /**
     * Shotgun gunners spawn SHOTGUN_GUNNER_SOLDIER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SHOTGUN_T1 = soldierEgg("soldier_gunner_shotgun_tier_1", EquipmentTier.TIER_1, ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SHOTGUN_T2 = soldierEgg("soldier_gunner_shotgun_tier_2", EquipmentTier.TIER_2, ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SHOTGUN_T3 = soldierEgg("soldier_gunner_shotgun_tier_3", EquipmentTier.TIER_3, ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SHOTGUN_T4 = soldierEgg("soldier_gunner_shotgun_tier_4", EquipmentTier.TIER_4, ModEntities.SHOTGUN_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);

    // 火箭炮枪手
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_ROCKET_T0 = soldierEgg("soldier_gunner_rocket_tier_0", EquipmentTier.TIER_0, ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    /**
     * Rocket gunners spawn ROCKET_GUNNER_SOLDIER. Their ids say rocket, while the matching gun's
     * spec constant is GunSpecs.LAUNCHER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_ROCKET_T1 = soldierEgg("soldier_gunner_rocket_tier_1", EquipmentTier.TIER_1, ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_ROCKET_T2 = soldierEgg("soldier_gunner_rocket_tier_2", EquipmentTier.TIER_2, ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_ROCKET_T3 = soldierEgg("soldier_gunner_rocket_tier_3", EquipmentTier.TIER_3, ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_ROCKET_T4 = soldierEgg("soldier_gunner_rocket_tier_4", EquipmentTier.TIER_4, ModEntities.ROCKET_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);

    // 狙击枪枪手
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SNIPER_T0 = soldierEgg("soldier_gunner_sniper_tier_0", EquipmentTier.TIER_0, ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    /**
     * Sniper gunners spawn SNIPER_GUNNER_SOLDIER.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SNIPER_T1 = soldierEgg("soldier_gunner_sniper_tier_1", EquipmentTier.TIER_1, ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SNIPER_T2 = soldierEgg("soldier_gunner_sniper_tier_2", EquipmentTier.TIER_2, ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SNIPER_T3 = soldierEgg("soldier_gunner_sniper_tier_3", EquipmentTier.TIER_3, ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_GUNNER_SNIPER_T4 = soldierEgg("soldier_gunner_sniper_tier_4", EquipmentTier.TIER_4, ModEntities.SNIPER_GUNNER_SOLDIER, SoldierType.GUNNER_INFANTRY);

    // 卫道士 (vindicator)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VINDICATOR_T0 = soldierEgg("soldier_vindicator_tier_0", EquipmentTier.TIER_0, ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Vindicators are MELEE_INFANTRY.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VINDICATOR_T1 = soldierEgg("soldier_vindicator_tier_1", EquipmentTier.TIER_1, ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VINDICATOR_T2 = soldierEgg("soldier_vindicator_tier_2", EquipmentTier.TIER_2, ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VINDICATOR_T3 = soldierEgg("soldier_vindicator_tier_3", EquipmentTier.TIER_3, ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VINDICATOR_T4 = soldierEgg("soldier_vindicator_tier_4", EquipmentTier.TIER_4, ModEntities.VINDICATOR_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 唤魔者 (evoker)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_EVOKER_T0 = soldierEgg("soldier_evoker_tier_0", EquipmentTier.TIER_0, ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY);
    /**
     * Evokers are the only unit in this class registered as MAGE_INFANTRY.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_EVOKER_T1 = soldierEgg("soldier_evoker_tier_1", EquipmentTier.TIER_1, ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_EVOKER_T2 = soldierEgg("soldier_evoker_tier_2", EquipmentTier.TIER_2, ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_EVOKER_T3 = soldierEgg("soldier_evoker_tier_3", EquipmentTier.TIER_3, ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_EVOKER_T4 = soldierEgg("soldier_evoker_tier_4", EquipmentTier.TIER_4, ModEntities.EVOKER_SOLDIER, SoldierType.MAGE_INFANTRY);

    // 恼鬼 (vex) - 飞行单位，固定 T0
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VEX_FLYING = fixedTierFlyingEgg("soldier_vex", ModEntities.VEX_FLYING);

    // 悦灵 (allay) - 飞行单位，固定 T0
    public static final DeferredItem<SoldierSpawnEggItem> EGG_ALLAY_FLYING = fixedTierFlyingEgg("soldier_allay", ModEntities.ALLAY_FLYING);

    // 村民重锤兵 (villager_mace)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_MACE_T0 = soldierEgg("soldier_mace_tier_0", EquipmentTier.TIER_0, ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Villager mace soldiers use the short id prefix soldier_mace_. Only the entity holder,
     * VILLAGER_MACE_SOLDIER, ties them to villagers; the id does not. They are MELEE_INFANTRY.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_MACE_T1 = soldierEgg("soldier_mace_tier_1", EquipmentTier.TIER_1, ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_MACE_T2 = soldierEgg("soldier_mace_tier_2", EquipmentTier.TIER_2, ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_MACE_T3 = soldierEgg("soldier_mace_tier_3", EquipmentTier.TIER_3, ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_MACE_T4 = soldierEgg("soldier_mace_tier_4", EquipmentTier.TIER_4, ModEntities.VILLAGER_MACE_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 村民弓手 (villager_archer)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_ARCHER_T0 = soldierEgg("soldier_villager_archer_tier_0", EquipmentTier.TIER_0, ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY);
    /**
     * Villager archers share ARCHER_INFANTRY with the skeleton-type units.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_ARCHER_T1 = soldierEgg("soldier_villager_archer_tier_1", EquipmentTier.TIER_1, ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_ARCHER_T2 = soldierEgg("soldier_villager_archer_tier_2", EquipmentTier.TIER_2, ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_ARCHER_T3 = soldierEgg("soldier_villager_archer_tier_3", EquipmentTier.TIER_3, ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_ARCHER_T4 = soldierEgg("soldier_villager_archer_tier_4", EquipmentTier.TIER_4, ModEntities.VILLAGER_ARCHER_SOLDIER, SoldierType.ARCHER_INFANTRY);

    // 村民牧师 (villager_priest)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_PRIEST_T0 = soldierEgg("soldier_villager_priest_tier_0", EquipmentTier.TIER_0, ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY);
    /**
     * Villager priests use THROWER_INFANTRY, like the witches.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_PRIEST_T1 = soldierEgg("soldier_villager_priest_tier_1", EquipmentTier.TIER_1, ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_PRIEST_T2 = soldierEgg("soldier_villager_priest_tier_2", EquipmentTier.TIER_2, ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_PRIEST_T3 = soldierEgg("soldier_villager_priest_tier_3", EquipmentTier.TIER_3, ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_VILLAGER_PRIEST_T4 = soldierEgg("soldier_villager_priest_tier_4", EquipmentTier.TIER_4, ModEntities.VILLAGER_PRIEST_SOLDIER, SoldierType.THROWER_INFANTRY);

    // 猪灵盾兵 (piglin_shield)
    public static final DeferredItem<SoldierSpawnEggItem> EGG_PIGLIN_SHIELD_T0 = soldierEgg("soldier_piglin_shield_tier_0", EquipmentTier.TIER_0, ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY);
    /**
     * Piglin shield soldiers are MELEE_INFANTRY and close the list of tiered eggs.
     */
    public static final DeferredItem<SoldierSpawnEggItem> EGG_PIGLIN_SHIELD_T1 = soldierEgg("soldier_piglin_shield_tier_1", EquipmentTier.TIER_1, ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_PIGLIN_SHIELD_T2 = soldierEgg("soldier_piglin_shield_tier_2", EquipmentTier.TIER_2, ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_PIGLIN_SHIELD_T3 = soldierEgg("soldier_piglin_shield_tier_3", EquipmentTier.TIER_3, ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY);
    public static final DeferredItem<SoldierSpawnEggItem> EGG_PIGLIN_SHIELD_T4 = soldierEgg("soldier_piglin_shield_tier_4", EquipmentTier.TIER_4, ModEntities.PIGLIN_SHIELD_SOLDIER, SoldierType.MELEE_INFANTRY);

    // 枪系统物品
    public static final DeferredItem<GunItem> RIFLE = ITEMS.register("rifle",
            () -> new GunItem(GunSpecs.RIFLE, new Item.Properties().stacksTo(1)));

    /**
     * Each gun pairs one GunSpecs constant with a stack size of one. The shotgun reads
     * GunSpecs.SHOTGUN.
     */
    public static final DeferredItem<GunItem> SHOTGUN = ITEMS.register("shotgun",
            () -> new GunItem(GunSpecs.SHOTGUN, new Item.Properties().stacksTo(1)));

    /**
     * The field and id say rocket_launcher, while the spec constant is GunSpecs.LAUNCHER.
     */
    public static final DeferredItem<GunItem> ROCKET_LAUNCHER = ITEMS.register("rocket_launcher",
            () -> new GunItem(GunSpecs.LAUNCHER, new Item.Properties().stacksTo(1)));

    /**
     * The sniper rifle reads GunSpecs.SNIPER and, like the other guns, cannot stack.
     */
    public static final DeferredItem<GunItem> SNIPER_RIFLE = ITEMS.register("sniper_rifle",
            () -> new GunItem(GunSpecs.SNIPER, new Item.Properties().stacksTo(1)));

    // 弹药
    public static final DeferredItem<Item> ROCKET_AMMO = ITEMS.register("rocket_ammo",
            () -> new Item(new Item.Properties()));
    /**
     * ROCKET_PROJECTILE and BULLET_PROJECTILE are plain items like the ammo. Unlike the four ammo
     * items, they are not placed in the creative tab's display list.
     */
    public static final DeferredItem<Item> ROCKET_PROJECTILE = ITEMS.register("rocket_projectile",
            () -> new Item(new Item.Properties()));
    /**
     * This is a plain item with default properties and no behaviour of its own in this class.
     */
    public static final DeferredItem<Item> BULLET_PROJECTILE = ITEMS.register("bullet_projectile",
            () -> new Item(new Item.Properties()));
    /**
     * The ammo items are plain Item instances with default properties, so they stack like ordinary
     * materials. Nothing here links an ammo item to a gun.
     */
    public static final DeferredItem<Item> RIFLE_AMMO = ITEMS.register("rifle_ammo",
            () -> new Item(new Item.Properties()));
    /**
     * Shotgun shells follow the same plain-item setup as the other ammo.
     */
    public static final DeferredItem<Item> SHOTGUN_SHELL = ITEMS.register("shotgun_shell",
            () -> new Item(new Item.Properties()));
    /**
     * Sniper ammo follows the same plain-item setup as the other ammo.
     */
    public static final DeferredItem<Item> SNIPER_AMMO = ITEMS.register("sniper_ammo",
            () -> new Item(new Item.Properties()));

    // 弹药盒
    public static final DeferredItem<AmmoBoxItem> AMMO_BOX = ITEMS.register("ammo_box",
            () -> new AmmoBoxItem(new Item.Properties().stacksTo(1)));

    // 马哨
    public static final DeferredItem<HorseWhistleItem> HORSE_WHISTLE = ITEMS.register("horse_whistle",
            () -> new HorseWhistleItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // 护具
    public static final DeferredItem<WarmClothesItem> WARM_CLOTHES = ITEMS.register("warm_clothes",
            () -> new WarmClothesItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * The vest is the only gear here with durability, 3000 points. Setting durability on
     * Item.Properties also caps the stack at one, which agrees with the stacksTo(1) before it.
     */
    public static final DeferredItem<BulletproofVestItem> BULLETPROOF_VEST = ITEMS.register("bulletproof_vest",
            () -> new BulletproofVestItem(new Item.Properties().stacksTo(1).durability(3000).rarity(Rarity.UNCOMMON)));

    /**
     * The backpack stacks to one and is UNCOMMON, matching the other gear around it.
     */
    public static final DeferredItem<BackpackItem> BACKPACK = ITEMS.register("backpack",
            () -> new BackpackItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    // 长矛
    private static ItemAttributeModifiers createLanceAttributes(Tier tier, float baseBonus) {
        // This builds two mainhand-only modifiers. Attack damage is baseBonus plus the tier's
        // damage bonus, and attack speed is lowered by 2.4. With a player's base damage of 1 and
        // speed of 4, an iron lance adds 6 + 2 = 8 and shows 9 damage, and every lance swings at 4
        // - 2.4 = 1.6 per second. Because it reuses the vanilla base damage and speed ids,
        // tooltips show these as the weapon's own stats.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        Item.BASE_ATTACK_DAMAGE_ID,
                        baseBonus + tier.getAttackDamageBonus(),
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        Item.BASE_ATTACK_SPEED_ID,
                        -2.4f,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /**
     * The tier and bonus are passed twice, to LanceItem and to createLanceAttributes. The two
     * copies must be kept equal when tuning a lance, or the item's own logic and its attributes
     * will disagree.
     */
    public static final DeferredItem<LanceItem> IRON_LANCE = ITEMS.register("iron_lance",
            () -> new LanceItem(net.minecraft.world.item.Tiers.IRON, 6.0f,
                    new Item.Properties().attributes(createLanceAttributes(net.minecraft.world.item.Tiers.IRON, 6.0f))));
    /**
     * For the diamond lance, 8 + 3 = 11 damage is added, which shows as 12 with the player's base
     * 1.
     */
    public static final DeferredItem<LanceItem> DIAMOND_LANCE = ITEMS.register("diamond_lance",
            () -> new LanceItem(net.minecraft.world.item.Tiers.DIAMOND, 8.0f,
                    new Item.Properties().attributes(createLanceAttributes(net.minecraft.world.item.Tiers.DIAMOND, 8.0f))));
    /**
     * For the netherite lance, 11 + 4 = 15 is added, which shows as 16. fireResistant lets the
     * dropped item survive fire and lava, as with other netherite gear.
     */
    public static final DeferredItem<LanceItem> NETHERITE_LANCE = ITEMS.register("netherite_lance",
            () -> new LanceItem(net.minecraft.world.item.Tiers.NETHERITE, 11.0f,
                    new Item.Properties().fireResistant().attributes(createLanceAttributes(net.minecraft.world.item.Tiers.NETHERITE, 11.0f))));

    // 指挥官剑
    public static final DeferredItem<CommanderBlade> COMMANDER_BLADE = ITEMS.register("commander_blade",
            () -> new CommanderBlade(Tiers.NETHERITE,
                    new Item.Properties()
                            .rarity(Rarity.EPIC)
                            .fireResistant()
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.2f))));

    // 阵营旗帜
    public static final DeferredItem<FactionBannerItem> FACTION_BANNER = ITEMS.register("faction_banner",
            () -> new FactionBannerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * The tool items from here on share one shape: a single-stack item with RARE rarity and no
     * other properties set.
     */
    public static final DeferredItem<HatredWandItem> HATRED_WAND = ITEMS.register("hatred_wand",
            () -> new HatredWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * The retrieval tool follows the single-stack RARE pattern.
     */
    public static final DeferredItem<RetrievalToolItem> RETRIEVAL_TOOL = ITEMS.register("retrieval_tool",
            () -> new RetrievalToolItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * The guide book follows the same pattern and is the last entry shown in the creative tab.
     */
    public static final DeferredItem<GuideBookItem> GUIDE_BOOK = ITEMS.register("guide_book",
            () -> new GuideBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * The control tool follows the single-stack RARE pattern.
     */
    public static final DeferredItem<ControlToolItem> CONTROL_TOOL = ITEMS.register("control_tool",
            () -> new ControlToolItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // 创造模式物品栏图标物品（不放入物品栏，仅用作图标）
    public static final DeferredItem<Item> TAB_ICON = ITEMS.register("tab_icon",
            () -> new Item(new Item.Properties()));

    // 路径工具
    public static final DeferredItem<PathToolItem> PATH_TOOL = ITEMS.register("path_tool",
            () -> new PathToolItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // 方块
    // 招募台
    public static final DeferredBlock<RecruitmentStationBlock> RECRUITMENT_STATION = BLOCKS.register("recruitment_station",
            () -> new RecruitmentStationBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    /**
     * Each block item calls its block's get() inside the supplier. That works because the block
     * registry fills before the item registry. The item reuses the block's id, the usual pairing
     * for a block and its item.
     */
    public static final DeferredItem<BlockItem> RECRUITMENT_STATION_ITEM = ITEMS.register("recruitment_station",
            () -> new BlockItem(RECRUITMENT_STATION.get(), new Item.Properties()));

    // 交易台
    public static final DeferredBlock<TradeStationBlock> TRADE_STATION = BLOCKS.register("trade_station",
            () -> new TradeStationBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.WOOD)));
    /**
     * The trade station's block differs from the recruitment station only in map colour and sound,
     * both wood. It keeps the same 3.5 strength and correct-tool requirement.
     */
    public static final DeferredItem<BlockItem> TRADE_STATION_ITEM = ITEMS.register("trade_station",
            () -> new BlockItem(TRADE_STATION.get(), new Item.Properties()));

    // 出生点节点方块
    public static final DeferredBlock<SpawnPointBlock> SPAWN_POINT = BLOCKS.register("spawn_point",
            () -> new SpawnPointBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)));
    /**
     * The holder is typed as BlockItem but is built as SpawnPointBlockItem. Callers see only the
     * BlockItem type unless they cast; the spawn point block uses deepslate colour and sound.
     */
    public static final DeferredItem<BlockItem> SPAWN_POINT_ITEM = ITEMS.register("spawn_point",
            () -> new SpawnPointBlockItem(SPAWN_POINT.get(), new Item.Properties()));

    // 方块实体
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpawnPointBlockEntity>> SPAWN_POINT_BE =
            BLOCK_ENTITIES.register("spawn_point",
                    () -> BlockEntityType.Builder.of(SpawnPointBlockEntity::new, SPAWN_POINT.get()).build(null));

    /**
     * This defines one creative tab with a translatable title, placed after the vanilla combat
     * tab. Its icon is fetched lazily, so TAB_ICON already exists when the icon is asked for.
     * withTabFactory makes the game build the subclass below instead of a plain tab. displayItems
     * decides both membership and order: entries appear exactly in the sequence they are accepted.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MC_TAB =
            CREATIVE_MODE_TABS.register("monster_conquest_tab",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.monster_conquest"))
                            .withTabsBefore(CreativeModeTabs.COMBAT)
                            .icon(() -> TAB_ICON.get().getDefaultInstance())
                            .withTabFactory(MonsterConquestCreativeTab::new)
                            .displayItems((params, output) -> {
                                // Commanders come first, in the faction order used throughout this
                                // class: undead, villager, illager, nether, end, monster, neutral.
                                output.accept(UNDEAD_COMMANDER_EGG);
                                output.accept(VILLAGER_COMMANDER_EGG);
                                output.accept(ILLAGER_COMMANDER_EGG);
                                output.accept(NETHER_COMMANDER_EGG);
                                output.accept(END_COMMANDER_EGG);
                                output.accept(MONSTER_COMMANDER_EGG);
                                output.accept(NEUTRAL_COMMANDER_EGG);
                                // Patrol captains follow, in the same faction order as the
                                // commanders.
                                output.accept(UNDEAD_PATROL_CAPTAIN_EGG);
                                output.accept(VILLAGER_PATROL_CAPTAIN_EGG);
                                output.accept(ILLAGER_PATROL_CAPTAIN_EGG);
                                output.accept(NETHER_PATROL_CAPTAIN_EGG);
                                output.accept(END_PATROL_CAPTAIN_EGG);
                                output.accept(MONSTER_PATROL_CAPTAIN_EGG);
                                output.accept(NEUTRAL_PATROL_CAPTAIN_EGG);

                                // 僵尸 (zombie)
                                output.accept(EGG_ZOMBIE_T0);
                                // Tiered eggs are listed T0 to T4 for each unit, in the same unit
                                // order as their field declarations.
                                output.accept(EGG_ZOMBIE_T1);
                                output.accept(EGG_ZOMBIE_T2);
                                output.accept(EGG_ZOMBIE_T3);
                                output.accept(EGG_ZOMBIE_T4);
                                // 尸壳 (husk)
                                output.accept(EGG_HUSK_T0);
                                output.accept(EGG_HUSK_T1);
                                output.accept(EGG_HUSK_T2);
                                output.accept(EGG_HUSK_T3);
                                output.accept(EGG_HUSK_T4);
                                // 溺尸 (drowned)
                                output.accept(EGG_DROWNED_T0);
                                output.accept(EGG_DROWNED_T1);
                                output.accept(EGG_DROWNED_T2);
                                output.accept(EGG_DROWNED_T3);
                                output.accept(EGG_DROWNED_T4);
                                // 僵尸村民 (zombie_villager)
                                output.accept(EGG_ZOMBIE_VILLAGER_T0);
                                output.accept(EGG_ZOMBIE_VILLAGER_T1);
                                output.accept(EGG_ZOMBIE_VILLAGER_T2);
                                output.accept(EGG_ZOMBIE_VILLAGER_T3);
                                output.accept(EGG_ZOMBIE_VILLAGER_T4);
                                // 骷髅 (skeleton)
                                output.accept(EGG_SKELETON_T0);
                                output.accept(EGG_SKELETON_T1);
                                output.accept(EGG_SKELETON_T2);
                                output.accept(EGG_SKELETON_T3);
                                output.accept(EGG_SKELETON_T4);
                                // 流浪者 (stray)
                                output.accept(EGG_STRAY_T0);
                                output.accept(EGG_STRAY_T1);
                                output.accept(EGG_STRAY_T2);
                                output.accept(EGG_STRAY_T3);
                                output.accept(EGG_STRAY_T4);
                                // 沼骸 (bogged)
                                output.accept(EGG_BOGGED_T0);
                                output.accept(EGG_BOGGED_T1);
                                output.accept(EGG_BOGGED_T2);
                                output.accept(EGG_BOGGED_T3);
                                output.accept(EGG_BOGGED_T4);
                                // 凋灵骷髅 (wither_skeleton)
                                output.accept(EGG_WITHER_SKELETON_T0);
                                output.accept(EGG_WITHER_SKELETON_T1);
                                output.accept(EGG_WITHER_SKELETON_T2);
                                output.accept(EGG_WITHER_SKELETON_T3);
                                output.accept(EGG_WITHER_SKELETON_T4);
                                // 女巫 (witch)
                                output.accept(EGG_WITCH_T0);
                                output.accept(EGG_WITCH_T1);
                                output.accept(EGG_WITCH_T2);
                                output.accept(EGG_WITCH_T3);
                                output.accept(EGG_WITCH_T4);
                                // 枪手单位
                                output.accept(EGG_GUNNER_RIFLE_T0);
                                // Gunner eggs run rifle, shotgun, rocket, sniper, each through all
                                // five tiers, before the illager units.
                                output.accept(EGG_GUNNER_RIFLE_T1);
                                output.accept(EGG_GUNNER_RIFLE_T2);
                                output.accept(EGG_GUNNER_RIFLE_T3);
                                output.accept(EGG_GUNNER_RIFLE_T4);
                                output.accept(EGG_GUNNER_SHOTGUN_T0);
                                output.accept(EGG_GUNNER_SHOTGUN_T1);
                                output.accept(EGG_GUNNER_SHOTGUN_T2);
                                output.accept(EGG_GUNNER_SHOTGUN_T3);
                                output.accept(EGG_GUNNER_SHOTGUN_T4);
                                output.accept(EGG_GUNNER_ROCKET_T0);
                                output.accept(EGG_GUNNER_ROCKET_T1);
                                output.accept(EGG_GUNNER_ROCKET_T2);
                                output.accept(EGG_GUNNER_ROCKET_T3);
                                output.accept(EGG_GUNNER_ROCKET_T4);
                                output.accept(EGG_GUNNER_SNIPER_T0);
                                output.accept(EGG_GUNNER_SNIPER_T1);
                                output.accept(EGG_GUNNER_SNIPER_T2);
                                output.accept(EGG_GUNNER_SNIPER_T3);
                                output.accept(EGG_GUNNER_SNIPER_T4);
                                // 卫道士 (vindicator)
                                output.accept(EGG_VINDICATOR_T0);
                                output.accept(EGG_VINDICATOR_T1);
                                output.accept(EGG_VINDICATOR_T2);
                                output.accept(EGG_VINDICATOR_T3);
                                output.accept(EGG_VINDICATOR_T4);
                                // 唤魔者 (evoker)
                                output.accept(EGG_EVOKER_T0);
                                output.accept(EGG_EVOKER_T1);
                                output.accept(EGG_EVOKER_T2);
                                output.accept(EGG_EVOKER_T3);
                                output.accept(EGG_EVOKER_T4);
                                // 恼鬼 (vex) - 飞行
                                output.accept(EGG_VEX_FLYING);
                                // 悦灵 (allay) - 飞行
                                output.accept(EGG_ALLAY_FLYING);
                                // 村民重锤兵 (villager_mace)
                                output.accept(EGG_MACE_T0);
                                // The villager units follow the two untiered flying eggs, which
                                // take one slot each.
                                output.accept(EGG_MACE_T1);
                                output.accept(EGG_MACE_T2);
                                output.accept(EGG_MACE_T3);
                                output.accept(EGG_MACE_T4);
                                // 村民弓手 (villager_archer)
                                output.accept(EGG_VILLAGER_ARCHER_T0);
                                output.accept(EGG_VILLAGER_ARCHER_T1);
                                output.accept(EGG_VILLAGER_ARCHER_T2);
                                output.accept(EGG_VILLAGER_ARCHER_T3);
                                output.accept(EGG_VILLAGER_ARCHER_T4);
                                // 村民牧师 (villager_priest)
                                output.accept(EGG_VILLAGER_PRIEST_T0);
                                output.accept(EGG_VILLAGER_PRIEST_T1);
                                output.accept(EGG_VILLAGER_PRIEST_T2);
                                output.accept(EGG_VILLAGER_PRIEST_T3);
                                output.accept(EGG_VILLAGER_PRIEST_T4);
                                // 猪灵盾兵 (piglin_shield)
                                output.accept(EGG_PIGLIN_SHIELD_T0);
                                output.accept(EGG_PIGLIN_SHIELD_T1);
                                output.accept(EGG_PIGLIN_SHIELD_T2);
                                output.accept(EGG_PIGLIN_SHIELD_T3);
                                output.accept(EGG_PIGLIN_SHIELD_T4);
                                // 枪械
                                output.accept(RIFLE);
                                // Guns come before ammo. Only the four ammo items are listed, not
                                // the two projectile items.
                                output.accept(SHOTGUN);
                                output.accept(ROCKET_LAUNCHER);
                                output.accept(SNIPER_RIFLE);
                                // 弹药
                                output.accept(ROCKET_AMMO);
                                output.accept(RIFLE_AMMO);
                                output.accept(SHOTGUN_SHELL);
                                output.accept(SNIPER_AMMO);
                                // 弹药盒
                                output.accept(AMMO_BOX);
                                // 马哨
                                output.accept(HORSE_WHISTLE);
                                // 护具
                                output.accept(WARM_CLOTHES);
                                // The three gear items stay together in the order they were
                                // declared.
                                output.accept(BULLETPROOF_VEST);
                                output.accept(BACKPACK);
                                // 长矛
                                output.accept(IRON_LANCE);
                                // Lances are listed by tier: iron, diamond, netherite.
                                output.accept(DIAMOND_LANCE);
                                output.accept(NETHERITE_LANCE);
                                // 指挥官剑
                                output.accept(COMMANDER_BLADE);
                                // After the commander blade come the banner and the single-stack
                                // tools.
                                output.accept(FACTION_BANNER);
                                output.accept(HATRED_WAND);
                                output.accept(RETRIEVAL_TOOL);
                                output.accept(CONTROL_TOOL);
                                output.accept(PATH_TOOL);
                                // Block items for the three blocks come near the end, before the
                                // guide book.
                                output.accept(RECRUITMENT_STATION_ITEM);
                                output.accept(TRADE_STATION_ITEM);
                                output.accept(SPAWN_POINT_ITEM);
                                // The guide book is placed last, after the block items, although
                                // it is declared earlier.
                                output.accept(GUIDE_BOOK);
                            }).build());

    // 除自身显示的物品外，也把搜索栏中的物品视为属于本物品栏
    private static final class MonsterConquestCreativeTab extends net.minecraft.world.item.CreativeModeTab {
        /**
         * The builder passes straight through; withTabFactory hands this constructor the builder
         * configured in MC_TAB, including its displayItems callback.
         */
        private MonsterConquestCreativeTab(Builder builder) {
            super(builder);
        }

        @Override
        public boolean contains(ItemStack stack) {
            // Items the tab lists itself are answered first, without scanning the search list.
            if (super.contains(stack)) {
                return true;
            }
            // The match is by item only: ItemStack.isSameItem ignores count and components, so a
            // renamed or damaged rifle still counts as part of this tab. The search-tab list is
            // streamed again on every call, so the cost grows with its length.
            return getSearchTabDisplayItems().stream().anyMatch(candidate -> ItemStack.isSameItem(candidate, stack));
        }
    }

    /**
     * This runs once when the loader constructs the mod. All deferred registers must be attached
     * to the mod bus here, before registry events fire: this class's four plus those in
     * ModEntities, ModEffects, ModSounds, GuardAttributes, ModMenus and ModAttachments. A register
     * left out would leave its entries unbound, and any get() on them would fail.
     */
    public Monster_conquest(IEventBus modEventBus, ModContainer modContainer) {
        // Both listeners are bound to this instance. registerPayloads runs when the network
        // registration event fires on the mod bus; commonSetup runs at common setup.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerPayloads);
        // Entity types are attached here. The egg suppliers and holders above resolve against
        // these entries when they are first used.
        ModEntities.ENTITY_TYPES.register(modEventBus);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        ModEffects.EFFECTS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        GuardAttributes.ATTRIBUTES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModAttachments.ATTACHMENTS.register(modEventBus);

        // There are five separate COMMON config files, each with its own spec, written under a
        // monster_conquest subfolder of the config directory. Common configs load on both client
        // and server, so these values apply on each side.
        modContainer.registerConfig(ModConfig.Type.COMMON, GeneralConfig.SPEC, "monster_conquest/general-common.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, FactionConfig.SPEC, "monster_conquest/factions-common.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, CombatConfig.SPEC, "monster_conquest/combat-common.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, PlayerConfig.SPEC, "monster_conquest/player-common.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, RecruitConfig.SPEC, "monster_conquest/recruit-common.toml");

        // 注册阵营
        FactionRegistry.register(UndeadFaction.INSTANCE);
        // Each faction singleton goes into FactionRegistry once, in this fixed order, while the
        // mod is being constructed and before any setup event.
        FactionRegistry.register(VillagerFaction.INSTANCE);
        FactionRegistry.register(IllagerFaction.INSTANCE);
        FactionRegistry.register(NetherFaction.INSTANCE);
        FactionRegistry.register(EndFaction.INSTANCE);
        FactionRegistry.register(MonsterFaction.INSTANCE);
        // Neutral is the last of the seven factions, matching the seven faction ids the commander
        // eggs use.
        FactionRegistry.register(NeutralFaction.INSTANCE);
    }

    /**
     * This declares every custom packet for one protocol version. Serverbound payloads bind to
     * their own static handle methods. The clientbound ones all go to
     * ClientboundPayloadRouter.dispatch, so this class names no client-side handler class. A new
     * payload type must be added here, with its TYPE and STREAM_CODEC, before it can be sent.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the network version, which NeoForge compares between client and server on
        // connection. It has to change whenever a payload's codec changes in a way an older peer
        // cannot read.
        var reg = event.registrar("1");
        // Crosshair selection and use travel from client to server and are handled by their own
        // classes.
        reg.playToServer(CrosshairSelectPayload.TYPE, CrosshairSelectPayload.STREAM_CODEC,
                (payload, ctx) -> CrosshairSelectPayload.handle(payload, ctx));
        reg.playToServer(CrosshairUsePayload.TYPE, CrosshairUsePayload.STREAM_CODEC,
                (payload, ctx) -> CrosshairUsePayload.handle(payload, ctx));
        // Hatred wand mode changes go to the server; the other tool mode payloads further down
        // follow the same shape.
        reg.playToServer(HatredWandModePayload.TYPE, HatredWandModePayload.STREAM_CODEC,
                (payload, ctx) -> HatredWandModePayload.handle(payload, ctx));
        // The two egg payloads change a held egg's faction or cavalry setting on the server side.
        reg.playToServer(CycleEggFactionPayload.TYPE, CycleEggFactionPayload.STREAM_CODEC,
                (payload, ctx) -> CycleEggFactionPayload.handle(payload, ctx));
        reg.playToServer(ToggleEggCavalryPayload.TYPE, ToggleEggCavalryPayload.STREAM_CODEC,
                (payload, ctx) -> ToggleEggCavalryPayload.handle(payload, ctx));
        // Recruiting and upgrading soldiers are requested by the client and carried out in the
        // payload handlers.
        reg.playToServer(RecruitSoldierPayload.TYPE, RecruitSoldierPayload.STREAM_CODEC,
                (payload, ctx) -> RecruitSoldierPayload.handle(payload, ctx));
        reg.playToServer(UpgradeSoldierPayload.TYPE, UpgradeSoldierPayload.STREAM_CODEC,
                (payload, ctx) -> UpgradeSoldierPayload.handle(payload, ctx));
        // Spawn point configuration and opening its editor share the serverbound pattern.
        reg.playToServer(SpawnPointConfigPayload.TYPE, SpawnPointConfigPayload.STREAM_CODEC,
                (payload, ctx) -> SpawnPointConfigPayload.handle(payload, ctx));
        reg.playToServer(OpenSpawnPointEditorPayload.TYPE, OpenSpawnPointEditorPayload.STREAM_CODEC,
                (payload, ctx) -> OpenSpawnPointEditorPayload.handle(payload, ctx));
        // The path tool has separate payloads for mode changes and for selection.
        reg.playToServer(PathToolModePayload.TYPE, PathToolModePayload.STREAM_CODEC,
                (payload, ctx) -> PathToolModePayload.handle(payload, ctx));
        reg.playToServer(PathToolSelectPayload.TYPE, PathToolSelectPayload.STREAM_CODEC,
                (payload, ctx) -> PathToolSelectPayload.handle(payload, ctx));
        // Buying a trade offer is a single serverbound request.
        reg.playToServer(BuyTradeOfferPayload.TYPE, BuyTradeOfferPayload.STREAM_CODEC,
                (payload, ctx) -> BuyTradeOfferPayload.handle(payload, ctx));
        // There are two ways to open a backpack: from a given slot, or the equipped one.
        reg.playToServer(OpenBackpackFromSlotPayload.TYPE, OpenBackpackFromSlotPayload.STREAM_CODEC,
                (payload, ctx) -> OpenBackpackFromSlotPayload.handle(payload, ctx));
        reg.playToServer(OpenEquippedBackpackPayload.TYPE, OpenEquippedBackpackPayload.STREAM_CODEC,
                (payload, ctx) -> OpenEquippedBackpackPayload.handle(payload, ctx));
        reg.playToServer(ControlToolModePayload.TYPE, ControlToolModePayload.STREAM_CODEC,
                (payload, ctx) -> ControlToolModePayload.handle(payload, ctx));
        reg.playToServer(RetrievalToolModePayload.TYPE, RetrievalToolModePayload.STREAM_CODEC,
                (payload, ctx) -> RetrievalToolModePayload.handle(payload, ctx));
        // Unit control and unit retrieval each get their own payload and handler.
        reg.playToServer(UnitControlPayload.TYPE, UnitControlPayload.STREAM_CODEC,
                (payload, ctx) -> UnitControlPayload.handle(payload, ctx));
        reg.playToServer(UnitRetrievePayload.TYPE, UnitRetrievePayload.STREAM_CODEC,
                (payload, ctx) -> UnitRetrievePayload.handle(payload, ctx));
        // The four faction payloads cover hostility, alliances, opening the faction screen and
        // deleting a faction.
        reg.playToServer(ToggleFactionHostilityPayload.TYPE, ToggleFactionHostilityPayload.STREAM_CODEC,
                (payload, ctx) -> ToggleFactionHostilityPayload.handle(payload, ctx));
        reg.playToServer(ToggleFactionAllyPayload.TYPE, ToggleFactionAllyPayload.STREAM_CODEC,
                (payload, ctx) -> ToggleFactionAllyPayload.handle(payload, ctx));
        reg.playToServer(RequestOpenFactionGuiPayload.TYPE, RequestOpenFactionGuiPayload.STREAM_CODEC,
                (payload, ctx) -> RequestOpenFactionGuiPayload.handle(payload, ctx));
        reg.playToServer(DeleteFactionPayload.TYPE, DeleteFactionPayload.STREAM_CODEC,
                (payload, ctx) -> DeleteFactionPayload.handle(payload, ctx));
        // Player commands and squad selection come before the RTS group.
        reg.playToServer(PlayerCommandPayload.TYPE, PlayerCommandPayload.STREAM_CODEC,
                (payload, ctx) -> PlayerCommandPayload.handle(payload, ctx));
        reg.playToServer(SelectSquadPayload.TYPE, SelectSquadPayload.STREAM_CODEC,
                (payload, ctx) -> SelectSquadPayload.handle(payload, ctx));
        // Six RTS payloads follow: toggle, select, squad click, select similar, command and order.
        reg.playToServer(RtsTogglePayload.TYPE, RtsTogglePayload.STREAM_CODEC,
                (payload, ctx) -> RtsTogglePayload.handle(payload, ctx));
        reg.playToServer(RtsSelectPayload.TYPE, RtsSelectPayload.STREAM_CODEC,
                (payload, ctx) -> RtsSelectPayload.handle(payload, ctx));
        reg.playToServer(RtsSquadClickPayload.TYPE, RtsSquadClickPayload.STREAM_CODEC,
                (payload, ctx) -> RtsSquadClickPayload.handle(payload, ctx));
        reg.playToServer(RtsSelectSimilarPayload.TYPE, RtsSelectSimilarPayload.STREAM_CODEC,
                (payload, ctx) -> RtsSelectSimilarPayload.handle(payload, ctx));
        reg.playToServer(RtsCommandPayload.TYPE, RtsCommandPayload.STREAM_CODEC,
                (payload, ctx) -> RtsCommandPayload.handle(payload, ctx));
        reg.playToServer(RtsOrderPayload.TYPE, RtsOrderPayload.STREAM_CODEC,
                (payload, ctx) -> RtsOrderPayload.handle(payload, ctx));
        // Gun firing and the two equipment or ammo box screens close the serverbound list.
        reg.playToServer(GunFirePayload.TYPE, GunFirePayload.STREAM_CODEC,
                (payload, ctx) -> GunFirePayload.handle(payload, ctx));
        reg.playToServer(OpenTacticalEquipmentSlotsPayload.TYPE, OpenTacticalEquipmentSlotsPayload.STREAM_CODEC,
                (payload, ctx) -> OpenTacticalEquipmentSlotsPayload.handle(payload, ctx));
        reg.playToServer(OpenAmmoBoxFromSlotPayload.TYPE, OpenAmmoBoxFromSlotPayload.STREAM_CODEC,
                (payload, ctx) -> OpenAmmoBoxFromSlotPayload.handle(payload, ctx));

        // Ten clientbound registrations all use the same dispatch method reference, so the router
        // must tell the payloads apart by the object it receives.
        reg.playToClient(FactionHostilitySnapshotPayload.TYPE, FactionHostilitySnapshotPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(FactionAllySnapshotPayload.TYPE, FactionAllySnapshotPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(OpenFactionGuiPayload.TYPE, OpenFactionGuiPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(SyncSquadPayload.TYPE, SyncSquadPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(SyncRtsSelectionPayload.TYPE, SyncRtsSelectionPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(GunStatusPayload.TYPE, GunStatusPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(SyncEquipmentPayload.TYPE, SyncEquipmentPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(OpenRecruitGuiPayload.TYPE, OpenRecruitGuiPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(OpenTradeGuiPayload.TYPE, OpenTradeGuiPayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
        reg.playToClient(SyncPathRoutePayload.TYPE, SyncPathRoutePayload.STREAM_CODEC,
                ClientboundPayloadRouter::dispatch);
    }

    /**
     * This runs during FMLCommonSetupEvent, after registration, and does nothing except log one
     * info line.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Monster Conquest common setup complete.");
    }
}
