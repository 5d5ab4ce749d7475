// Stand-in for Minecraft's FloatTag: an immutable float tag.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float value) { this.value = value; }
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    /**
     * Integer reads truncate here (-1.5 gives -1); the game's FloatTag floors (-2).
     */
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(value); }
    @Override public String toString() { return value + "f"; }
}
