// Stand-in for Minecraft's DefaultVertexFormat: the formats the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    private DefaultVertexFormat() {}
}
