/*
 * Draws the client screen for a unit menu: a fixed 360×236 panel scaled into the window by a
 * viewport, showing a mouse-following model of the unit, a status block, strategy dropdowns, two
 * action buttons and slot frames. All layout uses panel-local coordinates with leftPos and topPos
 * held at 0. Every mouse event is mapped through the viewport before it reaches the dropdowns or
 * the base screen. Displayed values come from the menu's synced integer slots, read again each
 * frame. Dropdown picks and button presses are sent to the server as payloads and change nothing
 * locally.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain;
import com.sytedor.monster_conquest.menu.UnitMenu;
import com.sytedor.monster_conquest.network.serverbound.unit.UnitControlPayload;
import com.sytedor.monster_conquest.network.serverbound.unit.UnitRetrievePayload;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 单位管理页：{@link UnitMenu} 的客户端屏幕。
 *
 * <p>左上为跟随鼠标的单位体视，旁边为状态信息；可配置战略时显示选项下拉与
 * “跟随大军”按钮，另有“回收单位”按钮。右侧为装备、战术背包与玩家背包槽位。
 */
public class UnitScreen extends AbstractContainerScreen<UnitMenu> {

    /** 整个单页面板尺寸。 */
    private static final int PANEL_W = 360;
    private static final int PANEL_H = 236;

    /** 下拉按钮宽度与标签上移量（标签画在框外）。 */
    private static final int DROPDOWN_W = 84;
    private static final int DROPDOWN_LABEL_DY = -10;

    /**
     * Rebuilt on every init; the inner Dropdown class also iterates this list so that opening one
     * popup closes the others.
     */
    private final List<Dropdown> dropdowns = new ArrayList<>();
    private Button followArmyButton;
    private Button retrieveButton;

    /** 状态区“效果”行的 Y（正文坐标），供悬停 tooltip 判定；-1 表示未绘制。 */
    private int effectLineY = -1;

    /** 把本页等比缩放到屏幕内的视口。 */
    private GuiViewport viewport = new GuiViewport(1.0F, 0, 0);

    /**
     * Setting imageWidth and imageHeight here lets super.init and renderBg work with the full
     * panel size instead of the default container size.
     */
    public UnitScreen(UnitMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_W;
        this.imageHeight = PANEL_H;
    }

