// Stand-in for Minecraft's ByteTag: an immutable byte tag.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;
    private ByteTag(byte value) { this.value = value; }
    /**
     * Makes a new instance on each call, where the game returns cached ones.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
