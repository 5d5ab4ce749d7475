/*
 * Client-side screen for a recruiting station at a given block position. It shows a scrollable
 * species list on the left and, for the selected species, up to five tier rows on the right, each
 * with cost icons, owned counts and recruit/upgrade buttons. The buttons only send payloads
 * carrying the position, the selected list index and the tier. All layout is in panel-local
 * coordinates that a GuiViewport scales and offsets, so every mouse event is converted to local
 * coordinates before hit tests. Each frame, the current selection and the player's inventory
 * (including backpack contents) decide which buttons are visible, which are active, and what their
 * tooltips say.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.army.RecruitableSoldiers;
import com.sytedor.monster_conquest.config.RecruitConfig;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.network.serverbound.recruit.RecruitSoldierPayload;
import com.sytedor.monster_conquest.network.serverbound.recruit.UpgradeSoldierPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 招兵台界面：两列，左侧名单（可滚动），右侧为选中物种的各阶行，
 * 每行展示图标、费用与拥有量（不足变红），以及右侧招募/成长按钮。<br>
 * 按钮只负责发包。
 */
public class RecruitStationScreen extends Screen {

    // ===== 布局常量 =====
    private static final int PANEL_W = 400;
    /** 要装下 5 行阶梯 */
    private static final int PANEL_H = 190;
    /**
     * The scrollbar is drawn inside the list's last 3 pixels, so list rows and the bar share this
     * width.
     */
    private static final int LIST_W = 112;
    private static final int ROW_H = 12;
    /**
     * Five rows take 5 × 26 = 130 pixels from rightY = 30, ending at 160, which is above the hint
     * line drawn at PANEL_H - 14 = 176.
     */
    private static final int TIER_ROW_H = 26;

    // ===== 配色 =====
    private static final int COL_BG = 0xD0101418;
    private static final int COL_BORDER = 0xFF3C4650;
    private static final int COL_TEXT = 0xFFD8DEE6;
    private static final int COL_TEXT_DIM = 0xFF8C98A4;
    private static final int COL_SELECTED = 0x805C86C0;
    private static final int COL_OK = 0xFF7ED07E;
    private static final int COL_BAD = 0xFFE07E7E;
    /**
     * Block position of the station, sent with each recruit and upgrade payload.
     */
    private final BlockPos pos;
    /** 名单，来自 {@link RecruitableSoldiers#ALL} */
    private final List<RecruitableSoldiers.Entry> entries = RecruitableSoldiers.ALL;
    // 控件引用：招募/成长按钮（每阶一个，创建后用于每帧更新 active）
    private final List<Button> recruitButtons = new ArrayList<>();
    /**
     * Kept index-aligned with recruitButtons. Index 0 holds null because tier 0 has no upgrade, so
     * every reader checks for null.
     */
    private final List<Button> upgradeButtons = new ArrayList<>();
    // 选中名单下标 + 列表滚动
    private int selected = 0;
    /**
     * Pixel offset into the list, kept within 0..maxScroll() by clampScroll.
     */
    private int listScroll = 0;
    /**
     * Set when a left click lands in the scrollbar zone and cleared on left release. While it is
     * set, drags move the bar even if the cursor leaves the bar.
     */
    private boolean draggingBar = false;
    /**
     * Distance from the grab point to the bar's top, so the bar does not jump under the cursor
     * when a drag starts.
     */
    private double barDragOffset = 0;

    // 布局（init 中填入）
    private GuiViewport viewport = new GuiViewport(1.0F, 0, 0);
    private int panelX, panelY;
    private int listX, listY, listH;
    private int rightX, rightY, rightW;

    public RecruitStationScreen(BlockPos pos) {
        super(Component.translatable("gui.monster_conquest.recruit.title"));
        this.pos = pos;
    }

