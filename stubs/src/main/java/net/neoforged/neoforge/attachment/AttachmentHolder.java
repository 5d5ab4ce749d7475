// Stand-in for NeoForge's AttachmentHolder: the attachment map of a holder (Entity extends it), savable to NBT by registry name.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** The value, created from the type's default on first access. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T data) {
        // Null data is stored here, unlike NeoForge, whose setData rejects null.
        return (T) attachments.put(type, data);
    }

    /** Writes the serializable attachments under "neoforge:attachments" (nothing if none). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writeAttachments(CompoundTag into) {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            Tag t = id == null ? null : ((AttachmentType) e.getKey()).write(e.getValue());
            if (t != null) out.put(id.toString(), t);
        }
        if (!out.isEmpty()) into.put(ATTACHMENTS_NBT_KEY, out);
    }

    /** Reads what writeAttachments wrote. */
    public void readAttachments(CompoundTag from) {
        if (!from.contains(ATTACHMENTS_NBT_KEY)) return;
        CompoundTag in = from.getCompound(ATTACHMENTS_NBT_KEY);
        for (String key : in.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            Object v = type == null ? null : type.read(in.get(key));
            if (v != null) attachments.put(type, v);
        }
    }

}
