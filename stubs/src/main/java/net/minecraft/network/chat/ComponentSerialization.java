// Stand-in for Minecraft's ComponentSerialization: the Component codec for packets (text/key, args, style, siblings).
package net.minecraft.network.chat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(FriendlyByteBuf buf, Component c) {
        // Only MutableComponent is accepted, and any other Component fails this cast. The game
        // encodes any component.
        MutableComponent m = (MutableComponent) c;
        buf.writeBoolean(m.getText() != null);
        if (m.getText() != null) buf.writeUtf(m.getText());
        else {
            buf.writeUtf(m.getKey());
            buf.writeBoolean(m.getFallback() != null);
            if (m.getFallback() != null) buf.writeUtf(m.getFallback());
            buf.writeVarInt(m.getArgs().length);
            for (Object a : m.getArgs()) {
                // Non-component args are sent as text, so an Integer 3 comes back as the String
                // "3". The game keeps number and boolean args as they are.
                buf.writeBoolean(a instanceof Component);
                if (a instanceof Component ac) write(buf, ac);
                else buf.writeUtf(String.valueOf(a));
            }
        }
        Style s = m.getStyle();
        buf.writeInt(s.getColor() == null ? -1 : s.getColor().getValue());
        buf.writeByte(s.underlinedRaw() == null ? 0 : s.underlinedRaw() ? 2 : 1);
        buf.writeBoolean(s.getClickEvent() != null);
        if (s.getClickEvent() != null) buf.writeVarInt(s.getClickEvent().getAction().ordinal()).writeUtf(s.getClickEvent().getValue());
        buf.writeVarInt(m.getSiblings().size());
        for (Component sib : m.getSiblings()) write(buf, sib);
    }

    private static MutableComponent read(FriendlyByteBuf buf) {
        MutableComponent m;
        if (buf.readBoolean()) m = Component.literal(buf.readUtf());
        else {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
            m = Component.translatableWithFallback(key, fallback, args);
        }
        int color = buf.readInt();
        int underlined = buf.readByte();
        ClickEvent click = buf.readBoolean() ? new ClickEvent(ClickEvent.Action.values()[buf.readVarInt()], buf.readUtf()) : null;
        m.setStyle(new Style(color < 0 ? null : TextColor.fromRgb(color), underlined == 0 ? null : underlined == 2, click));
        for (int i = buf.readVarInt(); i > 0; i--) m.append(read(buf));
        return m;
    }
}
