// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; BufferSource counts vertices per batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new HashMap<>();
        /** Vertices of batches ended so far (what would have been drawn). */
        public long drawnVertices;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] count = pending.computeIfAbsent(type, t -> new int[1]);
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(float x, float y, float z) { count[0]++; return this; }
            };
        }

        public void endBatch() { for (RenderType t : Map.copyOf(pending).keySet()) endBatch(t); }

        public void endBatch(RenderType type) {
            int[] count = pending.remove(type);
            if (count != null) drawnVertices += count[0];
        }
    }
}
