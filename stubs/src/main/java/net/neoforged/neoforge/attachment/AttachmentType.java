// Stand-in for NeoForge's AttachmentType: a kind of data attached to a holder, with default, codec and copy-on-death flag.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        defaultValue = b.defaultValue;
        codec = b.codec;
        copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public T createDefault() { return defaultValue.get(); }

    public boolean copyOnDeath() { return copyOnDeath; }

    /** The value as NBT through the codec the mod gave (null if none or it fails). */
    public @Nullable Tag write(T value) {
        return codec == null ? null : codec.encodeStart(NbtOps.INSTANCE, value).result().orElse(null);
    }

    public @Nullable T read(Tag tag) {
        return codec == null ? null : codec.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
