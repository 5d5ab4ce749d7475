/*
 * Server-side logic for a tool that picks a route target and edits that target's waypoints. select
 * raycasts for a unit, or failing that a spawner block, and turns the hit into a
 * PathRoutes.Selection: a route key, a label, a kind code and an owner. The selection is stored in
 * PathRoutes under the player's UUID and mirrored onto the stack's CUSTOM_DATA together with the
 * route's point count. handleRightClick then reads that stored selection, so a select must come
 * first or the player only gets a no-selection message. Each action ends with pushPreview, which
 * sends the route's mode and points to that player's client.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.block.SpawnPointBlock;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.WarHorseEntity;
import com.sytedor.monster_conquest.network.clientbound.path.SyncPathRoutePayload;
import com.sytedor.monster_conquest.path.PathMode;
import com.sytedor.monster_conquest.path.PathRoute;
import com.sytedor.monster_conquest.path.PathRoutes;
import com.sytedor.monster_conquest.util.RaycastUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Path Tool (路径工具).
 *
 * Selects a lone unit, a squad, an army or a spawner and edits the waypoint
 * route bound to that selection:
 *   - select:      pick the unit or spawner the player is looking at
 *   - right-click: append a waypoint to the selected route
 *   - sneak + right-click: clear the selected route
 *
 * Path mode, select mode and the current selection are stored in the tool
 * stack's CUSTOM_DATA. The selected route is echoed to the client via
 * {@link SyncPathRoutePayload} as a preview.
 */
public class PathToolItem extends Item {

    /**
     * Tag keys inside the stack's CUSTOM_DATA: the two mode keys hold enum names, the SEL_* keys
     * are written together by writeSelection, and SelPoints is kept by writePointCount.
     */
    private static final String KEY_PATH_MODE   = "PathMode";
    private static final String KEY_SELECT_MODE = "SelectMode";
    private static final String KEY_SEL_KIND    = "SelKind";
    private static final String KEY_SEL_SQUAD   = "SelSquad";
    private static final String KEY_SEL_POS     = "SelPos";
    private static final String KEY_SEL_ID      = "SelId";
    private static final String KEY_SEL_POINTS  = "SelPoints";

    /**
     * Kind codes stored under SelKind; a stack with no selection reads 0 from the tag, which is
     * the same value as SEL_UNIT.
     */
    public static final int SEL_UNIT    = 0;
    public static final int SEL_ARMY    = 1;
    public static final int SEL_SQUAD   = 2;
    public static final int SEL_SPAWNER = 3;

    /**
     * Chooses how selectUnit groups a targeted unit: SINGLE gives it its own route, ARMY folds it
     * into its squad's or commander's route.
     */
    public enum SelectMode {
        SINGLE("msg.monster_conquest.path_tool.select.single"),
        ARMY  ("msg.monster_conquest.path_tool.select.army");

        private final String translationKey;
        SelectMode(String translationKey) { this.translationKey = translationKey; }

        public Component getDisplayName() { return Component.translatable(translationKey); }

        /**
         * Wraps around the constants, e.g. ARMY has ordinal 1, (1 + 1) % 2 = 0, so the next mode
         * is SINGLE.
         */
        public SelectMode next() {
            SelectMode[] vals = values();
            return vals[(this.ordinal() + 1) % vals.length];
        }
    }

    public PathToolItem(Properties props) { super(props); }

    public static PathMode getPathMode(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing key reads as an empty string, which valueOf rejects, so an unconfigured stack
        // or an unknown stored name falls back to PATROL.
        try { return PathMode.valueOf(tag.getString(KEY_PATH_MODE)); }
        catch (Exception e) { return PathMode.PATROL; }
    }

    public static SelectMode getSelectMode(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Same fallback pattern as getPathMode, but the default select mode is ARMY.
        try { return SelectMode.valueOf(tag.getString(KEY_SELECT_MODE)); }
        catch (Exception e) { return SelectMode.ARMY; }
    }

