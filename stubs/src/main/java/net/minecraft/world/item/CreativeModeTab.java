// Stand-in for Minecraft's CreativeModeTab: only what Monster Conquest calls; buildContents(...) runs the tab's display-items generator for real.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> searchTabDisplayItems = new ArrayList<>();

    public CreativeModeTab(Builder builder) {
        displayName = builder.title;
        iconGenerator = builder.icon;
        displayItemsGenerator = builder.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    /** Runs the display-items generator: fills the tab's items (and the search tab's). */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        searchTabDisplayItems.clear();
        // Unlike NeoForge, no BuildCreativeModeTabContentsEvent runs, so items that other code
        // adds to a tab through that event never appear.
        displayItemsGenerator.accept(parameters, stack -> {
            // The game also throws on a stack added twice and skips items whose feature flags are
            // off, and neither happens here.
            if (stack.getCount() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
            displayItems.add(stack);
            // Every stack goes to both lists, while the game's output takes a visibility that
            // picks the parent tab, the search tab or both.
            searchTabDisplayItems.add(stack);
        });
    }

    public Collection<ItemStack> getSearchTabDisplayItems() { return searchTabDisplayItems; }

    public boolean contains(ItemStack stack) {
        return searchTabDisplayItems.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
    }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        private Function<Builder, CreativeModeTab> tabFactory = CreativeModeTab::new;

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        /** Tab order only matters on the creative screen, which the stand-in does not lay out. */
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { return this; }
        public Builder withTabFactory(Function<Builder, CreativeModeTab> factory) { this.tabFactory = factory; return this; }
        public CreativeModeTab build() { return tabFactory.apply(this); }
    }
}
