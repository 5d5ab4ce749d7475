/*
 * Draws a client-side trade panel that lists the shared TradeStationService.OFFERS in two columns
 * of eight rows, sixteen to a page, and lets the player pick a batch size and buy. init builds one
 * buy button for every offer up front. Each frame, render shows only the current page's buttons,
 * then redraws the rows, checks what the player can afford and refreshes button states and
 * tooltips. Mouse input is mapped through the GuiViewport into panel-local coordinates before the
 * widgets see it. A purchase only sends the offer's index and quantity to the server.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.block.TradeStationService;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.network.serverbound.trade.BuyTradeOfferPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 交易台：分页显示 TradeStationService.OFFERS，支持批量购买。
 * <p>双列列表，每页 16 条。</p>
 */
public class TradeStationScreen extends Screen {

    /**
     * Panel size in panel-local units; GuiViewport.fit scales this box to the window with an 8
     * margin.
     */
    private static final int PANEL_W = 430;
    private static final int PANEL_H = 238;
    private static final int COL_W = 203;
    private static final int ROW_H = 24;
    private static final int ROWS = 8;
    /**
     * Slots fill column 0 rows 0–7, then column 1. Offer 19, for example, is slot 3 (column 0, row
     * 3) on the second page.
     */
    private static final int PAGE_SIZE = ROWS * 2;

    private static final int COL_BG = 0xD0101418;
    private static final int COL_BORDER = 0xFF3C4650;
    private static final int COL_TEXT = 0xFFD8DEE6;
    private static final int COL_TEXT_DIM = 0xFF8C98A4;
    private static final int COL_OK = 0xFF7ED07E;
    private static final int COL_BAD = 0xFFE07E7E;

    private final BlockPos pos;
    private final List<TradeStationService.Offer> offers;
    /**
     * Kept index-aligned with offers, so buyButtons.get(i) always belongs to offers.get(i).
     */
    private final List<Button> buyButtons = new ArrayList<>();
    private final List<Button> qtyButtons = new ArrayList<>();

    /** 批量数量：1 / 8 / 64（Shift 时按 64）。 */
    private int quantity = 1;

    /**
     * Zero-based; changePage keeps it within 0 to pageCount()-1.
     */
    private int pageIndex = 0;
    private Button pagePrev;
    private Button pageNext;

    private int panelX;
    private int panelY;
    private GuiViewport viewport = new GuiViewport(1.0F, 0, 0);

    public TradeStationScreen(BlockPos pos) {
        super(Component.translatable("gui.monster_conquest.trade.title"));
        this.pos = pos;
        this.offers = TradeStationService.OFFERS;
    }

