// Stand-in for Minecraft's BufferUploader: counts meshes "drawn"; draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    public static int drawCount;
    private BufferUploader() {}
    public static void drawWithShader(MeshData data) { if (data != null) drawCount++; }
}
