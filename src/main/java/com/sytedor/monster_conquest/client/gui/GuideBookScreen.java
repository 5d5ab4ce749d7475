/*
 * Shows a two-pane guide: chapter titles on the left and the selected chapter's body on the right,
 * wrapped to the pane's pixel width and scrolled by the wheel or by dragging a scrollbar. init and
 * chapter clicks call rebuildLines, which turns the chapter's GuideLine entries into pre-wrapped
 * Line records and recomputes contentHeight. render, the scrollbar geometry and the mouse handlers
 * all work from the shared selected, scroll and contentHeight fields, plus layout helpers
 * recomputed from the current width and height. mouseClicked starts a scrollbar drag, mouseDragged
 * moves it, and mouseReleased ends it.
 */
package com.sytedor.monster_conquest.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * 新手指南。
 * 左：章节目录；右：正文（文本自动折行，可滚轮或拖动滚动条滚动）。
 * 文本走语言文件。
 */
public class GuideBookScreen extends Screen {
    /* ===== 版式 ===== */
    private static final int PADDING = 10;
    /**
     * Also the upper bound of the clamp in sidebarWidth, so the sidebar never grows wider than
     * this.
     */
    private static final int DEFAULT_SIDEBAR_WIDTH = 116;
    /**
     * Shared by render and the hit test in mouseClicked; both must use the same row pitch or
     * clicks land on the wrong chapter.
     */
    private static final int ROW_HEIGHT = 20;
    /** 正文行高 */
    private static final int LINE_HEIGHT = 11;
    private static final int TEXT_LEFT_PAD = 6;
    private static final int TEXT_RIGHT_PAD = 10;
    private static final int SCROLLBAR_W = 3;
    /** 滚动条距内容栏右缘的距离 */
    private static final int SCROLLBAR_INSET = 5;

    /* ===== 配色（ARGB） ===== */
    private static final int COLOR_BACKDROP = 0x90000000;
    private static final int COLOR_PANEL = 0xFFF4E9D2;
    private static final int COLOR_PANEL_BORDER = 0xFF6B4A2A;
    private static final int COLOR_ROW_HOVER = 0x30A07040;
    private static final int COLOR_ROW_SELECTED = 0xFFD9B37A;
    private static final int COLOR_SIDEBAR_TEXT = 0xFF3A2A1A;
    private static final int COLOR_SCROLLBAR = 0x906B4A2A;
    private static final int COLOR_TRACK = 0x306B4A2A;

    /** 一行正文（已折行）。text=null 表示空行；separator=true 表示渲染分隔线；gapBefore=该行前的额外垂直间距(px) */
    private record Line(@Nullable MutableComponent text, int indent, int gapBefore, boolean separator) {
    }

    /** 带样式的单字（用于按宽折行时保留颜色） */
    private record StyledChar(char c, Style style) {
    }

    private final List<GuideBookContent.Chapter> chapters = GuideBookContent.CHAPTERS;
    private final List<Line> lines = new ArrayList<>();
    /**
     * Index into chapters; an out-of-range value leaves the body empty.
     */
    private int selected = 0;
    /**
     * Pixel offset of the body; render clamps it to [0, maxScroll] every frame.
     */
    private int scroll = 0;
    /**
     * Sum over lines of LINE_HEIGHT plus gapBefore; only rebuildLines writes it.
     */
    private int contentHeight = 0;
    /** 是否正在拖拽滚动条 */
    private boolean draggingBar = false;
    /** 拖拽时鼠标相对滑块顶端的偏移：保证拖动时滑块不跳 */
    private double dragOffset = 0.0;

