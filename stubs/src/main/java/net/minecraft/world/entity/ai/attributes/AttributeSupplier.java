// Stand-in for Minecraft's AttributeSupplier: the attributes (with base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, Holder<Attribute>> holders;
    private final Map<Attribute, Double> bases;

    private AttributeSupplier(Map<Attribute, Holder<Attribute>> holders, Map<Attribute, Double> bases) {
        this.holders = holders;
        this.bases = bases;
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return holders.containsKey(attribute.value()); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = bases.get(attribute.value());
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }

    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    Map<Attribute, Holder<Attribute>> holders() { return Collections.unmodifiableMap(holders); }

    /** A fresh instance with this supplier's base value, or null when the type has no such attribute. */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        if (!hasAttribute(attribute)) return null;
        AttributeInstance inst = new AttributeInstance(holders.get(attribute.value()));
        inst.setBaseValue(bases.get(attribute.value()));
        return inst;
    }

    public static class Builder {
        private final Map<Attribute, Holder<Attribute>> holders = new LinkedHashMap<>();
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<? extends Attribute> attribute, double value) {
            @SuppressWarnings("unchecked") Holder<Attribute> h = (Holder<Attribute>) attribute;
            holders.put(h.value(), h);
            bases.put(h.value(), value);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return holders.containsKey(attribute.value()); }

        /**
         * The builder stays usable after build here; Minecraft's builder throws
         * UnsupportedOperationException on any add after build.
         */
        public AttributeSupplier build() { return new AttributeSupplier(new LinkedHashMap<>(holders), new LinkedHashMap<>(bases)); }
    }
}
