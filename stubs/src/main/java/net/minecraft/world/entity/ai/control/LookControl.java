// Stand-in for Minecraft's LookControl: turns the mob's head (and pitch) toward a wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }

    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
            }
            if (Math.abs(dy) > 1.0E-5 || h > 1.0E-5) {
                float pitch = (float) -(Mth.atan2(dy, h) * 180.0 / Math.PI);
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            // Easing the pitch back to level when idle happens only in this stub; Minecraft's idle
            // branch turns only the head yaw.
            mob.setXRot(rotateTowards(mob.getXRot(), 0.0F, 5.0F));
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        // The head is clamped to the body every tick here; Minecraft clamps it only while the
        // mob's navigation is still moving.
        float rel = Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot);
        int max = mob.getMaxHeadYRot();
        if (rel > max) mob.yHeadRot = mob.yBodyRot + max;
        if (rel < -max) mob.yHeadRot = mob.yBodyRot - max;
    }


    protected float rotateTowards(float from, float to, float maxDelta) {
        float d = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(d, -maxDelta, maxDelta);
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }
}
