// Stand-in for NeoForge's ScreenEvent: screen init, render, mouse and key events around what the screen does.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Each subclass carries a screen plus its input or render arguments through Pre and Post phases.
 * Several of the values passed in are stored without a getter, unlike NeoForge's ScreenEvent.
 */
public abstract class ScreenEvent extends Event {
    private final Screen screen;
    protected ScreenEvent(Screen screen) { this.screen = screen; }
    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add, remove;
        protected Init(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
            super(screen); this.add = add; this.remove = remove;
        }
        /**
         * Only adding is exposed. The remove consumer is kept, but unlike NeoForge's Init there is
         * no removeListener.
         */
        public void addListener(GuiEventListener listener) { add.accept(listener); }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) { super(screen, add, remove); }
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) { super(screen, add, remove); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        /**
         * The graphics context is stored, but unlike NeoForge there is no getGuiGraphics, so
         * listeners cannot draw through this event.
         */
        private final GuiGraphics guiGraphics;
        private final int mouseX, mouseY;
        private final float partialTick;
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen); this.guiGraphics = guiGraphics; this.mouseX = mouseX; this.mouseY = mouseY; this.partialTick = partialTick;
        }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }
        public float getPartialTick() { return partialTick; }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) { super(screen, g, mouseX, mouseY, partialTick); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) { super(screen, g, mouseX, mouseY, partialTick); }
        }
    }

    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX, mouseY;
        protected MouseInput(Screen screen, double mouseX, double mouseY) { super(screen); this.mouseX = mouseX; this.mouseY = mouseY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;
        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY); this.button = button; }
        public int getButton() { return button; }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }

        public static class Post extends MouseButtonPressed {
            public Post(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final int button;
        protected MouseButtonReleased(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY); this.button = button; }
        public int getButton() { return button; }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }

        public static class Post extends MouseButtonReleased {
            public Post(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public abstract static class KeyInput extends ScreenEvent {
        private final int keyCode, scanCode, modifiers;
        protected KeyInput(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen); this.keyCode = keyCode; this.scanCode = scanCode; this.modifiers = modifiers; }
        /**
         * keyCode is stored without a getter, unlike NeoForge's getKeyCode.
         */
        public int getScanCode() { return scanCode; }
        public int getModifiers() { return modifiers; }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
        public static class Post extends KeyPressed {
            public Post(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
    }

    public abstract static class KeyReleased extends KeyInput {
        protected KeyReleased(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        public static class Pre extends KeyReleased implements ICancellableEvent {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
        public static class Post extends KeyReleased {
            public Post(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
    }
}
