// Stand-in for Minecraft's EntityType: factory, size and category of a kind of entity; vanilla types the mod names.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    /**
     * Tracking range and update interval keep the builder defaults of 5 and 3 here; the real
     * player type sets 32 and 2.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave());
    /**
     * Built with createNothing, so create returns null here, where the real marker type creates a
     * Marker.
     */
    public static final EntityType<Entity> MARKER = register("marker", Builder.createNothing(MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).fireImmune().sized(6.0F, 0.5F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5F, 0.8F));
    /**
     * These create a plain Monster here; the real types create their own classes, such as Zombie.
     */
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6F, 2.9F);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6F, 1.95F);
    public static final EntityType<Monster> VEX = monster("vex", 0.4F, 0.8F);
    public static final EntityType<Monster> RAVAGER = monster("ravager", 1.95F, 2.2F);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Builder.<Pillager>of(Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * Vindicator and evoker create a plain Raider here, not the real Vindicator and Evoker
     * classes.
     */
    public static final EntityType<Raider> VINDICATOR = register("vindicator", Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Raider> EVOKER = register("evoker", Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, serialize;
    private final int clientTrackingRange, updateInterval;
    private final boolean trackDeltas;
    @Nullable private String descriptionId;

    private static EntityType<Monster> monster(String name, float w, float h) {
        return register(name, Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(w, h));
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    private EntityType(Builder<T> b) {
        factory = b.factory;
        category = b.category;
        dimensions = b.dimensions;
        fireImmune = b.fireImmune;
        serialize = b.serialize;
        clientTrackingRange = b.clientTrackingRange;
        updateInterval = b.updateInterval;
        trackDeltas = b.trackDeltas;
    }

    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }


    @Nullable
    public T create(Level level) { return factory.create(this, level); }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public MobCategory getCategory() { return category; }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSerialize() { return serialize; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public boolean trackDeltas() { return trackDeltas; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() {
        ResourceLocation key = getKey(this);
        return key == null ? "unregistered" : key.getPath();
    }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private Float passengerHeight;
        private boolean fireImmune, serialize = true, trackDeltas = true;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /**
         * Applied only in build, so it survives a later sized call; the real builder sets it at
         * once and a later sized call resets it.
         */
        public Builder<T> eyeHeight(float eye) {
            eyeHeight = eye;
            return this;
        }

        /**
         * Keeps only the first height; the real builder records every height as a seat of its own.
         */
        public Builder<T> passengerAttachments(float... heights) {
            if (heights.length > 0) passengerHeight = heights[0];
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public Builder<T> setUpdateInterval(int interval) { return updateInterval(interval); }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            trackDeltas = value;
            return this;
        }

        /**
         * The id is ignored here; the real build looks up a data fixer type for it when the type
         * is saved.
         */
        public EntityType<T> build(String id) {
            if (eyeHeight != null) dimensions = dimensions.withEyeHeight(eyeHeight);
            if (passengerHeight != null) dimensions = dimensions.withPassengerHeight(passengerHeight);
            return new EntityType<>(this);
        }
    }
}
