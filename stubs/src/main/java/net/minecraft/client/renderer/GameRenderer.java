// Stand-in for Minecraft's GameRenderer: the main camera and the crosshair pick (what the player looks at).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    /**
     * Reach is fixed here, while Minecraft reads both ranges from the player's attributes, which
     * are larger in creative mode.
     */
    public static final double BLOCK_REACH = 4.5, ENTITY_REACH = 3.0;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }

    /** Sets minecraft.hitResult / crosshairPickEntity from the camera entity's eyes along its look. */
    public void pick(float partialTick) {
        Entity viewer = minecraft.getCameraEntity();
        minecraft.hitResult = null;
        minecraft.crosshairPickEntity = null;
        if (viewer == null || minecraft.level == null) return;
        Vec3 eye = viewer.getEyePosition();
        Vec3 look = viewer.getLookAngle();
        Vec3 end = eye.add(look.scale(BLOCK_REACH));
        BlockHitResult block = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double max = block.getType() == HitResult.Type.MISS ? BLOCK_REACH : eye.distanceTo(block.getLocation());
        EntityHitResult entityHit = pickEntity(viewer, eye, eye.add(look.scale(Math.min(max, ENTITY_REACH))));
        if (entityHit != null) {
            minecraft.hitResult = entityHit;
            minecraft.crosshairPickEntity = entityHit.getEntity();
        } else {
            minecraft.hitResult = block;
        }
    }

    @Nullable
    private EntityHitResult pickEntity(Entity viewer, Vec3 from, Vec3 to) {
        Entity best = null;
        Vec3 bestAt = null;
        double bestDist = Double.MAX_VALUE;
        AABB search = new AABB(from, to).inflate(1.0);
        for (Entity e : minecraft.level.getEntities(viewer, search, c -> !c.isSpectator() && c.isPickable())) {
            if (e.getUUID().equals(viewer.getUUID())) continue;
            AABB box = e.getBoundingBox();
            Vec3 at = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (at == null) continue;
            double d = from.distanceToSqr(at);
            if (d < bestDist) { bestDist = d; best = e; bestAt = at; }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }
}
