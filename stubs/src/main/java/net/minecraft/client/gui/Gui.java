// Stand-in for Minecraft's Gui (the HUD): draws the registered layers in order; the vanilla ones draw nothing here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import org.jetbrains.annotations.Nullable;

public class Gui {
    public record NamedLayer(ResourceLocation name, @Nullable LayeredDraw.Layer layer) {}

    /** All HUD layers in drawing order; RegisterGuiLayersEvent inserts the mod's among the vanilla ones. */
    public static final List<NamedLayer> LAYERS = new ArrayList<>();
    static { for (ResourceLocation id : VanillaGuiLayers.ORDER) LAYERS.add(new NamedLayer(id, null)); }

    private final List<Component> chat = new ArrayList<>();
    @Nullable private Component overlayMessage;

    /** A message for the player: to the chat (and standard output), or over the hotbar. */
    public void addMessage(Component message, boolean overlay) {
        if (overlay) overlayMessage = message;
        else chat.add(message);
        System.out.println((overlay ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }

    @Nullable public Component overlayMessage() { return overlayMessage; }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (NamedLayer l : List.copyOf(LAYERS)) if (l.layer() != null) l.layer().render(graphics, deltaTracker);
    }
}