    @Override
    protected void init() {
        // Layout is computed from a panel origin of 0,0. Mouse coordinates are converted with
        // viewport.localX/localY so they match these panel-local positions.
        viewport = GuiViewport.fit(width, height, PANEL_W, PANEL_H, 8);
        panelX = 0;
        panelY = 0;

        // 数量选择：×1 / ×8 / ×64
        qtyButtons.clear();
        int[] qtys = {1, 8, 64};
        for (int i = 0; i < qtys.length; i++) {
            int q = qtys[i];
            // q is a fresh local on each pass, so each lambda sets its own quantity.
            Button b = Button.builder(Component.literal("×" + q), btn -> quantity = q)
                    .bounds(panelX + 64 + i * 34, panelY + 6, 30, 16).build();
            qtyButtons.add(addRenderableWidget(b));
        }

        pagePrev = addRenderableWidget(Button.builder(Component.literal("<"), btn -> changePage(-1))
                .bounds(panelX + 318, panelY + 6, 20, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.trade.prev_page")))
                .build());
        pageNext = addRenderableWidget(Button.builder(Component.literal(">"), btn -> changePage(1))
                .bounds(panelX + 402, panelY + 6, 20, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.trade.next_page")))
                .build());

        // 购买按钮：每条一个；可见性在 render 里按页切换
        buyButtons.clear();
        // Buttons for every page are created now and share slot positions across pages. Only the
        // current page's buttons are made visible in syncPageWidgets.
        for (int i = 0; i < offers.size(); i++) {
            int offerIndex = i;
            int slot = i % PAGE_SIZE;
            int col = slot / ROWS;
            int row = slot % ROWS;
            int colX = panelX + 8 + col * (COL_W + 8);
            int rowY = panelY + 30 + row * ROW_H;
            Button b = Button.builder(Component.translatable("gui.monster_conquest.trade.buy"),
                            btn -> buy(offerIndex, Screen.hasShiftDown() ? 64 : quantity))
                    .bounds(colX + COL_W - 47, rowY + 4, 45, 16)
                    .build();
            buyButtons.add(addRenderableWidget(b));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void buy(int offerIndex, int qty) {
        // Nothing is deducted on the client; the server receives the block position, the offer's
        // index in OFFERS and the quantity.
        PacketDistributor.sendToServer(new BuyTradeOfferPayload(pos, offerIndex, qty));
    }

    private int pageCount() {
        // Ceiling division with a floor of 1: 17 offers give (17+15)/16 = 2 pages, and 0 offers
        // still give 1.
        return Math.max(1, (offers.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private void changePage(int delta) {
        int next = pageIndex + delta;
        // Out-of-range moves are ignored, so clicks past the first or last page do nothing.
        if (next < 0 || next >= pageCount()) return;
        pageIndex = next;
    }

    private void syncPageWidgets() {
        int pageStart = pageIndex * PAGE_SIZE;
        int pageEnd = Math.min(offers.size(), pageStart + PAGE_SIZE);
        for (int i = 0; i < buyButtons.size(); i++) {
            // Only indices in [pageStart, pageEnd) show. On page 1 with 20 offers, that is buttons
            // 16 to 19.
            buyButtons.get(i).visible = i >= pageStart && i < pageEnd;
        }
        boolean paged = pageCount() > 1;
        pagePrev.visible = paged;
        pageNext.visible = paged;
        // With a single page both arrows are hidden; otherwise each is disabled at its end.
        pagePrev.active = paged && pageIndex > 0;
        pageNext.active = paged && pageIndex + 1 < pageCount();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int localMouseX = viewport.localX(mouseX);
        int localMouseY = viewport.localY(mouseY);
        // Screen-wide dim drawn in raw coordinates before the viewport push. It stands in for
        // renderBackground, which is left empty.
        g.fill(0, 0, width, height, 0xB0000000);
        viewport.push(g);

        // Runs before super.render so widget visibility matches the current page in the same
        // frame.
        syncPageWidgets();
        g.fill(panelX - 1, panelY - 1, panelX + PANEL_W + 1, panelY + PANEL_H + 1, COL_BORDER);
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, COL_BG);
        super.render(g, localMouseX, localMouseY, pt);

        g.drawCenteredString(font, title, panelX + PANEL_W / 2, panelY + 8, COL_TEXT);
        g.drawString(font, Component.translatable("gui.monster_conquest.trade.qty_label"),
                panelX + 8, panelY + 10, COL_TEXT_DIM);
        if (pageCount() > 1) {
            g.drawCenteredString(font,
                    Component.translatable("gui.monster_conquest.trade.page", pageIndex + 1, pageCount()),
                    panelX + 370, panelY + 10, COL_TEXT);
        }

        int pageStart = pageIndex * PAGE_SIZE;
        int pageEnd = Math.min(offers.size(), pageStart + PAGE_SIZE);
        for (int i = pageStart; i < pageEnd; i++) {
            renderOffer(g, i, localMouseX, localMouseY);
        }
        // 数量按钮当前选中态：选中态置灰
        for (int i = 0; i < qtyButtons.size(); i++) {
            Button b = qtyButtons.get(i);
            switch (i) {
                case 0 -> b.active = quantity != 1;
                case 1 -> b.active = quantity != 8;
                default -> b.active = quantity != 64;
            }
        }
        // Labels on all buttons, hidden ones included, are refreshed with the current quantity.
        for (Button b : buyButtons) {
            b.setMessage(Component.translatable("gui.monster_conquest.trade.buy_qty", quantity));
        }
        g.drawString(font, Component.translatable("gui.monster_conquest.trade.hint"),
                panelX + 8, panelY + PANEL_H - 12, COL_TEXT_DIM);
        viewport.pop(g);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are converted to panel-local coordinates so they hit buttons laid out in init.
        return super.mouseClicked(viewport.localX(mouseX), viewport.localY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(viewport.localX(mouseX), viewport.localY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are scaled through the viewport as well as the position.
        return super.mouseDragged(viewport.localX(mouseX), viewport.localY(mouseY), button,
                viewport.localDelta(dragX), viewport.localDelta(dragY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(viewport.localX(mouseX), viewport.localY(mouseY), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(viewport.localX(mouseX), viewport.localY(mouseY));
    }

    /**
     * Left empty so the default background is not drawn over the dim that render fills itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    private void renderOffer(GuiGraphics g, int index, int mouseX, int mouseY) {
        TradeStationService.Offer offer = offers.get(index);
        // Position within the page; the column and row math matches init so the row lines up with
        // its button.
        int slot = index - pageIndex * PAGE_SIZE;
        int col = slot / ROWS;
        int row = slot % ROWS;
        int colX = panelX + 8 + col * (COL_W + 8);
        int rowY = panelY + 30 + row * ROW_H;
        int h = ROW_H - 2;

        g.fill(colX, rowY, colX + COL_W, rowY + h, 0x30000000);

        // 产物图标（按产出数量显示，最多 64）
        ItemStack result = new ItemStack(offer.item(), Math.min(offer.count(), 64));
        g.renderItem(result, colX + 3, rowY + 3);

        Component name = new ItemStack(offer.item()).getHoverName();
        // Name clipped to 72 px so it ends before the price icons at colX + 98.
        String clippedName = font.plainSubstrByWidth(name.getString(), 72);
        g.drawString(font, Component.literal(clippedName),
                colX + 22, rowY + 7, COL_TEXT);

        // 材料图标 + 需求量
        int px = colX + 98;
        boolean affordable = true;
        // Only the first three price entries are drawn and checked for affordability; the tooltip
        // lists all of them.
        for (int i = 0; i < offer.price().size() && i < 3; i++) {
            TradeStationService.Price p = offer.price().get(i);
            // Per-ingredient need scales with the batch: a price of 3 at ×64 needs 192. The icon
            // stack is capped at 64 and its decorations show that capped count.
            int need = p.count() * quantity;
            ItemStack costStack = new ItemStack(p.item(), Math.min(need, 64));
            int ix = px + i * 17;
            g.renderItem(costStack, ix, rowY + 3);
            g.renderItemDecorations(font, costStack, ix, rowY + 3);
            int have = countItems(p.item());
            if (have < need) affordable = false;
        }
        if (affordable) {
            // Placed just after the last drawn price icon: with two ingredients, at colX + 98 + 34
            // + 2.
            g.drawString(font, "✓",
                    colX + 98 + Math.min(3, offer.price().size()) * 17 + 2,
                    rowY + 8, COL_OK);
        }

        // 更新当前按钮状态与 Tooltip
        if (index < buyButtons.size()) {
            Button b = buyButtons.get(index);
            // Only rows on the current page pass through here, so buttons on other pages keep
            // their last state while hidden.
            b.active = affordable;
        }
        // The tooltip is rebuilt every frame so held counts and quantity stay current.
        updateBuyTooltip(index, offer, affordable);
    }

    private void updateBuyTooltip(int index, TradeStationService.Offer offer, boolean affordable) {
        StringBuilder sb = new StringBuilder();
        // Joins every ingredient as "name ×need（持有 held）", separated by " + ".
        for (int i = 0; i < offer.price().size(); i++) {
            TradeStationService.Price p = offer.price().get(i);
            int need = p.count() * quantity;
            if (i > 0) sb.append(" + ");
            sb.append(new ItemStack(p.item()).getHoverName().getString())
                    .append(" ×").append(need)
                    .append("（持有 ").append(countItems(p.item())).append("）");
        }
        Component tip = Component.translatable("gui.monster_conquest.trade.tip_buy",
                new ItemStack(offer.item()).getHoverName(),
                quantity,
                sb.toString());
        if (index < buyButtons.size()) {
            buyButtons.get(index).setTooltip(Tooltip.create(tip));
        }
    }

    private int countItems(Item item) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, everything counts as 0, so every offer with a positive need shows as
        // unaffordable.
        if (mc.player == null) return 0;
        int n = 0;
        // Sums every matching stack in the player's inventory container, then adds what
        // BackpackItem.countItem reports for the player.
        for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
            ItemStack s = mc.player.getInventory().getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        n += BackpackItem.countItem(mc.player, item);
        return n;
    }
}
