/*
 * Chooses a patrol captain skin for each rendered commander from its faction id. UNDEAD is handed
 * to the MonsterCommanderRenderer constructor as the default texture, and getTextureLocation
 * overrides that choice every time a commander is drawn. Any commander whose faction matches none
 * of the listed constants keeps the undead skin.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PatrolCaptainRenderer extends MonsterCommanderRenderer {

    /**
     * All seven textures are in the monster_conquest namespace under textures/entity/commander,
     * and each file name starts with the faction it is returned for.
     */
    private static final ResourceLocation UNDEAD = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/undead_patrol_captain.png");
    private static final ResourceLocation VILLAGER = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/villager_patrol_captain.png");
    private static final ResourceLocation ILLAGER = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/illager_patrol_captain.png");
    private static final ResourceLocation NETHER = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/nether_patrol_captain.png");
    private static final ResourceLocation END = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/end_patrol_captain.png");
    private static final ResourceLocation MONSTER = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/monster_patrol_captain.png");
    private static final ResourceLocation NEUTRAL = ResourceLocation.fromNamespaceAndPath(
            "monster_conquest", "textures/entity/commander/neutral_patrol_captain.png");

    public PatrolCaptainRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, UNDEAD);
    }

    /**
     * Checks the id against each FactionIds constant in turn with equals and returns on the first
     * match, so the order of checks only matters if two constants are equal.
     */
    @Override
    public ResourceLocation getTextureLocation(AbstractArmyCommander entity) {
        ResourceLocation factionId = entity.getFactionId();
        // The null check must come first because the following lines call equals on factionId, so
        // a commander without a faction would otherwise throw.
        if (factionId == null) return UNDEAD;
        if (factionId.equals(FactionIds.VILLAGER)) return VILLAGER;
        if (factionId.equals(FactionIds.ILLAGER)) return ILLAGER;
        if (factionId.equals(FactionIds.NETHER)) return NETHER;
        if (factionId.equals(FactionIds.END)) return END;
        if (factionId.equals(FactionIds.MONSTER)) return MONSTER;
        if (factionId.equals(FactionIds.NEUTRAL)) return NEUTRAL;
        // Any id that matches none of the six constants falls through to the undead texture, for
        // example a faction id from another mod.
        return UNDEAD;
    }
}
