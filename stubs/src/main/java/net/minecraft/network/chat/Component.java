// Stand-in for Minecraft's Component: literal or translatable text with style and siblings; text comes through Language.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    Style getStyle();
    List<Component> getSiblings();
    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(null, key, fallback, args); }
}
