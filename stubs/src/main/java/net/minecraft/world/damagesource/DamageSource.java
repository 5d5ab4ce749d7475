// Stand-in for Minecraft's DamageSource: only what Monster Conquest calls; type holder, direct and causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }

    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    /** The entity responsible (an arrow's shooter). */
    @Nullable public Entity getEntity() { return causingEntity; }
    /** The entity that hit (the arrow itself). */
    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Vec3 getSourcePosition() { return directEntity != null ? directEntity.position() : null; }

    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }

    /**
     * Prints the type's registry name here; the game's DamageSource prints the type's message id
     * instead.
     */
    @Override public String toString() { return "DamageSource (" + type.getRegisteredName() + ")"; }
}
