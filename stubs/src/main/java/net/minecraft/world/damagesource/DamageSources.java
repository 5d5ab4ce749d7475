// Stand-in for Minecraft's DamageSources: only what Monster Conquest calls; damage sources of the registered damage types.
package net.minecraft.world.damagesource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * Each call builds a new source; the game's DamageSources builds the fixed-type ones such as
     * generic, magic, fall and onFire once and returns that same instance.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity shooter) { return source(DamageTypes.MOB_PROJECTILE, projectile, shooter); }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    /** The registered type; a type not registered yet is read from data/<ns>/damage_type/<path>.json on the classpath, as the game loads data packs. */
    private static synchronized Holder<DamageType> holder(ResourceKey<DamageType> key) {
        Registry<DamageType> registry = BuiltInRegistries.DAMAGE_TYPE;
        return registry.getHolder(key).orElseGet(() -> {
            ResourceLocation id = key.location();
            String path = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
            try (InputStream in = DamageSources.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) throw new IllegalStateException("Unknown damage type " + id);
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only message_id is read; the game's damage type also takes scaling, exhaustion,
                // effects and death message type from this file.
                return registry.registerEntry(key, new DamageType(json.get("message_id").getAsString()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
