// Stand-in for Minecraft's DamageTypes: the damage type keys used; the vanilla entries go in BuiltInRegistries.DAMAGE_TYPE on class init.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> GENERIC = register("generic", "generic");
    ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    ResourceKey<DamageType> ARROW = register("arrow", "arrow");
    ResourceKey<DamageType> TRIDENT = register("trident", "trident");
    ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob");
    ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");
    ResourceKey<DamageType> MAGIC = register("magic", "magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic");
    ResourceKey<DamageType> WITHER = register("wither", "wither");
    ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom");
    ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath", "dragonBreath");
    ResourceKey<DamageType> FREEZE = register("freeze", "freeze");
    ResourceKey<DamageType> FALL = register("fall", "fall");
    ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire");

    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        // Each key is registered with a damage type on class load; in the game these are bare keys
        // and the types come from data packs into a per-world registry.
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, key, new DamageType(msgId));
        return key;
    }
}
