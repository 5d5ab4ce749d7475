/*
 * Builds the mod's entity types and queues them in one NeoForge deferred register under the
 * monster_conquest namespace: commanders, patrol captains, ground and flying soldiers, a war
 * horse, projectiles and a raid anchor. Humanoid and flying units go through the shared reg
 * helper, which fixes their category to MONSTER. The horse and projectiles build their types
 * inline so they can use another category and extra builder options. Each field is a lazy holder
 * whose EntityType exists only after the register is attached to the mod event bus and the entity
 * registry event runs.
 */
package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.entity.commanders.EndCommander;
import com.sytedor.monster_conquest.entity.commanders.IllagerCommander;
import com.sytedor.monster_conquest.entity.commanders.MonsterCommander;
import com.sytedor.monster_conquest.entity.commanders.NetherCommander;
import com.sytedor.monster_conquest.entity.commanders.NeutralCommander;
import com.sytedor.monster_conquest.entity.commanders.UndeadCommander;
import com.sytedor.monster_conquest.entity.commanders.VillagerCommander;
import com.sytedor.monster_conquest.entity.commanders.patrol.EndPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.IllagerPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.MonsterPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.NetherPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.NeutralPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.UndeadPatrolCaptain;
import com.sytedor.monster_conquest.entity.commanders.patrol.VillagerPatrolCaptain;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.entity.projectile.ArmyBullet;
import com.sytedor.monster_conquest.entity.projectile.ArmyRocket;
import com.sytedor.monster_conquest.entity.projectile.ArmyTrident;
import com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity;
import com.sytedor.monster_conquest.entity.soldiers.AllayFlyingSoldier;
import com.sytedor.monster_conquest.entity.soldiers.BoggedSoldier;
import com.sytedor.monster_conquest.entity.soldiers.DrownedSoldier;
import com.sytedor.monster_conquest.entity.soldiers.EvokerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.HuskSoldier;
import com.sytedor.monster_conquest.entity.soldiers.PiglinShieldSoldier;
import com.sytedor.monster_conquest.entity.soldiers.RifleGunnerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.RocketGunnerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.ShotgunGunnerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.SkeletonSoldier;
import com.sytedor.monster_conquest.entity.soldiers.SniperGunnerSoldier;
import com.sytedor.monster_conquest.entity.soldiers.StraySoldier;
import com.sytedor.monster_conquest.entity.soldiers.VexFlyingSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VillagerArcherSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VillagerMaceSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VillagerPriestSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VindicatorSoldier;
import com.sytedor.monster_conquest.entity.soldiers.WitchSoldier;
import com.sytedor.monster_conquest.entity.soldiers.WitherSkeletonSoldier;
import com.sytedor.monster_conquest.entity.soldiers.ZombieSoldier;
import com.sytedor.monster_conquest.entity.soldiers.ZombieVillagerSoldier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {

    /**
     * Must stay declared above every holder. Static initializers run top to bottom and each
     * register call below reads this field, so moving it lower would leave it null when those
     * calls run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "monster_conquest");

    /**
     * The builder sits inside a supplier, so it runs when the registry event fires and not at
     * class load. width and height set the hitbox in blocks and eye sets the eye height above the
     * feet. track is the client tracking range, which the builder treats as chunks. The same name
     * goes to build, so the registry path and the builder id always match. Every type made here is
     * MONSTER category.
     */
    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> reg(
            String name, EntityType.EntityFactory<T> factory, float width, float height, float eye, int track) {
        return ENTITY_TYPES.register(name, () ->
                EntityType.Builder.of(factory, MobCategory.MONSTER)
                        .sized(width, height)
                        .eyeHeight(eye)
                        .clientTrackingRange(track)
                        .build(name));
    }

    /**
     * All seven commanders share a 0.7 by 2.0 box with eye height 1.8, wider and taller than the
     * soldier box below, and are sent to clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadCommander>> UNDEAD_COMMANDER =
            reg("undead_commander", UndeadCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<VillagerCommander>> VILLAGER_COMMANDER =
            reg("villager_commander", VillagerCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<IllagerCommander>> ILLAGER_COMMANDER =
            reg("illager_commander", IllagerCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<NetherCommander>> NETHER_COMMANDER =
            reg("nether_commander", NetherCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<EndCommander>> END_COMMANDER =
            reg("end_commander", EndCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<MonsterCommander>> MONSTER_COMMANDER =
            reg("monster_commander", MonsterCommander::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<NeutralCommander>> NEUTRAL_COMMANDER =
            reg("neutral_commander", NeutralCommander::new, 0.7F, 2.0F, 1.8F, 10);

    /**
     * Each of the seven factions gets a captain type separate from its commander type, with
     * exactly the same box, eye height and tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadPatrolCaptain>> UNDEAD_PATROL_CAPTAIN =
            reg("undead_patrol_captain", UndeadPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<VillagerPatrolCaptain>> VILLAGER_PATROL_CAPTAIN =
            reg("villager_patrol_captain", VillagerPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<IllagerPatrolCaptain>> ILLAGER_PATROL_CAPTAIN =
            reg("illager_patrol_captain", IllagerPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<NetherPatrolCaptain>> NETHER_PATROL_CAPTAIN =
            reg("nether_patrol_captain", NetherPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<EndPatrolCaptain>> END_PATROL_CAPTAIN =
            reg("end_patrol_captain", EndPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<MonsterPatrolCaptain>> MONSTER_PATROL_CAPTAIN =
            reg("monster_patrol_captain", MonsterPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<NeutralPatrolCaptain>> NEUTRAL_PATROL_CAPTAIN =
            reg("neutral_patrol_captain", NeutralPatrolCaptain::new, 0.7F, 2.0F, 1.8F, 10);

    /**
     * Ground soldiers all use a 0.6 by 1.95 box with eye height 1.74, the size of a vanilla
     * zombie. Registry names are not derived from field names: ZOMBIE_SOLDIER registers as
     * soldier_zombie and the gunners as soldier_gunner_rifle and similar. Match data files and
     * lookups against these strings, not the constants.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZombieSoldier>> ZOMBIE_SOLDIER =
            reg("soldier_zombie", ZombieSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<HuskSoldier>> HUSK_SOLDIER =
            reg("soldier_husk", HuskSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<DrownedSoldier>> DROWNED_SOLDIER =
            reg("soldier_drowned", DrownedSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<ZombieVillagerSoldier>> ZOMBIE_VILLAGER_SOLDIER =
            reg("soldier_zombie_villager", ZombieVillagerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<SkeletonSoldier>> SKELETON_SOLDIER =
            reg("soldier_skeleton", SkeletonSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<StraySoldier>> STRAY_SOLDIER =
            reg("soldier_stray", StraySoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<BoggedSoldier>> BOGGED_SOLDIER =
            reg("soldier_bogged", BoggedSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<WitherSkeletonSoldier>> WITHER_SKELETON_SOLDIER =
            reg("soldier_wither_skeleton", WitherSkeletonSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<WitchSoldier>> WITCH_SOLDIER =
            reg("soldier_witch", WitchSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<RifleGunnerSoldier>> RIFLE_GUNNER_SOLDIER =
            reg("soldier_gunner_rifle", RifleGunnerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<ShotgunGunnerSoldier>> SHOTGUN_GUNNER_SOLDIER =
            reg("soldier_gunner_shotgun", ShotgunGunnerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<RocketGunnerSoldier>> ROCKET_GUNNER_SOLDIER =
            reg("soldier_gunner_rocket", RocketGunnerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<SniperGunnerSoldier>> SNIPER_GUNNER_SOLDIER =
            reg("soldier_gunner_sniper", SniperGunnerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<VindicatorSoldier>> VINDICATOR_SOLDIER =
            reg("soldier_vindicator", VindicatorSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<EvokerSoldier>> EVOKER_SOLDIER =
            reg("soldier_evoker", EvokerSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    /**
     * Registers as soldier_mace, without the villager segment that the archer and priest names
     * below carry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VillagerMaceSoldier>> VILLAGER_MACE_SOLDIER =
            reg("soldier_mace", VillagerMaceSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<VillagerArcherSoldier>> VILLAGER_ARCHER_SOLDIER =
            reg("soldier_villager_archer", VillagerArcherSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<VillagerPriestSoldier>> VILLAGER_PRIEST_SOLDIER =
            reg("soldier_villager_priest", VillagerPriestSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    public static final DeferredHolder<EntityType<?>, EntityType<PiglinShieldSoldier>> PIGLIN_SHIELD_SOLDIER =
            reg("soldier_piglin_shield", PiglinShieldSoldier::new, 0.6F, 1.95F, 1.74F, 10);

    /**
     * Flying soldiers are smaller and tracked only within 8 chunks. The vex box is 0.4 by 0.8 with
     * eye height 0.51875, and the allay box is 0.35 by 0.6 with eye height 0.36; both match their
     * vanilla counterparts.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VexFlyingSoldier>> VEX_FLYING =
            reg("soldier_vex", VexFlyingSoldier::new, 0.4F, 0.8F, 0.51875F, 8);

    public static final DeferredHolder<EntityType<?>, EntityType<AllayFlyingSoldier>> ALLAY_FLYING =
            reg("soldier_allay", AllayFlyingSoldier::new, 0.35F, 0.6F, 0.36F, 8);

    /**
     * Built inline rather than through reg because it needs CREATURE instead of MONSTER, plus a
     * passenger attachment point. The box, the eye height and the rider offset of 1.44375 blocks
     * above the feet match the vanilla horse.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WarHorseEntity>> WAR_HORSE =
            ENTITY_TYPES.register("war_horse", () ->
                    EntityType.Builder.of(WarHorseEntity::new, MobCategory.CREATURE)
                            .sized(1.3964844F, 1.6F)
                            .eyeHeight(1.52F)
                            .passengerAttachments(1.44375F)
                            .clientTrackingRange(10)
                            .build("war_horse"));

    /**
     * Projectiles use MISC and give of an explicit type argument, which pins the builder's generic
     * type to the projectile class. The trident and the arrow share a 0.5 box and a 6-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTrident>> ARMY_TRIDENT =
            ENTITY_TYPES.register("army_trident", () ->
                    EntityType.Builder.<ArmyTrident>of(ArmyTrident::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(6)
                            .build("army_trident"));

    /**
     * The thrown potion is the smallest projectile at 0.25 blocks and uses the same 6-chunk range
     * as the trident.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WitchPotionEntity>> WITCH_POTION =
            ENTITY_TYPES.register("witch_potion", () ->
                    EntityType.Builder.<WitchPotionEntity>of(WitchPotionEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(6)
                            .build("witch_potion"));

    /**
     * Bullets and rockets are the only types here that set these two NeoForge builder options. The
     * server syncs their position only once every 20 ticks and sends no velocity updates, so
     * between syncs the client moves them by its own simulation.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyBullet>> ARMY_BULLET =
            ENTITY_TYPES.register("army_bullet", () ->
                    EntityType.Builder.<ArmyBullet>of(ArmyBullet::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(10)
                            .setUpdateInterval(20)
                            .setShouldReceiveVelocityUpdates(false)
                            .build("army_bullet"));

    /**
     * Same sync settings and 10-chunk range as the bullet, with a slightly larger 0.3 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyRocket>> ARMY_ROCKET =
            ENTITY_TYPES.register("army_rocket", () ->
                    EntityType.Builder.<ArmyRocket>of(ArmyRocket::new, MobCategory.MISC)
                            .sized(0.3F, 0.3F)
                            .clientTrackingRange(10)
                            .setUpdateInterval(20)
                            .setShouldReceiveVelocityUpdates(false)
                            .build("army_rocket"));

    /**
     * Same box and range as the trident. No update interval is set here, so the builder default
     * applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyArrow>> ARMY_ARROW =
            ENTITY_TYPES.register("army_arrow", () ->
                    EntityType.Builder.<ArmyArrow>of(ArmyArrow::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(6)
                            .build("army_arrow"));

    /**
     * Goes through reg, so the raid anchor is a MONSTER-category type with the soldier box. Its
     * 4-chunk tracking range is the shortest in this register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RaidAnchorEntity>> RAID_ANCHOR =
            reg("raid_anchor", RaidAnchorEntity::new, 0.6F, 1.95F, 1.74F, 4);
}
