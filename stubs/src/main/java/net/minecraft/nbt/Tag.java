// Stand-in for Minecraft's NBT Tag: the type ids and the binary form shared by every tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();
    Tag copy();
    void write(DataOutput out) throws IOException;
    default String getAsString() { return toString(); }

    static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case TAG_BYTE: return ByteTag.valueOf(in.readByte());
            // A short is read into an IntTag, so its id becomes TAG_INT. The game keeps it as a
            // ShortTag.
            case TAG_SHORT: return IntTag.valueOf(in.readShort());
            case TAG_INT: return IntTag.valueOf(in.readInt());
            case TAG_LONG: return LongTag.valueOf(in.readLong());
            case TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case TAG_STRING: return StringTag.valueOf(in.readUTF());
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LIST: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(type, in));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != TAG_END; ) {
                    String key = in.readUTF();
                    tag.put(key, read(t, in));
                }
                return tag;
            }
            // Byte arrays, long arrays and TAG_END land here and throw. The game reads all three.
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
