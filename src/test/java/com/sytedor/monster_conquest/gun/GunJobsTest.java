/*
 * Tests the mod's guns in a booted game: reloading an empty rifle from the ammo box and then the
 * inventory, the HUD counter, creative and no-ammo rules, the sniper scope, which targets bullets
 * hit, headshots, rocket splash, the server replacing a far-off client aim, and gunner soldiers
 * firing. The helpers place still zombies relative to the player and simulate holding the left
 * mouse button at a given pitch. They also build gun stacks with a loaded count, count inventory
 * items, find gun projectiles within 200 blocks and collect the HUD's rendered text. The player
 * faces +Z, so targets are placed by their z offset. Tests that change CombatConfig flags set them
 * back to true in finally.
 */
package com.sytedor.monster_conquest.gun;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.client.gun.GunClientState;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.entity.projectile.ArmyGunProjectile;
import com.sytedor.monster_conquest.entity.soldiers.AbstractGunnerSoldier;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.network.serverbound.gun.GunFirePayload;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GunJobsTest {

    /** A still zombie with the given health, dz blocks in front of the player (who looks along +Z). */
    private static Monster zombie(Main game, double dx, double dz, float health) {
        Monster z = EntityType.ZOMBIE.create(game.server.overworld());
        // A yaw of 180 turns the zombie to face -Z, back toward the player.
        z.moveTo(game.player.getX() + dx, game.player.getY(), game.player.getZ() + dz, 180, 0);
        // With no AI the zombie stays where it was placed.
        z.setNoAi(true);
        // Max health is raised before setHealth, which clamps to the current maximum, so 100 would
        // otherwise be cut to the zombie's default.
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        z.setHealth(health);
        game.server.overworld().addFreshEntity(z);
        return z;
    }

    /** The player holds the stack facing +Z at the given pitch, holds attack for the given ticks, then lets shots fly 3 ticks. */
    private static void holdAttack(Main game, ItemStack gun, float pitch, int ticks) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // A yaw of 0 faces +Z, the direction every helper offsets targets along.
        game.player.setYRot(0);
        game.player.setXRot(pitch);
        // A tick before pressing lets the new held stack and rotation take effect.
        game.tick(1);
        game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        game.tick(ticks);
        game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        game.tick(3);
    }

    private static ItemStack gun(Item item, int loaded) {
        ItemStack stack = new ItemStack(item);
        // The stack starts with the given number of rounds loaded.
        GunCombat.setAmmo(stack, loaded);
        return stack;
    }

    private static int count(Main game, Item item) {
        int n = 0;
        // Sums every slot's count of the item, hotbar included. Ammo inside the tactical box is
        // not counted here.
        for (int i = 0; i < game.player.getInventory().getContainerSize(); i++) {
            if (game.player.getInventory().getItem(i).is(item)) n += game.player.getInventory().getItem(i).getCount();
        }
        return n;
    }

    private static List<ArmyGunProjectile> projectiles(Main game) {
        return game.server.overworld().getEntitiesOfClass(ArmyGunProjectile.class, new AABB(game.player.blockPosition()).inflate(200));
    }

    private static List<String> hudTexts(Main game) {
        List<String> out = new ArrayList<>();
        // A frame rendered with no image still collects the text draw calls, which is enough to
        // read the HUD.
        for (GuiGraphics.Text t : game.client.renderFrame(null).texts) out.add(t.text());
        return out;
    }

    @Test
    void heldEmptyRifleReloadsOwnAmmoFromTheBoxThenTheInventoryAndFiresWhileTheHudShowsIt() {
        Main game = TestGame.boot();
        try {
            // Slot 9 holds 40 rifle rounds, slot 10 holds 10 shotgun shells, and the box in
            // tactical slot 0 holds 20 rifle rounds. Slot data is sent to the client so it can
            // show the count.
            game.player.getInventory().setItem(9, new ItemStack(Monster_conquest.RIFLE_AMMO.get(), 40));
            game.player.getInventory().setItem(10, new ItemStack(Monster_conquest.SHOTGUN_SHELL.get(), 10));
            ItemStack box = new ItemStack(Monster_conquest.AMMO_BOX.get());
            TacticalEquipmentSlotsData.writeBoxContents(box, List.of(new ItemStack(Monster_conquest.RIFLE_AMMO.get(), 20)));
            List<ItemStack> slots = TacticalEquipmentSlotsData.newTacticalSlotsList();
            slots.set(0, box);
            TacticalEquipmentSlotsData.set(game.player, slots);
            TacticalEquipmentSlotsData.sendSync(game.player);

            // Holding attack with an empty rifle for 2 ticks starts a reload instead of firing.
            holdAttack(game, gun(Monster_conquest.RIFLE.get(), 0), 0, 2);
            // Later checks read ammo from this same stack, so the reload must update the stack
            // held in the hand.
            ItemStack held = game.player.getMainHandItem();
            assertTrue(projectiles(game).isEmpty());
            assertTrue(GunClientState.isReloading());
            List<String> hud = hudTexts(game);
            // The reserve shown is 20 in the box plus 40 in the inventory, giving 60. Shotgun
            // shells are not counted.
            assertTrue(hud.contains(Component.translatable("hud.monster_conquest.gun.counter", 0, 60).getString()), hud::toString);
            assertTrue(hud.contains(Component.translatable("hud.monster_conquest.gun.reloading").getString()), hud::toString);

            game.tick(GunSpecs.RIFLE.reloadTicks());
            assertFalse(GunClientState.isReloading());
            // The 30-round magazine takes all 20 from the box first and then 10 from the
            // inventory, leaving 40 - 10 = 30 rifle rounds there. The shells stay at 10.
            assertEquals(30, GunCombat.getAmmo(held, GunSpecs.RIFLE));
            assertEquals(0, TacticalEquipmentSlotsData.countInBox(TacticalEquipmentSlotsData.get(game.player).get(0), GunAmmoType.RIFLE_AMMO));
            assertEquals(30, count(game, Monster_conquest.RIFLE_AMMO.get()));
            assertEquals(10, count(game, Monster_conquest.SHOTGUN_SHELL.get()));

            Monster target = zombie(game, 0, 8, 100);
            // A 3-degree downward pitch aims at the still zombie 8 blocks ahead. One shot takes
            // one rifle hit of damage and one round, and the counter then reads 29 loaded with 30
            // in reserve.
            holdAttack(game, held, 3, 2);
            assertEquals(100 - GunSpecs.RIFLE.damage(), target.getHealth(), 0.01);
            assertEquals(29, GunCombat.getAmmo(held, GunSpecs.RIFLE));
            assertTrue(hudTexts(game).contains(Component.translatable("hud.monster_conquest.gun.counter", 29, 30).getString()));
        } finally {
            game.stop();
        }
    }

    @Test
    void emptyGunWithoutItsOwnAmmoStaysSilentButCreativeAndTheNoAmmoRuleNeedNone() {
        Main game = TestGame.boot();
        try {
            game.player.getInventory().setItem(9, new ItemStack(Monster_conquest.SHOTGUN_SHELL.get(), 10));
            // With only shotgun shells, 10 ticks of holding attack with an empty rifle fire
            // nothing and start no reload. The shells stay untouched.
            holdAttack(game, gun(Monster_conquest.RIFLE.get(), 0), 0, 10);
            assertTrue(projectiles(game).isEmpty());
            assertEquals(0, GunCombat.getAmmo(game.player.getMainHandItem(), GunSpecs.RIFLE));
            assertFalse(GunClientState.isReloading());
            assertEquals(10, count(game, Monster_conquest.SHOTGUN_SHELL.get()));

            game.player.setCreative(true);
            // A creative player holds attack long enough to reload and then fire, so the magazine
            // ends between empty and full without using inventory shells.
            holdAttack(game, gun(Monster_conquest.RIFLE.get(), 0), 0, GunSpecs.RIFLE.reloadTicks() + 6);
            int loaded = GunCombat.getAmmo(game.player.getMainHandItem(), GunSpecs.RIFLE);
            assertTrue(loaded > 0 && loaded < GunSpecs.RIFLE.magazineSize(), "creative reloaded and fired: " + loaded);
            assertEquals(10, count(game, Monster_conquest.SHOTGUN_SHELL.get()));

            game.player.setCreative(false);
            game.tick(40);
            // With gunRequireAmmo off, an empty sniper rifle fires one projectile within 2 ticks.
            CombatConfig.gunRequireAmmo = false;
            holdAttack(game, gun(Monster_conquest.SNIPER_RIFLE.get(), 0), 0, 2);
            assertEquals(1, projectiles(game).size());
        } finally {
            CombatConfig.gunRequireAmmo = true;
            game.stop();
        }
    }

    @Test
    void sniperScopeZoomsAndDrawsTheScopeWhileRightClickIsHeld() {
        Main game = TestGame.boot();
        try {
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.SNIPER_RIFLE.get()));
            game.player.setXRot(-30);
            game.tick(1);
            // The sensitivity is saved so it can be checked as lowered while scoped and restored
            // exactly afterwards.
            double sensitivity = game.client.options.sensitivity().get();
            game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(3);
            assertTrue(game.client.player.isUsingItem());
            int w = game.client.getWindow().getGuiScaledWidth(), h = game.client.getWindow().getGuiScaledHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // Several frames are rendered before the field of view and the pixel are read.
            for (int i = 0; i < 8; i++) game.client.renderFrame(image);
            // While scoped the field of view is 70 × 0.25 = 17.5, within 0.5. The top-left pixel
            // is opaque black from the scope overlay.
            assertEquals(70.0 * 0.25, game.client.getFov(), 0.5);
            assertEquals(0xFF000000, image.getRGB(1, 1));
            assertTrue(game.client.options.sensitivity().get() < sensitivity);

            game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(2);
            assertFalse(game.player.isUsingItem());
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 8; i++) game.client.renderFrame(image);
            assertEquals(70.0, game.client.getFov(), 0.01);
            // After release the pixel is fully transparent again and the field of view is back to
            // 70.
            assertEquals(0, image.getRGB(1, 1));
            assertEquals(sensitivity, game.client.options.sensitivity().get());
        } finally {
            game.stop();
        }
    }

    @Test
    void bulletsHitTheFirstEnemyPassFriendsAndHeadshotsFollowTheRuleAndRocketsExplode() {
        Main game = TestGame.boot();
        try {
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.EGG_ZOMBIE_T0.get()));
            // A pitch of 60 looks down, so the right-click places the zombie soldier from the egg
            // on the ground near the player.
            game.player.setXRot(60);
            game.tick(1);
            game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            game.tick(2);
            AbstractArmySoldier friend = game.server.overworld().getEntitiesOfClass(AbstractArmySoldier.class,
                    new AABB(game.player.blockPosition()).inflate(8)).get(0);
            friend.setNoAi(true);
            // The friendly soldier stands 4 blocks ahead, with enemy zombies at 8 and 10 blocks
            // behind it.
            friend.moveTo(game.player.getX(), game.player.getY(), game.player.getZ() + 4, 0, 0);
            Monster first = zombie(game, 0, 8, 100), second = zombie(game, 0, 10, 100);
            holdAttack(game, new ItemStack(Monster_conquest.RIFLE.get()), 3, 2);
            // The bullet passes the friend without harm, hits the first zombie once and stops
            // there, so the second keeps all 100 health.
            assertEquals(friend.getMaxHealth(), friend.getHealth());
            assertEquals(100 - GunSpecs.RIFLE.damage(), first.getHealth(), 0.01);
            assertEquals(100, second.getHealth());
            game.server.overworld().getEntitiesOfClass(WarHorseEntity.class, new AABB(game.player.blockPosition()).inflate(8))
                    .forEach(WarHorseEntity::discard); // the friend's horse, left between the player and the next targets
            friend.discard();
            first.discard();
            second.discard();

            game.player.setShiftKeyDown(true);
            // With headshots on, the hit deals damage × headshotMultiplier. With headshots off it
            // deals plain damage. The pitch of -1 aims the crouching player's shot slightly
            // upward.
            for (boolean headshots : new boolean[] {true, false}) {
                CombatConfig.gunHeadshot = headshots;
                Monster z = zombie(game, 0, 8, 100);
                holdAttack(game, new ItemStack(Monster_conquest.RIFLE.get()), -1, 2);
                float expected = GunSpecs.RIFLE.damage() * (headshots ? GunSpecs.RIFLE.headshotMultiplier() : 1);
                assertEquals(100 - expected, z.getHealth(), 0.01);
                z.discard();
            }
            game.player.setShiftKeyDown(false);

            // One zombie is 6.5 blocks straight ahead and another 1.5 blocks to its side. The
            // rocket deals full launcher damage to the one it hits and some splash damage to the
            // other.
            Monster hit = zombie(game, 0, 6.5, 100), near = zombie(game, 1.5, 6.5, 100);
            holdAttack(game, new ItemStack(Monster_conquest.ROCKET_LAUNCHER.get()), 0, 2);
            assertEquals(100 - GunSpecs.LAUNCHER.damage(), hit.getHealth(), 0.01);
            assertTrue(near.getHealth() < 100);
        } finally {
            CombatConfig.gunHeadshot = true;
            game.stop();
        }
    }

    @Test
    void serverAimReplacesAClientAimMoreThanAbout41DegreesOff() {
        Main game = TestGame.boot();
        try {
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.RIFLE.get()));
            game.player.setYRot(0);
            game.player.setXRot(0);
            game.tick(1);
            // Each fire payload sends the direction (-sin r, 0, cos r), turned r degrees sideways
            // from the player's +Z facing. At 30 degrees the flight keeps the client's aim, so z ≈
            // cos 30° ≈ 0.866. At 60 degrees, beyond about 41, the server uses its own facing, so
            // z = 1.0.
            for (double degrees : new double[] {30, 60}) {
                double r = Math.toRadians(degrees);
                PacketDistributor.sendToServer(new GunFirePayload((float) -Math.sin(r), 0, (float) Math.cos(r)));
                // One server tick handles the payload and spawns the projectile, which is then
                // read back.
                game.server.tick();
                Vec3 flight = projectiles(game).get(0).getDeltaMovement().normalize();
                assertEquals(degrees < 41 ? Math.cos(r) : 1.0, flight.z, 0.02);
                game.tick(10);
            }
        } finally {
            game.stop();
        }
    }

    @Test
    void gunnerSoldiersShootTheirTargets() {
        Main game = TestGame.boot();
        try {
            Item[] eggs = {Monster_conquest.EGG_GUNNER_RIFLE_T0.get(), Monster_conquest.EGG_GUNNER_SHOTGUN_T0.get(),
                    Monster_conquest.EGG_GUNNER_SNIPER_T0.get(), Monster_conquest.EGG_GUNNER_ROCKET_T0.get()};
            for (int i = 0; i < eggs.length; i++) {
                // Each gunner and its target are placed 40 blocks further along x than the
                // previous pair.
                game.player.teleportTo(0.5 + 40 * i, game.player.getY(), 0.5);
                game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(eggs[i]));
                game.player.setXRot(60);
                game.tick(1);
                game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
                game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
                game.tick(1);
                AbstractGunnerSoldier gunner = game.server.overworld().getEntitiesOfClass(AbstractGunnerSoldier.class,
                        new AABB(game.player.blockPosition()).inflate(8)).get(0);
                // The offsets are taken relative to the player, so the 200-health target lands 10
                // blocks in +Z from the gunner.
                Monster target = zombie(game, gunner.getX() - game.player.getX(), gunner.getZ() - game.player.getZ() + 10, 200);
                // Ticks for up to 60 ticks until the target loses health.
                for (int t = 0; t < 60 && target.getHealth() == 200; t++) game.tick(1);
                assertTrue(target.getHealth() < 200, gunner.getType().toString());
                // After firing, the gunner must have used rounds from its magazine or be
                // reloading.
                assertTrue(gunner.getMagazineAmmo() < gunner.getGunSpec().magazineSize() || gunner.isReloadingGun());
                if (gunner.getMagazineAmmo() == 0) { // emptied (the rocket gunner): reloads, however long it idles between shots
                    game.tick(gunner.getGunSpec().cooldownTicks() + 5);
                    assertTrue(gunner.isReloadingGun(), gunner.getType().toString());
                }
                gunner.discard(); // neither it nor its target stays to meddle with the next pair
                target.discard();
            }
        } finally {
            game.stop();
        }
    }
}
