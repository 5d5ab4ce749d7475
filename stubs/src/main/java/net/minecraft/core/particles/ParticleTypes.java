// Stand-in for Minecraft's ParticleTypes: the particle kinds Monster Conquest sends, registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    /**
     * The game builds each simple particle type with an overrideLimiter flag; this stub's types
     * take none.
     */
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager", new SimpleParticleType());
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType());
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType());
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType());
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType());
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType());
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType());
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType());
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType());
    public static final SimpleParticleType WITCH = register("witch", new SimpleParticleType());
    /**
     * A bare ParticleType here, without the codec and network codec the game gives the block
     * particle type.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>());

    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, type);
    }
}
