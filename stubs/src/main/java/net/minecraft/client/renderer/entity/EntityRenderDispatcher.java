// Stand-in for Minecraft's EntityRenderDispatcher: holds the camera and the renderers made from EntityRenderers (players: the player renderer); renders an entity by type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();
    private Quaternionf cameraOrientation = new Quaternionf();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    @Nullable private PlayerRenderer playerRenderer;

    /** (Re)builds every renderer from the registered providers. */
    public void createRenderers(EntityRendererProvider.Context context) {
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderer = new PlayerRenderer(context, false);
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() { return new Quaternionf(cameraOrientation); }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof Player && playerRenderer != null) return (EntityRenderer<? super T>) playerRenderer;
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Renders the entity at (x, y, z) relative to the camera; false when its type has no renderer. */
    public <E extends Entity> boolean render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return false;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
        return true;
    }
}
