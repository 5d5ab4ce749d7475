// Stand-in for Minecraft's AttributeMap: the attribute instances of one living entity, saved to NBT.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        supplier.holders().forEach((a, h) -> instances.put(a, supplier.createInstance(h)));
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute.value()); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("No attribute " + attribute);
        return inst.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("No attribute " + attribute);
        return inst.getBaseValue();
    }


    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : instances.values()) {
            ResourceLocation key = BuiltInRegistries.ATTRIBUTE.getKey(inst.getAttribute().value());
            if (key == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", key.toString());
            tag.putDouble("base", inst.getBaseValue());
            ListTag mods = new ListTag();
            for (AttributeModifier m : inst.getPermanentModifiers()) mods.add(m.save());
            if (!mods.isEmpty()) tag.put("modifiers", mods);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.parse(tag.getString("id")));
            AttributeInstance inst = attribute == null ? null : instances.get(attribute);
            // Unknown attribute ids are skipped silently here; Minecraft's load logs a warning for
            // each one.
            if (inst == null) continue;
            inst.setBaseValue(tag.getDouble("base"));
            ListTag mods = tag.getList("modifiers", Tag.TAG_COMPOUND);
            for (int j = 0; j < mods.size(); j++) inst.addOrReplacePermanentModifier(AttributeModifier.load(mods.getCompound(j)));
        }
    }
}
