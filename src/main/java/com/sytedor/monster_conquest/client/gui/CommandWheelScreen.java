/*
 * Shows a radial command menu: the current category's options form sectors around the screen
 * center, with category buttons on the right and squad buttons on the left. Releasing the bound
 * wheel key sends the hovered option as a PlayerCommandPayload and closes the screen, unless a
 * left click already sent one while it was open; left-clicking a sector sends at once. render
 * recomputes layoutScale every frame and scales the whole layout about the center, and both render
 * and mouseClicked divide the pointer offset by that scale so all hit tests run in unscaled layout
 * coordinates. The chosen category and squad are static, so they carry over between openings, and
 * the server can overwrite the squad through onServerSyncSquad.
 */
package com.sytedor.monster_conquest.client.gui;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.sytedor.monster_conquest.client.input.ModKeyMappings;
import com.sytedor.monster_conquest.config.PlayerConfig;
import com.sytedor.monster_conquest.network.serverbound.command.PlayerCommandPayload;
import com.sytedor.monster_conquest.network.serverbound.command.SelectSquadPayload;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * 命令轮盘界面
 */
public class CommandWheelScreen extends Screen {

    // ==================== 扇形布局 ====================

    private static final int INNER_R = 50;
    /**
     * INNER_R and OUTER_R are the circumradii of the inner and outer polygons: the vertices of
     * every sector lie on these two circles, and OUTER_R is also the outer bound of the hover test
     * in updateHovered.
     */
    private static final int OUTER_R = 135;

    // ==================== 配色 ====================

    private static final int BORDER_IDLE = 0xC0404040;
    private static final int BORDER_HOVER = 0xFFFFFFFF;

    // ==================== 填充 / 选项颜色 ====================

    private static final int INNER_FILL_COLOR = 0xFF181818;
    /**
     * Replaces the alpha byte of each option color when sectors are filled, so all sectors share
     * one translucency whatever alpha their option color carries.
     */
    private static final int FILL_ALPHA = 0xB0;

    /**
     * Option colors are used only for their RGB part; the hovered sector is brightened from them
     * by brighten before FILL_ALPHA is applied.
     */
    private static final int COLOR_FORMATION = 0xFFB0C060;
    private static final int COLOR_MOVEMENT  = 0xFF60C0C0;
    private static final int COLOR_ATTACK    = 0xFFC06060;
    private static final int COLOR_VOLLEY    = 0xFFFFA000;
    private static final int COLOR_PLAYER    = 0xFFA080FF;

    /**
     * For both kinds of side button the active color wins over the hover color, so the selected
     * button does not change when the pointer is over it.
     */
    private static final int COLOR_BUTTON_IDLE   = 0xC0303030;
    private static final int COLOR_BUTTON_HOVER  = 0xC0606060;
    private static final int COLOR_BUTTON_ACTIVE = 0xC060A0FF;
    private static final int COLOR_BUTTON_TEXT   = 0xFFFFFFFF;
    private static final int COLOR_BUTTON_BORDER = 0xFFFFFFFF;

    /**
     * The category buttons keep this gap from the right edge and the squad buttons keep it from
     * the left edge, both measured in unscaled layout coordinates.
     */
    private static final int SIDE_X_MARGIN = 16;

    // ==================== 分类按钮 ====================

    private static final int CATEGORY_BUTTON_W = 80;
    private static final int CATEGORY_BUTTON_H = 22;
    /**
     * Gap between stacked category buttons; categoryButtonY adds it between buttons but not after
     * the last one when centering the column.
     */
    private static final int CATEGORY_BUTTON_GAP = 6;

    // ==================== 小队按钮（屏幕左侧中段，纵向排列） ====================

    private static final int SQUAD_BUTTON_W = 60;
    /**
     * Squad buttons are stacked one per squad plus one extra for all squads, so the column height
     * grows with maxSquads.
     */
    private static final int SQUAD_BUTTON_H = 18;
    private static final int SQUAD_BUTTON_GAP = 3;

    // ==================== 命令类型 ====================

