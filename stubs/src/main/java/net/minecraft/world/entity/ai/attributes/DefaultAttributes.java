// Stand-in for Minecraft's DefaultAttributes: per entity type attribute suppliers, filled from EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.IRON_GOLEM, IronGolem.createAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, Villager.createAttributes().build());
        SUPPLIERS.put(EntityType.PILLAGER, Pillager.createAttributes().build());
        // Vindicators, evokers and the six types below reuse shared attribute sets here; in
        // Minecraft each of these types has its own values.
        SUPPLIERS.put(EntityType.VINDICATOR, Pillager.createAttributes().build());
        SUPPLIERS.put(EntityType.EVOKER, Pillager.createAttributes().build());
        for (EntityType<?> t : new EntityType<?>[] {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.ENDERMAN, EntityType.WITCH, EntityType.VEX, EntityType.RAVAGER}) {
            SUPPLIERS.put(t, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.ATTACK_DAMAGE, 3.0).build());
        }
    }

    private DefaultAttributes() {
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }


    /** The type's supplier; a plain mob's when none was registered. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        // Falls back to a new plain-mob supplier here; Minecraft's getSupplier returns null for an
        // unregistered type.
        return s != null ? s : Mob.createMobAttributes().build();
    }
}
