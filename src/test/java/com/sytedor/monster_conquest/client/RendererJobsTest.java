/*
 * Spawns one entity of each type in the mod's namespace near the player, equips a banner and guns,
 * and renders frames to check which renderers and models the client uses and what they draw. The
 * banner's cloth colour is looked up among the vertex colours recorded for the block-atlas cutout
 * render type. Model class and right arm pose are read back from each entity's
 * LivingEntityRenderer after a frame. A resource reload is followed by another frame, and the
 * camera is set back to first person before the game stops.
 */
package com.sytedor.monster_conquest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionBanner;
import com.sytedor.monster_conquest.army.FactionColors;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.ModEntities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Every mod entity, the faction banner item and the gun hold pose drawn in a frame of the running game. */
class RendererJobsTest {

    private static HumanoidModel<?> model(Main game, Entity e) {
        // Both casts assume a living-entity renderer with a humanoid model; any other renderer
        // makes this throw ClassCastException. The arm pose read from the model is the one set
        // while the frame was drawn.
        return (HumanoidModel<?>) ((LivingEntityRenderer<?, ?>) game.client.getEntityRenderDispatcher().getRenderer(e)).getModel();
    }

    @Test
    void everyModEntityTheBannerAndTheGunPoseRenderInAFrame() {
        Main game = TestGame.boot();
        try {
            var level = game.player.serverLevel();
            Map<EntityType<?>, Entity> spawned = new HashMap<>();
            int i = 0;
            // Walks the whole entity registry and skips every type whose key namespace is not the
            // mod id.
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                if (!EntityType.getKey(type).getNamespace().equals(Monster_conquest.MODID)) continue;
                Entity e = type.create(level);
                // i % 8 and i / 8 lay the entities out in rows of eight, one block apart, starting
                // 3 blocks along +X and +Z from the player. For example, the tenth type (i = 9)
                // goes to x + 4, z + 4. The i++ in the z term runs after both terms have read the
                // same i.
                e.moveTo(game.player.getX() + 3 + i % 8, game.player.getY(), game.player.getZ() + 3 + i++ / 8, 0, 0);
                level.addFreshEntity(e);
                spawned.put(type, e);
                // The type's key is the failure message, naming the entity that has no renderer.
                assertNotNull(game.client.getEntityRenderDispatcher().getRenderer(e), EntityType.getKey(type).toString());
            }
            // a commander carries its faction banner, drawn by the banner item renderer
            ((LivingEntity) spawned.get(ModEntities.UNDEAD_COMMANDER.get())).setItemSlot(EquipmentSlot.MAINHAND,
                    FactionBanner.create(Monster_conquest.FACTION_BANNER.get(), FactionIds.UNDEAD));
            LivingEntity gunner = (LivingEntity) spawned.get(ModEntities.RIFLE_GUNNER_SOLDIER.get());
            gunner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Monster_conquest.RIFLE.get()));
            // the player, seen in third person, holds a gun
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Monster_conquest.SHOTGUN.get()));
            // Third person makes the frame draw the player's own model, so its arm pose can be
            // checked.
            game.client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Two ticks pass so the equipment changes are in place before the frame is drawn.
            game.tick(2);
            game.client.renderFrame(null);
            // its cloth is drawn from the banner model file in the faction's colours
            assertTrue(game.client.renderBuffers().bufferSource().vertexColors.get(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)).contains(
                    FactionColors.bannerCornerColor(FactionIds.UNDEAD) & 0xFFFFFF), "the undead banner's cloth colour");

            // the soldier renderer picks the model by the unit's kind and holds guns like a crossbow
            assertInstanceOf(SkeletonModel.class, model(game, spawned.get(ModEntities.SKELETON_SOLDIER.get())));
            // The zombie gets the plain humanoid model, neither the skeleton nor the player
            // variant.
            HumanoidModel<?> zombie = model(game, spawned.get(ModEntities.ZOMBIE_SOLDIER.get()));
            assertFalse(zombie instanceof SkeletonModel || zombie instanceof PlayerModel);
            assertInstanceOf(PlayerModel.class, model(game, gunner));
            // A soldier holding the rifle gets the crossbow-hold pose on its right arm.
            assertEquals(HumanoidModel.ArmPose.CROSSBOW_HOLD, model(game, gunner).rightArmPose);
            // The player's own renderer gives the same pose for the held shotgun.
            assertEquals(HumanoidModel.ArmPose.CROSSBOW_HOLD, model(game, game.player).rightArmPose);

            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            game.client.reloadResources(); // the banner renderer's reload listener drops its shape; the next frame rebuilds it
            game.client.renderFrame(null);
            // With a stick in hand the pose is the ordinary held-item one, so the crossbow hold
            // depends on the held item being a gun.
            assertEquals(HumanoidModel.ArmPose.ITEM, model(game, game.player).rightArmPose);
        } finally {
            // Restores first person even when an assertion fails, before the game is stopped.
            game.client.options.setCameraType(CameraType.FIRST_PERSON);
            game.stop();
        }
    }
}
