/*
 * Gives each of the four listed gun items the crossbow arm pose when held by a humanoid. It does
 * this by registering one shared client item extension for all of them during client extension
 * registration.
 */
package com.sytedor.monster_conquest.client.gun;

import com.sytedor.monster_conquest.Monster_conquest;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * 枪械渲染扩展：所有枪械复用弩的持握姿态。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class GunClientExtensions {

    private GunClientExtensions() {}

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        // The pose ignores the entity, hand and stack, so any holder gets the crossbow hold in
        // either hand.
        IClientItemExtensions gunHold = new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
                return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
        };
        // One extension instance serves the rifle, shotgun, sniper rifle and rocket launcher, and
        // a gun item left out of this call keeps its default pose.
        event.registerItem(gunHold, (Item) Monster_conquest.RIFLE.get(), (Item) Monster_conquest.SHOTGUN.get(), (Item) Monster_conquest.SNIPER_RIFLE.get(), (Item) Monster_conquest.ROCKET_LAUNCHER.get());
    }
}
