// Stand-in for Minecraft's MeshData: how many vertices of which mode were built.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {}
