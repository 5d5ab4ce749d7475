// Stand-in for Minecraft's TicketType: a kind of chunk-loading ticket (name, ordering, lifetime in ticks).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name) { this.name = name; }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name); }

    @Override public String toString() { return name; }
}
