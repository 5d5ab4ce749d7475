// Stand-in for Minecraft's MutableComponent: keeps literal text or translation key + args, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text, key, fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text; this.key = key; this.fallback = fallback; this.args = args;
    }

    /** Literal text, or null for a translatable component. */
    public String getText() { return text; }
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withStyle(ChatFormatting... fs) {
        for (ChatFormatting f : fs) withStyle(f);
        return this;
    }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    public MutableComponent plainCopy() { return new MutableComponent(text, key, fallback, args); }
    @Override public MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    /** The own text of this component (translation resolved and formatted), without siblings. */
    public String resolve() {
        if (text != null) return text;
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (ch != '%' || i + 1 >= format.length()) { b.append(ch); continue; }
            char n = format.charAt(i + 1);
            if (n == '%') { b.append('%'); i++; continue; }
            int idx, end;
            if (n == 's') { idx = next++; end = i + 1; }
            else {
                int d = format.indexOf('$', i);
                if (d < 0 || d + 1 >= format.length() || format.charAt(d + 1) != 's') return format;
                try { idx = Integer.parseInt(format.substring(i + 1, d)) - 1; } catch (NumberFormatException e) { return format; }
                end = d + 1;
            }
            if (idx < 0 || idx >= args.length) return format;
            Object a = args[idx];
            // A component argument is flattened to its plain string, so visit() reports it in this
            // component's style. The game visits each argument with its own style.
            b.append(a instanceof Component c ? c.getString() : String.valueOf(a));
            i = end;
        }
        return b.toString();
    }

    @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = style.applyTo(parent);
        Optional<T> r = consumer.accept(s, resolve());
        for (Component c : siblings) {
            if (r.isPresent()) return r;
            r = c.visit(consumer, s);
        }
        return r;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key) && Objects.equals(m.fallback, fallback)
                && Arrays.equals(m.args, args) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() { return getString(); }
}
