/*
 * Tests gear worn in the player's tactical equipment slots, along with the mount, frost and
 * mending rules tied to it, on a booted game. The tests act directly on the server player and
 * entities, or send command payloads to the server and tick. The helper wear replaces the whole
 * tactical slot list. Assertions read the slots back through TacticalEquipmentSlotsData, including
 * the client player's copy.
 */
package com.sytedor.monster_conquest.item;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class WornGearJobsTest {

    /** Puts the given stacks in the player's tactical slots 0.., the rest empty. */
    private static void wear(ServerPlayer p, ItemStack... stacks) {
        // Starts from a fresh slot list and fills slots 0 to stacks.length-1 in order. Passing
        // more stacks than the list holds makes List.set throw.
        List<ItemStack> slots = TacticalEquipmentSlotsData.newTacticalSlotsList();
        for (int i = 0; i < stacks.length; i++) slots.set(i, stacks[i]);
        TacticalEquipmentSlotsData.set(p, slots);
    }

    private static void shootAt(LivingEntity target, float damage) {
        // Clears the hurt cooldown so that back-to-back hits all land. The arrow has no owner and
        // is never added to the world; it serves only as the damage source.
        target.invulnerableTime = 0;
        target.hurt(target.damageSources().arrow(new Arrow(EntityType.ARROW, target.level()), null), damage);
    }

    private static String lastMessageKey(ServerPlayer p) {
        // Assumes at least one message has arrived, and reads the translation key of the last one.
        return ((MutableComponent) p.receivedMessages.get(p.receivedMessages.size() - 1)).getKey();
    }

    @Test
    void vestTurnsSeventyPercentOfProjectileDamageIntoDurabilityForPlayersAndUnits() {
        Main game = TestGame.boot();
        try {
            ServerPlayer p = game.player;
            wear(p, new ItemStack(Monster_conquest.BULLETPROOF_VEST.get()));
            shootAt(p, 10f);
            // A 10-damage arrow puts 7 into the vest's durability and 3 into health, so 20 becomes
            // 17.
            assertEquals(17f, p.getHealth(), 1e-4);
            assertEquals(7, TacticalEquipmentSlotsData.get(p).get(0).getDamageValue());
            // The client player's copy of the slot shows the same damage.
            assertEquals(7, TacticalEquipmentSlotsData.get(game.client.player).get(0).getDamageValue()); // synced
            p.invulnerableTime = 0;
            // Generic damage of 2 goes straight to health (17 to 15), and the vest keeps its 7.
            p.hurt(p.damageSources().generic(), 2f);                         // not a projectile: untouched
            assertEquals(15f, p.getHealth(), 1e-4);
            assertEquals(7, TacticalEquipmentSlotsData.get(p).get(0).getDamageValue());

            // the last of its durability breaks it: the slot empties and the player is told
            ItemStack worn = TacticalEquipmentSlotsData.get(p).get(0).copy();
            // Leaves 2 durability, so the next 7 from an arrow breaks the vest.
            worn.setDamageValue(worn.getMaxDamage() - 2);
            wear(p, worn);
            shootAt(p, 10f);
            assertTrue(TacticalEquipmentSlotsData.get(p).get(0).isEmpty());
            assertEquals("msg.monster_conquest.bulletproof_vest.broken", lastMessageKey(p));

            AbstractArmySoldier unit = ModEntities.ZOMBIE_SOLDIER.get().create(p.serverLevel());
            unit.setPos(3, p.getY(), 3);
            p.serverLevel().addFreshEntity(unit);
            // Units have their own tactical slots, and the vest splits the same 10 damage the same
            // way for them.
            unit.setManualTactical(0, new ItemStack(Monster_conquest.BULLETPROOF_VEST.get()));
            shootAt(unit, 10f);
            assertEquals(7, unit.getManualTactical(0).getDamageValue());
        } finally {
            game.stop();
        }
    }

    @Test
    void whistleMountsASaddledWarHorseThatWarmClothesKeepFromFreezingAndDismountRemovesIt() {
        Main game = TestGame.boot();
        try {
            ServerPlayer p = game.player;
            // Without a whistle worn, the mount command leaves the player on foot and sends
            // need_whistle.
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_PLAYER_MOUNT, 0));
            game.tick(1);
            assertNull(p.getVehicle());
            assertEquals("msg.monster_conquest.player_mount.need_whistle", lastMessageKey(p));

            // The whistle goes in slot 0 and the warm clothes in slot 1.
            wear(p, new ItemStack(Monster_conquest.HORSE_WHISTLE.get()), new ItemStack(Monster_conquest.WARM_CLOTHES.get()));
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_PLAYER_MOUNT, 0));
            game.tick(1);
            WarHorseEntity horse = assertInstanceOf(WarHorseEntity.class, p.getVehicle());
            // The summoned war horse carries a saddle in inventory slot 0.
            assertTrue(horse.getInventory().getItem(0).is(Items.SADDLE));

            // Warm clothes clear 300 frozen ticks within one tick, for both rider and horse.
            p.setTicksFrozen(300);
            horse.setTicksFrozen(300);
            game.tick(1);
            assertEquals(0, p.getTicksFrozen());
            assertEquals(0, horse.getTicksFrozen());

            // The dismount command both unseats the player and removes the horse.
            PacketDistributor.sendToServer(new PlayerCommandPayload(PlayerCommandPayload.ACT_PLAYER_DISMOUNT, 0));
            game.tick(1);
            assertNull(p.getVehicle());
            assertTrue(horse.isRemoved());
        } finally {
            game.stop();
        }
    }

    @Test
    void fullyFrozenEntitiesThatCannotFreezeStillTakeFrostDamage() {
        Main game = TestGame.boot();
        try {
            ServerPlayer p = game.player;
            // Leather boots make canFreeze false, yet full frost must still hurt.
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS)); // leather: cannot freeze
            assertFalse(p.canFreeze());
            p.setTicksFrozen(400);
            game.tick(80);
            // 400 frozen ticks held for 80 ticks take health from 20 to 18.
            assertEquals(18f, p.getHealth(), 1e-4);                              // 1 every 40 ticks
            p.setTicksFrozen(0);
            // Once the frozen ticks are reset, 40 more ticks do no damage.
            game.tick(40);
            assertEquals(18f, p.getHealth(), 1e-4);
        } finally {
            game.stop();
        }
    }

    @Test
    void experienceOrbsRepairMendingGearInTheTacticalSlots() {
        Main game = TestGame.boot();
        try {
            ServerPlayer p = game.player;
            ItemStack vest = new ItemStack(Monster_conquest.BULLETPROOF_VEST.get());
            vest.enchant(p.serverLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.MENDING), 1);
            // The vest starts with 100 damage so that the repair has room to show.
            vest.setDamageValue(100);
            wear(p, vest);
            p.serverLevel().addFreshEntity(new ExperienceOrb(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 10));
            game.tick(3);
            // A 10-point orb repairs 20 durability, taking the damage from 100 to 80.
            assertEquals(80, TacticalEquipmentSlotsData.get(p).get(0).getDamageValue()); // 2 durability per point
            assertEquals(0, p.totalExperience);                                          // all of it went to the repair
        } finally {
            game.stop();
        }
    }
}
