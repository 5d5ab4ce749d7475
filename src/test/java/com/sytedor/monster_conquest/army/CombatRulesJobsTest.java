/*
 * Drives combat rules inside a running game world, using the run, dummy, egg and until helpers and
 * the faction constants imported from SoldierAiJobsTest. Each test spawns army units or vanilla
 * mobs near the origin, sets up a hit, shot, target or effect, advances game ticks and checks the
 * result. Rows along x and z keep each scene apart from the others. The shield test shares the
 * static BLOCKED list with a shield-block listener, which it registers on the global NeoForge
 * event bus the first time it runs.
 */
package com.sytedor.monster_conquest.army;

import static com.sytedor.monster_conquest.ai.SoldierAiJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.relation.ArmyRelations;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.entity.soldiers.PiglinShieldSoldier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

import org.junit.jupiter.api.Test;

/** Army arrows, faction support, kin peace, the shield guard, lance and blade, and the combat rules where they live. */
class CombatRulesJobsTest {
    /**
     * Records the blocked damage of each shield-block event that reports a block. The shield test
     * clears it right before the hits it measures, so amounts from earlier hits are not counted.
     */
    private static final List<Float> BLOCKED = new ArrayList<>();
    /**
     * Set once the listener is on the event bus, so later runs in the same JVM do not add a second
     * listener that would record every block twice.
     */
    private static boolean listening;

    /**
     * Makes a plain vanilla mob with no army faction at (x, -60, z) with zero yaw and pitch, and
     * adds it to the player's level.
     */
    private static <T extends Mob> T vanilla(Main game, EntityType<T> type, double x, double z) {
        T mob = type.create(game.player.level());
        mob.moveTo(x, -60, z, 0, 0);
        game.player.level().addFreshEntity(mob);
        return mob;
    }

    /**
     * One arrow flies past a friend into a foe, and a second arrow lands and is removed only after
     * the configured linger time.
     */
    @Test
    void l12ArmyArrowsPassFriendsHitEnemiesAndLingerOnlyAWhile() {
        run(false, game -> {
            // The archer and the friend share the UNDEAD faction, and the foe is VILLAGER. All
            // three stand in a row along x at z 40, so a shot along +x reaches the friend before
            // the foe.
            AbstractArmySoldier archer = dummy(game, UNDEAD, 0, 40);
            AbstractArmySoldier friend = dummy(game, UNDEAD, 4, 40);
            AbstractArmySoldier foe = dummy(game, VILLAGER, 8, 40);
            ArmyArrow arrow = new ArmyArrow(game.player.level(), archer, new ItemStack(Items.ARROW), null);
            // Starts at x 1, between the archer at 0 and the friend at 4, and flies +x at 1.5
            // blocks per tick with no spread. Ten ticks carry it well past the foe at x 8.
            arrow.setPos(1, friend.getY() + 1, 40.5);
            arrow.shoot(1, 0, 0, 1.5F, 0);
            game.player.level().addFreshEntity(arrow);
            game.tick(10);
            assertEquals(friend.getMaxHealth(), friend.getHealth(), "friendly projectiles do not hurt");
            assertTrue(foe.getHealth() < foe.getMaxHealth());
            // The arrow that hit an entity is gone, unlike the stuck arrow below.
            assertTrue(arrow.isRemoved());

            ArmyArrow stuck = new ArmyArrow(game.player.level(), archer, new ItemStack(Items.ARROW), null);
            // Shot straight down at z 20.5, away from every unit, so it can only land and stick.
            stuck.setPos(0.5, -59, 20.5);
            stuck.shoot(0, -1, 0, 1F, 0);
            game.player.level().addFreshEntity(stuck);
            game.tick(5);
            assertFalse(stuck.isRemoved(), "lands and lingers");
            // Two spare ticks past arrowLingerTicks let the removal take effect.
            game.tick(CombatConfig.arrowLingerTicks + 2);
            assertTrue(stuck.isRemoved());
        });
    }

