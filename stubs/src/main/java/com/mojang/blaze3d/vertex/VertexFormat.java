// Stand-in for Minecraft's VertexFormat: a name and a drawing mode, nothing more.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    public enum Mode { LINES, TRIANGLES, QUADS }
}