    public GuideBookScreen() {
        super(Component.translatable("gui.monster_conquest.guide.title"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new GuideBookScreen());
    }

    @Override
    protected void init() {
        // Wrapping depends on the current screen width, so lines are rebuilt here, and the rebuild
        // also resets scroll to 0.
        rebuildLines();
    }

    /* ===== 派生布局 ===== */

    private int top() {
        // Leaves room above the panels for the title drawn at y=10.
        return PADDING + 16;
    }

    private int bottom() {
        // 底部为页脚提示留出空间
        return height - PADDING - 14;
    }

    private int listHeight() {
        return bottom() - top();
    }

    /** 内容栏可滚动视口高度（扣除上下内边距） */
    private int viewHeight() {
        // Subtracts the 4px inner margin at the top and bottom that render uses when placing and
        // culling lines; the floor of 1 keeps divisions by it safe.
        return Math.max(1, listHeight() - 8);
    }

    private int listX() {
        return PADDING;
    }

    /** 侧栏宽：约 1/3、夹在 [58,116] */
    private int sidebarWidth() {
        // Example: width 240 gives 80; width 150 gives 50, which is raised to 58; width 480 gives
        // 160, which is capped at 116.
        return Math.max(58, Math.min(DEFAULT_SIDEBAR_WIDTH, width / 3));
    }

    private int contentX() {
        return listX() + sidebarWidth() + 10;
    }

    private int contentW() {
        return (width - PADDING) - contentX();
    }

    /** 折行用宽：内容栏宽 − 左右内边距 */
    private int textWidth() {
        return Math.max(60, contentW() - TEXT_LEFT_PAD - TEXT_RIGHT_PAD);
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - viewHeight());
    }

    /** 滚动条滑块高度（按 视口/内容 比例，至少 20） */
    private int barHeight() {
        // Example: viewHeight 100 and contentHeight 400 give 25; contentHeight 1000 gives 10,
        // which is raised to 20.
        return Math.max(20, viewHeight() * viewHeight() / Math.max(1, contentHeight));
    }

    /** 滚动条 X，贴内容栏右缘 */
    private int barX() {
        return (contentX() + contentW()) - SCROLLBAR_INSET;
    }

    /** 滚动条滑块顶 Y（随 scroll 在轨道上移动） */
    private int barY() {
        int ms = maxScroll();
        if (ms <= 0) return top() + 4;
        // Maps scroll linearly onto the track. Example: top 26, viewHeight 100, bar 25, ms 300,
        // scroll 150 gives 30 + 75*150/300 = 67.
        return top() + 4 + (viewHeight() - barHeight()) * scroll / ms;
    }

    /** 按当前章节重建正文行（按内容栏宽折行） */
    private void rebuildLines() {
        lines.clear();
        GuideBookContent.Chapter ch;
        if (selected < 0 || selected >= chapters.size()) {
            // Returns with lines cleared but before contentHeight and scroll are touched.
            return;
        }
        ch = chapters.get(selected);

        int tw = textWidth();
        for (GuideBookContent.GuideLine gl : GuideBookContent.body(ch)) {
            // Separators and blank lines each become one empty-text Line that keeps its gapBefore.
            if (gl.separator()) {
                lines.add(new Line(null, 0, gl.gapBefore(), true));
                continue;
            }
            if (gl.blank() || gl.text() == null) {
                lines.add(new Line(null, 0, gl.gapBefore(), false));
                continue;
            }
            int ind = gl.indent();
            // Indented text gets a narrower wrap width so it ends at the same right edge, but
            // never narrower than 40px.
            int wrapW = Math.max(40, tw - ind);
            boolean first = true;
            for (MutableComponent line : wrapComponent(gl.text(), wrapW)) {
                // Only the first wrapped piece carries gapBefore, so a paragraph's spacing appears
                // once above it.
                lines.add(new Line(line, ind, first ? gl.gapBefore() : 0, false));
                first = false;
            }
        }

        contentHeight = 0;
        // Example: 10 lines with one gap of 6 gives 10*11 + 6 = 116.
        for (Line l : lines) contentHeight += LINE_HEIGHT + l.gapBefore();
        scroll = 0; // 切章从头
    }

    /** 按像素宽折行（保留每段样式）：累计宽超 maxWidth 就断行；仅按字符，不按词 */
    private List<MutableComponent> wrapComponent(MutableComponent root, int maxWidth) {
        // 摊平成带样式的字符序列
        List<StyledChar> chars = new ArrayList<>();
        // Walks the component tree and records every character with its resolved style; returning
        // empty tells visit to continue.
        root.visit((style, str) -> {
            for (int i = 0; i < str.length(); i++) chars.add(new StyledChar(str.charAt(i), style));
            return Optional.empty();
        }, Style.EMPTY);

        List<MutableComponent> out = new ArrayList<>();
        List<StyledChar> current = new ArrayList<>();
        int currentWidth = 0;
        for (StyledChar sc : chars) {
            // Each character is measured on its own with its style, and the widths are summed.
            int w = font.width(Component.literal(String.valueOf(sc.c()))
                    .withStyle(sc.style()));
            // The non-empty check puts at least one character on each line, even when a single
            // glyph is wider than maxWidth. Example: maxWidth 40 and 6px glyphs give 6 per line,
            // because the 7th would reach 42.
            if (!current.isEmpty() && currentWidth + w > maxWidth) {
                out.add(joinStyled(current));
                current = new ArrayList<>();
                currentWidth = 0;
            }
            current.add(sc);
            currentWidth += w;
        }
        // If the text has no characters, the result is empty, so rebuildLines adds no Line for it.
        if (!current.isEmpty()) out.add(joinStyled(current));
        return out;
    }

