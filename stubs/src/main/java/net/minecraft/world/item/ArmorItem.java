// Stand-in for Minecraft's ArmorItem: the slot it is worn in, and armor / toughness / knockback-resistance modifiers for that slot.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot, int defense, float toughness, float knockbackResistance, Properties props) {
        super(props.attributes(modifiers(slot, defense, toughness, knockbackResistance)));
        this.slot = slot;
    }

    @Override public EquipmentSlot getEquipmentSlot(ItemStack stack) { return slot; }

    private static ItemAttributeModifiers modifiers(EquipmentSlot slot, int defense, float toughness, float knockbackResistance) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + slot.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slot);
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, defense, AttributeModifier.Operation.ADD_VALUE), group);
        // The game adds the toughness modifier even when it is zero and skips only a zero
        // knockback resistance.
        if (toughness > 0) b.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), group);
        if (knockbackResistance > 0) b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), group);
        return b.build();
    }
}
