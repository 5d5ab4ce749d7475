// Stand-in for Minecraft's Style: immutable colour / underline / click event; unset parts inherit from the parent.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);
    private final TextColor color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    Style(TextColor color, Boolean underlined, ClickEvent clickEvent) {
        this.color = color; this.underlined = underlined; this.clickEvent = clickEvent;
    }

    public TextColor getColor() { return color; }
    Boolean underlinedRaw() { return underlined; }
    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(TextColor c) { return new Style(c, underlined, clickEvent); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withColor(ChatFormatting f) { return f == null ? withColor((TextColor) null) : withColor(f.getColor()); }
    public Style withUnderlined(Boolean u) { return new Style(color, u, clickEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e); }
    /**
     * This stub only changes the colour, unlike Minecraft's applyFormat, which sets bold,
     * underline and the like for format codes and gives EMPTY for RESET.
     */
    public Style applyFormat(ChatFormatting f) { return withColor(f); }

    /** This style with its unset parts taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.underlined, underlined) && Objects.equals(s.clickEvent, clickEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, underlined, clickEvent); }
}