    private static void put(ItemStack stack, String key, String value) {
        // Edits a copy of the tag and stores a new CustomData, since the change only reaches the
        // stack through stack.set.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(key, value);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void writeSelection(ItemStack stack, int kind, int squad, long pos, String id) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(KEY_SEL_KIND, kind);
        tag.putInt(KEY_SEL_SQUAD, squad);
        tag.putLong(KEY_SEL_POS, pos);
        // The position is a packed BlockPos.asLong, used only by spawner selections and 0
        // otherwise; a null id is stored as an empty string so the key is always present.
        tag.putString(KEY_SEL_ID, id == null ? "" : id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Persist the active route's waypoint count on the stack. */
    public static void writePointCount(ItemStack stack, int count) {
        // Called after every select, clear and add so the stack's count tracks the size of the
        // route it points at.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(KEY_SEL_POINTS, count);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * These getters return the tag defaults (0, 0L or an empty string) when a key was never
     * written.
     */
    public static int getSelKind(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(KEY_SEL_KIND);
    }
    public static int getSelSquad(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(KEY_SEL_SQUAD);
    }
    public static long getSelPos(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getLong(KEY_SEL_POS);
    }
    public static String getSelId(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(KEY_SEL_ID);
    }
    public static int getSelPoints(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(KEY_SEL_POINTS);
    }

    public static void cyclePathMode(ServerPlayer player, ItemStack stack) {
        // The new mode is saved on the stack first, so later waypoints added through
        // handleRightClick pick it up via getPathMode.
        PathMode next = getPathMode(stack).next();
        put(stack, KEY_PATH_MODE, next.name());

        // On the server the currently selected route is switched to the new mode at once, and the
        // preview is re-sent so the client shows the change; with no selection only the stack
        // changes.
        if (player.level() instanceof ServerLevel level) {
            PathRoutes routes = PathRoutes.get(level);
            PathRoutes.Selection sel = PathRoutes.selectionOf(player.getUUID());
            if (sel != null) {
                routes.setRouteMode(sel.key(), next);
                pushPreview(player, routes, sel.key());
            }
        }

        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.path_tool.mode_switched", next.getDisplayName()),
                true);
    }

    public static void cycleSelectMode(ServerPlayer player, ItemStack stack) {
        SelectMode next = getSelectMode(stack).next();
        // Only the stack changes here; an existing selection keeps its grouping until the player
        // selects again.
        put(stack, KEY_SELECT_MODE, next.name());
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.path_tool.select_switched", next.getDisplayName()),
                true);
    }

    /** Unit per the tool's targeting rules: soldiers, commanders, or a war horse carrying a soldier. */
    public static boolean isUnit(net.minecraft.world.entity.Entity entity) {
        // && binds tighter than ||, so a war horse counts only when its first passenger is a
        // soldier; a horse with no rider or another rider is rejected.
        return entity instanceof AbstractArmySoldier
                || entity instanceof AbstractArmyCommander
                || entity instanceof WarHorseEntity horse
                && horse.getFirstPassenger() instanceof AbstractArmySoldier;
    }

    public static void select(ServerPlayer player, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PathRoutes routes = PathRoutes.get(level);
        boolean creative = player.isCreative();

        // Units are tried first, out to 256 blocks, with isUnit as the filter; blocks are only
        // checked when no unit is hit.
        Entity target = RaycastUtil.raycastEntity(player, 256.0, PathToolItem::isUnit);
        if (target != null) {
            // Riding a war horse selects the soldier aboard, not the mount
            if (target instanceof WarHorseEntity horse
                    && horse.getFirstPassenger() instanceof AbstractArmySoldier rider) {
                target = rider;
            }
            // Ownership lock: survival players may only select their own units
            if (!creative && !isOwnUnit(player, target)) {
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.path_tool.not_yours"), true);
                pushPreview(player, routes, null);
                return;
            }
            // The grouping depends on the stack's SelectMode, so the same soldier can resolve to a
            // unit, squad or army route.
            PathRoutes.Selection sel = selectUnit(player, stack, target);
            if (sel != null) {
                PathRoutes.setSelection(player.getUUID(), sel);
                // Reads the route's existing size so reselecting a target shows the waypoints it
                // already has rather than zero.
                int count = routes.pointCount(sel.key());
                // SEL_ID holds the picked unit's UUID
                writeSelection(stack, sel.kind(), sel.squad(), sel.pos(), target.getUUID().toString());
                writePointCount(stack, count);
                // Sends the edited stack data to the client's inventory so the tool reflects the
                // new selection.
                player.inventoryMenu.broadcastChanges();
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.path_tool.selected", sel.label(), count),
                        true);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 1.6f);
                pushPreview(player, routes, sel.key());
            }
            return;
        }