    /** 把连续同色字符合并成 literal 段（保留颜色） */
    private MutableComponent joinStyled(List<StyledChar> chars) {
        MutableComponent result = Component.empty();
        StringBuilder run = new StringBuilder();
        int runColor = 0;
        for (StyledChar sc : chars) {
            // Runs are split only on colour. styled reapplies only the colour, so other attributes
            // of the source style are not carried into the output.
            int color = colorOf(sc.style());
            if (run.isEmpty()) runColor = color;
            else if (color != runColor) {
                result.append(styled(run.toString(), runColor));
                run.setLength(0);
                runColor = color;
            }
            run.append(sc.c());
        }
        if (!run.isEmpty()) result.append(styled(run.toString(), runColor));
        return result;
    }

    /** 生成指定颜色的 literal 段 */
    private static MutableComponent styled(String text, int armgb) {
        // The cast selects the UnaryOperator<Style> overload of withStyle; withColor(int) builds
        // the text colour from the packed value.
        return Component.literal(text).withStyle((UnaryOperator<Style>) s -> s.withColor(armgb));
    }

    private static int colorOf(Style s) {
        // A missing colour counts as opaque white, the same default render passes to drawString.
        return s.getColor() == null ? 0xFFFFFFFF : s.getColor().getValue();
    }

