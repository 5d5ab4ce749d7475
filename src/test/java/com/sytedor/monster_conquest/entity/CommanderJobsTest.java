/*
 * Tests the mod's army commanders in a booted test game: every registered mod entity type, the
 * spawn eggs and their custom-data flags, a fight between two factions, the kin rule, marching,
 * converting and adopting soldiers, summoning, and mounting with regeneration. Most tests spawn
 * commanders through useEgg, which simulates the player right-clicking the ground below them.
 * useEgg then finds the single commander on that block with all, a box query spanning y -64 to -40
 * around (x, z). Spawn points are spread along x or z so separate commanders stay apart. Each test
 * boots its own game and stops it in finally, and a test that changes a static config field
 * restores it there.
 */
package com.sytedor.monster_conquest.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.FactionConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * The helpers useEgg and all are static and package-private, and PatrolCaptainJobsTest calls them
 * too.
 */
class CommanderJobsTest {

    /** The player stands at (x, z), looks down, and right-clicks the ground with the egg; the spawned commander. */
    static AbstractArmyCommander useEgg(Main game, Item egg, CompoundTag data, double x, double z) {
        ItemStack stack = new ItemStack(egg);
        // Custom data is attached only when given, so null spawns with the egg's defaults.
        if (data != null) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // A pitch of 90 looks straight down, so the right-click hits the block under the player at
        // (x, z).
        game.player.moveTo(x, -60, z, 0, 90);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A tick before the click lets the new position and held stack take effect. The tick after
        // the release lets the spawn happen.
        game.tick(1);
        game.client.pressMouse(1);
        game.client.releaseMouse(1);
        game.tick(1);
        // A 0.5-block radius around the block centre covers only the clicked block. None or
        // several commanders there fails the test.
        List<AbstractArmyCommander> found = all(game, AbstractArmyCommander.class, x, z, 0.5);
        assertEquals(1, found.size(), "one commander at the clicked block");
        return found.get(0);
    }

    static <T extends Entity> List<T> all(Main game, Class<T> type, double x, double z, double r) {
        // The vertical band is fixed at -64 to -40 and r is the horizontal half-width, so callers
        // pass only x, z and r.
        return game.server.overworld().getEntitiesOfClass(type, new AABB(x - r, -64, z - r, x + r, -40, z + r));
    }

