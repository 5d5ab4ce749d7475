// Stand-in for Minecraft's BufferBuilder: counts the vertices added; keeps no data.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    /** The mesh built from what was added, or null when nothing was added. */
    public MeshData build() { return vertices == 0 ? null : new MeshData(mode, format, vertices); }
}
