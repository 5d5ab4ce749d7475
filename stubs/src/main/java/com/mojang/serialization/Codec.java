// Stand-in for DataFixerUpper's Codec, fixed to NBT (the only format the mod uses): value <-> Tag.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    DataResult<Tag> encodeStart(NbtOps ops, A value);
    DataResult<A> parse(NbtOps ops, Tag tag);

    static <A> Codec<A> of(Function<? super A, DataResult<Tag>> encoder, Function<Tag, DataResult<A>> decoder) {
        return new Codec<>() {
            // The ops argument is ignored and every codec encodes to an NBT Tag, unlike
            // DataFixerUpper, whose codecs work with any DynamicOps format.
            @Override public DataResult<Tag> encodeStart(NbtOps ops, A value) { return encoder.apply(value); }
            @Override public DataResult<A> parse(NbtOps ops, Tag tag) { return tag == null ? DataResult.error("No tag") : decoder.apply(tag); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encodeStart(NbtOps.INSTANCE, from.apply(s)), t -> parse(NbtOps.INSTANCE, t).map(to));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            ListTag out = new ListTag();
            for (A a : list) {
                DataResult<Tag> r = encodeStart(NbtOps.INSTANCE, a);
                if (r.result().isEmpty()) return r;
                out.add(r.result().get());
            }
            return DataResult.success(out);
        }, tag -> {
            if (!(tag instanceof ListTag l)) return DataResult.error("Not a list: " + tag);
            List<A> out = new ArrayList<>();
            for (Tag t : l) {
                DataResult<A> r = parse(NbtOps.INSTANCE, t);
                if (r.result().isEmpty()) return DataResult.error(r.error().orElse("?"));
                out.add(r.result().get());
            }
            return DataResult.success(out);
        });
    }
}
