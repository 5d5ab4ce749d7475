// Stand-in for NeoForge's RegisterGuiLayersEvent (mod bus): orders the mod's HUD layers among the vanilla ones (kept in Gui.LAYERS).
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Only registerAbove exists, while NeoForge's event also offers registerBelow, registerAboveAll
 * and registerBelowAll.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Gui.NamedLayer> layers;

    public RegisterGuiLayersEvent() { this(Gui.LAYERS); }
    public RegisterGuiLayersEvent(List<Gui.NamedLayer> layers) { this.layers = layers; }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { insert(indexOf(other) + 1, id, layer); }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    private void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Gui.NamedLayer l : layers) if (l.name().equals(id)) throw new IllegalStateException("Duplicate GUI layer " + id);
        layers.add(index, new Gui.NamedLayer(id, layer));
    }

}
