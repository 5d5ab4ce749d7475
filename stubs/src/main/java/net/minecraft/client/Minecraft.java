// Stand-in for Minecraft's Minecraft (the client): one headless client in the server's process; ticks, frames and simulated input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public net.minecraft.world.phys.HitResult hitResult;
    @Nullable public Entity crosshairPickEntity;
    /** Mouse position in GUI-scaled coordinates. */
    public double mouseX, mouseY;

    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font);
    private final ItemRenderer itemRenderer = new ItemRenderer(new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
    @Nullable private ClientPacketListener connection;
    @Nullable private Entity cameraEntity;
    private final boolean[] buttonsDown = new boolean[8];
    private double fov = 70.0;
    private boolean resourcesLoaded;

    public Minecraft(int width, int height, double guiScale) {
        this.window = new Window(width, height, guiScale);
        instance = this;
    }

    /** The client; a blank one (no player, no level) is made on first use if the start made none. */
    public static Minecraft getInstance() {
        // Minecraft's getInstance only returns the client made at startup. This one builds a blank
        // 854 by 480 client at GUI scale 2 when none exists, since the constructor stores itself
        // as the instance.
        if (instance == null) new Minecraft(854, 480, 2.0);
        return instance;
    }

    // ---- joining and leaving ----

    /** Joins the client to the server as the given player: makes the ClientLevel, the LocalPlayer and the connection. */
    public void join(ServerPlayer serverPlayer) {
        // The real client has no such method and builds its level and local player from login
        // packets. Here they are made directly from the server player and its level.
        if (player != null) disconnect();
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(this, level, serverPlayer);
        level.setLocalPlayer(player);
        connection = new ClientPacketListener(serverPlayer);
        gameMode = new MultiPlayerGameMode(this);
        cameraEntity = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public void disconnect() {
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        player = null;
        level = null;
        connection = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    /** Makes the entity renderers from what EntityRenderersEvent registered and runs the client reload listeners. */
    public void reloadResources() {
        resourcesLoaded = true;
        entityRenderDispatcher.createRenderers(new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer,
                itemInHandRenderer, entityModels, new ModelManager(), font));
        for (ResourceManagerReloadListener l : RegisterClientReloadListenersEvent.LISTENERS) l.onResourceManagerReload(resourceManager);
    }

    // ---- tick ----

    /** One client tick: queued work, the player's mirror of its server player, key bindings, the open screen. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        NetworkRegistry.runClientWork();
        if (player != null && level != null) {
            level.tickEntities();
            player.mirrorServerPlayer();
            if (screen == null || !screen.isPauseScreen()) gameRenderer.pick(1.0F);
            if (player.containerMenu != player.inventoryMenu && !player.isServerMenuOpen()) {
                player.clientSideCloseContainer();
                if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) setScreen(null);
            }
        }
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /**
     * Only the perspective, inventory, attack, use and pick-item mappings are read. The real
     * client also handles hotbar slots, drop, swap hands, chat and more. Pick-item here only posts
     * the event.
     */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyInventory.consumeClick())
            setScreen(player.isCreative() ? new CreativeModeInventoryScreen(player) : new InventoryScreen(player));
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) {}
            while (options.keyUse.consumeClick()) {}
            while (options.keyPickItem.consumeClick()) {}
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
            while (options.keyPickItem.consumeClick()) {
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(2, options.keyPickItem, InteractionHand.MAIN_HAND));
            }
        }
    }

    /**
     * The real startAttack also checks the miss delay and swings the main hand. Here only the
     * event is posted, then the entity is attacked or block breaking begins.
     */
    private void startAttack() {
        InputEvent.InteractionKeyMappingTriggered e = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (e.isCanceled()) return;
        if (hitResult instanceof EntityHitResult eh) gameMode.attack(player, eh.getEntity());
        else if (hitResult instanceof BlockHitResult bh && bh.getType() != net.minecraft.world.phys.HitResult.Type.MISS)
            gameMode.startDestroyBlock(bh.getBlockPos(), bh.getDirection());
    }

    /**
     * No right-click delay is set, unlike the real client's four-tick delay. Main hand is tried,
     * then off hand, stopping at the first consumed action or cancelled event.
     */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered e = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (e.isCanceled()) return;
            if (hitResult instanceof EntityHitResult eh && gameMode.interact(player, eh.getEntity(), hand).consumesAction()) return;
            if (hitResult instanceof BlockHitResult bh && bh.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                    && gameMode.useItemOn(player, hand, bh).consumesAction()) return;
            if (gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    // ---- frames ----

    /**
     * Draws one frame: camera, FOV, world stages (entities through their renderers), the HUD layers and the open screen.
     * Fills go into the image when one is given (GUI-scaled size); the returned GuiGraphics keeps the texts drawn.
     */
    public GuiGraphics renderFrame(@Nullable BufferedImage image) {
        // Resources load lazily on the first frame, whereas the real client loads them at startup.
        if (!resourcesLoaded) reloadResources();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        float pt = timer.getGameTimeDeltaPartialTick(true);
        Camera camera = gameRenderer.getMainCamera();
        Entity viewer = getCameraEntity();
        if (level != null && viewer != null) {
            camera.setup(viewer, pt);
            entityRenderDispatcher.prepare(camera);
            fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, pt, options.fov().get())).getFOV();
            renderLevel(camera, pt);
        }
        int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
        GuiGraphics g = new GuiGraphics(this, w, h, image);
        if (player != null) gui.render(g, timer);
        if (screen != null) {
            int mx = (int) mouseX, my = (int) mouseY;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, mx, my, pt)).isCanceled()) {
                screen.render(g, mx, my, pt);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mx, my, pt));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        return g;
    }

    private void renderLevel(Camera camera, float pt) {
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) window.getWidth() / window.getHeight(), 0.05F, 512.0F);
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Vec3 cam = camera.getPosition();
        PoseStack pose = new PoseStack();
        pose.mulPose(camera.rotation().conjugate(new Quaternionf()));
        var buffers = renderBuffers.bufferSource();
        // Only entities within 64 blocks are drawn, at full brightness, with no culling and no
        // blocks, unlike the real level renderer.
        for (Entity e : level.getEntities((Entity) null, new AABB(cam, cam).inflate(64.0))) {
            if (e == getCameraEntity() || e.getUUID().equals(getCameraEntity().getUUID()) && options.getCameraType().isFirstPerson()) continue;
            entityRenderDispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, e.getYRot(), pt, pose, buffers, LightTexture.FULL_BRIGHT);
        }
        buffers.endBatch();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, new Matrix4f(modelView), new Matrix4f(projection), camera));
        if (player != null && options.getCameraType().isFirstPerson())
            NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, pt, player.getMainHandItem()));
    }

    // ---- simulated input ----

    /** A key goes down: the open screen gets it, otherwise the key mappings bound to it; then InputEvent.Key. */
    public void pressKey(int key) {
        // Key state is kept in InputConstants instead of GLFW, so isKeyDown sees only keys pressed
        // through these methods.
        InputConstants.setKeyDown(key, true);
        int mods = modifiers();
        if (screen != null) {
            Screen s = screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(s, key, 0, mods)).isCanceled()
                    && !s.keyPressed(key, 0, mods))
                NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(s, key, 0, mods));
        } else {
            InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, mods));
    }

    public void releaseKey(int key) {
        InputConstants.setKeyDown(key, false);
        int mods = modifiers();
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), false);
        if (screen != null) {
            Screen s = screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(s, key, 0, mods)).isCanceled()
                    && !s.keyReleased(key, 0, mods))
                NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Post(s, key, 0, mods));
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_RELEASE, mods));
    }

    /** Press and release. */
    public void tapKey(int key) { pressKey(key); releaseKey(key); }

    /** Types text into the open screen, one character at a time. */
    public void typeText(String text) {
        if (screen == null) return;
        for (char c : text.toCharArray()) screen.charTyped(c, modifiers());
    }

    /** The mouse moves to (x, y) in GUI-scaled coordinates; a held button drags. */
    public void moveMouse(double x, double y) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen == null) return;
        screen.mouseMoved(x, y);
        for (int b = 0; b < 3; b++) if (buttonsDown[b]) screen.mouseDragged(x, y, b, dx, dy);
    }

    public void pressMouse(int button) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS, modifiers())).isCanceled()) return;
        buttonsDown[button] = true;
        if (screen != null) {
            Screen s = screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, mouseX, mouseY, button)).isCanceled()) {
                s.mouseClicked(mouseX, mouseY, button);
                NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(s, mouseX, mouseY, button));
            }
        } else {
            InputConstants.Key k = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_PRESS, modifiers()));
    }

    public void releaseMouse(int button) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE, modifiers())).isCanceled()) return;
        buttonsDown[button] = false;
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        if (screen != null) {
            Screen s = screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(s, mouseX, mouseY, button)).isCanceled()) {
                s.mouseReleased(mouseX, mouseY, button);
                NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(s, mouseX, mouseY, button));
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_RELEASE, modifiers()));
    }

    /** Moves to (x, y), presses and releases the button. */
    public void click(double x, double y, int button) {
        moveMouse(x, y);
        pressMouse(button);
        releaseMouse(button);
    }

    public void scroll(double deltaY) {
        if (screen != null) {
            screen.mouseScrolled(mouseX, mouseY, 0.0, deltaY);
            return;
        }
        InputEvent.MouseScrollingEvent e = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0, deltaY));
        if (!e.isCanceled() && player != null && deltaY != 0) player.scrollHotbar((int) -Math.signum(deltaY));
    }

    private static int modifiers() {
        int m = 0;
        if (Screen.hasShiftDown()) m |= GLFW.GLFW_MOD_SHIFT;
        if (Screen.hasControlDown()) m |= GLFW.GLFW_MOD_CONTROL;
        if (Screen.hasAltDown()) m |= GLFW.GLFW_MOD_ALT;
        return m;
    }

    // ---- screens ----

    /** Closes the open screen (removed()) and opens the new one (init with the GUI size), as the game does. */
    public void setScreen(@Nullable Screen newScreen) {
        // Unlike the real setScreen, a null screen is never replaced by the title screen when
        // there is no level, or by the death screen for a dead player.
        Screen old = screen;
        screen = newScreen;
        if (old != null && old != newScreen) old.removed();
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- accessors ----

    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return timer; }
    @Nullable public ClientPacketListener getConnection() { return connection; }
    @Nullable public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(@Nullable Entity entity) { this.cameraEntity = entity; }
    public double getFov() { return fov; }
    /**
     * Tasks always wait for the next tick(), whereas the real client runs a task at once when
     * called on its own thread outside a task.
     */
    public void execute(Runnable task) { tasks.add(task); }
    public SoundManager getSoundManager() { return soundManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Any atlas location gets a new TextureAtlas on first request, where the real client looks
        // atlases up in its model manager.
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::getSprite;
    }
}
