// Stand-in for NeoForge's RegisterClientReloadListenersEvent (mod bus): collects the client's resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    /** Every listener registered so far; Minecraft.reloadResources() runs them. */
    public static final List<ResourceManagerReloadListener> LISTENERS = new ArrayList<>();
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); LISTENERS.add(listener); }

}
