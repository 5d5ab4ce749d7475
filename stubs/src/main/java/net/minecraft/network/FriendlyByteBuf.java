// Stand-in for Minecraft's FriendlyByteBuf: reads/writes game values on the netty ByteBuf it wraps.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * This stub wraps a netty ByteBuf and is not one itself, unlike Minecraft's FriendlyByteBuf, which
 * extends ByteBuf.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /**
     * No length limit is checked here, unlike Minecraft, where writeUtf rejects strings longer
     * than 32767 characters.
     */
    public FriendlyByteBuf writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /**
     * The length prefix is trusted with no maximum, unlike Minecraft's readUtf, which rejects
     * strings over 32767 characters.
     */
    public String readUtf() {
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    /** A compound tag or null (written as a single TAG_END byte). */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(Tag.TAG_END);
        try { NbtIo.write(tag, new ByteBufOutputStream(source)); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /**
     * The tag is read with no size quota, unlike Minecraft's readNbt, which limits how much NBT
     * one read may take.
     */
    public CompoundTag readNbt() {
        if (source.getByte(source.readerIndex()) == Tag.TAG_END) { source.readByte(); return null; }
        try { return NbtIo.read(new ByteBufInputStream(source)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
