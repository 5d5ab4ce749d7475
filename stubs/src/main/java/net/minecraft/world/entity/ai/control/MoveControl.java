// Stand-in for Minecraft's MoveControl: turns the mob toward the wanted position and sets its speed; jumps up steps.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }



    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }


    protected float baseSpeed() { return (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)); }

    public void tick() {
        if (operation == Operation.STRAFE) {
            mob.setSpeed(baseSpeed());
            // Strafe amounts go to the mob unscaled here; Minecraft rescales them to the speed
            // first.
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed(baseSpeed());
            // The step limit is a fixed 0.6 here; Minecraft compares dy with the mob's own
            // maxUpStep and also jumps onto a collidable block in the mob's own space.
            if (dy > 0.6 && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed(baseSpeed());
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float maxDelta) {
        float d = Mth.wrapDegrees(to - from);
        if (d > maxDelta) d = maxDelta;
        if (d < -maxDelta) d = -maxDelta;
        float r = from + d;
        if (r < 0.0F) r += 360.0F;
        else if (r > 360.0F) r -= 360.0F;
        return r;
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
