// Stand-in for Minecraft's NbtIo: a root CompoundTag to/from binary NBT (gzip-compressed for files).
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
        in.readUTF();
        return (CompoundTag) Tag.read(type, in);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    /**
     * Takes no NbtAccounter, unlike the game's readCompressed, whose accounter bounds the size and
     * depth read.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in);
        }
    }
}
