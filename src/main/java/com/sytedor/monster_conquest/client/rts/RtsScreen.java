/*
 * Runs a real-time-strategy command view over the game world. In look mode, mouse movement turns
 * the camera held by RtsCameraController. In fixed-cursor mode, left drags and clicks select the
 * player's soldiers and right clicks issue move or target commands; all of these go to the server
 * as payloads. Screen and world positions are converted both ways by a camera basis built here
 * from the controller's yaw and pitch, a camera origin from RtsClientState, and a field of view
 * taken from the last recorded projection matrix. The drag fields are shared by the press, drag,
 * release and render handlers. Closing the screen releases the cursor and calls
 * RtsClientTicker.exitRts.
 */
package com.sytedor.monster_conquest.client.rts;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsCommandPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSelectPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSelectSimilarPayload;
import com.sytedor.monster_conquest.network.serverbound.rts.RtsSquadClickPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * RTS 戦術指揮画面。
 *
 * 【マウスモード】中クリックで切替(既定=視点モード)
 * - 視点モード: マウス移動で視点回転(カーソル非表示)。
 * - 固定カーソルモード:
 *     左クリック = ボックス選択開始 → ドロップでサーバへ送信。Ctrl で追加選択
 *     右クリック = 画面レイキャストで対象/地点を求めサーバへ命令
 *
 * 【キー】Esc で閉じる / マウスホイールでカメラ速度
 */
public class RtsScreen extends Screen {

    /**
     * Squared GUI-unit distance below which a left press and release count as a click rather than
     * a box. 16 means under 4 units; for example, a move of (3,2) gives 9+4=13, which is below 16,
     * so it is a click.
     */
    private static final double CLICK_THRESHOLD_SQR = 16.0;

    /** ダブルクリックの時間閾値 (ms)。これ以内に同一ソルジャーを 2 回クリックで同種選択を送信。 */
    private static final long DOUBLE_CLICK_MS = 350L;

    /**
     * Time and UUID of the previous single click on a soldier, used to detect a double click. The
     * UUID is cleared after a double click, a right click or a click on nothing, so a third click
     * starts a new pair.
     */
    private long lastSoldierClickMs = 0L;
    private java.util.UUID lastSoldierClickUuid = null;

    /**
     * Drag start in GUI coordinates, fixed at the left press; the end fields are updated by
     * mouseDragged and read by render.
     */
    private double dragStartX;
    private double dragStartY;
    private double dragEndX;
    private double dragEndY;
    /**
     * Set only by a fixed-mode left press; cleared by the next release in either mode.
     */
    private boolean dragging = false;

    /** 直前のカーソル座標。mouseMoved の delta 計算に使用。 */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    /**
     * When false, the next mouseMoved only records the position. It is cleared on a mode toggle so
     * the cursor jump caused by grabbing or releasing it is not turned into rotation.
     */
    private boolean hasLastMouse = false;

    /** true=視点モード(マウス移動で yaw/pitch 変化、カーソル grab)、false=固定カーソルモード(バニラ既定)。 */
    private boolean lookMode = true;

    public RtsScreen() {
        super(Component.literal("RTS"));
    }