    private enum Category {
        /**
         * Declaration order sets the top-to-bottom order of the category buttons, and mouseClicked
         * picks the category with Category.values()[index], so reordering the constants moves the
         * buttons and their hit areas together.
         */
        MOVEMENT   ("category.movement"),
        ATTACK     ("category.attack"),
        FORMATION ("category.formation"),
        PLAYER      ("category.player");

        private final String key;
        Category(String key) { this.key = key; }
        /**
         * Builds the translation key from LANG_PREFIX plus the constant's key, for example the
         * prefix followed by category.movement.
         */
        Component label() { return Component.translatable(LANG_PREFIX + key); }
    }

    private static final String LANG_PREFIX = "gui.monster_conquest.command_wheel.";

    /**
     * One sector of the wheel: action and value are sent as they are in a PlayerCommandPayload,
     * and the array position of an option decides which sector it occupies.
     */
    private record WheelOption(
            Component label,
            int action,
            int value,
            int color
    ) {}

    /**
     * Every formation option uses action 0 and carries the formation mode id as its value; the
     * other option arrays send value 0 with a distinct action number.
     */
    private static final WheelOption[] FORMATION_OPTIONS = {
            new WheelOption(Component.translatable(LANG_PREFIX + "action.formation.line"),        0, PlayerCommandState.FormationMode.LINE.getId(), COLOR_FORMATION),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.formation.shield_wall"), 0, PlayerCommandState.FormationMode.SHIELD_WALL.getId(), COLOR_FORMATION),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.formation.wedge"),       0, PlayerCommandState.FormationMode.WEDGE.getId(), COLOR_FORMATION),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.formation.skirmish"),    0, PlayerCommandState.FormationMode.SKIRMISH.getId(), COLOR_FORMATION),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.formation.free"),        0, PlayerCommandState.FormationMode.FREE.getId(), COLOR_FORMATION)
    };

    /**
     * Array order here is the sector order clockwise from the top, so inserting an entry shifts
     * the sector of every later one.
     */
    private static final WheelOption[] ATTACK_OPTIONS = {
            new WheelOption(Component.translatable(LANG_PREFIX + "action.autonomous"),        7,  0, COLOR_ATTACK),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.stop_attack"),       12, 0, COLOR_ATTACK),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.free_aggressive"),   8,  0, COLOR_ATTACK),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.attack_look"),       5,  0, COLOR_ATTACK),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.volley_start"),      10, 0, COLOR_VOLLEY),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.volley_stop"),       11, 0, COLOR_VOLLEY)
    };

    private static final WheelOption[] MOVEMENT_OPTIONS = {
            new WheelOption(Component.translatable(LANG_PREFIX + "action.follow_me"),        3,  0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.soft_follow"),       16, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.free_move"),          22, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.hold"),             6,  0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.move_to_look"),       4,  0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.ride_cavalry"),       13, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.ride_infantry"),      14, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.ride_default"),        15, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.pull_squad"),      17, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.enlist_lone"),      20, 0, COLOR_MOVEMENT),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.dissolve_squad"),  21, 0, COLOR_MOVEMENT)
    };

    /**
     * With only two options the wheel has two sectors, each covering half the ring, and the inner
     * polygon degenerates to a flat segment.
     */
    private static final WheelOption[] PLAYER_OPTIONS = {
            new WheelOption(Component.translatable(LANG_PREFIX + "action.player_mount"),    18, 0, COLOR_PLAYER),
            new WheelOption(Component.translatable(LANG_PREFIX + "action.player_dismount"), 19, 0, COLOR_PLAYER),
    };

    /**
     * Static, so the last category chosen is shown again the next time the wheel opens.
     */
    private static Category currentCategory = Category.MOVEMENT;

    // ==================== 选中小队 ====================

    /** 服务端同步的当前小队（0=全部小队，其他=小队id） */
    private static int currentSquad = 0;
    /** 服务端同步当前小队 ID */
    public static void onServerSyncSquad(int squad) {
        currentSquad = squad;
    }
    /**
     * Sets the local selection to squad 1 without sending anything to the server.
     */
    public static void resetSquadSelection() { currentSquad = 1; }

    // ==================== 实例状态 ====================

    private int hoveredSector = -1;
    /**
     * Set when a left click sends an option; keyReleased then closes without sending again. A new
     * screen instance starts false.
     */
    private boolean clickedThisRound = false;
    /**
     * Both hold button position indices (or -1), not squad ids or categories; they are refreshed
     * in every render and only affect button colors.
     */
    private int hoveredCategoryButton = -1;
    private int hoveredSquadButton = -1;
    /**
     * Written by render each frame and read by mouseClicked, so a click before the first frame
     * maps coordinates with the initial scale of 1.
     */
    private float layoutScale = 1.0f;

    // ==================== Screen 生命周期 ====================

    public CommandWheelScreen() {
        super(Component.translatable("gui.monster_conquest.command_wheel.title"));
    }

    /**
     * The game keeps running while the wheel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Escape is instead handled in keyPressed, which closes through the same setScreen(null) call.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }

    /**
     * Closing happens on release of the wheel key, which lets the player hold the key, aim at a
     * sector and let go to issue the command.
     */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Compares the raw key code against the key currently bound to the wheel mapping, so
        // rebinding the mapping is respected.
        int wheelKey = ModKeyMappings.COMMAND_WHEEL.getKey().getValue();
        if (keyCode == wheelKey) {
            // Skips sending if a click already issued a command this opening, and isValidSector
            // guards both -1 and an index left over from a longer option array.
            if (!clickedThisRound && isValidSector(hoveredSector)) {
                sendOption(currentOptions()[hoveredSector]);
            }
            Minecraft.getInstance().setScreen(null);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /**
     * Key code 256 closes the wheel without sending any option, unlike releasing the wheel key.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            Minecraft.getInstance().setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Only the left button acts; other buttons are swallowed by returning true. Buttons are tested
     * before sectors, so a button overlapping the ring takes the click.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return true;
        float cx = width / 2f;
        float cy = height / 2f;
        // Inverts the scale about the center: with cx 200 and layoutScale 0.5, a click at x 250
        // maps to 200 + 50 / 0.5 = 300 in layout coordinates.
        mx = cx + (mx - cx) / layoutScale;
        my = cy + (my - cy) / layoutScale;

        // 分类按钮
        int catHit = hitCategoryButton(mx, my);
        if (catHit >= 0) {
            // Resetting hoveredSector keeps a key release before the next frame from sending the
            // option at the same index in the newly chosen category.
            currentCategory = Category.values()[catHit];
            hoveredSector = -1;
            return true;
        }

        // 小队按钮
        int squadHit = hitSquadButton(mx, my);
        if (squadHit >= 0) {
            // The hit index is a button position; squadIdAt turns it into the squad id, where the
            // last position means all squads (0).
            setSquad(squadIdAt(squadHit));
            return true;
        }

        // 扇形
        updateHovered(mx, my, cx, cy);
        // Sectors are re-evaluated at click time with the mapped coordinates rather than trusting
        // the value from the last frame.
        if (isValidSector(hoveredSector)) {
            sendOption(currentOptions()[hoveredSector]);
            // Further clicks still send their options; the flag only stops the key release from
            // sending one more.
            clickedThisRound = true;
        }
        return true;
    }

    /**
     * Sends the chosen option to the server and plays the UI click sound locally.
     */
    private static void sendOption(WheelOption opt) {
        PacketDistributor.sendToServer(new PlayerCommandPayload(opt.action(), opt.value()));
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Updates the local selection at once for display and tells the server; a later
     * onServerSyncSquad call can replace the value.
     */
    private void setSquad(int squad) {
        currentSquad = squad;
        PacketDistributor.sendToServer(new SelectSquadPayload(squad));
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private boolean isValidSector(int i) {
        // Bounds are taken from the current category's array, so an index valid for one category
        // can be rejected after switching to a shorter one.
        return i >= 0 && i < currentOptions().length;
    }

    private WheelOption[] currentOptions() {
        // Maps each category to its static option array; the switch is exhaustive over the enum,
        // so adding a category needs a case here.
        return switch (currentCategory) {
            case FORMATION -> FORMATION_OPTIONS;
            case ATTACK     -> ATTACK_OPTIONS;
            case MOVEMENT  -> MOVEMENT_OPTIONS;
            case PLAYER      -> PLAYER_OPTIONS;
        };
    }

        private int categoryButtonX() {
            // Right-aligned column whose left edge is SIDE_X_MARGIN plus the button width away
            // from the right edge of the layout.
            return width - SIDE_X_MARGIN - CATEGORY_BUTTON_W;
        }

        /** 按分类按钮总高度在右侧垂直居中。 */
        private int categoryButtonY(int idx) {
            // With 4 categories the column is 4 * 22 + 3 * 6 = 106 high; for height 240 it starts
            // at (240 - 106) / 2 = 67, so index 2 sits at 67 + 2 * 28 = 123.
            int total = Category.values().length;
            int totalH = total * CATEGORY_BUTTON_H + (total - 1) * CATEGORY_BUTTON_GAP;
            int startY = (height - totalH) / 2;
            return startY + idx * (CATEGORY_BUTTON_H + CATEGORY_BUTTON_GAP);
        }

        private int squadButtonX() {
            return SIDE_X_MARGIN;
        }

        // ==================== 小队按钮 ====================

        /** 小队按钮布局中每个槽位的 squadId（0=全部，1..maxSquads=小队N）。 */
        private int squadIdAt(int positionIdx) {
            int max = maxSquads();
            // With 5 squads, positions 0 to 4 become squads 1 to 5 and position 5 becomes 0, so
            // the all-squads button is always last in the column.
            return positionIdx < max ? positionIdx + 1 : 0;
        }

        private int squadButtonY(int idx) {
            // With 5 squads, 6 buttons give 6 * 18 + 5 * 3 = 123 pixels; for height 240 the
            // integer start is (240 - 123) / 2 = 58.
            int total = maxSquads() + 1; // +1 for "全部小队"
            int totalH = total * SQUAD_BUTTON_H + (total - 1) * SQUAD_BUTTON_GAP;
            int startY = (height - totalH) / 2;
            return startY + idx * (SQUAD_BUTTON_H + SQUAD_BUTTON_GAP);
        }

        private int maxSquads() {
            try {
                int n = PlayerConfig.maxPlayerSquads;
                // A configured count of zero or less, or any error while reading the config, falls
                // back to 5 squads.
                return n > 0 ? n : 5;
            } catch (Throwable t) {
                // 读取配置失败时的兜底
                return 5;
            }
        }

    /** 命中分类按钮。 */
    private int hitCategoryButton(double mx, double my) {
        // Rectangles are half-open, so a point on the right or bottom edge belongs to no button;
        // coordinates must already be in layout space.
        for (int i = 0; i < Category.values().length; i++) {
            int x = categoryButtonX(), y = categoryButtonY(i);
            if (mx >= x && mx < x + CATEGORY_BUTTON_W
                    && my >= y && my < y + CATEGORY_BUTTON_H) {
                return i;
            }
        }
        return -1;
    }

    /** 命中小队按钮。 */
    private int hitSquadButton(double mx, double my) {
        // Returns a position index from 0 to maxSquads inclusive; callers convert it with
        // squadIdAt.
        int total = maxSquads() + 1;
        for (int i = 0; i < total; i++) {
            int x = squadButtonX(), y = squadButtonY(i);
            if (mx >= x && mx < x + SQUAD_BUTTON_W
                    && my >= y && my < y + SQUAD_BUTTON_H) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws in a fixed order: backdrop, all wheel geometry in one triangle batch, sector labels,
     * center text, then side buttons, all but the backdrop inside the scaled pose.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The dim backdrop is drawn before the pose is pushed, so it covers the whole screen
        // unscaled.
        g.fill(0, 0, width, height, 0x90000000);

        float cx = width / 2f;
        float cy = height / 2f;
        // Fits the layout to the window: for height 200 and width 854 the scale is min(1, 184 /
        // 270, 838 / 350) = 0.68.
        layoutScale = Math.min(1.0f, Math.min((height - 16.0f) / 270f, (width - 16.0f) / 350f));
        // The scale never drops below 0.45; for height 120 the fit value 104 / 270 = 0.39 is
        // raised to 0.45, so parts may leave the screen.
        layoutScale = Math.max(0.45f, layoutScale);
        float logicalMouseX = cx + (mouseX - cx) / layoutScale;
        float logicalMouseY = cy + (mouseY - cy) / layoutScale;
        g.pose().pushPose();
        // Translating to the center, scaling and translating back keeps the center fixed, so
        // layout coordinates are drawn shrunk toward it.
        g.pose().translate(cx, cy, 0.0f);
        g.pose().scale(layoutScale, layoutScale, 1.0f);
        g.pose().translate(-cx, -cy, 0.0f);
        // Hover state is recomputed every frame in layout coordinates, and keyReleased relies on
        // the sector value left by the latest frame.
        updateHovered(logicalMouseX, logicalMouseY, cx, cy);
        hoveredCategoryButton = hitCategoryButton(logicalMouseX, logicalMouseY);
        hoveredSquadButton = hitSquadButton(logicalMouseX, logicalMouseY);

        int n = currentOptions().length;
        Matrix4f pose = g.pose().last().pose();
        Tesselator tess = Tesselator.getInstance();
        // Inner fill, sector fills and borders all go into one POSITION_COLOR triangle buffer;
        // later triangles draw over earlier ones, so borders stay on top.
        BufferBuilder buf = tess.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        addInnerPolygonFill(buf, pose, cx, cy, INNER_FILL_COLOR, n);
        for (int i = 0; i < n; i++) {
            boolean hovered = (i == hoveredSector);
            int baseColor = currentOptions()[i].color();
            int rgb = hovered ? brighten(baseColor, 0.45f) : baseColor;
            // Keeps only the RGB of the option color and applies FILL_ALPHA, so brightening a
            // hovered sector does not change its translucency.
            int color = (FILL_ALPHA << 24) | (rgb & 0xFFFFFF);
            addPolygonSector(buf, pose, cx, cy, i, color, n);
        }
        // Borders are added in a second pass after all fills, so a neighbor's fill cannot cover a
        // sector's outline.
        for (int i = 0; i < n; i++) {
            boolean hovered = (i == hoveredSector);
            float thick = hovered ? 2.5f : 1.5f;
            int color = hovered ? BORDER_HOVER : BORDER_IDLE;
            addPolygonSectorBorder(buf, pose, cx, cy, i, thick, color, n);
        }

        MeshData data = buf.build();
        // Draws only when build returns mesh data, skipping the upload when no vertices were
        // added.
        if (data != null) BufferUploader.drawWithShader(data);

        for (int i = 0; i < n; i++) {
            // Labels sit at the angular midpoint of each sector: with 4 sectors, sector 0 spans
            // -90 to 0 degrees and its label goes at -45 degrees, up and to the right.
            float midA = (float) Math.toRadians(
                    (i * (360.0f / n)) - 90.0f + (360.0f / n) / 2.0f);
            float innerR = 58.0f;
            // Labels are placed on the circle halfway between radius 58 and OUTER_R - 13.5 =
            // 121.5, that is at radius 89.75.
            float outerR = OUTER_R - 13.5f;
            float r = (innerR + outerR) / 2.0f;
            float lx = cx + (float) Math.cos(midA) * r;
            float ly = cy + (float) Math.sin(midA) * r;
            Component label = currentOptions()[i].label();
            int tw = font.width(label);
            boolean hovered = (i == hoveredSector);
            int textColor = hovered ? 0xFFFFD060 : 0xFFFFFF;
            g.drawString(font, label,
                    (int)(lx - tw / 2.0f), (int)(ly - 4.0f),
                    textColor, true);
        }

        // While a sector is hovered, the center shows its label above the squad line; otherwise it
        // shows the title and a tip that changes once a click has sent an option.
        if (hoveredSector >= 0 && hoveredSector < n) {
            Component label = currentOptions()[hoveredSector].label();
            int tw = font.width(label);
            g.drawString(font, label,
                    (int)(cx - tw / 2.0f), (int)cy - 20,
                    0xFFFFAA00, true);
            // 当前小队
            Component squadLine = squadLine();
            g.drawString(font, squadLine,
                    (int)(cx - font.width(squadLine) / 2.0f), (int)cy - 6,
                    0xFFFFC040, true);
            Component tip = Component.translatable(LANG_PREFIX + "tip.hover");
            g.drawString(font, tip,
                    (int)(cx - font.width(tip) / 2.0f), (int)cy + 6,
                    0xAAAAAA, true);
        } else {
            Component title = Component.translatable(LANG_PREFIX + "title");
            g.drawString(font, title,
                    (int)(cx - font.width(title) / 2.0f), (int)cy - 20,
                    0xFFFFFF, true);
            // 当前小队显示
            Component squadLine = squadLine();
            g.drawString(font, squadLine,
                    (int)(cx - font.width(squadLine) / 2.0f), (int)cy - 6,
                    0xFFFFC040, true);
            Component tip = Component.translatable(LANG_PREFIX +
                    (clickedThisRound ? "tip.clicked" : "tip.default"));
            g.drawString(font, tip,
                    (int)(cx - font.width(tip) / 2.0f), (int)cy + 6,
                    0xAAAAAA, true);
        }

        // Buttons are drawn inside the scaled pose, matching the hit tests that use mapped
        // coordinates.
        drawCategoryButtons(g);
        drawSquadButtons(g);
        g.pose().popPose();
    }

    private static Component squadLine() {
        // Squad 0 shows the all-squads text; any other id is passed as the argument of the
        // numbered text.
        if (currentSquad == 0) {
            return Component.translatable(LANG_PREFIX + "squad.current_all");
        } else {
            return Component.translatable(LANG_PREFIX + "squad.current_n", currentSquad);
        }
    }

        private void drawCategoryButtons(GuiGraphics g) {
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                int x = categoryButtonX(), y = categoryButtonY(i);
                // The active button follows the static category, so it stays highlighted across
                // openings.
                boolean active = (cats[i] == currentCategory);
                boolean hovered = (i == hoveredCategoryButton);
                int bg = active ? COLOR_BUTTON_ACTIVE
                        : (hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON_IDLE);
                g.fill(x, y, x + CATEGORY_BUTTON_W, y + CATEGORY_BUTTON_H, bg);
                // The four one-pixel strips draw a white outline over the background fill.
                g.fill(x, y, x + CATEGORY_BUTTON_W, y + 1, COLOR_BUTTON_BORDER);
                g.fill(x, y + CATEGORY_BUTTON_H - 1, x + CATEGORY_BUTTON_W, y + CATEGORY_BUTTON_H, COLOR_BUTTON_BORDER);
                g.fill(x, y, x + 1, y + CATEGORY_BUTTON_H, COLOR_BUTTON_BORDER);
                g.fill(x + CATEGORY_BUTTON_W - 1, y, x + CATEGORY_BUTTON_W, y + CATEGORY_BUTTON_H, COLOR_BUTTON_BORDER);
                Component label = cats[i].label();
                int tw = font.width(label);
                int textColor = active ? 0xFFFFF080 : COLOR_BUTTON_TEXT;
                g.drawString(font, label, x + (CATEGORY_BUTTON_W - tw) / 2, y + 7, textColor, true);
            }
        }

    // ==================== 小队按钮绘制 ====================

        private void drawSquadButtons(GuiGraphics g) {
            int total = maxSquads() + 1;
            for (int i = 0; i < total; i++) {
                int x = squadButtonX(), y = squadButtonY(i);
                int squadId = squadIdAt(i);
                // The highlight compares squad ids, so a value set by the server also highlights
                // its button; an id outside 0 to maxSquads highlights none.
                boolean active = (squadId == currentSquad);
                boolean hovered = (i == hoveredSquadButton);
                int bg = active ? COLOR_BUTTON_ACTIVE
                        : (hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON_IDLE);
                g.fill(x, y, x + SQUAD_BUTTON_W, y + SQUAD_BUTTON_H, bg);
                g.fill(x, y, x + SQUAD_BUTTON_W, y + 1, COLOR_BUTTON_BORDER);
                g.fill(x, y + SQUAD_BUTTON_H - 1, x + SQUAD_BUTTON_W, y + SQUAD_BUTTON_H, COLOR_BUTTON_BORDER);
                g.fill(x, y, x + 1, y + SQUAD_BUTTON_H, COLOR_BUTTON_BORDER);
                g.fill(x + SQUAD_BUTTON_W - 1, y, x + SQUAD_BUTTON_W, y + SQUAD_BUTTON_H, COLOR_BUTTON_BORDER);
                // Squad 0 labels the all-squads button; other ids go into the numbered text.
                Component label = squadId == 0
                        ? Component.translatable(LANG_PREFIX + "squad.all")
                        : Component.translatable(LANG_PREFIX + "squad.n", squadId);
                int tw = font.width(label);
                int textColor = active ? 0xFFFFF080 : COLOR_BUTTON_TEXT;
                g.drawString(font, label, x + (SQUAD_BUTTON_W - tw) / 2, y + 5, textColor, true);
            }
        }

    // ==================== 图形绘制辅助 ====================

    private int sectorCount() { return currentOptions().length; }

    private float[] innerVertex(int idx, float cx, float cy) {
        int n = sectorCount();
        // Vertex 0 is at -90 degrees, straight above the center because screen y grows downward;
        // idx % n makes idx n the same point as idx 0, which closes the ring.
        float a = (float) Math.toRadians(((idx % n) * (360.0f / n)) - 90.0f);
        return new float[]{cx + (float) Math.cos(a) * INNER_R,
                           cy + (float) Math.sin(a) * INNER_R};
    }

    private float[] outerVertex(int idx, float cx, float cy) {
        int n = sectorCount();
        float a = (float) Math.toRadians(((idx % n) * (360.0f / n)) - 90.0f);
        return new float[]{cx + (float) Math.cos(a) * OUTER_R,
                           cy + (float) Math.sin(a) * OUTER_R};
    }

    private void addInnerPolygonFill(VertexConsumer buf, Matrix4f pose,
                                       float cx, float cy, int color, int n) {
        for (int i = 0; i < n; i++) {
            float[] v1 = innerVertex(i, cx, cy);
            // Forms a triangle fan from the center, one triangle per edge of the inner polygon,
            // using i + 1 to reach the wrapped closing vertex.
            float[] v2 = innerVertex(i + 1, cx, cy);
            addTriangle(buf, pose, cx, cy,
                       v1[0], v1[1], v2[0], v2[1], color);
        }
    }

    private void addPolygonSector(VertexConsumer buf, Matrix4f pose,
                                   float cx, float cy, int i, int color, int n) {
        float[] i1 = innerVertex(i, cx, cy);
        float[] i2 = innerVertex(i + 1, cx, cy);
        float[] o1 = outerVertex(i, cx, cy);
        float[] o2 = outerVertex(i + 1, cx, cy);
        // The quad between the inner edge and outer edge of sector i is split along the diagonal
        // from inner vertex i to outer vertex i + 1.
        addTriangle(buf, pose, i1[0], i1[1], o1[0], o1[1], o2[0], o2[1], color);
        addTriangle(buf, pose, i1[0], i1[1], o2[0], o2[1], i2[0], i2[1], color);
    }

    private void addPolygonSectorBorder(VertexConsumer buf, Matrix4f pose,
                                         float cx, float cy, int i, float thickness,
                                         int color, int n) {
        float[] i1 = innerVertex(i, cx, cy);
        float[] i2 = innerVertex(i + 1, cx, cy);
        float[] o1 = outerVertex(i, cx, cy);
        float[] o2 = outerVertex(i + 1, cx, cy);
        // Draws the outer and inner edges and only the radial edge at angle i; the radial edge at
        // i + 1 is drawn by the next sector in that sector's style.
        addLineSegment(buf, pose, o1[0], o1[1], o2[0], o2[1], thickness, color);
        addLineSegment(buf, pose, i1[0], i1[1], i2[0], i2[1], thickness, color);
        addLineSegment(buf, pose, i1[0], i1[1], o1[0], o1[1], thickness, color);
    }

    private static void addLineSegment(VertexConsumer buf, Matrix4f pose,
                                        float x1, float y1, float x2, float y2,
                                        float thickness, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would make the normal divide by zero, so such segments add no
        // geometry.
        if (len < 0.001f) return;
        // Offsets both ends by half the thickness along the unit normal: from (0,0) to (10,0) with
        // thickness 2 the normal is (0,1), giving corners at y = 1 and y = -1.
        float nx = (-dy / len) * thickness * 0.5f;
        float ny = ( dx / len) * thickness * 0.5f;
        addQuadAsTriangles(buf, pose,
                x1 + nx, y1 + ny, x2 + nx, y2 + ny,
                x2 - nx, y2 - ny, x1 - nx, y1 - ny,
                color);
    }

    private static void addTriangle(VertexConsumer buf, Matrix4f pose,
                                     float x1, float y1,
                                     float x2, float y2,
                                     float x3, float y3,
                                     int color) {
        // Each vertex is transformed by the current pose matrix, so the layout scale applies to
        // the geometry at z 0.
        buf.addVertex(pose, x1, y1, 0.0f).setColor(color);
        buf.addVertex(pose, x2, y2, 0.0f).setColor(color);
        buf.addVertex(pose, x3, y3, 0.0f).setColor(color);
    }

    private static void addQuadAsTriangles(VertexConsumer buf, Matrix4f pose,
                                             float x1, float y1, float x2, float y2,
                                             float x3, float y3, float x4, float y4,
                                             int color) {
        // The quad corners must be given in order around the outline; the split runs along the
        // diagonal from the first corner to the third.
        addTriangle(buf, pose, x1, y1, x2, y2, x3, y3, color);
        addTriangle(buf, pose, x1, y1, x3, y3, x4, y4, color);
    }

    private void updateHovered(double mx, double my, float cx, float cy) {
        double dx = mx - cx;
        double dy = my - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int n = sectorCount();
        // The inner limit is the apothem of the inner polygon, not INNER_R; with 4 sectors it is
        // 50 * cos(45 degrees) = 35.4, so hovering reaches a little into the polygon near its
        // corners.
        double innerMin = INNER_R * Math.cos(Math.PI / n);
        if (dist < innerMin) { hoveredSector = -1; return; }
        if (dist > OUTER_R) { hoveredSector = -1; return; }
        // atan2 gives -180 to 180 degrees with 0 pointing right; adding 90 makes 0 point up,
        // matching vertex 0, and negative results are wrapped into 0 to 360.
        double ang = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
        if (ang < 0) ang += 360.0;
        // With 4 sectors, a pointer straight right gives 90 / 90 = sector 1, and straight up gives
        // 0, sector 0.
        hoveredSector = (int) (ang / (360.0 / n)) % n;
    }

    private static int brighten(int argb, float amount) {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Moves each channel toward 255 by the given fraction while keeping alpha: 192 with 0.45
        // becomes 192 + 63 * 0.45 = 220 after truncation.
        r = Math.min(255, (int)(r + (255 - r) * amount));
        g = Math.min(255, (int)(g + (255 - g) * amount));
        b = Math.min(255, (int)(b + (255 - b) * amount));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void init() {
        // No widgets are added; buttons and sectors are drawn and hit-tested by hand in render and
        // mouseClicked.
        super.init();
    }
}
