/*
 * Sends the client a snapshot of faction alliances: a map from each faction name to the set of
 * faction names it is allied with. A hand-written codec writes the entry count, then each key
 * followed by its set's size and members. Decoding reads the same sequence back into new HashMap
 * and HashSet instances. Encode and decode must keep the same field order, or every read after the
 * first mismatch is misaligned.
 */
package com.sytedor.monster_conquest.network.clientbound.faction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C：下发全部派系名称结盟关系快照。
 */
public record FactionAllySnapshotPayload(Map<String, Set<String>> ally) implements CustomPacketPayload {
    public static final Type<FactionAllySnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("monster_conquest", "faction_ally_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, FactionAllySnapshotPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FactionAllySnapshotPayload decode(RegistryFriendlyByteBuf buf) {
            // The first VarInt is the number of map entries, so zero decodes to an empty map.
            int n = buf.readVarInt();
            Map<String, Set<String>> m = new HashMap<>();
            for (int i = 0; i < n; i++) {
                String k = ByteBufCodecs.STRING_UTF8.decode(buf);
                int s = buf.readVarInt();
                Set<String> vals = new HashSet<>();
                for (int j = 0; j < s; j++) {
                    vals.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                }
                // If a key appears twice in the stream, put keeps only the later set.
                m.put(k, vals);
            }
            return new FactionAllySnapshotPayload(m);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FactionAllySnapshotPayload v) {
            buf.writeVarInt(v.ally().size());
            for (Map.Entry<String, Set<String>> e : v.ally().entrySet()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, e.getKey());
                // Each set is prefixed by its size so decode knows how many strings follow; for
                // example {"a" -> {"b","c"}} is written as 1, "a", 2, "b", "c".
                buf.writeVarInt(e.getValue().size());
                for (String s : e.getValue()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, s);
                }
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
