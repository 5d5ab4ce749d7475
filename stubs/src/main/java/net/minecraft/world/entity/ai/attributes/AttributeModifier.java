// Stand-in for Minecraft's AttributeModifier: an id, an amount and how it combines.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation id) { return this.id.equals(id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putInt("operation", operation.ordinal());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        // A bad operation number throws here; Minecraft's load logs it and returns null.
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"), Operation.values()[tag.getInt("operation")]);
    }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL
    }
}