    /**
     * Hurting one unit turns a faction ally 40 blocks away against the attacker, and records
     * hostility between their UUIDs.
     */
    @Test
    void l14DamageSpreadsToTheFactionWithinSupportRangeAndRecordsArmyHostility() {
        run(false, game -> {
            AbstractArmySoldier victim = dummy(game, UNDEAD, 0, 0);
            AbstractArmySoldier ally = dummy(game, UNDEAD, 40, 0);
            AbstractArmySoldier attacker = dummy(game, "monster_conquest:neutral", 2, 0);
            assertNull(ally.getTarget());
            // A mobAttack source names the attacker, which the support spread needs in order to
            // pick a target for the ally.
            victim.hurt(victim.damageSources().mobAttack(attacker), 2);
            assertSame(attacker, ally.getTarget());
            assertTrue(ArmyRelations.isHostile(ally.getUUID(), attacker.getUUID()));
        });
    }

    /**
     * Kin damage and kin targeting are cancelled, and iron golems leave units alone until a unit
     * hurts them or is hostile to golems.
     */
    @Test
    void l15KinPeaceAndIronGolemsLeaveUnitsAloneWithoutAGrudge() {
        run(false, game -> {
            AbstractArmySoldier illager = dummy(game, "monster_conquest:illager", 0, 0);
            Mob vindicator = vanilla(game, EntityType.VINDICATOR, 2, 0);
            // This illager-faction unit treats a vanilla vindicator as kin. hurt returns false,
            // and the setTarget below is undone to null.
            assertFalse(illager.hurt(illager.damageSources().mobAttack(vindicator), 4), "kin damage is cancelled");
            illager.setTarget(vindicator);
            assertNull(illager.getTarget(), "kin targeting is cancelled");

            IronGolem golem = vanilla(game, EntityType.IRON_GOLEM, 0, 10);
            AbstractArmySoldier unit = dummy(game, "monster_conquest:end", 3, 10);
            // Without a grudge the golem's new target is dropped at once. Once the unit's last
            // hurt mob is this golem, the same call keeps the target.
            golem.setTarget(unit);
            assertNull(golem.getTarget(), "no grudge: the golem leaves the unit alone");
            unit.setLastHurtMob(golem);
            golem.setTarget(unit);
            assertSame(unit, golem.getTarget());

            // A separate pair at z 60, 6 blocks apart. until polls for up to 40 ticks for the
            // golem to pick the UNDEAD unit on its own.
            IronGolem hunter = vanilla(game, EntityType.IRON_GOLEM, 0, 60);
            AbstractArmySoldier hater = dummy(game, UNDEAD, 6, 60);
            assertTrue(until(game, 40, () -> hunter.getTarget() == hater), "golems hunt units hostile to golems");
        });
    }

