/*
 * Hooks the mod into client-only setup events; the subscriber is limited to the client side, so
 * none of these handlers run on a dedicated server. Each static handler is found by the bus
 * through its parameter type. One maps every mod entity type to the renderer that draws it, one
 * attaches the client extension to the faction banner item, and one adds the banner renderer's
 * listener to client resource reloading.
 */
package com.sytedor.monster_conquest.client;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.client.renderer.AllayFlyingRenderer;
import com.sytedor.monster_conquest.client.renderer.ArmyBulletRenderer;
import com.sytedor.monster_conquest.client.renderer.ArmyRocketRenderer;
import com.sytedor.monster_conquest.client.renderer.ArmySoldierRenderer;
import com.sytedor.monster_conquest.client.renderer.EndCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.FactionBannerRenderer;
import com.sytedor.monster_conquest.client.renderer.IllagerCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.MonsterCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.NetherCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.NeutralCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.PatrolCaptainRenderer;
import com.sytedor.monster_conquest.client.renderer.UndeadCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.VexFlyingRenderer;
import com.sytedor.monster_conquest.client.renderer.VillagerCommanderRenderer;
import com.sytedor.monster_conquest.client.renderer.WarHorseRenderer;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.item.FactionBannerClientExtensions;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * 客户端侧事件处理：注册实体渲染器、物品扩展与资源重载监听器。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class ModClientEvents {

    /**
     * 注册实体渲染器事件监听器。
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each registration pairs an entity type, taken from its registry holder with get(), with
        // a factory that receives the renderer context; get() needs the entity types to be
        // registered before this event fires.
        event.registerEntityRenderer(ModEntities.UNDEAD_COMMANDER.get(),
                UndeadCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.VILLAGER_COMMANDER.get(),
                VillagerCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.ILLAGER_COMMANDER.get(),
                IllagerCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.NETHER_COMMANDER.get(),
                NetherCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.END_COMMANDER.get(),
                EndCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.MONSTER_COMMANDER.get(),
                MonsterCommanderRenderer::new);
        event.registerEntityRenderer(ModEntities.NEUTRAL_COMMANDER.get(),
                NeutralCommanderRenderer::new);
        // All seven patrol captain types share one renderer class, so any change to
        // PatrolCaptainRenderer shows on every faction's captain at once.
        event.registerEntityRenderer(ModEntities.UNDEAD_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.VILLAGER_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.ILLAGER_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.NETHER_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.END_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.MONSTER_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        event.registerEntityRenderer(ModEntities.NEUTRAL_PATROL_CAPTAIN.get(),
                PatrolCaptainRenderer::new);
        // Every soldier type from here down to the piglin shield soldier uses ArmySoldierRenderer,
        // so that one class has to cope with zombie, skeleton, witch, gunner, illager, villager
        // and piglin units alike; a new soldier type needs its own line here to be drawn.
        event.registerEntityRenderer(ModEntities.ZOMBIE_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.HUSK_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.DROWNED_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.ZOMBIE_VILLAGER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.SKELETON_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.STRAY_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.BOGGED_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.WITHER_SKELETON_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.WITCH_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // 枪械单位
        event.registerEntityRenderer(ModEntities.RIFLE_GUNNER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // Gunner units differ only in entity type; they still share ArmySoldierRenderer with the
        // melee and bow units.
        event.registerEntityRenderer(ModEntities.SHOTGUN_GUNNER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.ROCKET_GUNNER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.SNIPER_GUNNER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.VINDICATOR_SOLDIER.get(),
                ArmySoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.EVOKER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // 村民屠夫
        event.registerEntityRenderer(ModEntities.VILLAGER_MACE_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // 村民弓箭手
        event.registerEntityRenderer(ModEntities.VILLAGER_ARCHER_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // 村民巫医
        event.registerEntityRenderer(ModEntities.VILLAGER_PRIEST_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // 猪灵举盾兵
        event.registerEntityRenderer(ModEntities.PIGLIN_SHIELD_SOLDIER.get(),
                ArmySoldierRenderer::new);
        // Unlike the soldiers, the flying vex and allay units each have their own renderer class.
        event.registerEntityRenderer(ModEntities.VEX_FLYING.get(),
                VexFlyingRenderer::new);
        event.registerEntityRenderer(ModEntities.ALLAY_FLYING.get(),
                AllayFlyingRenderer::new);
        // 战马
        event.registerEntityRenderer(ModEntities.WAR_HORSE.get(),
                WarHorseRenderer::new);
        // The raid anchor is given NoopRenderer, which draws nothing, so the entity exists in the
        // world but is never visible.
        event.registerEntityRenderer(ModEntities.RAID_ANCHOR.get(),
                NoopRenderer::new);
        // 投掷物渲染器
        event.registerEntityRenderer(ModEntities.ARMY_TRIDENT.get(),
                ThrownTridentRenderer::new);
        // Army arrows reuse the vanilla tippable arrow renderer instead of a custom one, so they
        // look like ordinary arrows.
        event.registerEntityRenderer(ModEntities.ARMY_ARROW.get(),
                TippableArrowRenderer::new);
        // The witch potion uses the vanilla thrown item renderer with scale 1.0 and full-bright
        // lighting, drawing the carried item as a flat sprite that faces the camera.
        event.registerEntityRenderer(ModEntities.WITCH_POTION.get(),
                ctx -> new ThrownItemRenderer<>(ctx, 1.0F, true));
        // 枪械投掷物渲染器
        event.registerEntityRenderer(ModEntities.ARMY_BULLET.get(),
                ArmyBulletRenderer::new);
        // Bullets and rockets have their own renderers, while arrows and tridents above fall back
        // to vanilla ones.
        event.registerEntityRenderer(ModEntities.ARMY_ROCKET.get(),
                ArmyRocketRenderer::new);
    }

    /**
     * 注册客户端物品扩展：把阵营旗帜的客户端渲染扩展接上。
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Passes the shared INSTANCE as the client extension for the faction banner item, which is
        // how that item gets its custom client-side rendering.
        event.registerItem(FactionBannerClientExtensions.INSTANCE, Monster_conquest.FACTION_BANNER);
    }

    /**
     * Adds the banner renderer's listener to client resource reloading, so it runs whenever client
     * resources are loaded or reloaded.
     */
    @SubscribeEvent
    public static void registerClientReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(FactionBannerRenderer.reloadListener());
    }
}