    /**
     * Returning false keeps the world ticking while the player gives commands.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // Applies the cursor mode that matches lookMode each time the screen is initialised, so it
        // starts grabbed in look mode.
        applyCursorMode();
    }

    /** lookMode に応じて GLFW カーソルモードを切替。
     *  視点モード: GLFW_CURSOR_DISABLED(カーソル非表示)
     *  固定モード: GLFW_CURSOR_NORMAL(バニラ既定) */
    private void applyCursorMode() {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        int mode = lookMode ? 0x00034003 : 0x00034001;
        // Also moves the cursor to the window centre, in physical pixels, whenever the mode is
        // applied.
        InputConstants.grabOrReleaseMouse(
                window.getWindow(), mode,
                window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Records the key as held before any mapping check, so keys consumed below are still
        // tracked in RtsClientState.
        RtsClientState.setKeyPressed(keyCode, true);

        // The ride keys send order codes 0 and 1 and return true, so the key never reaches the
        // base Screen handling.
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_CAVALRY.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(0));
            return true;
        }
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_INFANTRY.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(1));
            return true;
        }
        // 陣形キー 1〜5
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_1.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(10));
            return true;
        }
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_2.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(11));
            return true;
        }
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_3.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(12));
            return true;
        }
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_4.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(13));
            return true;
        }
        if (com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_5.matches(keyCode, scanCode)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.sytedor.monster_conquest.network.serverbound.rts.RtsOrderPayload(14));
            return true;
        }

        // Unmatched keys fall through; Esc closes the screen there because shouldCloseOnEsc
        // returns true.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Mirrors keyPressed so RtsClientState sees the key as released.
        RtsClientState.setKeyPressed(keyCode, false);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void mouseMoved(double mx, double my) {

        // 素の delta を毎回控える(最初の 1 回はスキップ)。
        // 自前で delta を計算して RtsCameraController に供給する(マウス移動で yaw/pitch を変化させる)。
        if (!hasLastMouse) {
            // The first event after opening or after a mode toggle only seeds the position, so no
            // rotation comes from a stale delta.
            lastMouseX = mx; lastMouseY = my; hasLastMouse = true;
            return;
        }
        double dx = mx - lastMouseX;
        double dy = my - lastMouseY;
        lastMouseX = mx; lastMouseY = my;

        // Rotation happens only in look mode and not while a drag is in progress; the delta is
        // still recorded in every case, so the next delta stays correct.
        if (this.lookMode && !this.dragging) {
            // screen 座標の delta を ×GUI scale で物理 px の delta に戻す
            Minecraft mc = Minecraft.getInstance();
            // Ratio of physical to GUI-scaled width. For example, 1920/480 = 4, so a 2-unit GUI
            // move becomes 8 physical pixels.
            double guiScale = (double) mc.getWindow().getWidth() / mc.getWindow().getGuiScaledWidth();
            double phx = dx * guiScale;
            double phy = dy * guiScale;
            // マウス感度設定から回転係数を算出
            double s = mc.options.sensitivity().get();
            // The sensitivity option is mapped to a cubic curve. At s=0.5, tk=0.5 and the factor
            // is 0.125×8×0.15 = 0.15, so an 8-pixel move turns the camera by 1.2 degrees.
            double tk = ((double) s) * 0.6 + 0.2;
            double mouseTurnFactor = tk * tk * tk * 8.0 * 0.15;
            RtsCameraController.addYaw((float) (phx * mouseTurnFactor));
            // Screen y grows downward, so moving the mouse down adds pitch.
            RtsCameraController.addPitch((float) (phy * mouseTurnFactor));
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Button 2 (middle) toggles the mode in either mode and is always consumed.
        if (button == 2) {
            this.lookMode = !this.lookMode;
            applyCursorMode();  // GLFW カーソル表示/非表示を切替
            hasLastMouse = false;  // 切替直後の delta スパイク防止
            return true;
        }
        // 視点モードではその他のクリックを消費する
        if (this.lookMode) {
            // Left and right clicks are swallowed in look mode, so no selection or command happens
            // without a visible cursor.
            return true;
        }
        // 固定カーソルモード
        if (button == 0) {
            // The end is set equal to the start so the rectangle in render begins empty.
            this.dragStartX = this.dragEndX = mx;
            this.dragStartY = this.dragEndY = my;
            this.dragging = true;
            return true;
        }
        if (button == 1) {
            // A right click breaks any pending double click.
            lastSoldierClickUuid = null;
            Entity hit = screenRaycastEntity(mx, my);
            java.util.UUID targetUuid = null;
            Vec3 dest;
            // A living entity under the cursor becomes the target, and its position becomes the
            // destination. Otherwise the terrain hit is used. If both miss, for example when the
            // click is on the sky, nothing is sent.
            if (hit instanceof LivingEntity living) {
                targetUuid = living.getUUID();
                dest = living.position();
            } else {
                dest = screenRaycastGround(mx, my);
            }
            if (dest != null) {
                if (GeneralConfig.debugMovementLog) {
                    Vec3 origin = cameraOrigin();
                    Monster_conquest.LOGGER.info(
                            "[RTS-COMMAND] screen=({},{}) yaw={} pitch={} origin=({},{},{}) dest=({},{},{}) target={}",
                            String.format(java.util.Locale.ROOT, "%.1f", mx),
                            String.format(java.util.Locale.ROOT, "%.1f", my),
                            String.format(java.util.Locale.ROOT, "%.1f", RtsCameraController.getYaw()),
                            String.format(java.util.Locale.ROOT, "%.1f", RtsCameraController.getPitch()),
                            String.format(java.util.Locale.ROOT, "%.2f", origin.x),
                            String.format(java.util.Locale.ROOT, "%.2f", origin.y),
                            String.format(java.util.Locale.ROOT, "%.2f", origin.z),
                            String.format(java.util.Locale.ROOT, "%.2f", dest.x),
                            String.format(java.util.Locale.ROOT, "%.2f", dest.y),
                            String.format(java.util.Locale.ROOT, "%.2f", dest.z),
                            targetUuid == null ? "-" : targetUuid);
                }
                // targetUuid is null for a plain move to the terrain point.
                PacketDistributor.sendToServer(new RtsCommandPayload(dest.x, dest.y, dest.z, targetUuid));
            }
            return true;
        }
        // Other buttons go to the base Screen handling.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A drag begun in fixed mode and then interrupted by a toggle is ended here without
        // selecting, and its preview is cleared.
        if (this.lookMode) {
            // 視点モードではドラッグ状態の解除だけ行う
            if (this.dragging) {
                this.dragging = false;
                RtsClientState.setPreviewSelected(null);
            }
            return true;
        }
        if (button == 0 && this.dragging) {
            this.dragging = false;
            double dx = mx - this.dragStartX;
            double dy = my - this.dragStartY;
            // The click test uses the release point, not dragEnd, measured from the press point.
            if (dx * dx + dy * dy < CLICK_THRESHOLD_SQR) {
                // クリック扱い: レイキャストでクリック位置のソルジャーを解決
                Entity hit = screenRaycastEntity(mx, my);
                // Ctrl is read at release time, not at press time.
                boolean ctrl = hasControlDown();
                AbstractArmySoldier s = resolveClickedSoldier(hit);
                if (s != null) {
                    // ダブルクリック検出 → 同種一括選択(Ctrl の有無をモードとして送信)
                    long nowMs = System.currentTimeMillis();
                    // A double click means the same soldier within DOUBLE_CLICK_MS of the previous
                    // click. Because the horse is resolved to its rider first, clicking the horse
                    // and then the rider also counts.
                    boolean isDouble = lastSoldierClickUuid != null
                            && lastSoldierClickUuid.equals(s.getUUID())
                            && (nowMs - lastSoldierClickMs) <= DOUBLE_CLICK_MS;
                    lastSoldierClickMs = nowMs;
                    lastSoldierClickUuid = s.getUUID();
                    if (isDouble) {
                        // The mode field is 1 with Ctrl held and 0 without.
                        PacketDistributor.sendToServer(new RtsSelectSimilarPayload(
                                s.getUUID(),
                                ctrl ? 1 : 0));
                        // Clearing the UUID makes a third quick click count as a new single click.
                        lastSoldierClickUuid = null;
                    } else {
                        // A single click sends the squad id, the Ctrl flag and the clicked
                        // soldier; the server decides what to select from these.
                        PacketDistributor.sendToServer(new RtsSquadClickPayload(s.getSquadId(), ctrl, s.getUUID()));
                    }
                } else {
                    // ソルジャー以外 / 地面 / 空 → 選択解除
                    lastSoldierClickUuid = null;
                    // An empty, non-additive selection is sent even when Ctrl is held.
                    PacketDistributor.sendToServer(new RtsSelectPayload(new java.util.ArrayList<>(), false));
                }
            } else {
                // A small diagonal drag such as (3,3) gives 18, which passes the 16 test here.
                // sendBoxSelection then drops it because neither axis reaches 4, so nothing is
                // sent.
                sendBoxSelection(this.dragStartX, this.dragStartY, mx, my);
            }
            // The preview is cleared after both the click path and the box path.
            RtsClientState.setPreviewSelected(null);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // 視点モードでは drag を消費
        if (this.lookMode) return true;
        // Drag movement is tracked only for the left button while a drag is active.
        if (this.dragging && button == 0) {
            this.dragEndX = mx;
            this.dragEndY = my;

            // 現在の矩形内に入る自ソルジャーを計算してプレビュー表示(クライアントのみ)。
            // tap (<CLICK_THRESHOLD_SQR) と box (>=CLICK_THRESHOLD_SQR) を分離。
            double dxPx = mx - this.dragStartX;
            double dyPx = my - this.dragStartY;
            // The same threshold as mouseReleased keeps the preview consistent with what release
            // will do: no preview while the gesture would still count as a click.
            if (dxPx * dxPx + dyPx * dyPx < CLICK_THRESHOLD_SQR) {
                RtsClientState.setPreviewSelected(null);
            } else {
                // The preview is recomputed on every drag event, each time running a fresh entity
                // scan.
                RtsClientState.setPreviewSelected(
                        computeBoxSelection(this.dragStartX, this.dragStartY, mx, my));
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each scroll step of dy=1 changes the camera speed multiplier by 0.15; any limits are
        // left to RtsCameraController.
        RtsCameraController.addSpeedMult(dy * 0.15);
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // ドラッグ矩形(ゲームビュー上に描く前景矩形)
        if (this.dragging) {
            // The corners are normalised so dragging left or up works; the int casts truncate to
            // whole GUI units.
            int x1 = (int) Math.min(this.dragStartX, this.dragEndX);
            int y1 = (int) Math.min(this.dragStartY, this.dragEndY);
            int x2 = (int) Math.max(this.dragStartX, this.dragEndX);
            int y2 = (int) Math.max(this.dragStartY, this.dragEndY);
            // Nothing is drawn until the rectangle is at least 2 units wide or tall, so a plain
            // click shows no box.
            if (x2 - x1 >= 2 || y2 - y1 >= 2) {
                // A translucent fill is drawn first, then four 1-unit white edges inside the
                // rectangle bounds.
                g.fill(x1, y1, x2, y2, 0x30FFFFFF);       // fill
                g.fill(x1, y1, x2, y1 + 1, 0xFFFFFFFF);   // top
                g.fill(x1, y2 - 1, x2, y2, 0xFFFFFFFF);   // bottom
                g.fill(x1, y1, x1 + 1, y2, 0xFFFFFFFF);   // left
                g.fill(x2 - 1, y1, x2, y2, 0xFFFFFFFF);   // right
            }
        }

        // HUD テキスト
        Component exitKey = com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_TOGGLE.getTranslatedKeyMessage();
        Component modeStr = Component.translatable(
                this.lookMode ? "gui.monster_conquest.rts.mode.look" : "gui.monster_conquest.rts.mode.fixed");
        // The top line shows the mode name and the speed multiplier to one decimal place.
        Component top = Component.translatable("gui.monster_conquest.rts.tip.top",
                modeStr, String.format("%.1f", RtsCameraController.getSpeedMult()));
        g.drawString(this.font, top, 8, 8, 0xFFFFFF, true);

        // 下部キーガイド
        int pad = 4;
        int lh = this.font.lineHeight;
        int xLeft = 8;
        // Room is reserved for seven lines, a title plus six key lines, above a 4-unit bottom
        // padding.
        int yTop = this.height - pad - lh * 7;
        g.drawString(this.font, Component.translatable("gui.monster_conquest.rts.keys.title"), xLeft, yTop, 0xFFFFC040, true);
        g.drawString(this.font, Component.translatable("gui.monster_conquest.rts.keys.line1"), xLeft, yTop + lh, 0xC0C0C0, true);
        g.drawString(this.font, Component.translatable("gui.monster_conquest.rts.keys.line2"), xLeft, yTop + lh * 2, 0xC0C0C0, true);
        g.drawString(this.font, Component.translatable("gui.monster_conquest.rts.keys.line2b"), xLeft, yTop + lh * 3, 0xC0C0C0, true);
        g.drawString(this.font,
                Component.translatable("gui.monster_conquest.rts.keys.line3",
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_CAVALRY.getTranslatedKeyMessage(),
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_INFANTRY.getTranslatedKeyMessage()),
                xLeft, yTop + lh * 4, 0xC0C0C0, true);
        g.drawString(this.font,
                Component.translatable("gui.monster_conquest.rts.keys.line4",
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_1.getTranslatedKeyMessage(),
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_2.getTranslatedKeyMessage(),
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_3.getTranslatedKeyMessage(),
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_4.getTranslatedKeyMessage(),
                        com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_5.getTranslatedKeyMessage()),
                xLeft, yTop + lh * 5, 0xC0C0C0, true);
        g.drawString(this.font,
                Component.translatable("gui.monster_conquest.rts.keys.line5", exitKey),
                xLeft, yTop + lh * 6, 0xC0C0C0, true);

        // コマンドフィードバック(下部中央寄せ、キーガイドの上に表示)
        Component feedback = RtsClientState.getFeedback();
        if (feedback != null) {
            // The feedback text sits 58 units above the bottom. Its background is padded 6 units
            // left and right and 4 units above and below; for text 100 units wide, the box spans
            // from the centre minus 56 to the centre plus 56.
            int fy = this.height - 58;
            int w = this.font.width(feedback);
            int fx = this.width / 2 - w / 2;
            g.fill(fx - 6, fy - 4, this.width / 2 + w / 2 + 6, fy + this.font.lineHeight + 4, 0x90000000);
            g.drawCenteredString(this.font, feedback, this.width / 2, fy, 0xFFFFD060);
        }
    }

    @Override
    public void removed() {
        super.removed();
        // 画面を閉じる時はカーソルを解放モードに戻す(GLFW_CURSOR_DISABLED 解除)
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        // The cursor is released regardless of lookMode, so closing the screen from either mode
        // leaves a normal cursor.
        InputConstants.grabOrReleaseMouse(
                window.getWindow(), 0x00034001,
                window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
        RtsClientTicker.exitRts(mc);
    }

    private void sendBoxSelection(double sx1, double sy1, double sx2, double sy2) {
        // Ignores boxes smaller than 4 units on both axes; a box that is thin on one axis but long
        // on the other is still sent.
        if (Math.abs(sx2 - sx1) < 4 && Math.abs(sy2 - sy1) < 4) return;
        java.util.Set<java.util.UUID> selected = computeBoxSelection(sx1, sy1, sx2, sy2);
        // Ctrl makes the server add the box to the current selection instead of replacing it.
        boolean additive = hasControlDown();
        PacketDistributor.sendToServer(
                new RtsSelectPayload(new java.util.ArrayList<>(selected), additive));
    }

    /**
     * 画面矩形(GUI 座標)内に「自分のソルジャー」の bbox のどれかでも入れば選択対象として uuid セットを返す。
     * ドラッグ中のプレビューとボックス選択の送信に使う。
     */
    private java.util.Set<java.util.UUID> computeBoxSelection(double sx1, double sy1, double sx2, double sy2) {
        // The LinkedHashSet keeps scan order and drops a soldier found twice.
        java.util.Set<java.util.UUID> result = new java.util.LinkedHashSet<>();
        Minecraft mc = Minecraft.getInstance();
        // Returns an empty set, not null, when there is no level or player, so the preview and the
        // sent selection are simply empty.
        if (mc.level == null || mc.player == null) return result;
        double minX = Math.min(sx1, sx2);
        double maxX = Math.max(sx1, sx2);
        double minY = Math.min(sy1, sy2);
        double maxY = Math.max(sy1, sy2);
        // カメラ位置周辺の広めの AABB で探索
        double camX = RtsCameraController.getCamX();
        double camY = RtsCameraController.getCamY();
        double camZ = RtsCameraController.getCamZ();
        // The search box spans ±512 blocks horizontally and ±256 vertically around the
        // controller's camera position, not around cameraOrigin.
        net.minecraft.world.phys.AABB searchBox = new net.minecraft.world.phys.AABB(
                camX - 512, camY - 256, camZ - 512,
                camX + 512, camY + 256, camZ + 512);
        for (AbstractArmySoldier s : mc.level.getEntitiesOfClass(AbstractArmySoldier.class, searchBox)) {
            if (!s.isAlive()) continue;
            // Keeps only soldiers whose commander is this player; a soldier with no commander maps
            // to null, which never equals the player's UUID.
            if (!mc.player.getUUID().equals(s.getCommanderUuid().orElse(null))) continue;
            if (isEntityInScreenBox(s, minX, minY, maxX, maxY)) {
                result.add(s.getUUID());
            }
        }
        return result;
    }

    /** 対象体 bbox のいずれかの点が画面矩形内に入れば true。 */
    private boolean isEntityInScreenBox(Entity entity, double minX, double minY, double maxX, double maxY) {
        net.minecraft.world.phys.AABB bb = entity.getBoundingBox();
        net.minecraft.world.phys.Vec3 c = bb.getCenter();
        // The bounding-box centre is tested first as a quick path.
        if (isWorldPosOnScreen(c, minX, minY, maxX, maxY)) return true;
        // 中心が外れても bbox の角・辺の中点などのサンプル点で判定
        for (double bx : new double[]{bb.minX, c.x, bb.maxX}) {
            for (double by : new double[]{bb.minY, c.y, bb.maxY}) {
                for (double bz : new double[]{bb.minZ, c.z, bb.maxZ}) {
                    if (isWorldPosOnScreen(new net.minecraft.world.phys.Vec3(bx, by, bz), minX, minY, maxX, maxY)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** カメラの yaw/pitch から方向ベクトル群(forward/right/up)を計算。 */
    private static net.minecraft.world.phys.Vec3[] cameraBasis() {
        float yaw   = RtsCameraController.getYaw();
        float pitch = RtsCameraController.getPitch();
        // Builds the look direction from pitch and yaw using the game's own rotation convention.
        net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3.directionFromRotation(pitch, yaw);

        // ワールド上方向から right / up を直交化
        net.minecraft.world.phys.Vec3 worldUp = new net.minecraft.world.phys.Vec3(0, 1, 0);
        // forward × worldUp gives a horizontal right vector. For example, forward (0,0,1) gives
        // (-1,0,0).
        net.minecraft.world.phys.Vec3 right = forward.cross(worldUp);
        // The cross product is near zero when looking straight up or down, so a fixed +X axis is
        // used instead of normalising a zero vector.
        if (right.lengthSqr() < 1e-6) {
            // forward が真上/真下を向いて縮退した場合
            right = new net.minecraft.world.phys.Vec3(1, 0, 0);
        } else {
            right = right.normalize();
        }
        // up = right × forward is perpendicular to both; for forward (0,0,1) and right (-1,0,0),
        // it is (0,1,0).
        net.minecraft.world.phys.Vec3 up = right.cross(forward).normalize();
        // Callers read the array by index: 0 is forward, 1 is right, 2 is up.
        return new net.minecraft.world.phys.Vec3[]{forward, right, up};
    }

    private static net.minecraft.world.phys.Vec3 cameraOrigin() {
        // Prefers the last camera position recorded in RtsClientState, falling back to the
        // controller's position.
        net.minecraft.world.phys.Vec3 lp = RtsClientState.getLastCameraPos();
        if (lp != null) return lp;
        return new net.minecraft.world.phys.Vec3(
                RtsCameraController.getCamX(), RtsCameraController.getCamY(), RtsCameraController.getCamZ());
    }

    private static double halfTanFovH() {
        Minecraft mc = Minecraft.getInstance();
        // The aspect ratio uses GUI-scaled size; for example, 480×270 gives about 1.778 times the
        // vertical half-tangent.
        double aspect = (double) mc.getWindow().getGuiScaledWidth() / mc.getWindow().getGuiScaledHeight();
        return halfTanFovV() * aspect;
    }

    private static double halfTanFovV() {
        // 最後に記録した射影行列の m11 = 1 / tan(halfFovV) から逆算。無ければ設定の FOV を使う。
        org.joml.Matrix4f proj = RtsClientState.getLastProjMatrix();
        if (proj != null) {
            // The absolute value ignores the matrix sign; a near-zero m11 falls through to the
            // configured FOV.
            float m11 = Math.abs(proj.m11());  // Y 軸 scale = 1/tan(halfFovV)
            if (m11 > 1e-6f) return 1.0 / m11;
        }
        Minecraft mc = Minecraft.getInstance();
        double fov = mc.options.fov().get();
        // Fallback from the FOV option; for example, 70 degrees gives tan(35°) ≈ 0.700.
        return Math.tan(Math.toRadians(fov / 2.0));
    }

    /** ワールド座標をカメラ基底で GUI 座標へ投影し、画面矩形内なら true。カメラ後方の点は false。 */
    private boolean isWorldPosOnScreen(net.minecraft.world.phys.Vec3 worldPos,
                                       double minX, double minY, double maxX, double maxY) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 camPos = cameraOrigin();
        net.minecraft.world.phys.Vec3[] basis = cameraBasis();
        net.minecraft.world.phys.Vec3 forward = basis[0];
        net.minecraft.world.phys.Vec3 right   = basis[1];
        net.minecraft.world.phys.Vec3 up      = basis[2];

        net.minecraft.world.phys.Vec3 rel = worldPos.subtract(camPos);
        // Depth along forward. Points at or below 0.01 are rejected, which avoids dividing by
        // nearly zero and mirroring points behind the camera onto the screen.
        double rz = rel.dot(forward);
        if (rz <= 0.01) return false;
        double rx = rel.dot(right);
        double ry = rel.dot(up);

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        double halfTan_h = halfTanFovH();
        double halfTan_v = halfTanFovV();
        // Perspective divide: the view edges map to -1 and +1.
        double ndcX = rx / (rz * halfTan_h);
        double ndcY = ry / (rz * halfTan_v);
        double sx = (ndcX * 0.5 + 0.5) * w;
        // y is flipped because GUI y grows downward; for example, ndcY=0.5 gives sy=0.25h.
        double sy = (1.0 - (ndcY * 0.5 + 0.5)) * h;

        // The bounds are inclusive on all four sides.
        return sx >= minX && sx <= maxX && sy >= minY && sy <= maxY;
    }

    /** GUI 座標からカメラ基底と FOV でレイ方向を算出する。 */
    private Vec3 computeRayDir(double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // This is the inverse of the mapping in isWorldPosOnScreen; the screen centre gives (0,0),
        // so the ray is exactly forward.
        double ndcX = 2.0 * mx / w - 1.0;
        double ndcY = 1.0 - 2.0 * my / h;   // 上=1 → 下=-1

        Vec3[] basis = cameraBasis();
        net.minecraft.world.phys.Vec3 forward = basis[0];
        net.minecraft.world.phys.Vec3 right   = basis[1];
        net.minecraft.world.phys.Vec3 up      = basis[2];

        double halfTan_h = halfTanFovH();
        double halfTan_v = halfTanFovV();
        // At mx=w, ndcX=1, so the ray is offset right by halfTan_h and points along the right edge
        // of the view.
        net.minecraft.world.phys.Vec3 dir = forward
                .add(right.scale(ndcX * halfTan_h))
                .add(up.scale(ndcY * halfTan_v));
        return dir.normalize();
    }

    /** クリック座標から地形ヒット点を返す(最大 512)。地面がなければ null。 */
    private Vec3 screenRaycastGround(double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 dir = computeRayDir(mx, my);
        if (dir == null) return null;
        Vec3 origin = cameraOrigin();
        // Casts a 512-block ray against block collision shapes, ignoring fluids, with the player
        // as the context entity.
        Vec3 end = origin.add(dir.scale(512));
        BlockHitResult blockHit = mc.level.clip(new ClipContext(
                origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A miss returns null, and mouseClicked then sends no command.
        return blockHit.getType() == HitResult.Type.MISS ? null : blockHit.getLocation();
    }

    /** クリックで実際に選択対象となるソルジャーを解決する。
     *  - ソルジャー本体 (AbstractArmySoldier) に hit → その兵士
     *  - WarHorseEntity に hit → first passenger がソルジャーならその兵士
     *  - それ以外 → null */
    private static AbstractArmySoldier resolveClickedSoldier(Entity hit) {
        // A directly hit soldier is returned as is.
        if (hit instanceof AbstractArmySoldier s) return s;
        if (hit instanceof com.sytedor.monster_conquest.entity.WarHorseEntity h) {
            Entity rider = h.getFirstPassenger();
            // Only the first passenger of a WarHorseEntity is checked.
            if (rider instanceof AbstractArmySoldier s) return s;
        }
        return null;
    }

    /** クリック座標から最も近い LivingEntity ヒットを返す(地形より奥のものは除外)。無ければ null。 */
    private Entity screenRaycastEntity(double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 dir = computeRayDir(mx, my);
        if (dir == null) return null;

        Vec3 origin = cameraOrigin();
        // The entity ray is 256 blocks long, half the length of the terrain ray.
        Vec3 end = origin.add(dir.scale(256));

        // The candidate search covers the whole segment, widened by 2 blocks.
        AABB search = new AABB(origin, end).inflate(2.0);
        BlockHitResult blockHit = mc.level.clip(new ClipContext(
                origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // Any entity first hit beyond the terrain hit is skipped, so units behind walls or hills
        // cannot be clicked.
        double maxDist2 = blockHit.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE
                : origin.distanceToSqr(blockHit.getLocation());
        Entity best = null;
        double bestDist2 = Double.MAX_VALUE;
        // Candidates are every living, alive entity near the ray, not only soldiers.
        for (Entity e : mc.level.getEntities((Entity) null, search, ee -> ee instanceof LivingEntity && ee.isAlive())) {
            // Each hitbox is grown by 0.25 blocks to make small or moving targets easier to hit.
            AABB box = e.getBoundingBox().inflate(0.25);
            java.util.Optional<Vec3> hit = box.clip(origin, end);
            if (hit.isEmpty()) continue;
            double d2 = origin.distanceToSqr(hit.get());
            if (d2 > maxDist2) continue;
            // The nearest entry point wins; on a tie, the entity found first is kept.
            if (d2 < bestDist2) { bestDist2 = d2; best = e; }
        }
        return best;
    }
}