    @Test
    void everyEntityTypeIsMadeByItsFactoryWithItsAttributesAndCommandersHaveGroundSpawnRules() {
        Main game = TestGame.boot();
        try {
            var level = game.server.overworld();
            int count = 0;
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                String id = EntityType.getKey(type).toString();
                // Only types in the mod's namespace are checked and counted.
                if (!id.startsWith(Monster_conquest.MODID + ":")) continue;
                count++;
                Entity e = type.create(level);
                assertNotNull(e, id);
                if (e instanceof LivingEntity l) {
                    assertNotNull(l.getAttribute(Attributes.MOVEMENT_SPEED), id);
                    assertTrue(l.getHealth() > 0, id);
                }
                if (e instanceof AbstractArmyCommander c) {
                    // A commander's max health attribute must equal what getCommanderMaxHealth
                    // reports.
                    assertEquals(c.getCommanderMaxHealth(), c.getMaxHealth(), 1e-6);
                    assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(type));
                    BlockPos ground = new BlockPos(0, -60, 0);
                    // At (0, -60, 0), spawner spawns pass the spawn rules and natural spawns fail,
                    // as the message says because of daylight.
                    assertTrue(SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.SPAWNER, ground, level.random), id);
                    assertFalse(SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, ground, level.random),
                            "too bright in daylight");
                }
            }
            // The mod registers exactly 42 entity types. Adding or removing one means changing
            // this number.
            assertEquals(42, count);
        } finally {
            game.stop();
        }
    }

    @Test
    void eachEggSpawnsItsCommanderWithItsFactionAndTheCavalryFlagMountsIt() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            Item[] eggs = {Monster_conquest.UNDEAD_COMMANDER_EGG.get(), Monster_conquest.VILLAGER_COMMANDER_EGG.get(),
                    Monster_conquest.ILLAGER_COMMANDER_EGG.get(), Monster_conquest.NETHER_COMMANDER_EGG.get(),
                    Monster_conquest.END_COMMANDER_EGG.get(), Monster_conquest.MONSTER_COMMANDER_EGG.get(),
                    Monster_conquest.NEUTRAL_COMMANDER_EGG.get(), Monster_conquest.UNDEAD_PATROL_CAPTAIN_EGG.get(),
                    Monster_conquest.VILLAGER_PATROL_CAPTAIN_EGG.get(), Monster_conquest.ILLAGER_PATROL_CAPTAIN_EGG.get(),
                    Monster_conquest.NETHER_PATROL_CAPTAIN_EGG.get(), Monster_conquest.END_PATROL_CAPTAIN_EGG.get(),
                    Monster_conquest.MONSTER_PATROL_CAPTAIN_EGG.get(), Monster_conquest.NEUTRAL_PATROL_CAPTAIN_EGG.get()};
            for (int i = 0; i < eggs.length; i++) {
                var egg = (com.sytedor.monster_conquest.item.CommanderSpawnEggItem) eggs[i];
                // Eggs are used 8 blocks apart along x, so the egg at index 3 spawns at x 24.5,
                // and each lookup finds only its own commander.
                AbstractArmyCommander c = useEgg(game, egg, null, 0.5 + 8 * i, 0.5);
                String name = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(egg).getPath();
                // An egg whose id path is X_spawn_egg must spawn the entity type with id path X.
                assertEquals(name.replace("_spawn_egg", ""), EntityType.getKey(c.getType()).getPath());
                assertEquals(egg.getDefaultFaction(), c.getFactionId(), name);
                // With no Cavalry flag the commander spawns on foot.
                assertFalse(c.isPassenger(), name);
                assertEquals(1, game.player.getMainHandItem().getCount(), "a creative player keeps the egg");
            }
            game.player.setCreative(false);

            CompoundTag data = new CompoundTag();
            // FactionId in the egg's data overrides the egg's default faction, here a nether
            // faction on an undead egg. Cavalry true puts the commander on a war horse.
            data.putString("FactionId", FactionIds.NETHER.toString());
            data.putBoolean("Cavalry", true);
            AbstractArmyCommander rider = useEgg(game, Monster_conquest.UNDEAD_COMMANDER_EGG.get(), data, 0.5, 20.5);
            assertEquals(FactionIds.NETHER, rider.getFactionId());
            assertInstanceOf(WarHorseEntity.class, rider.getVehicle());
            // A survival player holding a single egg is left with an empty hand.
            assertTrue(game.player.getMainHandItem().isEmpty(), "a survival player uses the egg up");
        } finally {
            game.stop();
        }
    }

    @Test
    void leftClickInTheAirTogglesTheEggsCavalryFlagForACreativePlayerOnly() {
        Main game = TestGame.boot();
        try {
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.END_COMMANDER_EGG.get()));
            // A pitch of -90 looks straight up, so the left-click hits air rather than a block.
            game.player.moveTo(0.5, -60, 0.5, 0, -90);
            game.tick(1);
            game.client.pressMouse(0);
            game.client.releaseMouse(0);
            game.tick(5);
            // Without creative mode the flag stays unset, and the last chat message carries the
            // creative_only key.
            assertFalse(cavalry(game));
            Component msg = game.player.receivedMessages.get(game.player.receivedMessages.size() - 1);
            assertEquals("gui.monster_conquest.egg.creative_only", ((MutableComponent) msg).getKey());

            game.player.setCreative(true);
            // In creative mode each click flips the flag: the first sets it true and the second
            // clears it.
            for (boolean expected : new boolean[] {true, false}) {
                game.client.pressMouse(0);
                game.client.releaseMouse(0);
                game.tick(5);
                assertEquals(expected, cavalry(game));
            }
        } finally {
            game.stop();
        }
    }

    private static boolean cavalry(Main game) {
        // Missing custom data falls back to EMPTY, whose Cavalry boolean reads false.
        return game.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean("Cavalry");
    }

    @Test
    void aVillagerAndAnUndeadCommanderTenBlocksApartFightWithBowAndBladeUntilOneArmyLosesAUnit() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            AbstractArmyCommander villager = useEgg(game, Monster_conquest.VILLAGER_COMMANDER_EGG.get(), null, 0.5, 0.5);
            // The two commanders stand 10 blocks apart along x, and the player is then moved 40
            // blocks along z, away from them.
            AbstractArmyCommander undead = useEgg(game, Monster_conquest.UNDEAD_COMMANDER_EGG.get(), null, 10.5, 0.5);
            game.player.moveTo(0.5, -60, 40.5);
            // Ticks for up to 40 ticks until both commanders have a target, then checks that each
            // targets the other.
            for (int t = 0; t < 40 && (villager.getTarget() == null || undead.getTarget() == null); t++) game.tick(1);
            assertSame(undead, villager.getTarget());
            assertSame(villager, undead.getTarget());
            boolean bow = false, melee = false, shieldWall = false, related = false;
            // Runs for up to 600 ticks while both live. The flags use |=, so each behaviour only
            // needs to show up on one tick.
            for (int t = 0; t < 600 && villager.isAlive() && undead.isAlive(); t++) {
                game.tick(1);
                bow |= villager.getWeaponMode() == AbstractArmyCommander.WeaponMode.BOW;
                related |= ArmyRelations.isHostile(villager.getUUID(), undead.getUUID());
                // Any weapon mode other than BOW counts as close combat.
                melee |= villager.getWeaponMode() != AbstractArmyCommander.WeaponMode.BOW;
                if (villager.getFormation() == AbstractArmyCommander.Formation.SHIELD_WALL || undead.getFormation() == AbstractArmyCommander.Formation.SHIELD_WALL) shieldWall = true;
            }
            assertTrue(bow, "bow at range");
            assertTrue(melee, "lance or blade up close");
            assertTrue(shieldWall, "a hard-pressed commander forms a shield wall");
            // Whichever commander died is the loser. If both are still alive the undead one is
            // picked, and the next assertion fails.
            AbstractArmyCommander loser = villager.isAlive() ? undead : villager;
            assertFalse(loser.isAlive(), "one side lost its commander");
            assertTrue(related, "the armies became hostile");
            // Once a commander dies, the hostility between the two armies is gone.
            assertFalse(ArmyRelations.isHostile(loser.getUUID(), (loser == villager ? undead : villager).getUUID()),
                    "death clears the army relations");
            // Twenty ticks pass before searching 8 blocks around the body for items and experience
            // orbs.
            game.tick(20);
            assertTrue(all(game, ItemEntity.class, loser.getX(), loser.getZ(), 8).isEmpty(), "commanders drop nothing");
            assertTrue(all(game, net.minecraft.world.entity.ExperienceOrb.class, loser.getX(), loser.getZ(), 8).isEmpty());
            // No war horse within 40 blocks may still name the dead commander as its owner.
            assertTrue(all(game, WarHorseEntity.class, loser.getX(), loser.getZ(), 40).stream()
                    .noneMatch(h -> loser.getUUID().equals(h.getOwnerUuid())), "the dead owner's horse is gone");
        } finally {
            game.stop();
        }
    }

    @Test
    void kinFactionsDoNotFight() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            var level = game.server.overworld();
            AbstractArmyCommander illager = useEgg(game, Monster_conquest.ILLAGER_COMMANDER_EGG.get(), null, 0.5, 0.5);
            // The two commanders are 60 blocks apart along z, each with its own kin mob 4 blocks
            // away: a pillager by the illager and an iron golem by the villager. A zombie stands
            // as a stranger by the illager.
            AbstractArmyCommander villager = useEgg(game, Monster_conquest.VILLAGER_COMMANDER_EGG.get(), null, 0.5, 60.5);
            Monster pillager = EntityType.PILLAGER.create(level);
            pillager.moveTo(4.5, -60, 0.5);
            level.addFreshEntity(pillager);
            var golem = EntityType.IRON_GOLEM.create(level);
            golem.moveTo(4.5, -60, 60.5);
            level.addFreshEntity(golem);
            Monster zombie = EntityType.ZOMBIE.create(level);
            zombie.moveTo(-4.5, -60, 0.5);
            level.addFreshEntity(zombie);
            // The villager is compared against the same value, so both commanders must start at
            // equal health for these checks.
            float hp = illager.getHealth();
            // Mob-attack damage from a kin mob is cancelled, leaving health unchanged.
            illager.hurt(level.damageSources().mobAttack(pillager), 5.0F);
            villager.hurt(level.damageSources().mobAttack(golem), 5.0F);
            assertEquals(hp, illager.getHealth(), "kin damage is cancelled");
            assertEquals(hp, villager.getHealth());
            float zombieHp = zombie.getHealth();
            // The commander's own melee hurts the zombie but leaves the kin pillager's health
            // unchanged.
            illager.doHurtTarget(zombie);
            assertTrue(zombie.getHealth() < zombieHp, "a stranger is hurt");
            float pillagerHp = pillager.getHealth();
            illager.doHurtTarget(pillager);
            assertEquals(pillagerHp, pillager.getHealth());
            // After 60 ticks neither commander has picked its kin mob as a target.
            game.tick(60);
            assertNotSame(pillager, illager.getTarget(), "nor do they target each other");
            assertNotSame(golem, villager.getTarget());
        } finally {
            game.stop();
        }
    }

    @Test
    void aCommanderMarchesOnlyWithEnableMarch() {
        Main game = TestGame.boot();
        // enableMarch is a static field, so its value is saved and put back in finally.
        boolean before = CombatConfig.enableMarch;
        try {
            game.player.setCreative(true);
            AbstractArmyCommander still = useEgg(game, Monster_conquest.NETHER_COMMANDER_EGG.get(), null, 0.5, 0.5);
            game.tick(100);
            // With march off, 100 ticks leave the commander within 0.6 blocks of its spawn point
            // on x and z.
            assertEquals(0.5, still.getX(), 0.6);
            assertEquals(0.5, still.getZ(), 0.6);

            CombatConfig.enableMarch = true;
            // Ticks for up to 300 ticks until the squared horizontal distance from the spawn point
            // exceeds 4.0, that is, more than 2 blocks.
            for (int t = 0; t < 300 && still.distanceToSqr(0.5, still.getY(), 0.5) <= 4.0; t++) game.tick(1);
            assertTrue(still.distanceToSqr(0.5, still.getY(), 0.5) > 4.0, "it marches away");
        } finally {
            CombatConfig.enableMarch = before;
            game.stop();
        }
    }

    @Test
    void aCommanderConvertsNearbyMonstersAndAdoptsLeaderlessSoldiers() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            var level = game.server.overworld();
            AbstractArmyCommander first = useEgg(game, Monster_conquest.UNDEAD_COMMANDER_EGG.get(), null, 0.5, 0.5);
            Monster zombie = EntityType.ZOMBIE.create(level);
            // A zombie 6 blocks east and an enderman 6 blocks west both stand within reach of the
            // commander's recruit pass.
            zombie.moveTo(6.5, -60, 0.5);
            level.addFreshEntity(zombie);
            Monster enderman = EntityType.ENDERMAN.create(level);
            enderman.moveTo(-6.5, -60, 0.5);
            level.addFreshEntity(enderman);
            // recruitInterval + 1 ticks lets at least one recruit pass run.
            game.tick(GeneralConfig.recruitInterval + 1);
            assertTrue(zombie.isRemoved(), "the zombie is converted");
            assertFalse(enderman.isRemoved(), "no undead rule for endermen");
            List<AbstractArmySoldier> soldiers = all(game, AbstractArmySoldier.class, 0.5, 0.5, 16);
            // Exactly one soldier is within 16 blocks: the converted zombie, now a ZombieSoldier
            // tied to the first commander.
            assertEquals(1, soldiers.size());
            AbstractArmySoldier soldier = soldiers.get(0);
            assertInstanceOf(com.sytedor.monster_conquest.entity.soldiers.ZombieSoldier.class, soldier);
            assertEquals(first.getUUID(), soldier.getCommanderUuid().orElseThrow());
            assertEquals(FactionIds.UNDEAD, soldier.getFactionId());

            // Killing the first commander leaves the soldier without a leader. The second
            // commander, 12 blocks along z, takes it over within 41 ticks.
            first.kill();
            AbstractArmyCommander second = useEgg(game, Monster_conquest.UNDEAD_COMMANDER_EGG.get(), null, 0.5, 12.5);
            game.tick(41);
            assertEquals(second.getUUID(), soldier.getCommanderUuid().orElseThrow(), "the leaderless soldier is adopted");
        } finally {
            game.stop();
        }
    }

    @Test
    void aCommanderWithFewerThanMinSoldiersSummonsOneAfterTheLoadGraceAndSummonInterval() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            AbstractArmyCommander c = useEgg(game, Monster_conquest.NETHER_COMMANDER_EGG.get(), null, 0.5, 0.5);
            // With the default summonInterval of 200 and a load grace of G, no soldier exists
            // after 200 + G ticks, and one exists two ticks later. That pins the first summon to
            // that two-tick window.
            int first = FactionConfig.summonLoadGraceTicks + FactionConfig.summonInterval;
            game.tick(first);
            assertEquals(0, c.getSoldiers().size());
            game.tick(2);
            assertEquals(1, c.getSoldiers().size());
            assertEquals(FactionIds.NETHER, c.getSoldiers().get(0).getFactionId());
        } finally {
            game.stop();
        }
    }

    @Test
    void upkeepMountsAHorseAndRegeneratesOutOfCombat() {
        Main game = TestGame.boot();
        try {
            game.player.setCreative(true);
            AbstractArmyCommander c = useEgg(game, Monster_conquest.MONSTER_COMMANDER_EGG.get(), null, 0.5, 0.5);
            // The commander is on foot after 39 ticks and mounted on its own war horse after the
            // 40th.
            game.tick(39);
            assertNull(c.getVehicle());
            game.tick(1);
            WarHorseEntity horse = assertInstanceOf(WarHorseEntity.class, c.getVehicle(), "it mounts on open ground");
            assertEquals(c.getUUID(), horse.getOwnerUuid());
            // 40 generic damage puts the commander below full health, so regeneration can be
            // observed.
            c.hurt(game.server.overworld().damageSources().generic(), 40.0F);
            float hurt = c.getHealth();
            // Health must not change for outOfCombatRegenDelay - 2 ticks. It must rise after a
            // further outOfCombatRegenInterval + 2 ticks, that is, after delay + interval ticks in
            // total.
            game.tick(CombatConfig.outOfCombatRegenDelay - 2);
            assertEquals(hurt, c.getHealth());
            game.tick(CombatConfig.outOfCombatRegenInterval + 2);
            assertTrue(c.getHealth() > hurt, "it heals out of combat");
            assertEquals(AbstractArmyCommander.Formation.LINE, c.getFormation());
        } finally {
            game.stop();
        }
    }
}