    /* ===== 渲染 ===== */

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, COLOR_BACKDROP);

        int top = top();
        int bottom = bottom();

        // 标题
        g.drawString(font, title, PADDING, 10, 0xFFFFFFFF);

        int sx = listX();
        int sw = sidebarWidth();
        g.fill(sx, top, sx + sw, bottom, COLOR_PANEL);
        drawBorder(g, sx, top, sx + sw, bottom);

        // 侧栏：selected = 选中（高亮）hovered = 悬浮（浅描）
        for (int i = 0; i < chapters.size(); i++) {
            int y = top + i * ROW_HEIGHT;
            // A row that would not fit fully above bottom is not drawn; mouseClicked applies the
            // same rule, so hidden chapters cannot be clicked.
            if (y + ROW_HEIGHT > bottom) break;
            boolean selected = (i == this.selected);
            boolean hovered = mouseX >= sx && mouseX < sx + sw
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (selected) {
                g.fill(sx + 2, y + 1, sx + sw - 2, y + ROW_HEIGHT - 1, COLOR_ROW_SELECTED);
            } else if (hovered) {
                g.fill(sx + 2, y + 1, sx + sw - 2, y + ROW_HEIGHT - 1, COLOR_ROW_HOVER);
            }
            // Centres the 8px-tall text in the row: (20 - 8) / 2 = 6.
            g.drawString(font,
                    chapters.get(i).title(),
                    sx + 8, y + (ROW_HEIGHT - 8) / 2,
                    selected ? 0xFF4A2A10 : COLOR_SIDEBAR_TEXT, false);
        }

        int cx = contentX();
        int cw = contentW();
        g.fill(cx, top, cx + cw, bottom, COLOR_PANEL);
        drawBorder(g, cx, top, cx + cw, bottom);

        // Clamped here because maxScroll changes after a resize or a chapter rebuild.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        int textCX = cx + TEXT_LEFT_PAD;
        int cy = top + 4 - scroll;

        // 裁剪到内容栏内（不压边框）；只画完整落在视口内的行
        g.enableScissor(cx + 2, top + 2, cx + cw - 2, bottom - 2);
        for (Line line : lines) {
            cy += line.gapBefore();
            // Any line not fully inside the viewport is skipped whole, but cy still advances so
            // later lines keep their positions.
            if (cy < top + 4 || cy + LINE_HEIGHT > bottom - 4) {
                cy += LINE_HEIGHT;
                continue;
            }
            if (line.separator()) {
                int sy = cy + 5;
                int x1 = textCX + 4;
                // Keeps the rule at least 1px long on very narrow panes.
                int x2 = Math.max(x1 + 1, cx + cw - TEXT_RIGHT_PAD - 4);
                g.fill(x1, sy, x2, sy + 1, 0x556B4A2A);
            } else if (line.text() != null) {
                g.drawString(font, line.text(), textCX + line.indent(), cy, 0xFFFFFFFF, false);
            }
            cy += LINE_HEIGHT;
        }
        g.disableScissor();

        // 滚动条（轨道 + 滑块）
        if (maxScroll() > 0) {
            g.fill(barX(), top + 4, barX() + SCROLLBAR_W, bottom - 4, COLOR_TRACK);
            g.fill(barX() - 1, barY(), barX() + SCROLLBAR_W + 1, barY() + barHeight(), COLOR_SCROLLBAR);
        }

        // 底部提示
        g.enableScissor(0, height - PADDING - 10, width, height);
        g.drawString(font, Component.translatable("gui.monster_conquest.guide.footer"), PADDING, (height - PADDING) - 8, 0xFFD0D0D0);
        g.disableScissor();
    }

    private void drawBorder(GuiGraphics g, int x1, int y1, int x2, int y2) {
        g.fill(x1, y1, x2, y1 + 2, COLOR_PANEL_BORDER);
        g.fill(x1, y2 - 2, x2, y2, COLOR_PANEL_BORDER);
        g.fill(x1, y1, x1 + 2, y2, COLOR_PANEL_BORDER);
        g.fill(x2 - 2, y1, x2, y2, COLOR_PANEL_BORDER);
    }

    /**
     * 点按：① 点滚动条——按在滑块上记相对偏移开始拖动，按在轨道上则让滑块中心跳到鼠标处；
     * ② 点侧栏行——切章。
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button scrolls or selects; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mx, my, button);

        // ① 点滚动条（要内容真能滚）
        if (maxScroll() > 0
                && mx >= barX() - 3 && mx <= barX() + SCROLLBAR_W + 3
                && my >= top() && my <= bottom()) {
            int bh = barHeight();
            if (my >= barY() && my <= barY() + bh) {
                // Keeps the grab point under the cursor so the bar does not jump when the drag
                // starts.
                this.dragOffset = my - barY();     // 按在滑块上 → 记相对偏移
            } else {
                // Clicking the track centres the bar on the cursor and scrolls there at once.
                this.dragOffset = bh / 2.0;        // 按轨道段 → 滑块中心对准鼠标
                applyBarDrag(my);
            }
            this.draggingBar = true;
            return true;
        }

        // ② 点侧栏行
        int top = top();
        int bottom = bottom();
        int sx = listX();
        int sw = sidebarWidth();
        if (mx < sx || mx >= sx + sw) return super.mouseClicked(mx, my, button);
        // Example: top 26 and my 55 give 29/20 = 1.45, truncated to row 1. A cast of a small
        // negative value truncates to 0, which is why my < top is checked separately.
        int i = (int) ((my - top) / ROW_HEIGHT);
        if (my < top || my >= bottom || i < 0 || i >= chapters.size()) return super.mouseClicked(mx, my, button);
        if (top + i * ROW_HEIGHT + ROW_HEIGHT > bottom) return super.mouseClicked(mx, my, button);

        // Clicking the current chapter again keeps the scroll position instead of rebuilding.
        if (i != selected) {
            selected = i;
            rebuildLines();
        }
        return true;
    }

    /** 拖滚动条中：按鼠标位置更新 scroll */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            applyBarDrag(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /** 松开左键结束拖滚动条 */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && draggingBar) { draggingBar = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    /** 由鼠标 Y（减去 dragOffset）反推 scroll，滑块顶夹在轨道范围内 */
    private void applyBarDrag(double my) {
        int ms = maxScroll();
        if (ms <= 0) return;
        int bh = barHeight();
        int trackRange = Math.max(1, viewHeight() - bh);
        int barTop = top() + 4;
        double newBarY = Mth.clamp(my - dragOffset, barTop, barTop + trackRange);
        // Inverse of barY. Example: trackRange 75, ms 300 and the bar 30px down the track give
        // scroll 120.
        this.scroll = (int) Math.round((newBarY - barTop) * (double) ms / trackRange);
        this.scroll = Mth.clamp(this.scroll, 0, ms);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int ms = maxScroll();
        if (ms > 0) {
            // 每格滚动 12px
            scroll = Mth.clamp(scroll - (int) Math.signum(sy) * 12, 0, ms);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the guide is open.
        return false;
    }
}
