/*
 * Decides who may open a managed unit's GUI by reading ownership from the unit's faction id, where
 * only player factions yield an owner UUID through FactionIds. canOpen lets creative players and
 * permission-level-2 operators through first, then compares that owner with the viewer.
 */
package com.sytedor.monster_conquest.util;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.ManagedUnit;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * 协战单位的归属判定，用于「只有自己的协战单位能打开 GUI」。
 * 归属由阵营决定：玩家阵营解析出的 UUID 即归属者。
 */
public final class UnitAccess {

    private UnitAccess() {}

    /** 该单位的归属者（非玩家阵营返回 null）。 */
    public static UUID ownerOf(ManagedUnit unit) {
        ResourceLocation faction = unit.getFactionId();
        if (faction != null && FactionIds.isPlayer(faction)) {
            return FactionIds.parsePlayer(faction);
        }
        return null;
    }

    /** 创造模式 / op 可操作一切；否则仅协战单位的归属者本人可操作。 */
    public static boolean canOpen(Player viewer, ManagedUnit unit) {
        if (viewer.isCreative() || viewer.hasPermissions(2)) {
            return true;
        }
        UUID owner = ownerOf(unit);
        // Units in non-player factions, or whose id yields no UUID, have no owner, so only
        // creative players or operators can open them.
        return owner != null && owner.equals(viewer.getUUID());
    }
}