    @Override
    protected void init() {
        // super.init() 会按 imageWidth/Height 居中 leftPos/topPos；本页的定位由视口负责，
        // 因此随后把 leftPos/topPos 重置为 0，后续所有布局代码都依赖它恒为 0。
        super.init();
        // Recomputed on each init so a window resize rescales the panel; until the first init the
        // field holds a unit scale with no offset.
        this.viewport = GuiViewport.fit(this.width, this.height, PANEL_W, PANEL_H, 8);

        // Every hard-coded offset below, including button bounds, dropdown boxes and hit tests, is
        // panel-local and would shift if these stayed at the centred values super.init computed.
        this.leftPos = 0;
        this.topPos = 0;

        // Clearing first keeps repeated init calls (for example on resize) from stacking duplicate
        // dropdowns.
        dropdowns.clear();

        // 第一行：移动方式
        dropdowns.add(new Dropdown(8, 110, DROPDOWN_W, 1, 0,
                Component.translatable("gui.monster_conquest.unit.movement"),
                List.of(
                        new Option(PlayerCommandState.MovementMode.FOLLOW.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.follow_me")),
                        new Option(PlayerCommandState.MovementMode.SOFT_FOLLOW.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.soft_follow")),
                        new Option(PlayerCommandState.MovementMode.STATION.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.hold")),
                        new Option(PlayerCommandState.MovementMode.FREE.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.free_move"))
                )));

        // 第一行：攻击方式
        dropdowns.add(new Dropdown(100, 110, DROPDOWN_W, 2, 1,
                Component.translatable("gui.monster_conquest.unit.attack"),
                List.of(
                        new Option(PlayerCommandState.AttackMode.AUTONOMOUS.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.autonomous")),
                        new Option(PlayerCommandState.AttackMode.FREE_AGGRESSIVE.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.free_aggressive")),
                        new Option(PlayerCommandState.AttackMode.HOLD_GROUND.getId(), Component.translatable("gui.monster_conquest.unit.attack.hold_ground")),
                        new Option(PlayerCommandState.AttackMode.STOP.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.stop_attack"))
                )));

        // 第二行：编队队形
        dropdowns.add(new Dropdown(8, 144, DROPDOWN_W, 3, 2,
                Component.translatable("gui.monster_conquest.unit.formation"),
                List.of(
                        new Option(PlayerCommandState.FormationMode.DEFAULT.getId(), Component.translatable("gui.monster_conquest.unit.formation.default")),
                        new Option(PlayerCommandState.FormationMode.LINE.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.formation.line")),
                        new Option(PlayerCommandState.FormationMode.WEDGE.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.formation.wedge")),
                        new Option(PlayerCommandState.FormationMode.SHIELD_WALL.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.formation.shield_wall")),
                        new Option(PlayerCommandState.FormationMode.SKIRMISH.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.formation.skirmish")),
                        new Option(PlayerCommandState.FormationMode.FREE.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.formation.free"))
                )));

        // 第二行：坐骑形态
        dropdowns.add(new Dropdown(100, 144, DROPDOWN_W, 4, 3,
                Component.translatable("gui.monster_conquest.unit.ride"),
                List.of(
                        new Option(PlayerCommandState.RideMode.AUTO.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.ride_default")),
                        new Option(PlayerCommandState.RideMode.FORCED_CAVALRY.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.ride_cavalry")),
                        new Option(PlayerCommandState.RideMode.FORCED_INFANTRY.getId(), Component.translatable("gui.monster_conquest.command_wheel.action.ride_infantry"))
                )));

        // Sends action code 5 with value 0 for this menu's unit id; render hides this button and
        // sets whether it is active each frame.
        this.followArmyButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.monster_conquest.unit.follow_army"),
                        b -> PacketDistributor.sendToServer(new UnitControlPayload(this.menu.getUnitId(), 5, 0)))
                        .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.unit.follow_army.tip")))
                        .bounds(this.leftPos + 8, this.topPos + 170, 84, 18)
                        .build());
        // Built at x 100 here, but render moves it every frame, so this starting position only
        // holds until the first frame.
        this.retrieveButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.monster_conquest.unit.retrieve"),
                b -> PacketDistributor.sendToServer(new UnitRetrievePayload(this.menu.getUnitId())))
                .tooltip(Tooltip.create(Component.translatable("gui.monster_conquest.unit.retrieve.tip")))
                .bounds(this.leftPos + 100, this.topPos + 170, 84, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // The incoming mouse position is in screen space; everything drawn inside the viewport, as
        // well as the hit tests, needs panel-local coordinates.
        int localMouseX = viewport.localX(mouseX);
        int localMouseY = viewport.localY(mouseY);
        // Drawn before the viewport push, so the translucent dim covers the whole window rather
        // than only the scaled panel.
        gg.fill(0, 0, this.width, this.height, 0xB0000000);
        viewport.push(gg);

        // 跟随大军按钮仅在可配置战略时显示；否则回收按钮左移占据其位置。
        boolean commanderGui = menu.canConfigureStrategy();
        // Visibility and the active flag are recomputed every frame, so they follow changes in the
        // synced data without rebuilding widgets; the button is active only when sync slot 5
        // equals 1.
        followArmyButton.visible = commanderGui;
        followArmyButton.active = menu.getSync(5) == 1;
        // With the follow button hidden, the retrieve button takes x 8; otherwise it sits beside
        // it at x 100.
        retrieveButton.setPosition(this.leftPos + (commanderGui ? 100 : 8), this.topPos + 170);

        // Local coordinates are passed on so the base class's slot hover and the entity model's
        // mouse following line up with the scaled panel; this call also draws renderBg, which
        // refreshes effectLineY for the checks below.
        super.render(gg, localMouseX, localMouseY, partialTick);

        Dropdown hovering = null;
        // Popups are drawn after super.render so they cover the slots and buttons beneath them.
        for (Dropdown dropdown : dropdowns) {
            dropdown.renderPopup(gg, this.font, localMouseX, localMouseY);
        }
        // If several popups matched, the last one in the list would win, but the click handler
        // normally keeps only one open.
        for (Dropdown dropdown : dropdowns) {
            if (dropdown.isMouseOverPopup(localMouseX, localMouseY)) {
                hovering = dropdown;
            }
        }
        // While the pointer is over an open popup, no tooltip is drawn, so a slot or effect
        // tooltip never appears over the list; the viewport is popped before each early return to
        // keep the pose stack balanced.
        if (hovering != null) {
            viewport.pop(gg);
            return;
        }
        // 鼠标在效果行上 → 仅显示效果 tooltip（屏蔽装备槽物品 tooltip，避免两 tooltip 叠加）。
        if (isHoveringEffectLine(localMouseX, localMouseY)) {
            List<Component> lines = effectTooltipLines();
            if (!lines.isEmpty()) {
                gg.renderComponentTooltip(this.font, lines, localMouseX, localMouseY);
                viewport.pop(gg);
                return;
            }
        }
        // Reached only when neither a popup nor a non-empty effect tooltip took the pointer.
        renderTooltip(gg, localMouseX, localMouseY);
        viewport.pop(gg);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // 不绘制默认的标题与背包标签。
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mapped once here so that both the dropdown hit tests and the base class's slot and
        // button handling get panel-local coordinates.
        mouseX = viewport.localX(mouseX);
        mouseY = viewport.localY(mouseY);
        // 无法配置战略时下拉不响应点击，并收起所有下拉。
        if (menu.canConfigureStrategy()) {
            // Any dropdown that returns true consumes the click. An open dropdown also swallows
            // clicks outside itself, so that first click only closes it.
            for (Dropdown dropdown : dropdowns) {
                if (dropdown.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
        } else {
            // Closing here stops a popup opened earlier from being drawn once strategy can no
            // longer be configured, since renderPopup checks only the open flag.
            for (Dropdown dropdown : dropdowns) {
                dropdown.close();
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release, drag, scroll and move overrides convert only positions and drag deltas into
        // panel space; scroll amounts are passed on unchanged.
        return super.mouseReleased(viewport.localX(mouseX), viewport.localY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(viewport.localX(mouseX), viewport.localY(mouseY), button, viewport.localDelta(dragX), viewport.localDelta(dragY));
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
     * Replacing the base background drawing means the full-window dim in render and this panel are
     * the only backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // 背景只由 renderBg() 绘制。
        this.renderBg(gg, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        // Both are 0 after init, so the fills below are effectively absolute panel coordinates.
        int x = this.leftPos;
        int y = this.topPos;
        gg.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        gg.fill(x, y, x + this.imageWidth, y + 1, 0xFFFFFFFF);
        gg.fill(x, y, x + 1, y + this.imageHeight, 0xFFFFFFFF);
        gg.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF555555);
        gg.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF555555);

        // A dark 1px frame around a lighter inner box gives the model area an inset border.
        gg.fill(x + 7, y + 12, x + 85, y + 75, 0xFF3A3A44);
        gg.fill(x + 8, y + 13, x + 84, y + 74, 0xFF6E6E7A);
        // 体视显示单位本体，跟随鼠标转动。
        ManagedUnit unit = menu.getUnit();
        // The model is drawn only once the menu resolves its unit to a living entity; otherwise
        // the box stays empty. The mouseX and mouseY here are the panel-local values passed
        // through super.render, so the model turns toward the pointer as it appears on screen.
        if (unit instanceof net.minecraft.world.entity.LivingEntity living) {
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    gg,
                    x + 12,
                    y + 14,
                    x + 80,
                    y + 72,
                    28,
                    0.0625F,
                    mouseX,
                    mouseY,
                    living);
        }

        // Grey backing for the status block, spanning x 88 to 186; drawStatus writes its text from
        // x 92.
        gg.fill(x + 88, y + 6, x + 186, y + 92, 0xFFB0B0B0);
        // Must run every background pass because it also resets and records effectLineY, which
        // render reads later in the same frame for the effect tooltip hit test.
        drawStatus(gg);

        // Dropdown boxes are drawn here with the background; their popups are drawn later in
        // render so they sit above everything else.
        if (menu.canConfigureStrategy()) {
            for (Dropdown dropdown : dropdowns) {
                dropdown.renderButton(gg, this.font);
            }
        } else {
            // 无法配置战略：在下拉区显示两行说明。
            gg.drawString(this.font,
                    Component.translatable("gui.monster_conquest.unit.strategy.none1"),
                    x + 8, y + 110, 0xFF505050, false);
            gg.drawString(this.font,
                    Component.translatable("gui.monster_conquest.unit.strategy.none2"),
                    x + 8, y + 122, 0xFF505050, false);
        }

        // 装备：6 个槽（头 / 胸 / 腿 / 足 / 主手 / 副手）
        for (int i = 0; i < 6; i++) {
            // Slots are 26px apart, leaving room for labels: slot 0 starts at x 190 and slot 5 at
            // 320, ending at 338.
            int sx = x + 190 + i * 26;
            drawSlot(gg, sx, y + 24);
            Component label = Component.translatable(gearLabelKey(i));
            // Centres the label under the 18px frame; a label wider than 18px gets a negative
            // offset and extends evenly to both sides.
            gg.drawString(this.font, label, sx + (18 - this.font.width(label)) / 2,
                    y + 44, 0xFF303030, false);
        }

        // 战术背包：18 个槽（3 行 6 列）
        gg.drawString(this.font, Component.translatable("gui.monster_conquest.unit.tactical"),
                x + 190, y + 60, 0xFF404040, false);
        // i / 6 and i % 6 turn the flat index into rows at y 72, 92 and 112 and columns 20px
        // apart, e.g. i = 13 gives row 2, column 1 at (210, 112).
        for (int i = 0; i < 18; i++) {
            int column = i % 6;
            int row = i / 6;
            drawSlot(gg, x + 190 + column * 20, y + 72 + row * 20);
        }

        // 玩家背包：3 行 × 9 列 + 快捷栏
        gg.drawString(this.font, Component.translatable("gui.monster_conquest.unit.inventory"),
                x + 190, y + 138, 0xFF404040, false);
        // Nine 18px columns from x 190 end at x 352, inside the 360px panel; rows sit at y 148,
        // 166 and 184.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlot(gg, x + 190 + col * 18, y + 148 + row * 18);
            }
        }
        // The hotbar row at y 210 is set apart from the last inventory row, which ends at 202.
        for (int col = 0; col < 9; col++) {
            drawSlot(gg, x + 190 + col * 18, y + 210);
        }
    }

    /** 装备槽（索引 0..5）对应的本地化键。 */
    private static String gearLabelKey(int index) {
        // Indexes outside 0..4, including negatives, all fall to the default branch and get the
        // offhand key.
        String suffix = switch (index) {
            case 0 -> "helmet";
            case 1 -> "chestplate";
            case 2 -> "leggings";
            case 3 -> "boots";
            case 4 -> "mainhand";
            default -> "offhand";
        };
        return "gui.monster_conquest.unit.gear." + suffix;
    }

    /**
     * 状态区：名称、按单位类型的信息行，末尾为效果行。
     * <p>每行最大宽度 92px，用 {@link net.minecraft.client.gui.Font#plainSubstrByWidth} 按像素截断。
     * <p>单位尚未加载时只显示加载提示。
     */
    private void drawStatus(GuiGraphics gg) {
        // Text starts 4px inside the grey status backing drawn by renderBg.
        int x = this.leftPos + 92;
        int y = this.topPos + 10;
        // Reset before any early return, so a frame without a loaded unit disables the effect
        // tooltip hit test.
        effectLineY = -1;
        ManagedUnit managed = menu.getUnit();
        // Anything that is not a living entity, including null, shows only the loading line; the
        // name, typed lines and effect line all need LivingEntity methods.
        if (!(managed instanceof net.minecraft.world.entity.LivingEntity unit)) {
            statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.loading"), 0xFF404040);
            return;
        }
        // 名称
        statusLine(gg, x, y, unit.getDisplayName(), 0xFF202020);
        // Each status line advances y by 10px; the helper methods take the current y and return
        // the next free line.
        y += 10;

        // 指挥等级（统帅 / 巡逻队长）与兵种单位使用各自的信息布局。
        if (managed instanceof AbstractArmyCommander commander) {
            y = drawCommanderStatus(gg, x, y, commander);
        } else if (managed instanceof AbstractArmySoldier soldier) {
            y = drawSoldierStatus(gg, x, y, soldier);
        }

        // Records where the effect line is drawn, e.g. a non-flying soldier gives 10 + 10 + 6 × 10
        // = 80 and a flying one 90, so the hover test matches the actual text row.
        effectLineY = y;
        drawEffectLine(gg, x, y);
    }

    /** 兵种单位状态块。 */
    private int drawSoldierStatus(GuiGraphics gg, int x, int y, AbstractArmySoldier soldier) {
        // 飞行角色：额外显示一行角色。
        if (soldier.getRole().isFlying()) {
            // The role line appears only for flying roles, which pushes every later soldier line,
            // and the effect line, down by 10px.
            statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.role",
                    Component.translatable("tooltip.monster_conquest.role.flying")), 0xFF606060);
            y += 10;
        }
        // 血量
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.health",
                String.format("%.0f/%.0f", soldier.getHealth(), soldier.getMaxHealth())), 0xFF902020);
        y += 10;
        // 护甲
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.armor",
                soldier.getArmorValue()), 0xFF205090);
        y += 10;
        // 等级（固定等级显示"单级"字样；否则按 tier 显示名）
        Component tierComp = soldier.hasFixedTier()
                ? Component.translatable("tooltip.monster_conquest.single_level")
                : Component.translatable("tooltip.monster_conquest.tier",
                        Component.translatable("tooltip.monster_conquest.tier_name."
                                + soldier.getTier().name().toLowerCase()));
        // The tier key is built from the lowercased enum name, so each tier constant needs a
        // matching tier_name language entry.
        statusLine(gg, x, y, tierComp, 0xFF705010);
        y += 10;
        // 阵营
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.faction",
                FactionDisplay.displayName(soldier.getFactionId())), 0xFF205020);
        y += 10;
        // 编队
        int squadId = soldier.getSquadId();
        // Any squad id of zero or below is shown as the translated "none" text rather than a
        // number.
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.squad",
                squadId > 0
                        ? String.valueOf(squadId)
                        : Component.translatable("gui.monster_conquest.unit.squad.none").getString()), 0xFF303080);
        y += 10;
        // 形态：飞行单位显示为“飞行”，否则按兵种类型显示骑兵/步兵。
        Component form = soldier.getRole().isFlying()
                ? Component.translatable("tooltip.monster_conquest.form.flying")
                : Component.translatable(soldier.getSoldierType().isCavalry()
                        ? "tooltip.monster_conquest.form.cavalry"
                        : "tooltip.monster_conquest.form.infantry");
        // 正在乘坐时追加骑乘标记。
        if (soldier.isPassenger()) {
            // form is typed as Component, so it is copied to get a mutable component that the
            // mounted marker can be appended to.
            form = form.copy().append(Component.translatable("gui.monster_conquest.unit.mounted"));
        }
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.form", form), 0xFF804010);
        // Returns the y just below the form line for drawStatus to place the effect line.
        return y + 10;
    }

    /** 指挥等级（统帅 / 巡逻队长）状态块。 */
    private int drawCommanderStatus(GuiGraphics gg, int x, int y, AbstractArmyCommander commander) {
        // 角色（指挥等级）
        Component role = Component.translatable(commander instanceof AbstractPatrolCaptain
                ? "gui.monster_conquest.unit.role.captain"
                : "gui.monster_conquest.unit.role.commander");
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.role", role), 0xFF606060);
        y += 10;
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.health",
                String.format("%.0f/%.0f", commander.getHealth(), commander.getMaxHealth())), 0xFF902020);
        y += 10;
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.armor",
                commander.getArmorValue()), 0xFF205090);
        y += 10;
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.faction",
                FactionDisplay.displayName(commander.getFactionId())), 0xFF205020);
        y += 10;
        // 形态：乘坐时为骑兵，否则为步兵
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.form",
                Component.translatable(commander.isPassenger()
                        ? "tooltip.monster_conquest.form.cavalry"
                        : "tooltip.monster_conquest.form.infantry")), 0xFF804010);
        y += 10;
        // 武器状态
        statusLine(gg, x, y, Component.translatable("gui.monster_conquest.unit.weapon",
                Component.translatable("gui.monster_conquest.unit.weapon." +
                        commander.getWeaponMode().name().toLowerCase())), 0xFF705010);
        return y + 10;
    }

    /** 单行状态文本：按 92px 像素截断（杜绝越界），颜色为 ARGB。 */
    private void statusLine(GuiGraphics gg, int x, int y, Component text, int argb) {
        // getString flattens the component to plain text before cutting it to 92px, so any styling
        // inside the text is dropped and only the argb colour applies.
        gg.drawString(this.font, this.font.plainSubstrByWidth(text.getString(), 92), x, y, argb, false);
    }

    /** 状态块末行“效果”摘要（名称 + 罗马数字等级，超出显示数量以 +N 收尾）。 */
    private void drawEffectLine(GuiGraphics gg, int x, int y) {
        // Up to four effects are packed into sync slots 7..10: the bits above the low byte hold
        // the registry id plus one, and the low byte holds the amplifier.
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int packed = menu.getSync(7 + i);
            // A zero slot ends the list, which is why ids are stored plus one: an effect with
            // registry id 0 still packs to a non-zero value.
            if (packed == 0) break;
            // Example: packed 0x0302 gives (0x0302 >>> 8) - 1 = 2 as the registry id and amplifier
            // 2, shown as the effect name followed by "III".
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.byId((packed >>> 8) - 1);
            // An id the registry cannot resolve is skipped without stopping the loop, so the
            // effects after it are still shown.
            if (effect == null) continue;
            int amp = packed & 0xFF;
            String name = effect.getDisplayName().getString();
            // Amplifier 0 shows the bare name; otherwise the level is amplifier + 1, so amplifier
            // 1 gives "II".
            parts.add(amp > 0 ? name + " " + toRoman(amp + 1) : name);
        }
        // Sync slot 15 holds the total effect count; anything not shown is summarised, e.g. a
        // total of 6 with 4 shown appends " +2". Math.max keeps the suffix away when the total is
        // below the number shown.
        int extra = Math.max(0, menu.getSync(15) - parts.size());
        String text = parts.isEmpty()
                ? Component.translatable("gui.monster_conquest.unit.effects.none").getString()
                : String.join(", ", parts) + (extra > 0 ? " +" + extra : "");
        Component line = Component.translatable("gui.monster_conquest.unit.effects", text);
        // The whole line, label included, is truncated to 92px, so long effect lists are cut off
        // and the full list is available only in the tooltip.
        gg.drawString(this.font, this.font.plainSubstrByWidth(line.getString(), 92), x, y, 0xFF106010, false);
    }

    /** 鼠标是否在效果行（正文坐标）上。 */
    private boolean isHoveringEffectLine(int mouseX, int mouseY) {
        // The hit box runs from x 92 to 186 and from 1px above the text row to 9px below it; an
        // effectLineY of -1 disables it entirely.
        return effectLineY >= 0
                && mouseX >= this.leftPos + 92 && mouseX < this.leftPos + 92 + 94
                && mouseY >= effectLineY - 1 && mouseY < effectLineY + 9;
    }

    /** 构建效果 tooltip 行：每个效果一行 "名字 罗马数字  剩余时间"（永久 → ∞）；越出显示上限以 +N 收尾。 */
    private java.util.List<Component> effectTooltipLines() {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // Uses the same packing and stop-at-zero rule as drawEffectLine, so the tooltip rows match
        // the summary line entry for entry.
        for (int i = 0; i < 4; i++) {
            int packed = menu.getSync(7 + i);
            if (packed == 0) break;
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.byId((packed >>> 8) - 1);
            if (effect == null) continue;
            int amp = packed & 0xFF;
            // Durations sit in sync slots 11..14, paired by index with the packed effects in
            // 7..10.
            int duration = menu.getSync(11 + i);
            String line = effect.getDisplayName().getString();
            if (amp > 0) line += " " + toRoman(amp + 1);
            // A zero duration adds no time text at all, while a positive value is split by 60 into
            // two fields, e.g. 125 becomes "2:05".
            if (duration < 0) line += "  ∞";
            else if (duration > 0) line += "  " + String.format("%d:%02d", duration / 60, duration % 60);
            lines.add(Component.literal(line));
        }
        // The same overflow rule as the summary line, but shown on its own last row as "+N".
        int extra = Math.max(0, menu.getSync(15) - lines.size());
        if (extra > 0) lines.add(Component.literal("+" + extra));
        return lines;
    }

    /** 等级罗马数字（I～V，6+ 退回阿拉伯）。 */
    private static String toRoman(int level) {
        // Callers pass amplifier + 1, so values start at 2 in practice, and amplifiers of 5 or
        // more (level 6 and up) fall back to Arabic digits.
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }

    /**
     * An 18px dark square with a lighter 16px inner area, matching the usual 16px item icon plus a
     * 1px border.
     */
    private static void drawSlot(GuiGraphics gg, int x, int y) {
        gg.fill(x, y, x + 18, y + 18, 0xFF373737);
        gg.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
    }

    /**
     * Non-static so it can read the synced menu values, the panel origin and the shared dropdown
     * list of the enclosing screen.
     */
    private final class Dropdown {
        /**
         * Height of each popup row; the popup's background and hit area are both derived from
         * options.size() times this value.
         */
        private static final int ROW_H = 12;
        private final int x;
        private final int y;
        private final int w;
        /**
         * dataIndex is the menu sync slot read for the current choice, and action is the code sent
         * with a pick; init pairs them as (1, 0), (2, 1), (3, 2) and (4, 3).
         */
        private final int dataIndex;
        private final int action;
        private final Component label;
        private final List<Option> options;
        /**
         * Client-only state, never sent to the server; the screen clears it when strategy cannot
         * be configured.
         */
        private boolean open;

        Dropdown(int x, int y, int w, int dataIndex, int action, Component label, List<Option> options) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.dataIndex = dataIndex;
            this.action = action;
            this.label = label;
            this.options = options;
        }

        /**
         * The shown value always comes from the synced slot, so a pick only appears here after the
         * server's change is synced back.
         */
        private net.minecraft.network.chat.Component current() {
            int value = menu.getSync(dataIndex);
            for (Option option : options) {
                if (option.value == value) {
                    return option.text;
                }
            }
            // When the synced value matches no option, the first option's text is shown instead;
            // for an empty list the text is blank.
            return options.isEmpty() ? Component.empty() : options.get(0).text;
        }

        void close() {
            open = false;
        }

        void renderButton(GuiGraphics gg, net.minecraft.client.gui.Font font) {
            // The box is 18px tall; the popup is placed one pixel below it at y + 19.
            int bx = UnitScreen.this.leftPos + x;
            int by = UnitScreen.this.topPos + y;
            gg.fill(bx, by, bx + w, by + 18, 0xFF4A4A52);
            // The lighter fill while open marks which dropdown owns the visible popup.
            gg.fill(bx + 1, by + 1, bx + w - 1, by + 17, open ? 0xFF6C6C80 : 0xFF5A5A64);
            // The label is drawn 10px above the box, outside it, which is why the rows at y 110
            // and 144 leave room above each box.
            gg.drawString(font, label, bx + 1, by + DROPDOWN_LABEL_DY, 0xFF303030, false);
            Component value = current();
            // The 5px margin keeps truncated text inside the 1px border after the 3px left inset.
            String text = font.plainSubstrByWidth(value.getString(), w - 5);
            gg.drawString(font, text, bx + 3, by + 5, 0xFFF0F0F0, false);
        }

        void renderPopup(GuiGraphics gg, net.minecraft.client.gui.Font font, int mouseX, int mouseY) {
            if (!open) {
                return;
            }
            int bx = UnitScreen.this.leftPos + x;
            // The popup drops below the box and can overlap lower dropdowns and the buttons at y
            // 170, e.g. the six formation rows span y 163 to 235.
            int by = UnitScreen.this.topPos + y + 19;
            gg.pose().pushPose();
            // Raising z by 200 keeps the popup above the item slots and widgets already drawn in
            // this frame; it is popped at the end so later drawing is unaffected.
            gg.pose().translate(0.0F, 0.0F, 200.0F);
            gg.fill(bx, by - 1, bx + w, by + options.size() * ROW_H + 1, 0xFF202024);
            for (int i = 0; i < options.size(); i++) {
                Option option = options.get(i);
                int oy = by + i * ROW_H;
                // isMouseOverPopup also counts the 1px border rows, so the per-row bounds are
                // needed to pick out the single highlighted option.
                boolean hover = isMouseOverPopup(mouseX, mouseY) && mouseY >= oy && mouseY < oy + ROW_H
                        && mouseX >= bx && mouseX < bx + w;
                gg.fill(bx + 1, oy, bx + w - 1, oy + ROW_H, hover ? 0xFF8A8AA8 : 0xFF5A5A64);
                String text = font.plainSubstrByWidth(option.text.getString(), w - 6);
                gg.drawString(font, text, bx + 3, oy + 2, 0xFFF0F0F0, false);
            }
            gg.pose().popPose();
        }

        /**
         * The hit box matches the dark background fill exactly, including 1px above the first row
         * and below the last.
         */
        boolean isMouseOverPopup(double mouseX, double mouseY) {
            if (!open) {
                return false;
            }
            int bx = UnitScreen.this.leftPos + x;
            int by = UnitScreen.this.topPos + y + 19;
            return mouseX >= bx && mouseX < bx + w && mouseY >= by - 1 && mouseY < by + options.size() * ROW_H + 1;
        }

        /**
         * Returns true for every click while open, so an outside click only closes this popup and
         * does not reach the slots or other widgets.
         */
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            int bx = UnitScreen.this.leftPos + x;
            int by = UnitScreen.this.topPos + y;
            // Clicking the box itself toggles the popup; a click on it is always consumed, whether
            // it opens or closes.
            if (mouseX >= bx && mouseX < bx + w && mouseY >= by && mouseY < by + 18) {
                open = !open;
                if (open) {
                    // Opening one dropdown closes every other, so at most one popup is normally
                    // open at a time.
                    for (Dropdown other : dropdowns) {
                        if (other != this) {
                            other.open = false;
                        }
                    }
                }
                return true;
            }
            // A closed dropdown ignores clicks outside its box, letting the screen pass them on to
            // the next dropdown or the base class.
            if (!open) {
                return false;
            }
            // Must use the same y + 19 origin and ROW_H as renderPopup, or clicks would land on a
            // different row from the one highlighted.
            int my = by + 19;
            for (int i = 0; i < options.size(); i++) {
                int oy = my + i * ROW_H;
                if (mouseX >= bx && mouseX < bx + w && mouseY >= oy && mouseY < oy + ROW_H) {
                    // The picked value is only sent; the box keeps showing the old choice until
                    // the synced slot changes.
                    PacketDistributor.sendToServer(new UnitControlPayload(menu.getUnitId(), action, options.get(i).value));
                    open = false;
                    return true;
                }
            }
            // A click outside both the box and the rows closes the popup and is still consumed.
            open = false;
            return true;
        }
    }

    /**
     * value is matched against the synced integer and sent to the server on a pick; text is what
     * the box and popup rows display.
     */
    private record Option(int value, Component text) {}
}
