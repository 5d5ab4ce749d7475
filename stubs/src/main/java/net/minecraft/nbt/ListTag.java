// Stand-in for Minecraft's ListTag: a real list of tags of one element type, typed getters give vanilla defaults (empty, 0) when out of range or of another type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag tag) { check(tag); return list.set(i, tag); }
    @Override public void add(int i, Tag tag) { check(tag); list.add(i, tag); }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag");
        if (type == TAG_END) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public byte getElementType() { return type; }
    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /**
     * Reads any numeric element; the game's ListTag gives a double only from a DoubleTag element
     * and a float only from a FloatTag element, and 0 for other types.
     */
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsFloat() : 0; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.copy());
        return c;
    }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
        return b.append(']').toString();
    }
}
