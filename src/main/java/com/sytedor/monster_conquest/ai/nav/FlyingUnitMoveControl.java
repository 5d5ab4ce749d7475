/*
 * Flying move control that steers toward the wanted position by setting movement inputs and
 * rotations on the mob. A MOVE_TO request is consumed in one tick and reset to WAIT, so movement
 * continues only while the wanted position is set again each tick. Any other operation zeroes all
 * three inputs. Gravity is switched off on each move tick.
 */
package com.sytedor.monster_conquest.ai.nav;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

public class FlyingUnitMoveControl extends MoveControl {
    private static final double VERTICAL_DEADBAND = 0.08;
    private final int maxTurn;

    public FlyingUnitMoveControl(Mob mob, int maxTurn) {
        super(mob);
        this.maxTurn = maxTurn;
    }

    public void tick() {
        if (this.operation != Operation.MOVE_TO) {
            this.mob.setYya(0.0F);
            this.mob.setZza(0.0F);
            this.mob.setXxa(0.0F);
        } else {
            this.operation = Operation.WAIT;
            this.mob.setNoGravity(true);
            double dx = this.wantedX - this.mob.getX();
            double dy = this.wantedY - this.mob.getY();
            double dz = this.wantedZ - this.mob.getZ();
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            // A squared distance of 2.5E-7 means within 0.0005 blocks, which counts as arrived.
            if (distanceSqr < 2.5E-7) {
                this.mob.setYya(0.0F);
                this.mob.setZza(0.0F);
                this.mob.setXxa(0.0F);
            } else {
                // atan2 gives the heading from the +X axis, and subtracting 90 converts it to the
                // mob's yaw. Yaw turns at most 90° per tick; maxTurn limits only pitch.
                float yaw = (float)(Mth.atan2(dz, dx) * 180.0 / (float)Math.PI) - 90.0F;
                this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 90.0F));
                this.mob.setSpeed(1.0F);
                this.mob.setZza(1.0F);
                this.mob.setXxa(0.0F);
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Outside the 0.08-block vertical band, pitch aims along the climb or descent and
                // vertical input is ±1. Inside it, pitch eases back to level and vertical input is
                // zero.
                if (Math.abs(dy) > 0.08) {
                    float pitch = (float)(-(Mth.atan2(dy, horizontal) * 180.0 / (float)Math.PI));
                    this.mob.setXRot(this.rotlerp(this.mob.getXRot(), pitch, (float)this.maxTurn));
                    this.mob.setYya(dy > 0.0 ? 1.0F : -1.0F);
                } else {
                    this.mob.setXRot(this.rotlerp(this.mob.getXRot(), 0.0F, (float)this.maxTurn));
                    this.mob.setYya(0.0F);
                }

            }
        }
    }
}
