/*
 * Handles one client-to-server army command made of an action code and one int argument. On the
 * server thread the handler fetches the player's PlayerCommandState from PlayerArmyManager,
 * refreshes occupied squads, stamps most actions as a new order, then switches on the code. The
 * cases change formation, movement, attack, volley or ride mode, move or pull squads, mount the
 * player, or enlist and dissolve soldiers. Look-based cases raycast up to 256 blocks, and most
 * cases report back on the action bar. resolveCurrentAnchor supplies the origin used to face a
 * move order.
 */
package com.sytedor.monster_conquest.network.serverbound.command;

import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.player.PlayerMountUtil;
import com.sytedor.monster_conquest.util.RaycastUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * action selects a case from the ACT_ constants; value is read only by ACT_SET_FORMATION. Codes 1
 * and 2 have no constant and reach the default case like any other unknown code.
 */
public record PlayerCommandPayload(int action, int value) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PlayerCommandPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("monster_conquest", "player_command"));

    /**
     * action is written and read first, then value, matching the constructor's parameter order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCommandPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.VAR_INT, PlayerCommandPayload::action,
                    ByteBufCodecs.VAR_INT, PlayerCommandPayload::value,
                    PlayerCommandPayload::new);

    /** value: FormationMode id */
    public static final int ACT_SET_FORMATION = 0;

    /**
     * Sets the movement mode to FOLLOW.
     */
    public static final int ACT_FOLLOW_ME = 3;
    /** 移动到准心指向的位置：按选中编队下发目标点与朝向。 */
    public static final int ACT_MOVE_TO_LOOK = 4;
    /** 攻击准心指向的生物：设为强制目标并切换到指令攻击模式。 */
    public static final int ACT_ATTACK_LOOK = 5;
    /**
     * Calls orderHoldInPlace with the player, its server level and the current game time.
     */
    public static final int ACT_HOLD = 6;
    /**
     * Sets the attack mode to AUTONOMOUS.
     */
    public static final int ACT_AUTONOMOUS = 7;
    /** 自由进攻模式。 */
    public static final int ACT_FREE_AGGRESSIVE = 8;
    /** 清空当前指令。 */
    public static final int ACT_CLEAR = 9;
    /** 开始齐射：以准心指向的点为目标，持续 VOLLEY_DURATION_TICKS。 */
    public static final int ACT_VOLLEY_START = 10;
    /** 停止齐射。 */
    public static final int ACT_VOLLEY_STOP = 11;
    /** 停止攻击。 */
    public static final int ACT_STOP_ATTACK = 12;
    /** 强制骑乘模式。 */
    public static final int ACT_RIDE_CAVALRY = 13;
    /** 强制步行模式。 */
    public static final int ACT_RIDE_INFANTRY = 14;
    /** 取消强制，恢复自动骑乘。 */
    public static final int ACT_RIDE_DEFAULT = 15;
    /** 软跟随玩家。 */
    public static final int ACT_SOFT_FOLLOW = 16;
    /** 把准心指向的士兵或战马拉入当前选中编队。 */
    public static final int ACT_PULL_SQUAD = 17;
    /** 玩家上马。 */
    public static final int ACT_PLAYER_MOUNT = 18;
    /** 玩家下马。 */
    public static final int ACT_PLAYER_DISMOUNT = 19;
    /** 收编附近的散兵。 */
    public static final int ACT_ENLIST_LONE = 20;
    /** 解散当前选中的编队。 */
    public static final int ACT_DISSOLVE_SQUAD = 21;
    /** 切换为自由移动。 */
    public static final int ACT_FREE_MOVE = 22;
    /**
     * Length of a volley in game ticks; at the standard 20 ticks per second, 400 ticks is 20
     * seconds.
     */
    public static final int VOLLEY_DURATION_TICKS = 400;

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final PlayerCommandPayload payload, final IPayloadContext ctx) {
        // The whole command runs on the main server thread, because it touches world entities and
        // per-player state.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
            // Per-player state is looked up by UUID, and every case below reads or changes this
            // one object.
            PlayerCommandState state = PlayerArmyManager.get(player.getUUID());
            // Game time is the timestamp handed to issueOrder, orderMove, startVolley and
            // orderHoldInPlace.
            long nowGameTime = player.level().getGameTime();
            // 未选中编队时强制刷新占用编队，否则普通刷新。
            if (state.getSelectedSquad() == 0) PlayerArmyManager.forceRefreshOccupiedSquads(player);
            else PlayerArmyManager.refreshOccupiedSquads(player);
            // These flags mark actions that change settings or the player rather than issue an
            // order, so they skip issueOrder. A code with no case, such as 1 or 2, passes the test
            // and still calls issueOrder before the default case ignores it.
            boolean isVolleyAction = payload.action() == ACT_VOLLEY_START || payload.action() == ACT_VOLLEY_STOP;
            boolean isRideAction = payload.action() == ACT_RIDE_CAVALRY || payload.action() == ACT_RIDE_INFANTRY || payload.action() == ACT_RIDE_DEFAULT;
            boolean isPullAction = payload.action() == ACT_PULL_SQUAD;
            boolean isPlayerMountAction = payload.action() == ACT_PLAYER_MOUNT || payload.action() == ACT_PLAYER_DISMOUNT;
            boolean isSquadAdminAction = payload.action() == ACT_ENLIST_LONE || payload.action() == ACT_DISSOLVE_SQUAD;
            if (!isVolleyAction && !isRideAction && !isPullAction && !isPlayerMountAction && !isSquadAdminAction) {
                // 齐射、骑乘、拉编队、上下马与编队管理之外的动作才记为新指令
                state.issueOrder(nowGameTime);
            }
            switch (payload.action()) {
                // The raw value is turned into a formation by FormationMode.byId.
                case ACT_SET_FORMATION -> state.setFormation(PlayerCommandState.FormationMode.byId(payload.value()));
                case ACT_FOLLOW_ME -> state.setMovement(PlayerCommandState.MovementMode.FOLLOW);
                case ACT_MOVE_TO_LOOK -> {
                    // The target is the top centre of the hit block. For example, a hit at block
                    // (10, 64, -3) gives (10.5, 65, -2.5). On a miss the target is 16 blocks along
                    // the look direction from the eyes.
                    var pos = RaycastUtil.raycastBlock(player, 256);
                    var target = pos != null
                            ? new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5)
                            : player.getEyePosition().add(player.getLookAngle().scale(16));
                    // 朝向取自当前锚点指向目标的方向。
                    var origin = resolveCurrentAnchor(state);
                    // With no usable anchor, the squad faces the way the player is from the
                    // target.
                    if (origin == null) origin = player.position();
                    double dx = target.x - origin.x;
                    double dz = target.z - origin.z;
                    float yaw = player.getYRot();
                    // The squared horizontal distance must exceed 0.01, which is 0.1 blocks;
                    // closer targets keep the player's yaw. Otherwise atan2(-dx, dz) gives
                    // Minecraft yaw, so a target 5 blocks east (dx 5, dz 0) gives -90 degrees,
                    // which faces +X.
                    if (dx * dx + dz * dz > 0.01) {
                        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    }
                    // The move goes to whatever squad is selected, which is 0 when none is.
                    state.orderMove(state.getSelectedSquad(), target, yaw, nowGameTime);
                }
                case ACT_ATTACK_LOOK -> {
                    // Only living entities count as hits; if the ray finds none, nothing changes
                    // and no message is shown.
                    var t = RaycastUtil.raycastEntity(player, 256,
                            e -> e instanceof LivingEntity);
                    if (t instanceof LivingEntity le) {
                        // The hit entity becomes the forced target, together with the wider target
                        // set that expandArmyTargets derives from it.
                        state.setForcedTarget(le.getUUID(),
                                PlayerCommandState.expandArmyTargets(player.level(), le));
                        state.setAttack(PlayerCommandState.AttackMode.COMMANDED);
                    }
                }
                // The cast relies on a server player's level being a ServerLevel.
                case ACT_HOLD -> state.orderHoldInPlace(player, (ServerLevel) player.level(), nowGameTime);
                case ACT_AUTONOMOUS -> state.setAttack(PlayerCommandState.AttackMode.AUTONOMOUS);
                case ACT_FREE_AGGRESSIVE -> state.setAttack(PlayerCommandState.AttackMode.FREE_AGGRESSIVE);
                case ACT_CLEAR -> state.clear();
                // The aim point is worked out as in ACT_MOVE_TO_LOOK, and the volley runs for
                // VOLLEY_DURATION_TICKS from the current game time.
                case ACT_VOLLEY_START -> {
                    var pos = RaycastUtil.raycastBlock(player, 256);
                    var target = pos != null
                            ? new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5)
                            : player.getEyePosition().add(player.getLookAngle().scale(16));
                    state.startVolley(target, nowGameTime, VOLLEY_DURATION_TICKS);
                    // Passing true shows the text on the action bar rather than in chat; every
                    // message in this handler does the same.
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.volley.start"),
                            true);
                }
                case ACT_VOLLEY_STOP -> {
                    // Ends any running volley and confirms on the action bar.
                    state.stopVolley();
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.volley.stop"),
                            true);
                }
                case ACT_STOP_ATTACK -> {
                    // STOP is set without a message.
                    state.setAttack(PlayerCommandState.AttackMode.STOP);
                }
                case ACT_RIDE_CAVALRY -> {
                    // Ride mode cases are exempt from issueOrder, so switching cavalry, infantry
                    // or auto leaves the current order time unchanged.
                    state.setRideMode(PlayerCommandState.RideMode.FORCED_CAVALRY);
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.ride.cavalry"),
                            true);
                }
                case ACT_RIDE_INFANTRY -> {
                    state.setRideMode(PlayerCommandState.RideMode.FORCED_INFANTRY);
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.ride.infantry"),
                            true);
                }
                case ACT_RIDE_DEFAULT -> {
                    state.setRideMode(PlayerCommandState.RideMode.AUTO);
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.ride.auto"),
                            true);
                }
                case ACT_SOFT_FOLLOW -> {
                    // SOFT_FOLLOW does go through issueOrder, unlike the ride cases, and it
                    // confirms on the action bar.
                    state.setMovement(PlayerCommandState.MovementMode.SOFT_FOLLOW);
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.soft_follow"),
                            true);
                }
                case ACT_PULL_SQUAD -> {
                    var level = player.level();
                    // A return here leaves only the queued lambda, so it ends this command and
                    // skips the messages below.
                    if (!(level instanceof ServerLevel sl)) return;
                    // The ray only stops on army soldiers or war horses, so other mobs in between
                    // are looked past by the filter.
                    Entity t = RaycastUtil.raycastEntity(player, 256,
                            e -> e instanceof AbstractArmySoldier
                                    || e instanceof WarHorseEntity);
                    if (t == null) {
                        player.displayClientMessage(
                                Component
                                        .translatable("msg.monster_conquest.squad.pull_no_target"),
                                true);
                        return;
                    }
                    // pullSquadIntoSelected returns a count: negative shows pull_invalid, 0 shows
                    // pull_same, and a positive count is shown in pull_done.
                    int moved = state.pullSquadIntoSelected(player, t, sl);
                    if (moved < 0) {
                        player.displayClientMessage(
                                Component
                                        .translatable("msg.monster_conquest.squad.pull_invalid"),
                                true);
                        return;
                    }
                    if (moved == 0) {
                        player.displayClientMessage(
                                Component
                                        .translatable("msg.monster_conquest.squad.pull_same"),
                                true);
                        return;
                    }
                    player.displayClientMessage(
                            Component
                                    .translatable("msg.monster_conquest.squad.pull_done", moved),
                            true);
                }
                case ACT_PLAYER_MOUNT -> {
                    // 已经在骑乘就忽略；上马失败时提示需要哨子。
                    if (player.isPassenger()) return;
                    // A false result from mount is reported as needing a whistle.
                    if (!PlayerMountUtil.mount(player, true)) {
                        player.displayClientMessage(
                                Component
                                        .translatable("msg.monster_conquest.player_mount.need_whistle"),
                                true);
                    }
                }
                case ACT_PLAYER_DISMOUNT -> {
                    // A false result from dismount is reported as not mounted.
                    if (!PlayerMountUtil.dismount(player)) {
                        player.displayClientMessage(
                                Component
                                        .translatable("msg.monster_conquest.player_mount.not_mounted"),
                                true);
                    }
                }
                case ACT_ENLIST_LONE -> {
                    // The search radius comes from PlayerConfig, and the enlisted count is always
                    // reported, even when it is 0.
                    int n = state.enlistNearbyLoneSoldiers(player, PlayerConfig.enlistNearbyRadius);
                    player.displayClientMessage(
                            Component
                                    .translatable("msg.monster_conquest.squad.enlist_done", n),
                            true);
                }
                case ACT_DISSOLVE_SQUAD -> {
                    var level = player.level();
                    if (!(level instanceof ServerLevel sl)) return;
                    // A negative result means no squad is selected and picks dissolve_need_select.
                    // Math.max keeps the message argument at 0 or more, for example -1 becomes 0.
                    int n = state.dissolveCurrentSquad(player, sl);
                    player.displayClientMessage(
                            Component
                                    .translatable(n < 0
                                            ? "msg.monster_conquest.squad.dissolve_need_select"
                                            : "msg.monster_conquest.squad.dissolve_done", Math.max(0, n)),
                            true);
                }
                case ACT_FREE_MOVE -> {
                    // Sets the movement mode to FREE and confirms on the action bar.
                    state.setMovement(PlayerCommandState.MovementMode.FREE);
                    player.displayClientMessage(
                            Component
                                    .translatable("msg.monster_conquest.free_move"),
                            true);
                }
                // Unknown codes do nothing here, although issueOrder has already run for them.
                default -> { /* ignore */ }
            }
            }
        });
    }

    /**
     * When a squad is selected, its anchor is returned even if null, with no search of other
     * squads. Otherwise occupied squads 1 to maxPlayerSquads are scanned in order, and the first
     * non-null anchor wins. The limit is at least 1, so a config value of 0 still checks squad 1.
     */
    private static @Nullable Vec3 resolveCurrentAnchor(PlayerCommandState state) {
        int sel = state.getSelectedSquad();
        if (sel > 0) return state.stateForSoldier(sel).getFormationAnchor();
        int max = Math.max(1, PlayerConfig.maxPlayerSquads);
        for (int id = 1; id <= max; id++) {
            if (state.isSquadOccupied(id)) {
                Vec3 a = state.stateForSoldier(id).getFormationAnchor();
                if (a != null) return a;
            }
        }
        return null;
    }

}