        // No unit hit — fall back to a block target (independent spawner); spawner selection is creative only
        HitResult hit = player.pick(256.0, 0.0f, false);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = ((BlockHitResult) hit).getBlockPos();
            if (level.getBlockState(pos).getBlock() instanceof SpawnPointBlock) {
                if (!creative) {
                    player.displayClientMessage(
                            Component.translatable("msg.monster_conquest.path_tool.spawner_creative"), true);
                    pushPreview(player, routes, null);
                    return;
                }
                // Spawner selections carry no owner, so handleRightClick's ownership check lets
                // only creative players edit them, matching the creative-only rule here.
                PathRoutes.Selection sel = new PathRoutes.Selection(
                        PathRoutes.spawnerKey(pos),
                        Component.translatable("msg.monster_conquest.path_tool.spawner"),
                        SEL_SPAWNER, 0, pos.asLong(), null);
                PathRoutes.setSelection(player.getUUID(), sel);
                // No entity is involved, so the id is empty and the block position identifies the
                // spawner.
                writeSelection(stack, SEL_SPAWNER, 0, pos.asLong(), "");
                writePointCount(stack, routes.pointCount(sel.key()));
                player.inventoryMenu.broadcastChanges();
                player.displayClientMessage(
                        Component.translatable("msg.monster_conquest.path_tool.selected",
                                sel.label(), routes.pointCount(sel.key())),
                        true);
                pushPreview(player, routes, sel.key());
                return;
            }
        }

        // Reached when nothing is hit, or when the block hit is not a SpawnPointBlock.
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.path_tool.nothing"), true);
        pushPreview(player, routes, null);
    }

    /** Pick a route key for the targeted unit given the current SelectMode. Returns null if the
     *  target is neither a soldier nor a commander. */
    @Nullable
    private static PathRoutes.Selection selectUnit(ServerPlayer player, ItemStack stack, Entity target) {
        // The faction owner becomes the selection's owner for unit and army routes; squad routes
        // use the commander UUID instead.
        UUID owner = ownFactionOwner(target);
        if (getSelectMode(stack) == SelectMode.SINGLE) {
            // SINGLE plots a standalone path, so a player soldier leaves its squad
            if (target instanceof AbstractArmySoldier s && s.isPlayerArmy() && s.getSquadId() > 0) {
                s.setSquadId(0);
                player.displayClientMessage(Component.translatable(
                                "msg.monster_conquest.path_tool.left_squad", target.getDisplayName()), true);
            }
            return new PathRoutes.Selection(PathRoutes.unitKey(target.getUUID()),
                    target.getDisplayName(), SEL_UNIT, 0, 0L, owner);
        }
        // ARMY mode folds by commander + squad
        if (target instanceof AbstractArmySoldier soldier) {
            UUID commanderId = soldier.getCommanderUuid().orElse(null);
            // A soldier with no commander cannot be folded, so it falls back to its own unit route
            // even in ARMY mode.
            if (commanderId == null) {
                return new PathRoutes.Selection(PathRoutes.unitKey(target.getUUID()),
                        target.getDisplayName(), SEL_UNIT, 0, 0L, owner);
            }
            // Player squads fold in by squad number, other soldiers fold by commander
            if (soldier.isPlayerArmy()) {
                int squad = soldier.getSquadId();
                // A squad id of 0 or below means no squad, so the soldier keeps a personal route;
                // e.g. squad 2 under commander C instead maps to squadKey(C, 2) with kind
                // SEL_SQUAD.
                if (squad <= 0) {
                    return new PathRoutes.Selection(PathRoutes.unitKey(target.getUUID()),
                            target.getDisplayName(), SEL_UNIT, 0, 0L, owner);
                }
                return new PathRoutes.Selection(PathRoutes.squadKey(commanderId, squad),
                        Component.translatable("msg.monster_conquest.path_tool.player_squad", squad),
                        SEL_SQUAD, squad, 0L, commanderId);
            }
            // Non-player soldiers share a single route keyed by their commander, the same key a
            // directly targeted commander gets below.
            return new PathRoutes.Selection(PathRoutes.armyKey(commanderId),
                    Component.translatable("msg.monster_conquest.path_tool.army"),
                    SEL_ARMY, 0, 0L, owner);
        }
        if (target instanceof AbstractArmyCommander cmd) {
            return new PathRoutes.Selection(PathRoutes.armyKey(cmd.getUUID()),
                    Component.translatable("msg.monster_conquest.path_tool.army"),
                    SEL_ARMY, 0, 0L, owner);
        }
        return null;
    }

    /** Player UUID parsed from the entity's faction id, or null when it is not a player faction. */
    @Nullable
    private static UUID ownFactionOwner(Entity entity) {
        // Only soldiers and commanders carry a faction id here; any other entity gives a null
        // faction.
        ResourceLocation faction = entity instanceof AbstractArmySoldier s ? s.getFactionId()
                : entity instanceof AbstractArmyCommander c ? c.getFactionId() : null;
        return FactionIds.parsePlayer(faction);
    }

    /** True when the targeted entity is part of the player's own faction. */
    private static boolean isOwnUnit(ServerPlayer player, Entity entity) {
        UUID owner = ownFactionOwner(entity);
        // A null owner (not a player faction) never matches, so survival players cannot claim
        // non-player units.
        return owner != null && owner.equals(player.getUUID());
    }

    public static void handleRightClick(ServerPlayer player, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PathRoutes routes = PathRoutes.get(level);
        // Uses the selection stored in PathRoutes for this player, not the copy on the stack; the
        // stack copy only mirrors it.
        PathRoutes.Selection sel = PathRoutes.selectionOf(player.getUUID());

        if (sel == null) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.path_tool.no_selection"), true);
            pushPreview(player, routes, null);
            return;
        }

        // Ownership lock: the selection must belong to this player (creative bypasses).
        if (!player.isCreative() && (sel.owner() == null || !sel.owner().equals(player.getUUID()))) {
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.path_tool.not_yours"), true);
            pushPreview(player, PathRoutes.get(level), null);
            return;
        }

        // Sneaking while using the item clears the whole route instead of adding a point.
        if (player.isSecondaryUseActive()) {
            routes.clear(sel.key());
            // The route is now empty, so the stack count is set to 0 directly rather than read
            // back.
            writePointCount(stack, 0);
            player.inventoryMenu.broadcastChanges();
            player.displayClientMessage(
                    Component.translatable("msg.monster_conquest.path_tool.cleared", sel.label()), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 0.7f);
            pushPreview(player, routes, sel.key());
            return;
        }

        // Prefer the top of the targeted block; fall back to a fixed-distance point in air
        BlockPos hit = RaycastUtil.raycastBlock(player, 256.0);
        // A block hit at (10, 64, -3) gives (10.5, 65.0, -2.5), the centre of its top face; a miss
        // puts the point 16 blocks from the eyes along the look direction.
        Vec3 point = (hit != null)
                ? new Vec3(hit.getX() + 0.5, hit.getY() + 1.0, hit.getZ() + 0.5)
                : player.getEyePosition().add(player.getLookAngle().scale(16.0));

        // The route takes the stack's current path mode, and the returned route's size is the new
        // count, e.g. the third click reports 3.
        PathRoute route = routes.addPoint(sel.key(), getPathMode(stack), point);
        writePointCount(stack, route.size());
        player.inventoryMenu.broadcastChanges();
        player.displayClientMessage(
                Component.translatable("msg.monster_conquest.path_tool.added",
                        route.size(), sel.label(), route.getMode().getDisplayName()),
                true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        pushPreview(player, routes, sel.key());
    }

    private static void pushPreview(ServerPlayer player, PathRoutes routes, @Nullable String key) {
        // A null key or an unknown route counts as no route.
        PathRoute route = routes.route(key);
        if (route == null || route.size() == 0) {
            // With no route or no points, an empty point list under the PATROL ordinal is sent,
            // replacing whatever preview the client had.
            PacketDistributor.sendToPlayer(player,
                    new SyncPathRoutePayload(PathMode.PATROL.ordinal(), List.of()));
            return;
        }
        // The mode goes over as an ordinal, so PathMode's constant order must be the same on both
        // sides; List.copyOf sends an immutable snapshot of the points.
        PacketDistributor.sendToPlayer(player,
                new SyncPathRoutePayload(route.getMode().ordinal(), List.copyOf(route.getPoints())));
    }

    /** Push the player's current selection's full route to their client. */
    public static void syncPreview(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PathRoutes.Selection sel = PathRoutes.selectionOf(player.getUUID());
        // Sends the route of the player's current selection, or the empty preview when nothing is
        // selected.
        pushPreview(player, PathRoutes.get(level), sel == null ? null : sel.key());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Both modes come from the stack itself, so the tooltip needs no server-side route data.
        PathMode pathMode = getPathMode(stack);
        SelectMode selectMode = getSelectMode(stack);

        // Reuses the mode-switch message keys to label the current path and select modes.
        tooltip.add(Component.translatable(
                "msg.monster_conquest.path_tool.mode_switched", pathMode.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(
                "msg.monster_conquest.path_tool.select_switched", selectMode.getDisplayName())
                .withStyle(ChatFormatting.GOLD));

        tooltip.add(Component.translatable("item.monster_conquest.path_tool.tip1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.path_tool.tip2")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.path_tool.tip3")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.path_tool.tip4")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The base tooltip is added after the tool's own lines.
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
