// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; BufferSource counts vertices per batch and keeps the vertex colours per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new HashMap<>();
        /** Vertices of batches ended so far (what would have been drawn). */
        public long drawnVertices;
        /** Every RGB colour given to a vertex so far, by render type. */
        public final Map<RenderType, Set<Integer>> vertexColors = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] count = pending.computeIfAbsent(type, t -> new int[1]);
            Set<Integer> colors = vertexColors.computeIfAbsent(type, t -> new HashSet<>());
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(float x, float y, float z) { count[0]++; return this; }
                @Override public VertexConsumer setColor(float r, float g, float b, float a) {
                    colors.add(Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255));
                    return this;
                }
            };
        }

        public void endBatch() { for (RenderType t : Map.copyOf(pending).keySet()) endBatch(t); }

        public void endBatch(RenderType type) {
            int[] count = pending.remove(type);
            if (count != null) drawnVertices += count[0];
        }
    }
}
