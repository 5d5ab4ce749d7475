/*
 * Shows and edits one spawn point's settings: a self-drawn panel scaled into the window by a
 * GuiViewport, a scrollable unit list on the left, a column of step and cycle buttons on the
 * right, and the egg slot and player inventory below. The screen never changes a setting locally.
 * Each click reads the current value from the menu's synced data slots, works out the new value
 * and sends an action code and value to the server in a SpawnPointConfigPayload, so the display
 * changes only once the synced slots change. Each frame, render converts the mouse into panel
 * coordinates, rebuilds the egg view from slot 0, and refreshes button labels and active flags
 * before drawing. Every mouse handler converts coordinates through the same viewport before
 * hit-testing.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.block.SpawnPointService;
import com.sytedor.monster_conquest.item.CommanderSpawnEggItem;
import com.sytedor.monster_conquest.item.SoldierSpawnEggItem;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;
import com.sytedor.monster_conquest.network.serverbound.spawn.SpawnPointConfigPayload;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * 刷兵点 GUI：
 * - 左侧：全部兵种的可滚动列表；槽位里有蛋时列表锁定。
 * - 右侧：阵营 / 形态 / 等级 / 每批数量 / 间隔 / 累计上限 / 存活上限 逐行调节。
 * - 下方：路线点数、统计、状态文字，以及刷兵蛋槽与玩家背包。
 * 视口缩放 {@link GuiViewport#fit}。
 */
public class SpawnPointScreen extends AbstractContainerScreen<SpawnPointMenu> {

    /**
     * Logical panel size in unscaled pixels. It is used as imageWidth/imageHeight and as the size
     * GuiViewport.fit must fit into the window.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 286;

    /**
     * List box in panel coordinates. With 12-pixel rows the 126-pixel box holds 10.5 rows, so a
     * row can be partly visible; renderUnitList clips it with a scissor.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 18;
    private static final int LIST_W = 136;
    private static final int LIST_H = 126;
    private static final int ROW_H = 12;

    /**
     * Right-column x positions, all relative to leftPos, which init sets to 0.
     */
    private static final int RX = 152;              // 右侧面板 x
    private static final int RCTRL_X = 200;         // 右侧控件 x（< / −）
    private static final int SPIN_R_X = 286;        // + ：x 286~304
    private static final int CYCLE_R_X = 352;       // > ：x 352~370
    private static final int WIDE_X = 322;          // 右侧宽按钮 x
    private static final int BAR_BTN_W = 50;        // 右侧宽按钮宽
    private static final int SCTRL_H = 16;

    /**
     * Row n of the right column starts at RY0 + n * RY_STEP. Buttons sit 2 pixels lower so a
     * 16-pixel button centres in a 20-pixel row; for example, row 5 buttons are at y 18 + 100 + 2
     * = 120.
     */
    private static final int RY0 = 18;              // 首行顶
    private static final int RY_STEP = 20;

    /**
     * renderBg draws the 3x9 inventory backgrounds at these offsets and the hotbar row at
     * HOTBAR_Y, spaced 18 pixels per slot.
     */
    private static final int INV_X = 109;           // 玩家背包 x = leftPos + INV_X
    private static final int INV_Y = 206;           // 玩家背包 y = topPos + INV_Y
    private static final int HOTBAR_Y = 264;

    /**
     * y positions of the lines below the right column. The reset and clear-path buttons are placed
     * on the stats and path rows.
     */
    private static final int PATH_ROW_Y = 158;      // 路线行
    private static final int STATS_Y = 178;         // 统计行
    private static final int STATUS_Y = 192;        // 状态行

    /**
     * Values sent when a limit toggle switches from unlimited back to limited.
     */
    private static final int DEFAULT_MAX_TOTAL = 100;
    private static final int DEFAULT_MAX_ALIVE = 20;

    // 颜色
    private static final int COL_BG = 0xF0101418;
    /**
     * ARGB colours; the alpha byte comes first.
     */
    private static final int COL_BORDER = 0xFF3C4650;
    private static final int COL_TEXT = 0xFFD8DEE6;
    private static final int COL_TEXT_DIM = 0xFF8C98A4;
    private static final int COL_SELECTED = 0x805C86C0;
    private static final int COL_OK = 0xFF7ED07E;
    private static final int COL_WARN = 0xFFE0B870;

    // 左侧列表：滚轮滚动偏移（像素）+ 自绘滚动条拖动。
    private int listScroll = 0;
    /**
     * True from a left press on the scrollbar until the left button is released. While it is set,
     * drags move the bar instead of reaching the widgets.
     */
    private boolean draggingBar = false;
    /**
     * Distance in panel pixels from the thumb's top to the grab point, so the thumb does not jump
     * under the cursor while it is dragged.
     */
    private double barDragOffset = 0;

    /** 槽位蛋的视图（{@link #updateEggView} 写，{@link #updateWidgets} 与 {@link #renderLabels} 读），null 表示无蛋。 */
    @Nullable private EggView eggView;

    /** 蛋展示所需的最小视图：名称、阵营、形态（步兵/骑兵）、等级、是否单级兵。 */
    private record EggView(Component name, ResourceLocation faction, boolean mounted, int tier, boolean singleLevel) {}

    // 缩放视口
    private GuiViewport viewport = new GuiViewport(1.0f, 0, 0);

