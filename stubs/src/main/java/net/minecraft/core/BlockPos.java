// Stand-in for Minecraft's BlockPos: an immutable block position (and its mutable form) with plain maths.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC =
            StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    // 26 bits x, 26 bits z, 12 bits y, like the game's packing
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos immutable() { return this; }
    public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }

    /** Every position in the box from a to b (inclusive); one mutable position is reused, like the game. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int sx = Math.abs(a.getX() - b.getX()) + 1, sy = Math.abs(a.getY() - b.getY()) + 1, sz = Math.abs(a.getZ() - b.getZ()) + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            final MutableBlockPos cur = new MutableBlockPos();
            long i;
            public boolean hasNext() { return i < total; }
            public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                long k = i++;
                // The order is x fastest, then z, then y slowest. The game's iterator steps y
                // before z, so in a 2x2x2 box the third position is (x0, y0, z0+1) here but (x0,
                // y0+1, z0) in the game.
                return cur.set(x0 + (int) (k % sx), y0 + (int) (k / sx / sz), z0 + (int) (k / sx % sz));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
