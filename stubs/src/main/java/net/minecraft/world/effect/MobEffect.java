// Stand-in for Minecraft's MobEffect: only what Monster Conquest calls; attribute modifiers scaled by amplifier + 1, per-tick effect hooks.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    /**
     * The colour is dropped; the game keeps it for getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attribute, m) -> {
            AttributeInstance inst = map.getInstance(attribute);
            if (inst != null) inst.addOrUpdateTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        attributeModifiers.forEach((attribute, m) -> {
            AttributeInstance inst = map.getInstance(attribute);
            if (inst != null) inst.removeModifier(m.id());
        });
    }

    /** Whether applyEffectTick runs at this remaining duration. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Returns false to end the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        // The game's id uses effect.unregistered_sadface for an unregistered effect and turns any
        // slash in the path into a dot; this stub does neither.
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
