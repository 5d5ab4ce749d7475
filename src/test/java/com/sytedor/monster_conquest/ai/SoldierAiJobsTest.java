package com.sytedor.monster_conquest.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.effect.ModEffects;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.projectile.ArmyArrow;
import com.sytedor.monster_conquest.entity.projectile.ArmyTrident;
import com.sytedor.monster_conquest.entity.projectile.WitchPotionEntity;
import com.sytedor.monster_conquest.entity.soldiers.AllayFlyingSoldier;
import com.sytedor.monster_conquest.entity.soldiers.VexFlyingSoldier;
import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Soldier goals, soldier tick, flying units and special abilities, run from soldier eggs. */
public class SoldierAiJobsTest {
    /**
     * Faction ids used to tag the eggs.
     */
    public static final String UNDEAD = "monster_conquest:undead", VILLAGER = "monster_conquest:villager",
            ILLAGER = "monster_conquest:illager";
    /** Every damage dealt, as (victim, source). */
    public static final List<Object[]> HITS = new ArrayList<>();
    private static boolean listening;

    /** Boots a world and records damage; with {@code formSwitch} off, units stay on foot. */
    public static Main boot(boolean formSwitch) {
        Main game = TestGame.boot();
        synchronized (HITS) {
            // Added once per run. Each boot would otherwise add another listener to the bus and
            // record every hit twice.
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> HITS.add(new Object[] {e.getEntity(), e.getSource()}));
            }
        }
        HITS.clear();
        // A static config shared by all tests. run sets it back to true afterwards.
        GeneralConfig.enableFormSwitch = formSwitch;
        return game;
    }

    /** The player right-clicks the ground at (x, z) with the egg, tagged with the faction (null: the player's own). */
    public static AbstractArmySoldier egg(Main game, Item item, String faction, int x, int z) {
        ItemStack stack = new ItemStack(item);
        if (faction != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("FactionId", faction);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        // Covers the whole test area, so every soldier present before the click is recorded.
        AABB world = new AABB(-1e4, -100, -1e4, 1e4, 400, 1e4);
        Set<UUID> before = new HashSet<>();
        game.player.level().getEntitiesOfClass(AbstractArmySoldier.class, world, e -> true).forEach(e -> before.add(e.getUUID()));
        // Clicks the top face of the block at y -61. Teleports in these tests use y -60, the
        // standing height above it.
        BlockPos ground = new BlockPos(x, -61, z);
        item.useOn(new UseOnContext(game.player.level(), game.player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        // This fails if the egg spawned nothing. If it spawned several, the first one listed is
        // returned.
        return game.player.level().getEntitiesOfClass(AbstractArmySoldier.class, world, e -> !before.contains(e.getUUID())).get(0);
    }

    /** A target that stands still and does not fight back (a villager-side zombie by default). */
    public static AbstractArmySoldier dummy(Main game, String faction, int x, int z) {
        AbstractArmySoldier d = egg(game, Monster_conquest.EGG_ZOMBIE_T4.get(), faction, x, z);
        d.setNoAi(true);
        return d;
    }

    /** Whether the victim took damage from a source caused by a {@code by} through a {@code direct}. */
    public static boolean hit(LivingEntity victim, Class<?> by, Class<?> direct) {
        return new ArrayList<>(HITS).stream().anyMatch(h -> h[0] == victim
                && by.isInstance(((DamageSource) h[1]).getEntity()) && direct.isInstance(((DamageSource) h[1]).getDirectEntity()));
    }

    public static <T extends Entity> List<T> near(Main game, Class<T> type, Entity at) {
        return game.player.level().getEntitiesOfClass(type, at.getBoundingBox().inflate(32), e -> e.isAlive());
    }

    /** Ticks until the condition holds or the ticks run out; returns whether it held. */
    public static boolean until(Main game, int ticks, java.util.function.BooleanSupplier done) {
        // Checks every 5 ticks, so a condition is seen up to 5 ticks late. For example, 300 ticks
        // allow 60 checks plus a final one.
        for (int i = 0; i < ticks; i += 5) {
            if (done.getAsBoolean()) return true;
            game.tick(5);
        }
        return done.getAsBoolean();
    }

    public static void run(boolean formSwitch, Consumer<Main> body) {
        Main game = boot(formSwitch);
        try {
            game.player.setCreative(true);
            body.accept(game);
        } finally {
            // Restored even if the body throws, because the config is shared by later tests.
            GeneralConfig.enableFormSwitch = true;
            game.stop();
        }
    }

    @Test
    void l7ArcherShootsAndMeleeStrikesTheHostileFactionUnit() {
        run(false, game -> {
            AbstractArmySoldier archer = egg(game, Monster_conquest.EGG_SKELETON_T0.get(), UNDEAD, 0, 0);
            AbstractArmySoldier melee = egg(game, Monster_conquest.EGG_VINDICATOR_T0.get(), UNDEAD, 0, 4);
            // A same-faction unit 6 blocks away. None of the three may end up targeting it.
            AbstractArmySoldier friend = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), UNDEAD, -6, 0);
            AbstractArmySoldier foe = dummy(game, VILLAGER, 14, 2);
            assertTrue(until(game, 300, () -> hit(foe, archer.getClass(), ArmyArrow.class)
                    && hit(foe, melee.getClass(), melee.getClass())));
            assertSame(foe, archer.getTarget());
            for (AbstractArmySoldier u : List.of(archer, melee, friend)) assertNotEquals(UNDEAD, String.valueOf(
                    u.getTarget() instanceof AbstractArmySoldier t ? t.getFactionId() : null), "no unit targets its own faction");
        });
    }

    @Test
    void l7SoldierFollowsItsCommander() {
        run(false, game -> {
            AbstractArmySoldier soldier = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), UNDEAD, 6, 0);
            ItemStack cmdEgg = new ItemStack(Monster_conquest.UNDEAD_COMMANDER_EGG.get());
            BlockPos ground = new BlockPos(0, -61, 0);
            cmdEgg.getItem().useOn(new UseOnContext(game.player.level(), game.player, InteractionHand.MAIN_HAND, cmdEgg,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
            assertTrue(until(game, 100, () -> soldier.getCommander() != null), "a leaderless soldier is adopted");
            LivingEntity commander = soldier.getCommander();
            // 40 blocks away. The soldier must close to under 12.
            commander.teleportTo(40, -60, 0);
            assertTrue(until(game, 300, () -> soldier.distanceTo(commander) < 12), "the soldier catches up");
        });
    }

    @Test
    void l8PlayerSoldierVolleysTeleportsToItsOwnerAndRegenerates() {
        run(true, game -> {
            game.player.setCreative(false);
            AbstractArmySoldier archer = egg(game, Monster_conquest.EGG_SKELETON_T0.get(), null, 3, 0);
            assertTrue(archer.isPlayerArmy());
            game.tick(20);
            // The archer has to be enlisted before the volley and follow commands reach it.
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_ENLIST_LONE, 0));
            game.player.setXRot(40);
            // Pitch 40 looks downward and yaw -90 faces +x.
            game.player.setYRot(-90);
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_VOLLEY_START, 0));
            assertTrue(until(game, 60, () -> !near(game, ArmyArrow.class, archer).isEmpty()), "volley arrows fly without a target");
            assertTrue(archer.isVolleyActiveNow());
            // This test runs with the form switch on, so on open ground the archer mounts a war
            // horse.
            assertTrue(archer.getVehicle() instanceof WarHorseEntity, "open ground: the archer rides (form switch)");
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_VOLLEY_STOP, 0));
            game.tick(1);
            assertFalse(archer.isVolleyActiveNow());

            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_FOLLOW_ME, 0));
            // 90 blocks away, beyond the distance at which the archer teleports back.
            game.player.teleportTo(90, -60, 0);
            assertTrue(until(game, 60, () -> archer.distanceTo(game.player) < 10), "teleports back beyond the distance");

            archer.hurt(archer.damageSources().generic(), 6);
            float hurt = archer.getHealth();
            assertTrue(until(game, 300, () -> archer.getHealth() > hurt), "regenerates out of combat");
        });
    }

    @Test
    void l8NpcSoldiersUpgradeTheirTierButPlayerSoldiersDoNotByDefault() {
        int base = GeneralConfig.tierUpgradeBaseTicks;
        // Lowered so that 45 ticks are enough for the NPC to go up two tiers. It is restored in
        // the outer finally, after the game has stopped.
        GeneralConfig.tierUpgradeBaseTicks = 20;
        try {
            run(false, game -> {
                AbstractArmySoldier npc = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), UNDEAD, 0, 0);
                AbstractArmySoldier own = egg(game, Monster_conquest.EGG_ZOMBIE_T0.get(), null, 0, 4);
                game.tick(45);
                assertEquals(EquipmentTier.TIER_2, npc.getTier());
                assertEquals(EquipmentTier.TIER_0, own.getTier());
            });
        } finally {
            GeneralConfig.tierUpgradeBaseTicks = base;
        }
    }

    @Test
    void l9VexFliesToItsTargetAndStrikesIt() {
        run(false, game -> {
            AbstractArmySoldier vex = egg(game, Monster_conquest.EGG_VEX_FLYING.get(), ILLAGER, 0, 0);
            AbstractArmySoldier foe = dummy(game, VILLAGER, 10, 0);
            assertTrue(until(game, 300, () -> hit(foe, VexFlyingSoldier.class, VexFlyingSoldier.class)));
            assertFalse(vex.onGround());
        });
    }

    @Test
    void l10SpellcastersSummonAndThrowPotions() {
        run(false, game -> {
            AbstractArmySoldier evoker = egg(game, Monster_conquest.EGG_EVOKER_T0.get(), ILLAGER, 0, 0);
            AbstractArmySoldier foe = dummy(game, VILLAGER, 8, 0);
            assertTrue(until(game, 200, () -> hit(foe, evoker.getClass(), net.minecraft.world.entity.projectile.EvokerFangs.class)
                    && !near(game, VexFlyingSoldier.class, evoker).isEmpty()));
            assertNotNull(foe.getEffect(ModEffects.GRIEVOUS_WOUND), "fangs leave a grievous wound");

            // Each scene is 100 blocks from the last one, so near(), which searches 32 blocks,
            // never sees the previous scene.
            AbstractArmySoldier priest = egg(game, Monster_conquest.EGG_VILLAGER_PRIEST_T0.get(), VILLAGER, 0, 100);
            AbstractArmySoldier undead = dummy(game, UNDEAD, 8, 100);
            assertTrue(until(game, 400, () -> !near(game, AllayFlyingSoldier.class, priest).isEmpty()
                    && hit(undead, priest.getClass(), WitchPotionEntity.class)));

            AbstractArmySoldier witch = egg(game, Monster_conquest.EGG_WITCH_T0.get(), UNDEAD, 0, 200);
            AbstractArmySoldier villager = dummy(game, VILLAGER, 8, 200);
            assertTrue(until(game, 400, () -> hit(villager, witch.getClass(), WitchPotionEntity.class)));
        });
    }

    @Test
    void l10WeaponAndArrowEffects() {
        run(false, game -> {
            int z = 0;
            // Each case is: egg, unit faction, target faction, target x, and the effect expected
            // on the target. Ranged units get the longer distances.
            Object[][] cases = {
                    {Monster_conquest.EGG_MACE_T0.get(), VILLAGER, UNDEAD, 3, ModEffects.ARMOR_BREAK},
                    {Monster_conquest.EGG_DROWNED_T0.get(), UNDEAD, VILLAGER, 10, ModEffects.ARMOR_BREAK},
                    {Monster_conquest.EGG_HUSK_T0.get(), UNDEAD, VILLAGER, 3, MobEffects.HUNGER},
                    {Monster_conquest.EGG_WITHER_SKELETON_T0.get(), UNDEAD, VILLAGER, 3, MobEffects.WITHER},
                    {Monster_conquest.EGG_STRAY_T0.get(), UNDEAD, VILLAGER, 12, MobEffects.MOVEMENT_SLOWDOWN},
                    {Monster_conquest.EGG_BOGGED_T0.get(), UNDEAD, VILLAGER, 12, MobEffects.POISON}};
            for (Object[] c : cases) {
                // Cases are 60 blocks apart. Each unit is discarded after its case so it cannot
                // join the next one.
                z += 60;
                AbstractArmySoldier unit = egg(game, (Item) c[0], (String) c[1], 0, z);
                AbstractArmySoldier foe = dummy(game, (String) c[2], (int) c[3], z);
                var effect = (net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>) c[4];
                assertTrue(until(game, 200, () -> foe.getEffect(effect) != null), unit.getClass().getSimpleName());
                unit.discard();
            }
            // HITS builds up over all the cases above, so any drowned trident hit counts.
            assertTrue(HITS.stream().anyMatch(h -> ((DamageSource) h[1]).getDirectEntity() instanceof ArmyTrident), "drowned throw tridents");

            egg(game, Monster_conquest.EGG_VILLAGER_ARCHER_T0.get(), VILLAGER, 0, 500);
            AbstractArmySoldier frozen = dummy(game, UNDEAD, 12, 500);
            // An archer arrow has to leave the target with frozen ticks.
            assertTrue(until(game, 200, () -> frozen.getTicksFrozen() > 0), "archer arrows freeze");
        });
    }
}
