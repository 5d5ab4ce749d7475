/*
 * Spawns and removes the war horses that players ride themselves. mount refuses when the player
 * already rides something, lacks a required whistle in the tactical equipment slots, or is not on
 * a server level. It then creates a saddled horse at the player's position, owned by the player,
 * flagged as a player mount and turned to the player's yaw, adds it to the world and forces the
 * player onto it. dismount acts only when the vehicle is a WarHorseEntity and discards that horse
 * after the player gets off.
 */
package com.sytedor.monster_conquest.player;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家自主乘骑战马的共用逻辑。
 */
public final class PlayerMountUtil {

    private PlayerMountUtil() {}

    /** 战术装备栏是否持有战铃。 */
    public static boolean hasWhistle(ServerPlayer player) {
        // Returns true at the first stack matching the whistle item.
        for (ItemStack stack : TacticalEquipmentSlotsData.get(player)) {
            if (stack.is(Monster_conquest.HORSE_WHISTLE.get())) return true;
        }
        return false;
    }

    /** 玩家当前骑乘的战马；未骑乘战马时返回 null。 */
    @Nullable
    public static WarHorseEntity mountedHorse(ServerPlayer player) {
        return player.getVehicle() instanceof WarHorseEntity horse ? horse : null;
    }

    /**
     * 召骑战马：玩家未骑乘时在其位置生成一匹配好鞍的战马并骑上。
     *
     * @param requireWhistle 是否需要持有战铃
     * @return 是否成功召骑
     */
    public static boolean mount(ServerPlayer player, boolean requireWhistle) {
        // Riding any vehicle, not just a war horse, blocks mounting.
        if (player.isPassenger()) return false;
        if (requireWhistle && !hasWhistle(player)) return false;

        // A client-side level cannot spawn entities, so mounting fails there.
        if (!(player.level() instanceof ServerLevel sl)) return false;
        WarHorseEntity horse = new WarHorseEntity(ModEntities.WAR_HORSE.get(), sl);
        horse.setPos(player.getX(), player.getY(), player.getZ());
        horse.setOwner(player);
        horse.setPlayerMount(true);
        horse.getInventory().setItem(0, new ItemStack(Items.SADDLE));
        // Setting both the current and the previous (O) yaw values to the player's yaw leaves no
        // rotation to interpolate, so the horse starts out facing the player's direction.
        horse.setYRot(player.getYRot());
        horse.yRotO = player.getYRot();
        horse.yBodyRot = player.getYRot();
        horse.yBodyRotO = player.getYRot();
        horse.setYHeadRot(player.getYRot());
        horse.yHeadRotO = player.getYRot();
        // The horse is added to the world before startRiding, so the player mounts an entity that
        // is already in the level.
        sl.addFreshEntity(horse);
        player.startRiding(horse, true);
        return true;
    }

    /**
     * 下骑：当前骑乘为战马时下马并移除该战马。
     *
     * @return 是否成功下骑
     */
    public static boolean dismount(ServerPlayer player) {
        WarHorseEntity horse = mountedHorse(player);
        if (horse == null) return false;
        player.stopRiding();
        // Any war horse the player rides is discarded, whether or not mount spawned it.
        horse.discard();
        return true;
    }
}