    // 小控件
    private Button enabledButton;
    /**
     * All buttons are created in init and have their labels and active flags rewritten every frame
     * by updateWidgets.
     */
    private Button factionPrev;
    private Button factionNext;
    private Button mountedButton;
    private Button tierPrev;
    private Button tierNext;
    private Button batchDown;
    private Button batchUp;
    private Button intervalDown;
    private Button intervalUp;
    private Button maxTotalDown;
    private Button maxTotalUp;
    private Button maxTotalToggle;
    private Button maxAliveDown;
    private Button maxAliveUp;
    private Button maxAliveToggle;
    private Button resetButton;
    private Button clearPathButton;

    /**
     * Widens the container image to the custom panel. The inventory label is pushed below the
     * panel, outside everything that is drawn.
     */
    public SpawnPointScreen(SpawnPointMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_W;
        this.imageHeight = PANEL_H;
        // 玩家背包标签移到画布之外，不显示。
        this.inventoryLabelY = imageHeight + 10;
    }

    @Override
    protected void init() {
        super.init();
        // Computes the scale and offset that fit the PANEL_W x PANEL_H panel into the current
        // screen. From here on, mouse and draw coordinates go through this viewport.
        this.viewport = GuiViewport.fit(this.width, this.height, PANEL_W, PANEL_H, 8);
        // super.init centred the image with leftPos/topPos. They are zeroed because the viewport
        // does the placing, so all widget bounds and hit tests are panel-local.
        this.leftPos = 0;
        this.topPos = 0;
        // Scroll is reset whenever init runs (for example on a window resize), then clamped to the
        // current list length.
        this.listScroll = 0;
        clampScroll();

        int left = this.leftPos;
        int top = this.topPos;
        // Top of the first right-hand row. Each control below adds a multiple of RY_STEP plus 2.
        int by = top + RY0;

        // Switch button at the top right. Its label and active flag are set each frame from sync
        // slots 11 and 12.
        enabledButton = addRenderableWidget(Button.builder(Component.empty(), b -> toggleEnabled())
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.enabled.tip")))
                .bounds(left + 288, top + 2, 84, SCTRL_H).build());

        // Faction buttons wrap around the faction list (see cycleFaction). updateWidgets disables
        // them for commander units or when an egg is present.
        factionPrev = addRenderableWidget(Button.builder(Component.literal("<"), b -> cycleFaction(-1))
                        .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.faction.tip")))
                        .bounds(left + RCTRL_X, by + 2, 18, SCTRL_H).build());

        factionNext = addRenderableWidget(Button.builder(Component.literal(">"), b -> cycleFaction(1))
                        .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.faction.tip")))
                        .bounds(left + CYCLE_R_X, by + 2, 18, SCTRL_H).build());

        // 形态按钮的文字每帧在 updateWidgets 里设置。
        mountedButton = addRenderableWidget(Button.builder(Component.empty(), b -> toggleMounted())
                        .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.form.tip")))
                        .bounds(left + RCTRL_X, by + RY_STEP + 2, 84, SCTRL_H).build());

        // Tier buttons send the current tier plus or minus one, with no client-side bound.
        tierPrev = addRenderableWidget(Button.builder(Component.literal("<"), b -> stepTier(-1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.tier.tip")))
                .bounds(left + RCTRL_X, by + 2 * RY_STEP + 2, 18, SCTRL_H).build());

        tierNext = addRenderableWidget(Button.builder(Component.literal(">"), b -> stepTier(1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.tier.tip")))
                .bounds(left + CYCLE_R_X, by + 2 * RY_STEP + 2, 18, SCTRL_H).build());

        // Batch size step; step() still applies the Shift multiplier to it.
        batchDown = addRenderableWidget(Button.builder(Component.literal("-"), b -> stepBatch(-1))
                .bounds(left + RCTRL_X, by + 3 * RY_STEP + 2, 18, SCTRL_H).build());
        batchUp = addRenderableWidget(Button.builder(Component.literal("+"), b -> stepBatch(1))
                .bounds(left + SPIN_R_X, by + 3 * RY_STEP + 2, 18, SCTRL_H).build());

        // Interval step; with Shift held it moves by 10 instead of 1.
        intervalDown = addRenderableWidget(Button.builder(Component.literal("-"), b -> stepInterval(-1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + RCTRL_X, by + 4 * RY_STEP + 2, 18, SCTRL_H).build());
        intervalUp = addRenderableWidget(Button.builder(Component.literal("+"), b -> stepInterval(1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + SPIN_R_X, by + 4 * RY_STEP + 2, 18, SCTRL_H).build());

        // 累计上限（total）："无限制"开关 + 限制时 - / +（行 5）。
        maxTotalDown = addRenderableWidget(Button.builder(Component.literal("-"), b -> stepMaxTotal(-1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + RCTRL_X, by + 5 * RY_STEP + 2, 18, SCTRL_H).build());
        // The + and − buttons are disabled while the total limit is negative (unlimited).
        maxTotalUp = addRenderableWidget(Button.builder(Component.literal("+"), b -> stepMaxTotal(1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + SPIN_R_X, by + 5 * RY_STEP + 2, 18, SCTRL_H).build());
        // Switches between unlimited (-1) and DEFAULT_MAX_TOTAL. The label is set per frame by
        // limitLabel.
        maxTotalToggle = addRenderableWidget(Button.builder(Component.empty(), b -> toggleMaxTotal())
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.max_total.tip")))
                .bounds(left + WIDE_X, by + 5 * RY_STEP + 2, BAR_BTN_W, SCTRL_H).build());

        // 存活上限（alive，行 6）
        maxAliveDown = addRenderableWidget(Button.builder(Component.literal("-"), b -> stepMaxAlive(-1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + RCTRL_X, by + 6 * RY_STEP + 2, 18, SCTRL_H).build());
        // Alive limit +; it follows the same unlimited rule as the total limit.
        maxAliveUp = addRenderableWidget(Button.builder(Component.literal("+"), b -> stepMaxAlive(1))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.shift_tip")))
                .bounds(left + SPIN_R_X, by + 6 * RY_STEP + 2, 18, SCTRL_H).build());
        // Switches the alive limit between -1 and DEFAULT_MAX_ALIVE.
        maxAliveToggle = addRenderableWidget(Button.builder(Component.empty(), b -> toggleMaxAlive())
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.max_alive.tip")))
                .bounds(left + WIDE_X, by + 6 * RY_STEP + 2, BAR_BTN_W, SCTRL_H).build());

        // 重置统计 / 清除路线点。
        resetButton = addRenderableWidget(Button.builder(Component.translatable("gui.monster_conquest.spawn_point.reset"),
                        b -> send(8, 0))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.reset.tip")))
                .bounds(left + WIDE_X, top + STATS_Y - 2, BAR_BTN_W, SCTRL_H).build());
        // Sends action 10 (clear route) with value 0. It is only active while sync slot 13, the
        // route point count, is positive.
        clearPathButton = addRenderableWidget(Button.builder(Component.translatable("gui.monster_conquest.spawn_point.clear_path"),
                        b -> send(10, 0))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.spawn_point.clear_path.tip")))
                .bounds(left + WIDE_X, top + PATH_ROW_Y, BAR_BTN_W, SCTRL_H).build());
    }

    @Override
    public boolean isPauseScreen() {
        // Opening this screen does not pause a single-player game.
        return false;
    }

    /**
     * Replaces the vanilla background with the panel. render has already painted the full-screen
     * dim before this runs.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 不用原版背景，直接画自绘面板。
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    // ---------- 交互发送 ----------
    // 动作码：0 兵种、1 阵营、2 形态、3 等级、4 每批数量、5 间隔、6 累计上限、7 存活上限、8 重置统计、9 开关、10 清除路线。
    // 同步槽：0 兵种、1 阵营、2 形态、3 等级、4 每批数量、5 间隔、6 累计上限、7 存活上限、
    //         8 已刷数量、9 存活数量、10 状态、11 开关、12 全局禁用、13 路线点数。

    private void send(int action, int value) {
        // One packet per call carries only the action code and the value. The new value is always
        // derived from the last synced value, so two clicks before a sync arrives send the same
        // value.
        PacketDistributor.sendToServer(new SpawnPointConfigPayload(action, value));
    }

    /**
     * Wraps in both directions. For example, with 4 factions and index 0, a delta of -1 gives
     * floorMod(-1, 4) = 3, the last faction.
     */
    private void cycleFaction(int delta) {
        int size = SpawnPointService.FACTIONS.size();
        int idx = menu.getSync(1);
        send(1, Math.floorMod(idx + delta, size));
    }

    /**
     * Sync slot 2 is 1 for cavalry and anything else for infantry; the opposite value is sent.
     */
    private void toggleMounted() {
        boolean mounted = menu.getSync(2) == 1;
        send(2, mounted ? 0 : 1);
    }

    /**
     * The switch state is read from sync slot 11 but sent as action 9, because action codes and
     * sync slot numbers differ from 8 onward.
     */
    private void toggleEnabled() {
        boolean enabled = menu.getSync(11) == 1;
        send(9, enabled ? 0 : 1);
    }

    private void stepTier(int delta) {
        // The tier is sent unbounded. For example, tier 0 with < sends -1.
        send(3, menu.getSync(3) + delta);
    }

    private void stepBatch(int delta) {
        // With Shift held, a click changes the batch size by 10 instead of 1.
        send(4, menu.getSync(4) + step(delta));
    }

    private void stepInterval(int delta) {
        send(5, menu.getSync(5) + step(delta));
    }

    /**
     * For example, if the total limit is 100, − sends 100 + step(-10), which is 90, or 0 with
     * Shift held.
     */
    private void stepMaxTotal(int delta) {
        // 每次 ±10，按住 Shift 时 ±100。
        send(6, menu.getSync(6) + step(delta * 10));
    }

    private void stepMaxAlive(int delta) {
        // Same as the batch step: ±1, or ±10 with Shift held.
        send(7, menu.getSync(7) + step(delta));
    }

    /** 限制按钮：无限制 → 限制（给默认值）；限制 → 无限制。 */
    private void toggleMaxTotal() {
        int v = menu.getSync(6);
        send(6, v < 0 ? DEFAULT_MAX_TOTAL : -1);
    }

    private void toggleMaxAlive() {
        int v = menu.getSync(7);
        send(7, v < 0 ? DEFAULT_MAX_ALIVE : -1);
    }

    /**
     * Multiplies by 10 while Shift is held. For example, base 1 becomes 10 and base 10 becomes
     * 100.
     */
    private static int step(int base) {
        return Screen.hasShiftDown() ? base * 10 : base;
    }

    /**
     * Inclusive bounds in panel-local coordinates. Callers must convert screen coordinates through
     * the viewport first.
     */
    private boolean inList(double mx, double my) {
        return mx >= leftPos + LIST_X && mx <= leftPos + LIST_X + LIST_W
                && my >= topPos + LIST_Y && my <= topPos + LIST_Y + LIST_H;
    }

    /** 滚动条轨道命中区（列表右侧细条）。 */
    private boolean inScrollbar(double mx, double my) {
        // The thumb is drawn in the list's rightmost 3 pixels. The hit zone widens this to 3
        // pixels left and 5 right of barX (x 138 to 146 in panel space) and only exists when the
        // list can scroll.
        int barX = leftPos + LIST_X + LIST_W - 3;
        return maxListScroll() > 0 && mx >= barX - 3 && mx <= barX + 5
                && my >= topPos + LIST_Y && my <= topPos + LIST_Y + LIST_H;
    }

    private int listContentHeight() {
        // One ROW_H per unit in SpawnPointService.UNITS.
        return SpawnPointService.UNITS.size() * ROW_H;
    }

    private int maxListScroll() {
        // For example, 20 units give 240 - 126 = 114 pixels of scroll. Lists that fit in the box
        // give 0.
        return Math.max(0, listContentHeight() - LIST_H);
    }

    /**
     * The thumb is scaled to the visible fraction, with a minimum of 10. For example, with 240
     * pixels of content it is 126 * 126 / 240 = 66 pixels. Empty content fills the whole track.
     */
    private int listBarHeight() {
        int content = listContentHeight();
        if (content <= 0) return LIST_H;
        return Math.max(10, LIST_H * LIST_H / content);
    }

    /**
     * Maps the scroll linearly onto the free track. For example, scroll 57 of 114 with a 66-pixel
     * thumb puts the top at 18 + 60 * 57 / 114 = 48.
     */
    private int listBarY() {
        int max = maxListScroll();
        if (max <= 0) return topPos + LIST_Y;
        return topPos + LIST_Y + (LIST_H - listBarHeight()) * listScroll / max;
    }

    /** 把滚动条拖到当前鼠标位置（保持按下时的抓点偏移）。 */
    private void applyBarDrag(double my) {
        int max = maxListScroll();
        if (max <= 0) return;
        int barH = listBarHeight();
        int travel = Math.max(1, LIST_H - barH);
        double top = topPos + LIST_Y;
        double t = Mth.clamp(my - barDragOffset, top, top + travel);
        listScroll = Mth.clamp((int) Math.round((t - top) * max / travel), 0, max);
    }

    private void clampScroll() {
        // Keeps the scroll within [0, maxListScroll()]; it becomes 0 when everything fits.
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Converted before any test, and the converted values are also what super receives, so
        // widgets hit-test in panel space.
        mx = viewport.localX(mx);
        my = viewport.localY(my);
        if (inList(mx, my)) {
            // Each wheel notch moves 24 pixels. For example, scrollY = 1 subtracts 24 and scrolls
            // two rows toward the top.
            listScroll -= (int) Math.round(scrollY * ROW_H * 2);   // 每格滚 2 行
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        mx = viewport.localX(mx);
        my = viewport.localY(my);
        // 滚动条：点条按住拖动，点轨道直接跳。
        if (button == 0 && inScrollbar(mx, my)) {
            int barH = listBarHeight();
            int barY = listBarY();
            // A press on the thumb keeps the grab point. A press on the track centres the thumb on
            // the cursor and scrolls there at once.
            if (my >= barY && my <= barY + barH) {
                barDragOffset = my - barY;
            } else {
                barDragOffset = barH / 2.0;
                applyBarDrag(my);
            }
            draggingBar = true;
            return true;
        }
        if (button == 0 && inList(mx, my)) {
            // 有蛋锁定时，列表不可点，但吞掉点击避免误触背后控件。
            if (isUnitLocked()) {
                return true;
            }
            // Converts y into a row index through the scroll. For example, 30 pixels below the
            // list top with scroll 24 gives (30 + 24) / 12 = 4.
            int row = (int) ((my - (topPos + LIST_Y) + listScroll) / ROW_H);
            if (row >= 0 && row < SpawnPointService.UNITS.size()) {
                send(0, row);
                return true;
            }
            // A click below the last row is still consumed, so nothing behind the list reacts.
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        mx = viewport.localX(mx);
        my = viewport.localY(my);
        // Drag deltas are scaled into panel units as well as the position.
        dragX = viewport.localDelta(dragX);
        dragY = viewport.localDelta(dragY);
        if (draggingBar) {
            applyBarDrag(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        mx = viewport.localX(mx);
        my = viewport.localY(my);
        // Only a left release ends a bar drag; other buttons pass through to super.
        if (button == 0 && draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Converted so widget hover states use panel coordinates.
        super.mouseMoved(viewport.localX(mouseX), viewport.localY(mouseY));
    }

    private boolean isUnitLocked() {
        // Slot 0 is the egg slot. Any non-empty stack there locks the unit list.
        return !menu.getSlot(0).getItem().isEmpty();
    }

    // ---------- 渲染 ----------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Converted once and used for both the widgets and the list, which are drawn inside the
        // viewport transform.
        int logicMouseX = viewport.localX(mouseX);
        int logicMouseY = viewport.localY(mouseY);
        // Dims the whole window in screen coordinates, before the viewport transform is pushed.
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        viewport.push(graphics);
        // Must run before updateWidgets and renderLabels, which both read eggView.
        updateEggView();     // 每帧从槽位蛋刷新视图
        updateWidgets();
        super.render(graphics, logicMouseX, logicMouseY, partialTick);
        // The list is drawn after super.render so its rows, overlay and scrollbar sit on top of
        // the panel background. Tooltips come last.
        renderUnitList(graphics, logicMouseX, logicMouseY);
        renderTooltip(graphics, logicMouseX, logicMouseY);
        viewport.pop(graphics);
    }

    /**
     * 每帧从槽位里的蛋派生视图：阵营（NBT 优先）、形态（NBT "Cavalry"）与等级（NBT "Tier"）。空槽为 null。
     */
    private void updateEggView() {
        ItemStack egg = menu.getSlot(0).getItem();
        if (egg.isEmpty()) {
            eggView = null;
            return;
        }
        // A missing custom-data component yields an empty tag, so absent keys read as false, 0 or
        // "".
        CompoundTag tag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ResourceLocation factionFromTag = parseFaction(tag);
        boolean mounted = tag.getBoolean("Cavalry");
        int tier;
        boolean singleLevel = false;
        // Only soldier eggs carry a tier. -2 marks single-level soldiers, -1 marks other eggs, and
        // other values are real tier ordinals.
        if (egg.getItem() instanceof SoldierSpawnEggItem soldierEgg) {
            singleLevel = soldierEgg.isSingleLevel();
            if (singleLevel) {
                mounted = false;
                tier = -2;               // 单级兵专用标记，等级列显示"单级兵"
            } else {
                // 缺少 Tier 时取蛋物品的默认等级。
                tier = tag.contains("Tier") ? tag.getInt("Tier") : soldierEgg.getDefaultTier().ordinal();
                // Values above the last EquipmentTier ordinal become that ordinal, and negative
                // values become 0.
                tier = Mth.clamp(tier, 0, EquipmentTier.values().length - 1);
            }
        } else {
            tier = -1;                   // 非士兵蛋无等级
        }

        ResourceLocation faction;
        if (factionFromTag != null) {
            faction = factionFromTag;
        } else {
            // 蛋里没有阵营时：指挥官蛋取其默认阵营，其他蛋取当前配置的阵营。
            if (egg.getItem() instanceof CommanderSpawnEggItem commanderEgg) {
                faction = commanderEgg.getDefaultFaction();
            } else {
                // The synced index is clamped so an out-of-range value cannot throw from
                // FACTIONS.get.
                int factionIndex = menu.getSync(1);
                faction = SpawnPointService.FACTIONS.get(Mth.clamp(factionIndex, 0, SpawnPointService.FACTIONS.size() - 1));
            }
        }
        eggView = new EggView(egg.getHoverName(), faction, mounted, tier, singleLevel);
    }

    /** 从蛋 NBT 的 "FactionId" 解析阵营 id；缺失/无效返回 null。 */
    @Nullable
    private static ResourceLocation parseFaction(CompoundTag tag) {
        // An absent key gives an empty string, so this returns null. tryParse also returns null
        // for a malformed id.
        String raw = tag.getString("FactionId");
        if (raw.isEmpty()) return null;
        return ResourceLocation.tryParse(raw);
    }

    /** 玩家阵营显示为带玩家名的短名；取不到名时退回通用显示名。NPC 阵营走 {@link FactionDisplay}。 */
    private static Component factionLabel(ResourceLocation faction) {
        // A non-null UUID means the id is a player faction, shown with that player's name when the
        // client knows it.
        UUID owner = FactionIds.parsePlayer(faction);
        if (owner != null) {
            String name = playerName(owner);
            if (name != null) {
                return Component.translatable("faction.monster_conquest.player_short", name);
            }
        }
        return FactionDisplay.displayNameOrId(faction);
    }

    /** 客户端从在线玩家表查玩家名；取不到返回 null。 */
    @Nullable
    private static String playerName(UUID owner) {
        // Runs on the render path, so any failure, including a missing connection or profile,
        // becomes null and falls back to the generic faction name.
        try {
            Minecraft mc = Minecraft.getInstance();
            ClientPacketListener conn = mc.getConnection();
            if (conn == null) return null;
            PlayerInfo info = conn.getPlayerInfo(owner);
            return info == null || info.getProfile() == null ? null : info.getProfile().getName();
        } catch (Throwable ignored) {
            return null;   // 不能让一次异常打断渲染
        }
    }

    private void updateWidgets() {
        // Slot 12 (globally disabled) overrides slot 11 in the label and disables the switch
        // entirely.
        boolean globalOff = menu.getSync(12) == 1;
        boolean enabled = menu.getSync(11) == 1;
        enabledButton.setMessage(Component.translatable(globalOff
                ? "gui.monster_conquest.spawn_point.global_disabled"
                : (enabled ? "gui.monster_conquest.spawn_point.switch_on"
                : "gui.monster_conquest.spawn_point.switch_off")));
        enabledButton.active = !globalOff;
        // 有蛋时阵营/形态/等级由蛋决定，相关按钮锁定。
        boolean lockedByEgg = eggView != null;
        // All three flags come from the selected unit index in sync slot 0, not from the egg.
        boolean commanderSlot = SpawnPointService.isCommanderIndex(menu.getSync(0));
        boolean levelLocked = SpawnPointService.isFixedTierIndex(menu.getSync(0));
        // 飞行兵种不可切换形态。
        boolean isFlying = SpawnPointService.isFlyingIndex(menu.getSync(0));
        factionPrev.active = !commanderSlot && !lockedByEgg;
        factionNext.active = !commanderSlot && !lockedByEgg;
        // && binds tighter than ||, so the flying label shows for a single-level egg, or for a
        // flying unit whether or not there is an egg. Otherwise the egg's form wins over sync slot
        // 2.
        mountedButton.setMessage(lockedByEgg && eggView.singleLevel() || isFlying
                ? Component.translatable("tooltip.monster_conquest.role.flying")
                : Component.translatable(lockedByEgg
                        ? (eggView.mounted() ? "gui.monster_conquest.spawn_point.form.cavalry" : "gui.monster_conquest.spawn_point.form.infantry")
                        : (menu.getSync(2) == 1 ? "gui.monster_conquest.spawn_point.form.cavalry" : "gui.monster_conquest.spawn_point.form.infantry")));
        mountedButton.active = !lockedByEgg && !isFlying;
        // 等级不可调的情形（指挥官 / 单级兵 / 有蛋）统一锁两颗等级按钮。
        tierPrev.active = !commanderSlot && !lockedByEgg && !levelLocked;
        tierNext.active = !commanderSlot && !lockedByEgg && !levelLocked;

        // 累计上限：<0 = 无限制（- / + 禁用）。
        boolean unlimitedTotal = menu.getSync(6) < 0;
        maxTotalDown.active = !unlimitedTotal;
        maxTotalUp.active = !unlimitedTotal;
        maxTotalToggle.setMessage(limitLabel(unlimitedTotal));
        // 存活上限
        boolean unlimitedAlive = menu.getSync(7) < 0;
        maxAliveDown.active = !unlimitedAlive;
        maxAliveUp.active = !unlimitedAlive;
        maxAliveToggle.setMessage(limitLabel(unlimitedAlive));
        // Reset and clear-path are only clickable when there is something to reset or clear.
        resetButton.active = menu.getSync(8) > 0;
        clearPathButton.active = menu.getSync(13) > 0;
    }

    private static Component limitLabel(boolean unlimited) {
        return Component.translatable(unlimited
                ? "gui.monster_conquest.spawn_point.unlimited"
                : "gui.monster_conquest.spawn_point.limited");
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // leftPos/topPos are 0, so the panel is drawn at the viewport origin. The 1-pixel border
        // is filled first and the background covers its inside.
        int left = this.leftPos;
        int top = this.topPos;
        graphics.fill(left - 1, top - 1, left + PANEL_W + 1, top + PANEL_H + 1, COL_BORDER);
        graphics.fill(left, top, left + PANEL_W, top + PANEL_H, COL_BG);
        // 左侧列表面板
        graphics.fill(left + LIST_X, top + LIST_Y, left + LIST_X + LIST_W, top + LIST_Y + LIST_H, 0x40000000);

        // 刷兵蛋槽；有蛋时加一圈绿框。
        drawSlot(graphics, left + 9, top + 160);
        if (!menu.getSlot(0).getItem().isEmpty()) {
            int ox = left + 9, oy = top + 160;
            graphics.fill(ox - 1, oy - 1, ox + 19, oy, COL_OK);
            graphics.fill(ox - 1, oy + 18, ox + 19, oy + 19, COL_OK);
            graphics.fill(ox - 1, oy, ox, oy + 18, COL_OK);
            graphics.fill(ox + 18, oy, ox + 19, oy + 18, COL_OK);
        }
        // Three rows of nine slots, then the hotbar at HOTBAR_Y.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlot(graphics, left + INV_X + col * 18, top + INV_Y + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            drawSlot(graphics, left + INV_X + col * 18, top + HOTBAR_Y);
        }

    }

    /**
     * An 18x18 dark square with a lighter 16x16 inside, which gives a 1-pixel border.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF373737);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos/topPos, which are both 0 here, so they match
        // panel coordinates.
        graphics.drawCenteredString(this.font, this.title, PANEL_W / 2, 6, COL_TEXT);
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.list_title"), LIST_X, 6, COL_TEXT_DIM, false);
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.config"), RX, 6, COL_TEXT_DIM, false);

        // 蛋槽标题 + 两行说明。
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.egg_title"), LIST_X, 148, COL_TEXT_DIM, false);
        // The hint lines start at x 30, to the right of the egg slot.
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.egg_hint1"), 30, 158, COL_TEXT_DIM, false);
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.egg_hint2"), 30, 168, COL_TEXT_DIM, false);

        // 右侧各行的小标签。
        rowLabel(graphics, 0, "faction");
        rowLabel(graphics, 1, "form");
        rowLabel(graphics, 2, "tier");
        rowLabel(graphics, 3, "batch");
        rowLabel(graphics, 4, "interval");
        rowLabel(graphics, 5, "max_total");
        rowLabel(graphics, 6, "max_alive");

        int unitIndex = menu.getSync(0);
        boolean commanderSlot = SpawnPointService.isCommanderIndex(unitIndex);
        boolean fixedLevel = SpawnPointService.isFixedTierIndex(unitIndex);
        ResourceLocation fixedFaction = SpawnPointService.fixedFactionOf(unitIndex);

        // 阵营：有蛋 → 蛋里的阵营；固定阵营的兵种 → 其阵营；其他 → 配置的阵营。
        ResourceLocation faction;
        if (eggView != null) {
            faction = eggView.faction();
        } else if (fixedFaction != null) {
            faction = fixedFaction;
        } else {
            int factionIndex = menu.getSync(1);
            faction = SpawnPointService.FACTIONS.get(Mth.clamp(factionIndex, 0, SpawnPointService.FACTIONS.size() - 1));
        }
        // Centred between x 226 and 350, the gap between the < and > buttons.
        drawCentered(graphics, factionLabel(faction), 226, 350, RY0 + 6, COL_TEXT);
        // 等级：有蛋 → 单级兵/'-'/蛋 Tier；指挥官 → '-'；单级兵种 → 单级兵；其他 → 配置的 Tier。
        Component tierText;
        // With an egg: single-level soldiers show the single-level text, non-soldier eggs (tier
        // -1) show "-", and others show T plus the tier. Without an egg: commanders show "-",
        // fixed-tier units show the single-level text, and others show sync slot 3.
        if (eggView != null) {
            tierText = eggView.singleLevel()
                    ? Component.translatable("tooltip.monster_conquest.single_level")
                    : (eggView.tier() < 0 ? Component.literal("-") : Component.literal("T" + eggView.tier()));
        } else {
            tierText = commanderSlot ? Component.literal("-")
                    : (fixedLevel ? Component.translatable("tooltip.monster_conquest.single_level")
                    : Component.literal("T" + menu.getSync(3)));
        }
        drawCentered(graphics, tierText, 226, 350, RY0 + 2 * RY_STEP + 6, COL_TEXT);
        // Centred at x 250, between the − button (200–218) and the + button (286–304).
        drawCentered(graphics, Component.literal(String.valueOf(menu.getSync(4))), 220, 280, RY0 + 3 * RY_STEP + 6, COL_TEXT);
        int intervalSec = menu.getSync(5);
        // An interval of 0 or below is shown as unlimited.
        drawCentered(graphics, intervalSec <= 0
                        ? Component.translatable("gui.monster_conquest.spawn_point.unlimited")
                        : Component.translatable("gui.monster_conquest.spawn_point.seconds", intervalSec),
                220, 280, RY0 + 4 * RY_STEP + 6, COL_TEXT);
        // 累计（5）/ 存活（6）：无限制时空着（按钮标签已写"无限制"），有限时居中显示数字。
        int maxTotal = menu.getSync(6);
        // Negative means unlimited. The value cell is left blank because the toggle button already
        // says so.
        if (maxTotal >= 0) {
            drawCentered(graphics, Component.literal(String.valueOf(maxTotal)), 220, 280, RY0 + 5 * RY_STEP + 6, COL_TEXT);
        }
        int maxAlive = menu.getSync(7);
        if (maxAlive >= 0) {
            drawCentered(graphics, Component.literal(String.valueOf(maxAlive)), 220, 280, RY0 + 6 * RY_STEP + 6, COL_TEXT);
        }

        // 路线点数 / 统计 / 状态。
        int pathCount = menu.getSync(13);
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.path_route"), RX, PATH_ROW_Y + 6, COL_TEXT_DIM, false);
        drawCentered(graphics, pathCount <= 0
                        ? Component.translatable("gui.monster_conquest.spawn_point.path_none")
                        : Component.translatable("gui.monster_conquest.spawn_point.path_points", pathCount),
                220, 314, PATH_ROW_Y + 6, COL_TEXT);
        // Spawned and alive counts, each followed by its limit, or the unlimited text when the
        // limit is negative.
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point.stats",
                Component.literal(String.valueOf(menu.getSync(8))), limitText(maxTotal),
                Component.literal(String.valueOf(menu.getSync(9))), limitText(maxAlive)), RX, STATS_Y, COL_TEXT_DIM, false);
        // The status code in sync slot 10 chooses both the text and its colour.
        graphics.drawString(this.font, statusText(menu.getSync(10), eggView), RX, STATUS_Y,
                statusColor(menu.getSync(10)), false);
    }

    private void rowLabel(GuiGraphics graphics, int row, String id) {
        // Places the row's label at the same y as the row's centred value text.
        graphics.drawString(this.font, Component.translatable("gui.monster_conquest.spawn_point." + id), RX, RY0 + RY_STEP * row + 6, COL_TEXT_DIM, false);
    }

    /** 在 [x1,x2] 区间内水平居中渲染文本。 */
    private void drawCentered(GuiGraphics graphics, Component text, int x1, int x2, int y, int color) {
        // The integer midpoint is the centre. For example, 220 and 280 give 250.
        graphics.drawCenteredString(this.font, text, (x1 + x2) / 2, y, color);
    }

    private static Component limitText(int value) {
        // Negative is shown as the unlimited text, anything else as the number.
        return value < 0
                ? Component.translatable("gui.monster_conquest.spawn_point.unlimited")
                : Component.literal(String.valueOf(value));
    }

    private static Component unitName(DeferredHolder<EntityType<?>, ? extends EntityType<?>> holder) {
        return Component.translatable(holder.get().getDescriptionId());
    }

    private static Component statusText(int code, @Nullable EggView egg) {
        // Codes 1 to 8 have their own text; 0 and any unknown code show "waiting". Code 4 names
        // the egg, or shows an empty name if there is none.
        return switch (code) {
            case 1 -> Component.translatable("gui.monster_conquest.spawn_point.status.limit_total");
            case 2 -> Component.translatable("gui.monster_conquest.spawn_point.status.limit_alive");
            case 3 -> Component.translatable("gui.monster_conquest.spawn_point.status.no_unit");
            case 4 -> Component.translatable("gui.monster_conquest.spawn_point.status.egg",
                    egg == null ? Component.empty() : egg.name());
            case 5 -> Component.translatable("gui.monster_conquest.spawn_point.status.switched_off");
            case 6 -> Component.translatable("gui.monster_conquest.spawn_point.status.global_disabled");
            case 7 -> Component.translatable("gui.monster_conquest.spawn_point.status.editing");
            case 8 -> Component.translatable("gui.monster_conquest.spawn_point.status.not_ready");
            default -> Component.translatable("gui.monster_conquest.spawn_point.status.waiting");
        };
    }

    private static int statusColor(int code) {
        return switch (code) {
            // 0 and 4 are green, 3 and 7 are grey, and every other code is yellow.
            case 0, 4 -> COL_OK;          // 等待/蛋 → 绿
            case 3, 7 -> COL_TEXT_DIM;    // 无兵种/编辑中 → 灰
            default -> COL_WARN;          // 其余原因 → 黄
        };
    }

    /** 列表每帧绘制：选中/悬停高亮 + 锁定遮罩 + 滚动条。 */
    private void renderUnitList(GuiGraphics g, int mouseX, int mouseY) {
        int left = leftPos + LIST_X;
        int top = topPos + LIST_Y;
        boolean locked = isUnitLocked();
        List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> units = SpawnPointService.UNITS;
        // 有蛋锁定时不高亮任何行。
        int selected = locked ? -2 : menu.getSync(0);

        // 列表区裁剪成缩放视口屏幕 AABB，滚动时行不越出可见框。
        g.enableScissor(viewport.screenX(left), viewport.screenY(top),
                viewport.screenX(left + LIST_W), viewport.screenY(top + LIST_H));

        for (int i = 0; i < units.size(); i++) {
            // Row top after scrolling. For example, with scroll 24, row 2 starts at the list top.
            int ry = top + i * ROW_H - listScroll;
            if (ry + ROW_H <= top || ry >= top + LIST_H) continue;   // 整行在可见区外：跳过
            // Highlights are limited to the visible strip so a half-scrolled row never paints
            // outside the box.
            int rowTop = Math.max(ry, top);                          // 行与可见区相交的条带（逻辑坐标）
            int rowBot = Math.min(ry + ROW_H, top + LIST_H);
            // Half-open bounds on the clipped strip, so a pixel on the boundary between two rows
            // hovers only one of them.
            boolean hovered = mouseX >= left && mouseX < left + LIST_W && mouseY >= rowTop && mouseY < rowBot;
            if (i == selected && !locked) {
                g.fill(left, rowTop, left + LIST_W, rowBot, COL_SELECTED);
            } else if (hovered && !locked) {
                // hover 高亮；列表锁定时点击无效，故不显示。
                g.fill(left, rowTop, left + LIST_W, rowBot, 0x30FFFFFF);
            }
            // The name is cut to LIST_W - 10 pixels so it stays clear of the scrollbar.
            String label = font.plainSubstrByWidth(unitName(units.get(i)).getString(), LIST_W - 10);
            // Text is drawn at the unclipped row position; the scissor cuts any part outside the
            // box.
            g.drawString(this.font, label, left + 4, ry + 2, locked ? 0xFF666C74 : (i == selected ? 0xFFFFFFFF : COL_TEXT), false);
        }

        if (locked) {
            // The dark overlay covers every row, then two centred lines explain the lock.
            g.fill(left, top, left + LIST_W, top + LIST_H, 0xA0000000);
            g.drawCenteredString(this.font, Component.translatable("gui.monster_conquest.spawn_point.list_locked"), left + LIST_W / 2, top + LIST_H / 2 - 12, COL_WARN);
            g.drawCenteredString(this.font, Component.translatable("gui.monster_conquest.spawn_point.list_locked2"), left + LIST_W / 2, top + LIST_H / 2, COL_TEXT_DIM);
        }
        // The track and thumb appear only when the content is taller than the box.
        if (maxListScroll() > 0) {
            int barX = left + LIST_W - 3;
            g.fill(barX, top, barX + 3, top + LIST_H, 0x40000000);   // 轨道
            g.fill(barX, listBarY(), barX + 3, listBarY() + listBarHeight(),
                    draggingBar ? COL_TEXT : COL_TEXT_DIM);          // 滑块（拖动中高亮）
        }

        // Must pair with enableScissor, or later drawing this frame would stay clipped to the list
        // box.
        g.disableScissor();
    }
}
