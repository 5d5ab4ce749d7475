// Stand-in for NeoForge's ViewportEvent: the field-of-view computation the mod can change.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's ViewportEvent, this stub carries no game renderer and has no getRenderer.
 */
public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;
    protected ViewportEvent(Camera camera, double partialTick) { this.camera = camera; this.partialTick = partialTick; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    public static class ComputeFov extends ViewportEvent {
        private double fov;
        public ComputeFov(Camera camera, double partialTick, double fov) { super(camera, partialTick); this.fov = fov; }
        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
    }
}
