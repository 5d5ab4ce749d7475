/*
 * Mirrors a unit's 24 equipment slots into a container, with slots 0–5 for worn gear and 6–23 for
 * tactical items. The constructor copies the entity's items in through load. After that,
 * setChanged copies every slot back to the entity, but only on the server and never while loading.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.entity.ManagedUnit;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

public class UnitEquipmentContainer extends SimpleContainer {

    /** 装备槽总数（6 穿戴 + 18 挂载）。 */
    public static final int TOTAL = 24;

    private final ManagedUnit unit;

    /** 加载期间抑制回写，避免反复 setItem -> setChanged -> 写回。 */
    private boolean loading;

    public UnitEquipmentContainer(ManagedUnit unit) {
        super(TOTAL);
        this.unit = unit;
        load();
    }

    public ManagedUnit unit() {
        return unit;
    }

    /** 从实体读取当前装备填入槽位。 */
    private void load() {
        // Without this flag, each setItem in the loops below would trigger setChanged and write a
        // half-filled container back over the entity.
        loading = true;
        for (int i = 0; i < 6; i++) {
            setItem(i, unit.getManualGear(i));
        }
        for (int i = 0; i < 18; i++) {
            setItem(6 + i, unit.getManualTactical(i));
        }
        loading = false;
    }

    /** 任何改动后写回实体（仅服务端权威）。*/
    @Override
    public void setChanged() {
        if (loading) {
            return;
        }
        if (unit.asEntity().level().isClientSide) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            unit.setManualGear(i, getItem(i));
        }
        for (int i = 0; i < 18; i++) {
            unit.setManualTactical(i, getItem(6 + i));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The squared distance is compared with 8.0 * 8.0, so the player must stay within 8 blocks
        // of the unit.
        return player.isAlive() && unit.asEntity().isAlive()
                && player.distanceToSqr(unit.asEntity()) <= 8.0 * 8.0;
    }
}