    /**
     * A shield guard absorbs a share of each hit up to its cap, a vindicator hit disables it, and
     * braced or mounted units ignore knockback.
     */
    @Test
    void l16ShieldGuardAbsorbsAShareUpToItsCapAndBracedOrMountedUnitsTakeNoKnockback() {
        // The check and the set of listening happen under a lock on BLOCKED, so parallel runs
        // cannot both register. LOWEST priority makes the listener run after the other listeners,
        // so it sees the final blocked amount.
        synchronized (BLOCKED) {
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingShieldBlockEvent e) -> {
                    if (e.getBlocked()) BLOCKED.add(e.getBlockedDamage());
                });
            }
        }
        run(false, game -> {
            PiglinShieldSoldier piglin = (PiglinShieldSoldier) egg(game, Monster_conquest.EGG_PIGLIN_SHIELD_T0.get(),
                    "monster_conquest:nether", 0, 0);
            AbstractArmySoldier foe = dummy(game, VILLAGER, 3, 0);
            // Chance 1.0 makes the guard take every hit. Reduction 0.5 absorbs half of each hit,
            // and limit 3.0 caps what one hit can lose.
            piglin.getAttribute(GuardAttributes.SHIELD_GUARD_CHANCE).setBaseValue(1.0);
            piglin.getAttribute(GuardAttributes.SHIELD_GUARD_REDUCTION).setBaseValue(0.5);
            piglin.getAttribute(GuardAttributes.SHIELD_GUARD_LIMIT).setBaseValue(3.0);
            // Waits up to 100 ticks for the guard to become ready before the first hit.
            assertTrue(until(game, 100, piglin::isShieldGuardReadyForHit));
            BLOCKED.clear();
            // First hit: 4 × 0.5 = 2 is blocked, which is under the cap.
            piglin.hurt(piglin.damageSources().mobAttack(foe), 4);
            // Clearing the vanilla invulnerability window lets the next hit land at once. Second
            // hit: 10 × 0.5 = 5, capped to 3.
            piglin.invulnerableTime = 0;
            piglin.hurt(piglin.damageSources().mobAttack(foe), 10);
            assertEquals(List.of(2.0F, 3.0F), BLOCKED, "half of 4, then the cap of 3 out of 10");

            Vec3 before = piglin.getDeltaMovement();
            piglin.knockback(1.0, 1, 0);
            assertEquals(before, piglin.getDeltaMovement(), "braced piglin takes no knockback");

            // A VILLAGER-faction vindicator at x -3 with its AI off, so only the explicit
            // doHurtTarget below strikes the piglin.
            Mob vindicator = (Mob) egg(game, Monster_conquest.EGG_VINDICATOR_T0.get(), VILLAGER, -3, 0);
            vindicator.setNoAi(true);
            piglin.invulnerableTime = 0;
            assertTrue(vindicator.doHurtTarget(piglin));
            assertEquals(GuardStance.RECOVERING, piglin.getShieldGuardStance(), "a vindicator disables the shield");

            // Placed at z 30, clear of the piglin scene. switchToCavalry seats it on a war horse,
            // which the next assertion checks.
            AbstractArmySoldier rider = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), UNDEAD, 0, 30);
            rider.switchToCavalry();
            assertTrue(rider.getVehicle() instanceof WarHorseEntity);
            before = rider.getDeltaMovement();
            rider.knockback(1.0, 1, 0);
            assertEquals(before, rider.getDeltaMovement(), "mounted unit takes no knockback");
        });
    }

    /**
     * Lance charge damage scales with the mount's speed, the commander blade applies armour break,
     * and armour break and grievous wound scale with effect level.
     */
    @Test
    void lanceBladeArmorBreakAndGrievousWound() {
        run(false, game -> {
            AbstractArmySoldier rider = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), UNDEAD, 0, 0);
            rider.switchToCavalry();
            var lance = Monster_conquest.IRON_LANCE.get();
            // The player is not moving, so this value serves as the base charge damage to compare
            // against.
            float base = lance.getChargeDamage(game.player);
            rider.getVehicle().setDeltaMovement(0.02, 0, 0);
            assertEquals(base, lance.getChargeDamage(rider), 1e-4, "below the speed threshold: base damage");
            // 0.25 is above the 0.05 threshold, so the multiplier is 1 + (0.25 − 0.05) × 5 = 2.
            rider.getVehicle().setDeltaMovement(0.25, 0, 0);
            assertEquals(base * 2F, lance.getChargeDamage(rider), 1e-4, "(1 + (0.25 - 0.05) * 5) times the base");

            LivingEntity victim = dummy(game, VILLAGER, 3, 0);
            // The attack goes through the client's game mode, as a real left click would.
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.COMMANDER_BLADE.get()));
            game.client.gameMode.attack(game.client.player, victim);
            assertTrue(victim.getHealth() < victim.getMaxHealth());
            assertNotNull(victim.getEffect(ModEffects.ARMOR_BREAK), "the commander blade breaks armour");

            LivingEntity armored = dummy(game, VILLAGER, 6, 0);
            double armor = armored.getAttributeValue(Attributes.ARMOR);
            assertTrue(armor > 0);
            // Amplifier 2 is level 3, so armour drops 3 × 10 % and 0.7 of the original remains.
            armored.addEffect(new MobEffectInstance(ModEffects.ARMOR_BREAK, 200, 2));
            assertEquals(armor * 0.7, armored.getAttributeValue(Attributes.ARMOR), 1e-6, "-10 % per level");

            // With health at 10, amplifier 3 (level 4) cuts a heal of 10 by 40 % to 6, which gives
            // 16. Amplifier 9 (level 10) cuts all of the next heal, so health stays at 16.
            armored.setHealth(10);
            armored.addEffect(new MobEffectInstance(ModEffects.GRIEVOUS_WOUND, 200, 3));
            armored.heal(10);
            assertEquals(16F, armored.getHealth(), 1e-4, "healing cut by 40 % at level 4");
            armored.addEffect(new MobEffectInstance(ModEffects.GRIEVOUS_WOUND, 200, 9));
            armored.heal(10);
            assertEquals(16F, armored.getHealth(), 1e-4, "level 10 stops healing");
        });
    }
}
