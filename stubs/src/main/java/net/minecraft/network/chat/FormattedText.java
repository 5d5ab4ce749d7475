// Stand-in for Minecraft's FormattedText: text that can be walked as (style, string) pieces.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    interface StyledContentConsumer<T> { Optional<T> accept(Style style, String text); }

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit((style, text) -> { b.append(text); return Optional.empty(); }, Style.EMPTY);
        return b.toString();
    }
}
