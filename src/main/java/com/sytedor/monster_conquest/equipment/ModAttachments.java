package com.sytedor.monster_conquest.equipment;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The Monster Conquest attachment registry. Holds the 18 tactical equipment slots.
 */
public final class ModAttachments {

    private ModAttachments() {
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister
            .create(NeoForgeRegistries.ATTACHMENT_TYPES, "monster_conquest");

    /**
     * Stored as a plain list of item stacks, serialized with the optional item stack codec and
     * kept on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<ItemStack>>> TACTICAL_EQUIPMENT_SLOTS = ATTACHMENTS
            .register("tactical_equipment_slots", () -> AttachmentType
                    .<List<ItemStack>>builder(TacticalEquipmentSlotsData::newTacticalSlotsList)
                    .serialize(ItemStack.OPTIONAL_CODEC.listOf())
                    .copyOnDeath()
                    .build());
}