    @Override
    protected void init() {
        // 自适应缩放，再算布局
        viewport = GuiViewport.fit(this.width, this.height, PANEL_W, PANEL_H, 8);
        // The panel origin is 0,0 because the viewport does the scaling and centring; every
        // coordinate below is relative to the panel.
        this.panelX = 0;
        this.panelY = 0;
        this.listX = panelX + 8;
        this.listY = panelY + 30;
        // The list spans 30..168 in local y, leaving room for the hint line at 176.
        this.listH = 138;
        int gap = 10;
        this.rightX = panelX + 8 + LIST_W + gap;
        this.rightY = panelY + 30;
        // rightX = 0 + 8 + 112 + 10 = 130, so the right column ends at 392, leaving the same
        // 8-pixel margin as on the left.
        this.rightW = 262;
        // init can run again, for example on a window resize, while listScroll keeps its value, so
        // it is re-clamped against the recomputed height.
        clampScroll();

        // Cleared because init can run again; without this, stale buttons from an earlier init
        // would stay in the lists and the tier indices would shift.
        recruitButtons.clear();
        upgradeButtons.clear();
        for (int t = 0; t < 5; t++) {
            final int tier = t;
            // 按钮贴右：招募按钮左端 = 右列右边 - 110，成长按钮左端 = 右列右边 - 54，各宽 52
            int by = rightY + t * TIER_ROW_H + 5;
            Button recruitBtn = Button.builder(
                            Component.translatable("gui.monster_conquest.recruit.button"),
                            b -> recruit(tier))
                    .bounds(rightX + rightW - 110, by, 52, 16)
                    .build();
            // addRenderableWidget returns the same instance it registers, so the list refers to
            // the button that is actually drawn and clicked.
            recruitButtons.add(addRenderableWidget(recruitBtn));
            if (t >= 1) {
                // 成长按钮从第 1 阶起才有，第 0 阶以 null 占位
                Button upgradeBtn = Button.builder(
                                Component.translatable("gui.monster_conquest.recruit.upgrade"),
                                b -> upgrade(tier))
                        .bounds(rightX + rightW - 54, by, 52, 16)
                        .build();
                upgradeButtons.add(addRenderableWidget(upgradeBtn));
            } else {
                upgradeButtons.add(null);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    private void recruit(int tier) {
        // Sends the list index and tier with no cost check of its own. The active flag set each
        // frame from client-side counts is the only gate here.
        PacketDistributor.sendToServer(new RecruitSoldierPayload(pos, selected, tier));
    }

    private void upgrade(int tier) {
        PacketDistributor.sendToServer(new UpgradeSoldierPayload(pos, selected, tier));
    }

    private int listContentHeight() {
        // For example, 20 entries give a content height of 240 pixels.
        return entries.size() * ROW_H;
    }

    private void clampScroll() {
        listScroll = Mth.clamp(listScroll, 0, maxScroll());
    }

    private int maxScroll() {
        // With 240 pixels of content and listH 138, the list can scroll by at most 102 pixels. If
        // the content fits, the maximum is 0.
        return Math.max(0, listContentHeight() - listH);
    }

    private int barHeight() {
        int content = listContentHeight();
        // The bar is proportional to the visible share: 138 × 138 / 240 = 79 pixels, with a floor
        // of 10. An empty list gets a full-height bar.
        return content <= 0 ? listH : Math.max(10, listH * listH / content);
    }

    private int barY() {
        int max = maxScroll();
        if (max <= 0) return listY;
        // Moves the bar along the free track: at listScroll 51 of 102, the offset is (138 - 79) ×
        // 51 / 102 = 29, using integer division.
        return listY + (listH - barHeight()) * listScroll / max;
    }

    private boolean inScrollbar(double mouseX, double mouseY) {
        // The bar is 3 pixels wide at barX, but the hit zone runs from barX - 3 to barX + 5 so it
        // is easier to grab. It only exists when the list can scroll.
        int barX = listX + LIST_W - 3;
        return maxScroll() > 0
                && mouseX >= barX - 3 && mouseX <= barX + 5
                && mouseY >= listY && mouseY <= listY + listH;
    }

    private void applyBarDrag(double mouseY) {
        int max = maxScroll();
        if (max <= 0) return;
        int barHeight = barHeight();
        // The floor of 1 prevents division by zero when the bar fills the whole list.
        int track = Math.max(1, listH - barHeight);
        double y = Mth.clamp(mouseY - barDragOffset, listY, listY + track);
        // The inverse of barY: for a bar top 29 pixels down a 59-pixel track, the scroll becomes
        // round(29 × 102 / 59) = 50.
        listScroll = Mth.clamp((int) Math.round((y - listY) * max / track), 0, max);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Converts screen coordinates to panel-local ones, the same space used by the layout
        // fields and the widgets.
        mouseX = viewport.localX(mouseX);
        mouseY = viewport.localY(mouseY);
        if (mouseX >= listX && mouseX <= listX + LIST_W && mouseY >= listY && mouseY <= listY + listH) {
            // Scrolling up (positive scrollY) lowers the offset. One notch moves 24 pixels, which
            // is two rows.
            listScroll -= (int) Math.round(scrollY * ROW_H * 2);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseX = viewport.localX(mouseX);
        mouseY = viewport.localY(mouseY);
        // 先给 widget（按钮）一次机会，命中 widget 直接返回
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Checked before row selection because the scrollbar zone overlaps the list's right edge.
        if (button == 0 && inScrollbar(mouseX, mouseY)) {
            int barHeight = barHeight();
            int barY = barY();
            if (mouseY >= barY && mouseY <= barY + barHeight) {
                barDragOffset = mouseY - barY;
            } else {
                // A click on the track outside the bar centres the bar on the cursor and jumps
                // there at once.
                barDragOffset = barHeight / 2.0;
                applyBarDrag(mouseY);
            }
            draggingBar = true;
            return true;
        }
        if (button == 0 && mouseX >= listX && mouseX <= listX + LIST_W && mouseY >= listY && mouseY <= listY + listH) {
            // Converts the click to a content row: 10 pixels below listY with listScroll 30 gives
            // (10 + 30) / 12 = row 3.
            int index = (int) ((mouseY - listY + listScroll) / ROW_H);
            // Clicks below the last entry select nothing and fall through to return false.
            if (index >= 0 && index < entries.size()) {
                selected = index;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        mouseX = viewport.localX(mouseX);
        mouseY = viewport.localY(mouseY);
        // Drag deltas are scaled too, so widgets receive movement in local units.
        dragX = viewport.localDelta(dragX);
        dragY = viewport.localDelta(dragY);
        if (draggingBar) {
            applyBarDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseX = viewport.localX(mouseX);
        mouseY = viewport.localY(mouseY);
        if (button == 0 && draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Widgets get local coordinates here as well, so their hover state matches what is drawn.
        super.mouseMoved(viewport.localX(mouseX), viewport.localY(mouseY));
    }


    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 不绘制默认背景，遮罩由 render 自行填充
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 鼠标坐标换算到面板局部坐标
        int localMouseX = viewport.localX(mouseX);
        int localMouseY = viewport.localY(mouseY);
        // Filled in screen coordinates before viewport.push, so the dimming covers the whole
        // window and not just the panel.
        g.fill(0, 0, this.width, this.height, 0xB0000000);
        viewport.push(g);
        // 更新招募/成长按钮可见性（按当前选中物种的阶数），先于基类渲染控件
        RecruitableSoldiers.Entry entry = entries.get(selected);
        // Visibility must be set before super.render draws the widgets; otherwise buttons for
        // tiers the species lacks would show for a frame.
        syncTierWidgets(entry);
        // 面板
        g.fill(panelX - 1, panelY - 1, panelX + PANEL_W + 1, panelY + PANEL_H + 1, COL_BORDER);
        // The panel is filled before the widgets are rendered so the buttons appear on top of it.
        // The text is drawn afterwards.
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, COL_BG);
        // 渲染按钮
        super.render(g, localMouseX, localMouseY, partialTick);

        g.drawCenteredString(this.font, this.title, panelX + PANEL_W / 2, panelY + 8, COL_TEXT);

        // 左：标题 + 名单
        g.drawString(this.font,
                Component.translatable("gui.monster_conquest.recruit.list_title"),
                listX, panelY + 19, COL_TEXT_DIM);
        renderSpeciesList(g, localMouseX, localMouseY);

        // 右：各阶行
        renderTierRows(g);

        // 底部提示
        g.drawString(this.font, Component.translatable("gui.monster_conquest.recruit.hint"),
                panelX + 8, panelY + PANEL_H - 14, COL_TEXT_DIM);
        // Pops the transform pushed at the start of render, so later drawing is back in screen
        // space.
        viewport.pop(g);
    }

    /** 左列物种名单 */
    private void renderSpeciesList(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(listX, listY, listX + LIST_W, listY + listH, 0x40000000);
        for (int i = 0; i < entries.size(); i++) {
            int rowY = listY + i * ROW_H - listScroll;
            // Rows entirely above or below the list area are skipped. Rows that are only partly
            // inside are still drawn.
            if (rowY + ROW_H < listY || rowY > listY + listH) continue;
            boolean hovered = mouseX >= listX && mouseX <= listX + LIST_W
                    && mouseY >= Math.max(rowY, listY) && mouseY < Math.min(rowY + ROW_H, listY + listH);
            // The selection highlight takes precedence over the hover tint.
            if (i == selected) g.fill(listX, rowY, listX + LIST_W, rowY + ROW_H, COL_SELECTED);
            else if (hovered) g.fill(listX, rowY, listX + LIST_W, rowY + ROW_H, 0x30FFFFFF);
            Component name = Component.translatable("entity.monster_conquest." + entries.get(i).id());
            g.drawString(this.font, name, listX + 4, rowY + 2, COL_TEXT);
        }
        // 列表滚动条
        if (maxScroll() > 0) {
            int barX = listX + LIST_W - 3;
            g.fill(barX, listY, barX + 3, listY + listH, 0x40000000);
            // The bar is drawn brighter while it is being dragged.
            g.fill(barX, barY(), barX + 3, barY() + barHeight(), draggingBar ? 0xFFD8DEE6 : 0xFF8C98A4);
        }
    }

    // ===== 右列：各阶行 =====

    /** 右列：逐阶行 */
    private void renderTierRows(GuiGraphics g) {
        RecruitableSoldiers.Entry entry = entries.get(selected);
        g.drawCenteredString(this.font,
                Component.translatable("entity.monster_conquest." + entry.id()),
                rightX + rightW / 2, panelY + 19, COL_TEXT);

        // 只渲染前 tierRows 行（单级物种只有 1 行）。
        // 按钮的 visible 已在 syncTierWidgets 里统一设置，这里不再单独管理。
        int rows = tierRows(entry);
        for (int t = 0; t < rows; t++) {
            int rowY = rightY + t * TIER_ROW_H;
            // 行底色
            g.fill(rightX, rowY, rightX + rightW, rowY + TIER_ROW_H - 2, 0x30000000);
            // 非单级物种的图标按阶区分
            ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(
                    "monster_conquest",
                    entry.fixedTier()
                            ? "textures/item/egg/soldier/" + entry.id() + ".png"
                            : "textures/item/egg/soldier/" + entry.id() + "_tier_" + t + ".png");
            g.blit(icon, rightX + 3, rowY + 3, 0, 0, 16, 16, 16, 16);

            g.drawString(this.font, entry.fixedTier() ? Component.translatable("tooltip.monster_conquest.single_level") : Component.literal("T" + t),
                    rightX + 21, rowY + 7, COL_TEXT);

            // 该阶费用
            int eNeed = RecruitConfig.emeraldCost(entry.id(), t);
            int mNeed = RecruitConfig.metalCost(entry.id(), t);
            // The stacks carry the required counts, so renderItemDecorations draws the count
            // number over each icon.
            ItemStack emeraldCost = new ItemStack(RecruitConfig.EMERALD_CURRENCY, eNeed);
            ItemStack metalCost = new ItemStack(RecruitConfig.metalItemFor(t), mNeed);
            int iconX = rightX + 36;
            // 绿宝石 + 当阶金属
            g.renderItem(emeraldCost, iconX, rowY + 3);
            g.renderItemDecorations(this.font, emeraldCost, iconX, rowY + 3);
            g.renderItem(metalCost, iconX + 16, rowY + 3);
            g.renderItemDecorations(this.font, metalCost, iconX + 16, rowY + 3);

            // 拥有量文案（不足变红）
            int haveE = countItem(emeraldCost);
            int haveM = countItem(metalCost);
            // Recruiting needs both currencies, counted across the inventory and backpacks.
            boolean enough = haveE >= eNeed && haveM >= mNeed;
            g.drawString(this.font, Component.translatable(
                            "gui.monster_conquest.recruit.owned_short", haveE, haveM),
                    iconX + 34, rowY + 7, enough ? COL_OK : COL_BAD);

            // 成长（t ≥ 1 才有）：持有上一阶的蛋 + 绿宝石半价 + 金属半价
            Item egg = (!entry.fixedTier() && t >= 1) ? eggItem(entry.id(), t - 1) : null;
            boolean upgradeEnough = false;
            if (egg != null) {
                // Upgrades cost half the recruit price, rounded up: a cost of 5 emeralds becomes
                // 3.
                int ue = halfUp(eNeed);
                int um = halfUp(mNeed);
                upgradeEnough = countItems(egg) >= 1 && haveE >= ue && haveM >= um;
            }

            updateTooltips(t, entry, egg, eNeed, mNeed);

            // Guards against rows beyond the created buttons. The upgrade entry can be the null
            // placeholder.
            if (t < recruitButtons.size()) {
                recruitButtons.get(t).active = enough;
                Button upgradeBtn = upgradeButtons.get(t);
                if (upgradeBtn != null) upgradeBtn.active = upgradeEnough;
            }
        }
    }

    private void updateTooltips(int t, RecruitableSoldiers.Entry entry, @Nullable Item egg,
                                int eNeed, int mNeed) {
        // Tooltips are rebuilt every frame for the current species and tier.
        if (t >= recruitButtons.size()) return;

        Component metalName = new ItemStack(RecruitConfig.metalItemFor(t)).getHoverName();
        recruitButtons.get(t).setTooltip(Tooltip.create(Component.translatable(
                "gui.monster_conquest.recruit.tip_cost",
                eNeed, metalName, mNeed)));

        Button upgradeBtn = upgradeButtons.get(t);
        if (upgradeBtn != null) {
            // With no egg to upgrade from, the button is disabled instead of getting an upgrade
            // tooltip.
            if (egg == null) {
                upgradeBtn.active = false;
            } else {
                upgradeBtn.setTooltip(Tooltip.create(Component.translatable(
                        "gui.monster_conquest.recruit.tip_upgrade",
                        new ItemStack(egg).getHoverName(),
                        halfUp(eNeed), metalName, halfUp(mNeed))));
            }
        }
    }

    // ===== 工具 =====

    /** 半价向上取，至少为 1 */
    private static int halfUp(int value) {
        // (value + 1) / 2 rounds up, so 5 → 3 and 6 → 3. The floor of 1 makes a cost of 0 become
        // 1.
        return Math.max(1, (value + 1) / 2);
    }

    /** 单级招募时展示 1 行；其余为 5 行。 */
    private static int tierRows(RecruitableSoldiers.Entry entry) {
        return entry.fixedTier() ? 1 : 5;
    }

    /** 按当前物种的阶数切换招募/成长按钮的可见性 */
    private void syncTierWidgets(RecruitableSoldiers.Entry entry) {
        int rows = tierRows(entry);
        // Hides the buttons of every row at or beyond the species' row count. Null upgrade
        // placeholders are skipped.
        for (int t = 0; t < recruitButtons.size(); t++) {
            boolean visible = t < rows;
            recruitButtons.get(t).visible = visible;
            Button upgrade = upgradeButtons.get(t);
            if (upgrade != null) upgrade.visible = visible;
        }
    }

    /** 按物种与阶查找对应的蛋物品；未注册时返回 null */
    @Nullable
    private static Item eggItem(String speciesId, int tier) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                "monster_conquest", speciesId + "_tier_" + tier);
        Item item = BuiltInRegistries.ITEM.get(rl);
        // BuiltInRegistries.ITEM returns air for an unknown id, so air is mapped to null here,
        // just like a null result.
        return (item == null || item == Items.AIR) ? null : item;
    }

    private int countItem(ItemStack sample) {
        // Counts by item type only, ignoring the sample's stack size.
        return countItems(sample.getItem());
    }

    private int countItems(Item item) {
        Minecraft mc = Minecraft.getInstance();
        // With no player present, everything counts as 0, so every button stays inactive.
        if (mc.player == null) return 0;
        int n = 0;
        // Walks every slot that the player's Inventory reports through getContainerSize and adds
        // up the stacks of this item.
        for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
            ItemStack s = mc.player.getInventory().getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        // 背包物品内的同种物品也计入
        n += BackpackItem.countItem(mc.player, item);
        // The total includes copies stored inside backpack items, as counted by
        // BackpackItem.countItem.
        return n;
    }
}
