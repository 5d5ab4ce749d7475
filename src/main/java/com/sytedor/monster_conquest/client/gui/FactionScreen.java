/*
 * Client screen for browsing factions and toggling which factions the selected one treats as
 * hostile or allied. The left list merges the keys of the server-synced hostility and ally maps,
 * the registered factions and the player's own faction, and a search box filters it. Clicking a
 * left row sets `selected`, and applyRightSearch rebuilds the right list from it. A click on a
 * right row changes nothing locally: it sends a toggle payload to the server, and the lists change
 * only when updateHostility or updateAlly passes in new maps. render, mouseClicked, mouseScrolled
 * and the scrollbar helpers each recompute the same layout, so row positions must stay in step
 * across them.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.army.Faction;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.network.serverbound.faction.DeleteFactionPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionAllyPayload;
import com.sytedor.monster_conquest.network.serverbound.faction.ToggleFactionHostilityPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

//阵营编辑面板。分两栏：左侧阵营选择、右侧对该阵营的敌对 / 结盟名单编辑。
//顶部两个搜索输入框（左侧阵营列表、右侧敌人/盟友列表），均实时过滤。
public class FactionScreen extends Screen {

    //主要布局常量
    private static final int PADDING = 8;
    /**
     * Row height is shared by drawing, hit testing and scrolling, and scroll offsets count rows,
     * not pixels. Text sits (18 - 8) / 2 = 5 px below each row top.
     */
    private static final int ROW_HEIGHT = 18;
    //滚动条参数：滚动条宽度与和列表边缘的间隔
    private static final int SCROLLBAR_W = 3;
    private static final int SCROLLBAR_GAP = 1;
    /**
     * Scrollbar geometry: column x, track top and height, thumb top and height, and max, the
     * largest scroll offset in rows. It is rebuilt from the current list size on every use and
     * never stored.
     */
    private record Bar(int x, int trackY,int trackH,int y, int h, int max) {}

    //正在拖动的滚动条：0=无，1=左侧，2=右侧
    private int draggingBar = 0;
    /**
     * Pixel distance from the thumb top to the grab point, so the thumb does not jump under the
     * pointer while it is dragged.
     */
    private double dragOffset = 0;
    //敌对名单缓存（阵营 -> 其敌对阵营集合），由服务端同步
    private Map<String, Set<String>> hostility;
    //结盟名单缓存，结构同 hostility
    private Map<String, Set<String>> ally;
    //true = 右侧展示结盟名单并切换 ally；false = 右侧展示敌对名单并切换 hostility
    private boolean allyMode = false;

    //左侧完整阵营列表，以及经搜索过滤后的列表
    private final List<ResourceLocation> allFactions = new ArrayList<>();
    /**
     * Holds a subset of allFactions in the same order. Row indices in render and mouseClicked
     * index into this list.
     */
    private final List<ResourceLocation> filtered = new ArrayList<>();
    //右侧展示的敌人/盟友列表（由 rightSearchBox 过滤）
    private final List<ResourceLocation> rightFiltered = new ArrayList<>();
    /**
     * Drives the right panel. While it is null, render shows only the empty message and right-side
     * clicks are ignored.
     */
    private ResourceLocation selected;
    //左侧列表的滚动
    private int scroll = 0;
    //右侧列表的滚动
    private int rightScroll = 0;
    /**
     * Created in init, after the constructor has already built the lists, which is why every read
     * of rightSearchBox falls back to "" when it is null.
     */
    private EditBox searchBox;
    private EditBox rightSearchBox;
    //只有 OP 创造模式下才显示
    private Button deleteButton;
    //敌对/结盟切换按钮
    private Button modeButton;
    /**
     * Looked up from PlayerFactionRegistry by the local player's UUID and re-read every frame. It
     * is used to sort the own faction first and to colour hostile rows red.
     */
    private ResourceLocation myFaction;

    /**
     * The maps are stored as given. The list is built before init, so it runs before any widgets
     * exist.
     */
    public FactionScreen(Map<String, Set<String>> hostility, Map<String, Set<String>> ally) {
        super(Component.translatable("gui.monster_conquest.faction.title"));
        this.hostility = hostility;
        this.ally = ally;
        refreshMyFaction();
        rebuildFactionList();
    }

    @Override
    protected void init() {
        super.init();
        // init also runs again when the window is resized, so the faction and the widgets are
        // rebuilt against the new width and height.
        refreshMyFaction();
        //左侧阵营搜索框
        searchBox = new EditBox(font, PADDING, 24, 160, 16,
                Component.translatable("gui.monster_conquest.faction.search"));
        searchBox.setHint(Component.translatable("gui.monster_conquest.faction.search"));
        searchBox.setResponder(this::onSearch);
        addRenderableWidget(searchBox);

        //右侧敌人/盟友搜索框（伴随详情面板的敌对/结盟列表一起过滤）
        int detailX = 160 + PADDING + 16;
        //右侧搜索框宽：详情区域宽度再留出 4 像素间隔，最小 80
        int searchW = Math.max(80, width - detailX - PADDING - 4);
        // Example: width 400 gives detailX 184 and searchW 400 - 184 - 8 - 4 = 204. Width 250
        // would give 54, so the floor of 80 applies.
        rightSearchBox = new EditBox(font, detailX, 24, searchW, 16,
                Component.translatable("gui.monster_conquest.faction.enemy_search"));
        rightSearchBox.setHint(Component.translatable("gui.monster_conquest.faction.enemy_search"));
        rightSearchBox.setResponder(this::applyRightSearch);
        addRenderableWidget(rightSearchBox);

        //切换敌对 / 结盟模式（右侧名单从敌人切换为盟友）在同一页完成
        modeButton = Button.builder(modeButtonLabel(), b -> {
            // Flipping the mode only changes which map render reads and which payload a click
            // sends. rightFiltered does not depend on the mode, so it is not rebuilt.
            allyMode = !allyMode;
            b.setMessage(modeButtonLabel());
        }).bounds(width - 240, height - 24, 76, 18).build();
        // The bottom buttons are laid out from the right edge 80 px apart: Done at width - 80,
        // delete at width - 160, mode at width - 240.
        addRenderableWidget(modeButton);
        //删除阵营按钮
        deleteButton = Button.builder(Component.translatable("gui.monster_conquest.faction.delete_button"),
                        b -> onDeleteClicked())
                .bounds(width - 160, height - 24, 76, 18).build();
        addRenderableWidget(deleteButton);
        //完成按钮：关闭页面
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width - 80, height - 24, 72, 18).build());
        // Runs after the widgets exist, so the right list uses the current right search text and
        // the delete button can be shown or hidden.
        rebuildFactionList();
        updateDeleteButtonVisibility();
    }

    private Component modeButtonLabel() {
        return Component.translatable(allyMode
                ? "gui.monster_conquest.faction.mode.ally"
                : "gui.monster_conquest.faction.mode.hostile");
    }

    public void updateHostility(Map<String, Set<String>> newHostility) {
        //服务端同步新的敌对名单时调用
        this.hostility = newHostility;
        // New hostility keys can add factions, so the left list is rebuilt. That also re-applies
        // the right search.
        refreshMyFaction();
        rebuildFactionList();
        applyRightSearch(rightSearchBox == null ? "" : rightSearchBox.getValue());
    }

    public void updateAlly(Map<String, Set<String>> newAlly) {
        // Only the right list is refiltered here. allFactions keeps its current entries until the
        // next rebuild.
        this.ally = newAlly;
        applyRightSearch(rightSearchBox == null ? "" : rightSearchBox.getValue());
    }

    private void refreshMyFaction() {
        Minecraft mc = Minecraft.getInstance();
        // null when no player is loaded. Every check against myFaction then fails, so nothing is
        // sorted first or highlighted as hostile.
        myFaction = mc.player != null ? PlayerFactionRegistry.factionIdOf(mc.player.getUUID()) : null;
    }

    private void rebuildFactionList() {
        // The sources are visited in turn only to collect ids. `seen` stops an id that appears in
        // both maps and the registry from being listed twice. Strings that tryParse rejects are
        // skipped.
        allFactions.clear();
        //联合数据源：hostility 与 ally 的 key + 已登记的 Faction Registry 阵营 + 我自己的阵营
        Set<ResourceLocation> seen = new HashSet<>();
        for (String s : hostility.keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id == null) continue;
            //player聚合段本就不放进阵营列表，这里做兜底。
            if (FactionIds.isBigPlayer(id)) continue;
            if (seen.add(id)) allFactions.add(id);
        }
        for (String s : ally.keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id == null) continue;
            if (FactionIds.isBigPlayer(id)) continue;

            if (seen.add(id)) allFactions.add(id);
        }
        for (Faction f : FactionRegistry.all()) {
            ResourceLocation id = f.getId();
            if (FactionIds.isBigPlayer(id)) continue;
            if (seen.add(id)) allFactions.add(id);
        }
        // The player's own faction is added even when no map or registry entry names it.
        if (myFaction != null && seen.add(myFaction)) allFactions.add(myFaction);
        //排序：自己的阵营最上，player 聚合段其次，之后按字符串
        ResourceLocation mine = myFaction;
        // Example: with mine = player:abc, the list [mod:b, player:abc, mod:a] sorts to
        // [player:abc, mod:a, mod:b]. render and mouseClicked both depend on this order.
        allFactions.sort((a, b) -> {
            boolean aMine = a.equals(mine);
            boolean bMine = b.equals(mine);
            if (aMine != bMine) return aMine ? -1 : 1;
            boolean aBig = FactionIds.isBigPlayer(a);
            boolean bBig = FactionIds.isBigPlayer(b);
            if (aBig != bBig) return aBig ? -1 : 1;
            return a.toString().compareTo(b.toString());
        });
        filtered.clear();
        // filtered starts as the full list. The left search text is applied only when onSearch
        // runs.
        filtered.addAll(allFactions);
        // Keeps the current selection if it is still listed, otherwise selects the first entry. On
        // an empty list, selected is left as it was.
        if (!filtered.isEmpty() && (selected == null || !filtered.contains(selected))) {
            selected = filtered.get(0);
        }
        // The right list is derived from allFactions and selected, so it must be rebuilt after
        // either one changes.
        applyRightSearch(rightSearchBox == null ? "" : rightSearchBox.getValue());
    }

    //左侧搜索框的回调：实时更新 filtered。
    private void onSearch(String keyword) {
        filtered.clear();
        // Matching is case-insensitive: the keyword is lower-cased once here and compared with
        // lower-cased text in matchesKeyword.
        String kw = keyword.toLowerCase();
        for (ResourceLocation id : allFactions) {
            if (matchesKeyword(id, kw)) filtered.add(id);
        }
        // Resetting to the top keeps the start index valid for a shorter list.
        scroll = 0;
        // The right list is rebuilt only when the selection changes. It does not depend on the
        // left filter.
        if (selected == null || !filtered.contains(selected)) {
            selected = filtered.isEmpty() ? null : filtered.get(0);
            applyRightSearch(rightSearchBox == null ? "" : rightSearchBox.getValue());
        }
    }

    private boolean matchesKeyword(ResourceLocation id, String kw) {
        // An empty keyword matches everything. Otherwise either the id string or the display name
        // may contain it, e.g. "AB" becomes "ab" and matches mod:abc.
        if (kw == null || kw.isEmpty()) return true;
        return id.toString().toLowerCase().contains(kw)
                || factionDisplayName(id).toLowerCase().contains(kw);
    }

    //右侧敌人/盟友搜索：仅作用于详情面板的名单，从总阵营列表过滤。
    //OP+创造模式可看到所有玩家阵营，否则只看到自己的玩家阵营
    private void applyRightSearch(String keyword) {
        rightFiltered.clear();
        // A null keyword is treated as an empty search.
        String kw = keyword == null ? "" : keyword.toLowerCase();
        Minecraft mc = Minecraft.getInstance();
        // The same test as isOpCreative: permission level 2 and creative mode.
        boolean canSeeAllPlayers = mc.player != null
                && mc.player.hasPermissions(2)
                && mc.player.isCreative();
        //选中非玩家阵营时，在名单中加入“全体玩家”一项
        boolean viewingNonPlayer = selected != null && !FactionIds.isAnyPlayerFaction(selected);
        // The FactionIds.PLAYER row is offered only while a faction that isAnyPlayerFaction
        // rejects is selected, and only if it matches the search.
        if (viewingNonPlayer && matchesKeyword(FactionIds.PLAYER, kw)) {
            rightFiltered.add(FactionIds.PLAYER);
        }
        // Each faction is checked in turn: the selected faction itself and isBigPlayer ids are
        // skipped, and other players' factions are skipped unless canSeeAllPlayers is true.
        for (ResourceLocation id : allFactions) {
            //跳过当前选中阵营和全体玩家聚合项
            if (selected != null && id.equals(selected)) continue;
            if (FactionIds.isBigPlayer(id)) continue;
            if (FactionIds.isPlayer(id)) {
                //玩家阵营：仅自己的，或 OP+创造模式下全部
                boolean isMe = myFaction != null && id.equals(myFaction);
                if (!isMe && !canSeeAllPlayers) continue;
            }
            if (matchesKeyword(id, kw)) rightFiltered.add(id);
        }
        ResourceLocation mine = myFaction;
        // Uses the same comparator as the left list, so the own faction leads here as well.
        rightFiltered.sort((a, b) -> {
            boolean aMine = a.equals(mine);
            boolean bMine = b.equals(mine);
            if (aMine != bMine) return aMine ? -1 : 1;
            boolean aBig = FactionIds.isBigPlayer(a);
            boolean bBig = FactionIds.isBigPlayer(b);
            if (aBig != bBig) return aBig ? -1 : 1;
            return a.toString().compareTo(b.toString());
        });
        // Back to the top. render clamps anyway, but a fresh list should start at its first row.
        rightScroll = 0;
    }

    //删除按钮可见度
    private void updateDeleteButtonVisibility() {
        // Returns while deleteButton is null, i.e. before init. render calls this every frame, so
        // the button follows selection and game-mode changes.
        if (deleteButton == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean canDelete = mc.player != null
                && mc.player.hasPermissions(2)
                && mc.player.isCreative()
                && selected != null
                //仅玩家阵营可删除
                && FactionIds.isPlayer(selected);
        // Setting active as well as visible means a hidden button cannot receive clicks.
        deleteButton.visible = canDelete;
        deleteButton.active = canDelete;
    }

    //请求服务端删除当前选中的阵营
    private void onDeleteClicked() {
        // Only a request is sent. The lists here change only through a later updateHostility or
        // updateAlly call.
        if (selected == null) return;
        PacketDistributor.sendToServer(
                new DeleteFactionPayload(selected.toString()));
    }

    //右侧是否允许编辑：OP+创造可编辑任何阵营；普通玩家仅能编辑自己的阵营或非玩家阵营
    private boolean canEdit(ResourceLocation id) {
        // Chooses between the interactive and the read-only right panel. Order: no player gives
        // false; OP creative gives true; the player's own faction gives true; any other id is
        // editable only if isAnyPlayerFaction rejects it.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        if (mc.player.hasPermissions(2) && mc.player.isCreative()) return true;
        if (id.equals(PlayerFactionRegistry.factionIdOf(mc.player.getUUID()))) return true;
        //非玩家阵营可编辑
        return !FactionIds.isAnyPlayerFaction(id);
    }

    //某一行的开关策略：page=被编辑阵营，row=展示阵营
    private boolean canToggleRow(ResourceLocation page, ResourceLocation row) {
        // A per-row check applied on top of canEdit. render uses it for styling and mouseClicked
        // uses it before sending. Example: a non-OP player with own = player:me editing mod:orc
        // may toggle the player:me row and the all-players row, but not mod:elf.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        if (mc.player.hasPermissions(2) && mc.player.isCreative()) return true;
        ResourceLocation own = PlayerFactionRegistry.factionIdOf(mc.player.getUUID());
        if (FactionIds.isBigPlayer(row)) {
            //全体玩家行：仅在编辑非玩家阵营时可切换
            return !FactionIds.isAnyPlayerFaction(page) && !page.equals(own);
        }
        //其他行：页面或该行是自己的阵营时可切换
        return page.equals(own) || row.equals(own);
    }

    //是否为 OP 且处于创造模式
    private boolean isOpCreative() {
        // Gates the limited-edit subtitle in render.
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && mc.player.hasPermissions(2)
                && mc.player.isCreative();
    }

    private String factionDisplayName(ResourceLocation id) {
        // Checked in order: the aggregate entry, then player ids (self, then the tab-list name,
        // then a short UUID), then a translation, then the raw id.
        if (FactionIds.isBigPlayer(id)) {
            return Component.translatable("faction.monster_conquest.player_all").getString();
        }
        //player:<uuid>：能查到则翻译到玩家名字，查不到显示uuid前8位。
        if (FactionIds.isPlayer(id)) {
            UUID owner = FactionIds.parsePlayer(id);
            if (owner != null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.player.getUUID().equals(owner)) {
                    return Component.translatable("faction.monster_conquest.player_self").getString();
                }
                if (mc.getConnection() != null) {
                    PlayerInfo info = mc.getConnection().getPlayerInfo(owner);
                    if (info != null && info.getProfile() != null) {
                        return info.getProfile().getName();
                    }
                }
                String s = owner.toString();
                // Example: a UUID string starting 123e4567 is shown as "player/123e4567".
                return "player/" + s.substring(0, 8);
            }
        }
        // Player ids that parsePlayer rejects fall through to here. The key uses the path only, so
        // mod:orc is looked up as faction.monster_conquest.orc, whatever the namespace.
        String key = "faction.monster_conquest." + id.getPath();
        Component t = Component.translatable(key);
        String raw = t.getString();
        //getString返回翻译键值表示未找到翻译
        if (!raw.equals(key)) return raw;
        // With no translation, the full namespace:path string is shown.
        return id.toString();
    }

    //我的阵营是否被该阵营列为敌对方：
    //检测&此行标红
    private boolean factionHatesMyFaction(ResourceLocation faction, ResourceLocation my) {
        // The map keys and values are strings, so ids are compared in their toString form. The
        // player's own faction is never marked as hating itself.
        if (my == null || faction == null || faction.equals(my)) return false;
        Set<String> h = hostility.get(faction.toString());
        if (h == null) return false;
        if (h.contains(my.toString())) return true;
        //敌视全体玩家也算
        return h.contains(FactionIds.PLAYER.toString());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn before the lists. Visibility and myFaction are refreshed every
        // frame so they follow permission or faction changes without reopening the screen.
        renderBackground(g, mouseX, mouseY, partialTick);
        super.render(g, mouseX, mouseY, partialTick);
        updateDeleteButtonVisibility();
        refreshMyFaction();
        //绘制标题
        g.drawString(font, title, PADDING, PADDING, 0xFFFFFF);

        //-------------左侧列表--------------
        int listX = PADDING;
        // 46 = the search boxes at y 24, 16 px tall, plus a 6 px gap. listH leaves 32 px at the
        // bottom for the buttons at height - 24.
        int listY = 24 + 22;
        int listW = 160;
        int listH = height - listY - 32;
        //列表框底色
        g.fill(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1, 0x80000000);

        // Example: height 240 gives listH 162 and 9 visible rows.
        int visibleRows = listH / ROW_HEIGHT;
        // Clamping stops a stale scroll from leaving blank rows at the end. With 30 entries, 9
        // visible and scroll 25, the start index is 21. mouseClicked uses the same formula.
        int startIdx = Math.min(scroll, Math.max(0, filtered.size() - visibleRows));
        for (int i = 0; i < visibleRows && (startIdx + i) < filtered.size(); i++) {
            ResourceLocation id = filtered.get(startIdx + i);
            int rowY = listY + i * ROW_HEIGHT;
            boolean hovered = mouseX >= listX && mouseX < listX + listW
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            boolean sel = id.equals(selected);
            //如果在hostility模式下，检测该行对应的阵营是否把我的阵营当成敌方
            boolean hatesMe = !allyMode && factionHatesMyFaction(id, myFaction);
            //优先级：选中 > 敌对高亮 > hover > 空
            int bg =
                    sel ? 0xC060A0FF
                    : hatesMe ? 0x80FF4040
                    : hovered ? 0x80808080
                    : 0;
            // A bg of 0 means no highlight, so no fill is drawn.
            if (bg != 0) g.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT, bg);
            int textColor = sel ? 0xFFFFFF
                    : hatesMe ? 0xFFFF8080
                    : 0xE0E0E0;
            g.drawString(font, factionDisplayName(id), listX + 4, rowY + (ROW_HEIGHT - 8) / 2, textColor);
        }
        //左侧滚动条（仅在内容超出时绘制）
        drawListBar(g, leftBar());

        //-------------右侧详情&名单--------------
        int detailX = listX + listW + 16;
        // detailX = 8 + 160 + 16 = 184, the same x that init uses for the right search box.
        int detailY = listY;
        int detailW = width - detailX - PADDING;
        int detailH = height - detailY - 32;
        g.fill(detailX - 1, detailY - 1, detailX + detailW + 1, detailY + detailH + 1, 0x80000000);
        // Returning early also skips the right scrollbar.
        if (selected == null) {
            g.drawString(font, Component.translatable("gui.monster_conquest.faction.empty"),
                    detailX + 4, detailY + 4, 0xA0A0A0);
            return;
        }
        g.drawString(font, Component.literal(factionDisplayName(selected)),
                detailX + 4, detailY + 4, 0xFFFFFF);
        //提示：有限编辑权限
        boolean limitedEdit = !isOpCreative() && !FactionIds.isAnyPlayerFaction(selected);
        // limitedEdit marks a non-OP player viewing a faction that isAnyPlayerFaction rejects,
        // where canToggleRow allows only the rows that involve the player's own faction.
        g.drawString(font,
                Component.translatable(limitedEdit
                                ? "gui.monster_conquest.faction.subtitle.limited"
                                : (allyMode
                                ? "gui.monster_conquest.faction.subtitle.ally"
                                : "gui.monster_conquest.faction.subtitle.hostile")),
                detailX + 4, detailY + 18,
                limitedEdit ? 0xFFD070 : (allyMode ? 0x80FF80 : 0xFF8080));

        // mouseClicked applies the same canEdit check, so the read-only branch ignores clicks.
        boolean canEdit = canEdit(selected);
        // In ally mode this is the ally set despite the variable name. A faction with no entry
        // gets an empty set.
        Set<String> enemies = allyMode
                ? ally.getOrDefault(selected.toString(), Set.of())
                : hostility.getOrDefault(selected.toString(), Set.of());
        //名单是否包含全体玩家
        boolean toggledAllPlayers = enemies.contains(FactionIds.PLAYER.toString());

        if (canEdit) {
            //右侧可编辑：可搜索、可滚动、按当前模式切换对应名单
            int rowY = detailY + 36;
            // The list starts 36 px down, below the name at +4 and the subtitle at +18.
            // mouseClicked, mouseScrolled and rightBar use the same offset of 36.
            int listStartY = rowY;
            int listEndY = detailY + detailH;
            // Example: detailH 162 gives (162 - 36) / 18 = 7 visible rows.
            int visibleR = Math.max(0, (listEndY - listStartY) / ROW_HEIGHT);
            // Clamped the same way as the left list, so the last page stays full.
            int startR = Math.min(rightScroll, Math.max(0, rightFiltered.size() - visibleR));
            for (int i = 0; i < visibleR && (startR + i) < rightFiltered.size(); i++) {
                ResourceLocation id = rightFiltered.get(startR + i);
                int y = listStartY + i * ROW_HEIGHT;
                //标记状态：全体玩家行看聚合项；玩家行聚合项或单独勾选都算；其余看单独勾选
                boolean storedMark = enemies.contains(id.toString());
                // Example: if the set holds the PLAYER key, a player:x row counts as marked even
                // though player:x itself is not stored.
                boolean effective;
                if (FactionIds.isBigPlayer(id)) {
                    effective = toggledAllPlayers;
                } else if (FactionIds.isPlayer(id)) {
                    effective = toggledAllPlayers || storedMark;
                } else {
                    effective = storedMark;
                }
                //继承：选中的是玩家阵营，且该行阵营敌视全体玩家
                boolean inherited = !effective && !allyMode && FactionIds.isPlayer(selected)
                        && hostility.getOrDefault(id.toString(), Set.of()).contains(FactionIds.PLAYER.toString());
                //该行是否可切换
                boolean rowToggle = canToggleRow(selected, id);
                // Only toggleable rows react to hover.
                boolean hovered = rowToggle
                        && mouseX >= detailX && mouseX < detailX + detailW
                        && mouseY >= y && mouseY < y + ROW_HEIGHT;
                int bgColor;
                int textColor;
                if (rowToggle) {
                    if (effective) {
                        //敌对模式红底白字、结盟模式绿底白字
                        bgColor = allyMode ? 0x8040C040 : 0x80FF4040;
                        textColor = 0xFFFFFF;
                    } else if (inherited) {
                        //继承勾选：淡红底
                        bgColor = 0x40FF6060;
                        textColor = 0xFFD0D0;
                    } else {
                        bgColor = hovered ? 0x80808080 : 0x40000000;
                        textColor = 0xC0C0C0;
                    }
                } else {
                    //不可切换行：暗色底灰字
                    bgColor = effective ? (allyMode ? 0x4040C040 : 0x40FF4040) : 0x30000000;
                    textColor = 0x8A8A8A;
                }
                // Every right row is filled, even unmarked ones, unlike the left list.
                g.fill(detailX, y, detailX + detailW, y + ROW_HEIGHT, bgColor);
                g.drawString(font, factionDisplayName(id),
                        detailX + 4, y + (ROW_HEIGHT - 8) / 2, textColor);
            }
            //右侧滚动条
            drawListBar(g, rightBar());
        } else {
            //只读：列出当前名单
            List<String> list = new ArrayList<>(enemies);
            // The copy leaves the cached set untouched and can be sorted. Rows are ordered by id
            // string, not by display name.
            list.sort(String::compareTo);
            // Starts at +42 with no search or scroll. Entries that would pass the panel bottom are
            // not drawn.
            int rowY = detailY + 42;
            if (list.isEmpty()) {
                g.drawString(font, Component.translatable("gui.monster_conquest.faction.none"),
                        detailX + 4, rowY + 5, 0xA0A0A0);
                return;
            }
            for (String s : list) {
                if (rowY + ROW_HEIGHT > detailY + detailH) return;
                g.drawString(font, Component.literal(displayFactionIdString(s)),
                        detailX + 4, rowY + 5, 0xE0E0E0);
                rowY += ROW_HEIGHT;
            }
        }
    }

    private String displayFactionIdString(String s) {
        // Strings that do not parse are shown as stored.
        ResourceLocation rl = ResourceLocation.tryParse(s);
        if (rl == null) return s;
        return factionDisplayName(rl);
    }

    /**
     * Handling order: widgets, then the scrollbars, then the left rows, then the right rows. The
     * first one that handles the click ends it.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        //控件优先处理点击
        if (super.mouseClicked(mx, my, button)) return true;

        //滚动条抓取
        if (button == 0) {
            int hit = hitListBar(mx, my);
            if (hit != 0) {
                Bar bar = hit == 1 ? leftBar() : rightBar();
                if (bar != null) {
                    // Grabbing the thumb keeps the grab offset. Clicking the track centres the
                    // thumb on the pointer and jumps there at once, e.g. a 20 px thumb gives an
                    // offset of 10.
                    if (my >= bar.y() && my <= bar.y() + bar.h()) {
                        dragOffset = my - bar.y();
                    } else {
                        dragOffset = bar.h() / 2d;
                        applyBarDrag(hit, my);
                    }
                    // The bar stays grabbed until a left-button release in mouseReleased.
                    draggingBar = hit;
                    return true;
                }
            }
        }

        //左侧阵营列表点击
        int listX = PADDING;
        int listY = 24 + 22;
        int listW = 160;
        int listH = height - listY - 32;
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            int visibleRows = listH / ROW_HEIGHT;
            int startIdx = Math.min(scroll, Math.max(0, filtered.size() - visibleRows));
            // Example: my = 100 with listY 46 gives row (54 / 18) = 3, so idx is startIdx + 3.
            int idx = startIdx + (int) ((my - listY) / ROW_HEIGHT);
            if (idx >= 0 && idx < filtered.size()) {
                // Changing the selection keeps the left scroll position.
                selected = filtered.get(idx);
                //确保右侧列表对着新阵营的全名单重新生成（applyRightSearch 会重置 rightScroll）
                applyRightSearch(rightSearchBox == null ? "" : rightSearchBox.getValue());
                return true;
            }
        }

        //右侧敌对/结盟名单点击：依据当前可见列表计算索引
        if (selected != null && canEdit(selected)) {
            // This geometry mirrors the editable branch of render, so the click lands on the row
            // drawn under the pointer.
            int detailX = listX + listW + 16;
            int detailY = listY;
            int detailW = width - detailX - PADDING;
            int detailH = height - detailY - 32;
            int listStartY = detailY + 36;
            int listEndY = detailY + detailH;
            int visibleR = Math.max(0, (listEndY - listStartY) / ROW_HEIGHT);
            int startR = Math.min(rightScroll, Math.max(0, rightFiltered.size() - visibleR));
            if (mx >= detailX && mx < detailX + detailW
                    && my >= listStartY && my < listEndY) {
                int idxInView = (int) ((my - listStartY) / ROW_HEIGHT);
                int idx = startR + idxInView;
                if (idx >= 0 && idx < rightFiltered.size()) {
                    ResourceLocation id = rightFiltered.get(idx);
                    // A row that cannot be toggled still consumes the click, so nothing falls
                    // through.
                    if (!canToggleRow(selected, id)) return true;
                    String key;
                    // The aggregate row sends the FactionIds.PLAYER key string. Other rows send
                    // their own id.
                    if (FactionIds.isBigPlayer(id)) {
                        key = FactionIds.PLAYER.toString();
                    } else {
                        key = id.toString();
                    }
                    //发送切换请求（按当前模式切换敌对或结盟名单）
                    if (allyMode) {
                        PacketDistributor.sendToServer(
                                new ToggleFactionAllyPayload(
                                        selected.toString(), key));
                    } else {
                        PacketDistributor.sendToServer(
                                new ToggleFactionHostilityPayload(
                                        selected.toString(), key));
                    }
                    return true;
                }
            }
            // Clicks in the editable right area that miss every row are reported as unhandled.
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int listX = PADDING;
        int listY = 24 + 22;
        int listW = 160;
        int listH = height - listY - 32;

        //鼠标hover在左-> 左侧
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            int visibleRows = listH / ROW_HEIGHT;
            int max = Math.max(0, filtered.size() - visibleRows);
            // One row per event whatever the wheel size: dy = 3.0 and dy = 0.5 both move by 1.
            // Positive dy (wheel up) lowers the offset, and the result is clamped to 0..max.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
            return true;
        }

        //右-> 右侧
        int detailX = listX + listW + 16;
        int detailY = listY;
        int detailH = height - detailY - 32;
        // width - PADDING equals detailX + detailW, the panel's right edge.
        if (mx >= detailX && mx < width - PADDING
                && my >= detailY + 36 && my < detailY + detailH) {
            // detailH - 36 equals listEndY - listStartY in render, so both compute the same row
            // count.
            int visibleR = Math.max(0, (detailH - 36) / ROW_HEIGHT);
            int max = Math.max(0, rightFiltered.size() - visibleR);
            rightScroll = Math.max(0, Math.min(max, rightScroll - (int) Math.signum(dy)));
            return true;
        }
        return false;
    }

    //滚动条几何：left=左侧阵营列表，right=右侧名单；内容未超出时返回 null
    @Nullable
    private Bar leftBar() {
        // Example: 27 entries with 9 visible rows of 18 px gives trackH 162, a thumb of 162 * 9 /
        // 27 = 54 and max 18. At scroll 9 the thumb top is 46 + 108 * 9 / 18 = 100.
        int listY = 24 + 22;
        int listH = height - listY - 32;
        int visibleRows = listH / ROW_HEIGHT;
        int max = Math.max(0, filtered.size() - visibleRows);
        // Returning null when everything fits means no bar is drawn or hit-tested, and it also
        // keeps max from being a divisor of 0.
        if (max <= 0) return null;
        int trackY = listY;
        int trackH = visibleRows * ROW_HEIGHT;
        int h = Math.max(12, trackH * visibleRows / Math.max(1, filtered.size()));
        int y = trackY + (trackH - h) * Math.max(0, Math.min(max, scroll)) / max;
        //滚动条画在列表内侧右边缘
        int x = PADDING + 160 - SCROLLBAR_W - SCROLLBAR_GAP;
        // The x places the bar just inside the left list's right edge, 1 px in from it.
        return new Bar(x, trackY,trackH,y, h, max);
    }

    @Nullable
    private Bar rightBar() {
        int listY = 24 + 22;
        int listX = PADDING;
        int listW = 160;
        int detailX = listX + listW + 16;
        int detailW = width - detailX - PADDING;
        int detailH = height - listY - 32;
        //与 render 中详尽名单绘制的起止对齐（listStartY=y+36）
        int listStartY = listY + 36;
        // The track is rounded down to whole rows so it matches the rows that are actually drawn.
        int trackH = Math.max(0, ((detailH - 36) / ROW_HEIGHT) * ROW_HEIGHT);
        int visibleR = trackH / ROW_HEIGHT;
        int max = Math.max(0, rightFiltered.size() - visibleR);
        // The check also keeps the division by max in the thumb position from dividing by 0.
        if (max <= 0 || trackH <= 0) return null;
        int h = Math.max(12, trackH * visibleR / Math.max(1, rightFiltered.size()));
        int y = listStartY + (trackH - h) * Math.max(0, Math.min(max, rightScroll)) / max;
        // The bar sits against the panel's right edge, inside the 1 px border.
        int x = detailX + detailW - 1 /*边框*/ - SCROLLBAR_W;
        return new Bar(x,  listStartY,trackH, y, h, max);
    }

    private void drawListBar(GuiGraphics g, @Nullable Bar bar) {
        // The track is dim and 3 px wide. The thumb extends 1 px on each side so it stands out
        // over the track.
        if (bar == null) return;
        g.fill(bar.x(), bar.trackY(), bar.x() + SCROLLBAR_W, bar.trackY() + bar.trackH(),
                0x40000000);
        g.fill(bar.x() - 1, bar.y(), bar.x() + SCROLLBAR_W + 1, bar.y() + bar.h(),
                0x90FFFFFF);
    }

    /**
     * Allows SCROLLBAR_GAP * 3 = 3 px of slack on each side horizontally and the full track height
     * vertically. The results 1, 2 and 0 are the same codes that draggingBar uses.
     */
    private int hitListBar(double mx, double my) {
        Bar left = leftBar();
        if (left != null && mx >= left.x() - SCROLLBAR_GAP * 3 && mx <= left.x() + SCROLLBAR_W + SCROLLBAR_GAP * 3
                && my >= left.trackY()
                && my <= left.trackY() + left.trackH()) {
            return 1;
        }
        Bar right = rightBar();
        if (right != null && mx >= right.x() - SCROLLBAR_GAP * 3 && mx <= right.x() + SCROLLBAR_W + SCROLLBAR_GAP * 3
                && my >= right.trackY()
                && my <= right.trackY() + right.trackH()) {
            return 2;
        }
        return 0;
    }

    /**
     * Maps the thumb top linearly onto 0..max and rounds. Example: trackH 162 and h 54 give track
     * 108; a top at 100 gives (100 - 46) * 18 / 108 = 9. The Math.max(1, ...) avoids dividing by 0
     * when the thumb fills the track.
     */
    private void applyBarDrag(int which, double mouseY) {
        Bar bar = which == 1 ? leftBar() : rightBar();
        if (bar == null) return;
        int track = Math.max(1, bar.trackH() - bar.h());
        double y = Mth.clamp(mouseY - dragOffset,
                bar.trackY(), bar.trackY() + track);
        int value = (int) Math.round((y - bar.trackY()) * bar.max() / track);
        if (which == 1) scroll = Math.max(0, Math.min(bar.max(), value));
        else rightScroll = Math.max(0, Math.min(bar.max(), value));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While a bar is held, every drag goes to it, whatever the button and wherever the pointer
        // is.
        if (draggingBar != 0) {
            applyBarDrag(draggingBar, my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Only a left-button release ends a bar drag. Any other release is passed on to the
        // widgets.
        if (button == 0 && draggingBar != 0) {
            draggingBar = 0;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }


    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open in singleplayer.
        return false;
    }
}
