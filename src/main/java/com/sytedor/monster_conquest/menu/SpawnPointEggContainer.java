/*
 * Exposes a spawn point block entity's egg as a one-slot container. The egg is copied in during
 * construction. Each later change pushes the slot back through setEgg and then runs the optional
 * callback.
 */
package com.sytedor.monster_conquest.menu;

import com.sytedor.monster_conquest.block.SpawnPointBlockEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** 出兵点 GUI 的刷兵蛋容器：单槽绑定方块实体，内容变化时写回。 */
public class SpawnPointEggContainer extends SimpleContainer {

    private final SpawnPointBlockEntity spawner;
    @Nullable
    private final Runnable onChanged;
    private boolean loading;

    /** @param onChanged 内容变化后的联动（例如补写 FactionId），可 null */
    public SpawnPointEggContainer(SpawnPointBlockEntity spawner, @Nullable Runnable onChanged) {
        super(1);
        this.spawner = spawner;
        this.onChanged = onChanged;
        loading = true;
        setItem(0, spawner.getEgg());
        loading = false;
    }

    @Override
    public void setChanged() {
        // This flag is set during construction, so the first setItem neither writes the same egg
        // back nor fires the callback.
        if (loading) return;
        spawner.setEgg(getItem(0));
        if (onChanged != null) onChanged.run();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is a squared distance, so the container stays valid within 8 blocks of the block's
        // centre.
        return player.isAlive() && !spawner.isRemoved()
                && player.distanceToSqr(spawner.getBlockPos().getX() + 0.5,
                spawner.getBlockPos().getY() + 0.5,
                spawner.getBlockPos().getZ() + 0.5) <= 64;
    }
}
