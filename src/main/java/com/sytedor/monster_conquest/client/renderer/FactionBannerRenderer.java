/*
 * Renders the faction banner item by turning a block-model-style JSON into drawn geometry:
 * readShape parses it once into a static Shape cache, and renderByItem reuses that cache until
 * reloadListener clears it. When the JSON is missing or fails to parse, the cached fallback is a
 * plain pole, so a parse is not retried every frame. Each render applies the context's display
 * transform to the pose stack, then draws the ordinary elements with their own textures. Last it
 * draws the cloth element as a grid of cells tinted with the faction's two colours, offset in
 * thickness by a travelling wave driven by wall-clock time.
 */
package com.sytedor.monster_conquest.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytedor.monster_conquest.army.FactionBanner;
import com.sytedor.monster_conquest.army.FactionColors;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 阵营旗帜物品渲染器：手持 / GUI / 地面与展示框里都由它画。
 *
 * 几何（旗杆 + 旗面）从 assets/monster_conquest/models/banner/faction_banner.json 读取：
 *  - 所有面都用 "#cloth" 贴图的元素视为布面，由 (from,to) 推导出平面，顶点动态拼接；
 *  - 其余元素按各自 faces 原样绘制；
 *  - display 段按上下文应用（缺失时用内置默认变换）。
 * 布面按阵营颜色着色（底色 + 中间十字团徽），并随时间飘动。
 * 资源重载时丢弃缓存；解析失败走兜底（原版去皮橡木旗杆 + 默认展示变换）。
 */
public class FactionBannerRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Read by readShape each time the cache is empty; it is an ordinary resource lookup, so
     * resource packs can replace it.
     */
    private static final ResourceLocation SHAPE_FILE = ResourceLocation.fromNamespaceAndPath("monster_conquest", "models/banner/faction_banner.json");
    /**
     * An element counts as cloth only when every one of its faces references "#cloth"; the same
     * key is then resolved through the textures section to find the cloth sprite.
     */
    private static final String CLOTH_REF = "cloth";

    /** 布面飘动：2.4 秒一周期。 */
    private static final long WAVE_PERIOD_MS = 2400L;
    /** 波幅 = 布面跨度 ×此比例，夹在 [MIN, MAX] 间。 */
    private static final float WAVE_AMPLITUDE_RATIO = 0.28F;
    /**
     * Amplitude is in block units. Example: span 0.5 gives 0.5 × 0.28 = 0.14, inside the range;
     * span 1.0 gives 0.28, which is clamped to 0.22.
     */
    private static final float WAVE_AMPLITUDE_MIN = 0.02F;
    private static final float WAVE_AMPLITUDE_MAX = 0.22F;
    /** 跨度方向细分段数下限/上限（按跨度长度算，更长更密）。 */
    private static final int SEGMENTS_MIN = 10;
    /**
     * renderCloth uses round(clamp(span × 16 × 1.5, 10, 26)). Example: span 0.5 (8 px) gives 12
     * segments, and span 1.0 gives 24.
     */
    private static final int SEGMENTS_MAX = 26;

    /** 团徽：宽 = 布面短边 × 此比例，按 1/16 取整、不小于 2px。 */
    private static final float MARK_SIZE_RATIO = 0.65F;
    /** 团徽高 = 宽 × 此比例。 */
    private static final float MARK_HEIGHT_BONUS = 1.15F;
    /** 十字臂粗细 = 团徽宽 × 此比例，横竖两臂相同。 */
    private static final float MARK_BAR_RATIO = 0.26F;

    /** 读不到 display 段时的默认变换。 */
    private static final Map<ItemDisplayContext, ItemTransform> DEFAULT_DISPLAY = new EnumMap<>(ItemDisplayContext.class);

    /** 缓存的解析结果；资源重载时清空。 */
    @Nullable
    private static Shape shape;

    /**
     * Rotation and scale are taken as given, while translation is given in pixels and divided by
     * 16. For example, 4 becomes 0.25 block.
     */
    private static void putDisplay(ItemDisplayContext ctx, float[] r, float[] tPix, float[] s) {
        DEFAULT_DISPLAY.put(ctx, new ItemTransform(
                new Vector3f(r),
                new Vector3f(tPix[0] / 16F, tPix[1] / 16F, tPix[2] / 16F),
                new Vector3f(s)));
    }

    static {
        // 上下文 | rotation | translation(/16) | scale
        putDisplay(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, new float[]{0, -90, 55}, new float[]{0, 4, 0.5F}, new float[]{0.85F, 0.85F, 0.85F});
        // Any context missing from both this table and the JSON display section, such as NONE,
        // gets no transform at all in applyDisplay.
        putDisplay(ItemDisplayContext.THIRD_PERSON_LEFT_HAND, new float[]{0, 90, -55}, new float[]{0, 4, 0.5F}, new float[]{0.85F, 0.85F, 0.85F});
        putDisplay(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new float[]{0, -90, 25}, new float[]{1.13F, 3.2F, 1.13F}, new float[]{0.68F, 0.68F, 0.68F});
        putDisplay(ItemDisplayContext.FIRST_PERSON_LEFT_HAND, new float[]{0, 90, -25}, new float[]{1.13F, 3.2F, 1.13F}, new float[]{0.68F, 0.68F, 0.68F});
        putDisplay(ItemDisplayContext.GUI, new float[]{30, 20, 0}, new float[]{-3, -1, 0}, new float[]{0.75F, 0.75F, 0.75F});
        putDisplay(ItemDisplayContext.GROUND, new float[]{0, 0, 0}, new float[]{-4, 2, 0}, new float[]{0.5F, 0.5F, 0.5F});
        putDisplay(ItemDisplayContext.FIXED, new float[]{0, 180, 0}, new float[]{-4, 0, 0}, new float[]{0.5F, 0.5F, 0.5F});
        putDisplay(ItemDisplayContext.HEAD, new float[]{0, 180, 0}, new float[]{0, 13, 7}, new float[]{1.0F, 1.0F, 1.0F});
    }

    /**
     * Only forwards to the vanilla base class; all state this renderer uses is static.
     */
    public FactionBannerRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    /** 资源重载时丢弃缓存的解析结果，下次渲染重读。 */
    public static ResourceManagerReloadListener reloadListener() {
        // Clearing the static cache is enough, because renderByItem re-reads the JSON lazily on
        // the next call.
        return resourceManager -> shape = null;
    }

    /**
     * 按上下文套用 display 变换（T(0.5)·变换·T(-0.5)，物体绕自身中心旋转/缩放）。
     * 左手上下文交给 ItemTransform 做镜像。
     */
    private static void applyDisplay(Shape shape, ItemDisplayContext ctx, PoseStack poseStack) {
        // An entry from the JSON display section wins; the built-in default is used only when the
        // JSON has none for this context.
        ItemTransform transform = shape.display().get(ctx);
        if (transform == null) transform = DEFAULT_DISPLAY.get(ctx);
        // With neither entry, the pose stack is left untouched and the item draws in raw model
        // space.
        if (transform == null) return;

        // Only the flag is computed here; ItemTransform.apply does the actual left-hand mirroring.
        boolean leftHand = ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // The order matters: move the pivot to the block centre, transform, then move back.
        // Without the outer translations, rotation and scale would pivot on the model's corner.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        transform.apply(leftHand, poseStack);
        // The given pose stack is changed in place; drawElement and renderCloth both read its last
        // pose afterwards.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        // Copies the static into a local so the whole render uses one Shape, even if a reload
        // clears the field meanwhile.
        Shape current = shape;
        if (current == null) {
            current = readShape(mc);
            // The fallback is stored in the cache too, so a broken JSON is not re-parsed every
            // frame, only after the next reload.
            if (current == null) current = fallbackShape();
            shape = current;
        }
        if (current == null) return;

        applyDisplay(current, displayContext, poseStack);

        // One buffer on the block atlas serves both the elements and the cloth. No-cull rendering
        // keeps faces visible from either side.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        for (Element el : current.elements()) {
            drawElement(el, poseStack, vc, packedLight, packedOverlay, mc);
        }
        Cloth cloth = current.cloth();
        if (cloth != null) {
            // The cloth sprite is looked up on every render; if the atlas returns nothing, the
            // cloth is skipped while the pole is still drawn.
            TextureAtlasSprite cs = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(cloth.texture());
            if (cs != null) {
                // The stack's faction is replaced by the local player's faction when it is null or
                // a "big player" id. Without a player it stays as is, possibly null, and
                // FactionColors must handle that.
                ResourceLocation faction = FactionBanner.factionOf(stack);
                if (faction == null || FactionIds.isBigPlayer(faction)) {
                    LocalPlayer player = mc.player;
                    if (player != null) faction = PlayerFactionRegistry.factionIdOf(player);
                }
                // The corner colour fills the background cells, and the cross colour fills the
                // emblem's two arms.
                int c = FactionColors.bannerCornerColor(faction);
                int s = FactionColors.bannerCrossColor(faction);
                // Wall-clock milliseconds drive the wave, so the cloth keeps moving regardless of
                // game ticks.
                renderCloth(cloth, cs, poseStack, vc, packedLight, packedOverlay, c, s, System.currentTimeMillis());
            }
        }
    }

    /** 按模型 json 的 faces 绘制一个元素：每个朝向用该面自己的贴图，UV 取 json 的 uv（像素 0-16）。 */
    private static void drawElement(Element el, PoseStack poseStack, VertexConsumer vc, int light, int overlay, Minecraft mc) {
        // All faces of this element use the same current pose.
        PoseStack.Pose pose = poseStack.last();
        for (Map.Entry<Direction, Face> e : el.faces().entrySet()) {
            Direction dir = e.getKey();                    // 朝向决定角点与法线
            Face face = e.getValue();
            TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(face.texture());
            if (sprite == null) continue;                  // 面贴图缺失
            // The table is indexed by get3DDataValue: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST
            // 5. That matches the row order of FACE_CORNERS.
            int[][] quad = FACE_CORNERS[dir.get3DDataValue()];
            float[] uv = face.uv();                        // 像素 UV：u1, v1, u2, v2
            // Normals get only the element's rotation (no origin offset); setNormal then applies
            // the pose's normal matrix.
            float[] n = rotateDir(dir.getNormal().getX(), dir.getNormal().getY(), dir.getNormal().getZ(),
                    el.rotOrigin(), el.rotAxis(), el.rotAngle());
            for (int i = 0; i < 4; i++) {
                float[] p = el.corner(quad[i]);
                // getU and getV take a 0–1 fraction of the sprite here, hence the division by 16.
                // With uv {0,0,16,16}, corners 0–3 get (u,v) = (0,0), (0,16), (16,16), (16,0) in
                // pixels.
                float u = sprite.getU(uv[i < 2 ? 0 : 2] / 16F);
                float v = sprite.getV(uv[i == 0 || i == 3 ? 1 : 3] / 16F);
                // White vertex colour leaves the texture untinted, unlike the cloth cells.
                vc.addVertex(pose.pose(), p[0], p[1], p[2])
                        .setColor(1F, 1F, 1F, 1F).setUv(u, v).setOverlay(overlay).setLight(light)
                        .setNormal(pose, n[0], n[1], n[2]);
            }
        }
    }

    /**
     * 布面：沿跨度方向细分成若干段，每段再按团徽与十字臂的边界切开，高度方向同样按这些边界切开。
     * 每个单元按中心是否落在十字臂内取十字色或底色，正反两面各画一个四边形，厚度方向按 wave 偏移。
     * UV 按 s/h 比例映射到整张贴图。
     */
    private static void renderCloth(Cloth c, TextureAtlasSprite sprite, PoseStack ps, VertexConsumer vc,
                                    int light, int overlay, int corner, int cross, long timeMs) {
        // Unpacks 0xRRGGBB into 0–1 channels and ignores any alpha byte. Example: 0xFF8000 becomes
        // 1.0, about 0.502, 0.0.
        float cr = (corner >> 16 & 0xFF) / 255F, cg = (corner >> 8 & 0xFF) / 255F, cb = (corner & 0xFF) / 255F;
        float sr = (cross >> 16 & 0xFF) / 255F, sg = (cross >> 8 & 0xFF) / 255F, sb = (cross & 0xFF) / 255F;
        PoseStack.Pose pose = ps.last();

        float spanLen = c.spanMax() - c.spanMin();
        float hFull = c.heightMax() - c.heightMin();
        // Amplitude and segment count both scale with span length; see the constants for worked
        // values.
        float amp = clampW(spanLen * WAVE_AMPLITUDE_RATIO, WAVE_AMPLITUDE_MIN, WAVE_AMPLITUDE_MAX);
        int nSeg = Math.round(clampW(spanLen * 16F * 1.5F, SEGMENTS_MIN, SEGMENTS_MAX));
        // The two faces sit at ±half thickness around the wave-displaced centre.
        float t = c.thickSize(); float hlf = t / 2F;

        // 团徽与十字臂：尺寸按 1/16 取整，居中于布面。
        float markP = Math.max(0.125F, Math.round(Math.min(spanLen, hFull) * MARK_SIZE_RATIO * 16F) / 16F);
        // Continuing the example: 5 × 1.15 = 5.75 rounds to 6 px (0.375). The result is never
        // shorter than the width.
        float markHP = Math.max(markP, Math.round(markP * MARK_HEIGHT_BONUS * 16F) / 16F);
        // Continuing the example: 5 × 0.26 = 1.3 rounds to 1 px (0.0625). The arm is never thinner
        // than 1 px.
        float arm = Math.max(0.0625F, Math.round(markP * MARK_BAR_RATIO * 16F) / 16F);
        float smC = (c.spanMin() + c.spanMax()) / 2F, hmC = (c.heightMin() + c.heightMax()) / 2F;
        // The vertical arm fills amS..amE in span and hmS..hmE in height; the horizontal arm fills
        // smS..smE in span and ahS..ahE in height.
        float smS = smC - markP / 2F, smE = smC + markP / 2F, hmS = hmC - markHP / 2F, hmE = hmC + markHP / 2F;
        float amS = smC - arm / 2F, amE = smC + arm / 2F, ahS = hmC - arm / 2F, ahE = hmC + arm / 2F;
        // The cloth maps onto the whole sprite; cellQuad takes sub-ranges of these bounds.
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();

        for (int i = 0; i < nSeg; i++) {
            // Segments are equal slices of the span, so each one's wave offsets are sampled at
            // evenly spaced points.
            float s0 = c.spanMin() + spanLen * i / nSeg, s1 = c.spanMin() + spanLen * (i + 1) / nSeg;
            wave(c.waveT(s0), timeMs, amp);
            wave(c.waveT(s1), timeMs, amp);
            // Each segment is cut further at emblem and arm edges, so no cell straddles a colour
            // boundary and one colour per cell is exact.
            for (float[] sp : split(s0, s1, smS, smE, amS, amE)) {
                // waveAt is deterministic in s, so neighbouring cells compute the same offset at a
                // shared edge and the surface has no gaps.
                float w0 = c.waveAt(sp[0], timeMs, amp), w1 = c.waveAt(sp[1], timeMs, amp);
                // Every column is cut at the same height boundaries, so the rows line up across
                // the whole cloth.
                for (float[] wh : split(c.heightMin(), c.heightMax(), hmS, hmE, ahS, ahE)) {
                    // Testing the cell centre is enough because cells were cut at every boundary.
                    // m is the tall vertical arm and a is the wide horizontal arm; their union
                    // forms the cross.
                    boolean m = (sp[0] + sp[1]) / 2F >= amS && (sp[0] + sp[1]) / 2F <= amE
                              && (wh[0] + wh[1]) / 2F >= hmS && (wh[0] + wh[1]) / 2F <= hmE;
                    boolean a = (wh[0] + wh[1]) / 2F >= ahS && (wh[0] + wh[1]) / 2F <= ahE
                              && (sp[0] + sp[1]) / 2F >= smS && (sp[0] + sp[1]) / 2F <= smE;
                    float cellR = m || a ? sr : cr, cellG = m || a ? sg : cg, cellB = m || a ? sb : cb;
                    // The back face (side -1) and front face (+1) share position and colour but
                    // differ in thickness offset, normal and u direction.
                    cellQuad(c, pose, vc, light, overlay, sp[0], sp[1], wh[0], wh[1], w0, w1, hlf, -1F, u0, u1, v0, v1, cellR, cellG, cellB);
                    cellQuad(c, pose, vc, light, overlay, sp[0], sp[1], wh[0], wh[1], w0, w1, hlf, 1F, u0, u1, v0, v1, cellR, cellG, cellB);
                }
            }
        }
    }

    /** 一个布面单元的一面（side = -1 背面 / +1 正面），法线由 side 定。UV 子区间按 s/h 比例取。 */
    private static void cellQuad(Cloth c, PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, float s0, float s1, float h0, float h1, float w0, float w1, float hlf, float side,
                                  float u0, float u1, float v0, float v1, float r, float g, float b) {
        float spanLen = c.spanMax() - c.spanMin(), hLen = c.heightMax() - c.heightMin();
        // The thickness coordinate of each vertical edge is centre + wave at that edge + half
        // thickness on this side. The s0 edge uses w0, and the s1 edge uses w1.
        float t = c.thickCenter() + w0 + hlf * side, t1 = c.thickCenter() + w1 + hlf * side;
        // u is proportional to position along the span. Example: spanMin 0, span 0.5 and s0 = 0.25
        // give u halfway across the sprite.
        float uu0 = u0 + (u1 - u0) * ((s0 - c.spanMin()) / spanLen), uu1 = u0 + (u1 - u0) * ((s1 - c.spanMin()) / spanLen);
        // v is measured down from heightMax, so the top edge h1 takes the smaller v and the image
        // is upright. Example: height 0..0.5, h1 = 0.5 gives vv0 = v0.
        float vv0 = v0 + (v1 - v0) * ((c.heightMax() - h1) / hLen), vv1 = v0 + (v1 - v0) * ((c.heightMax() - h0) / hLen);
        // The two sides take u in opposite order along s. Each face therefore shows the image the
        // same way round when seen from its own side.
        float uLeft = side < 0 ? uu0 : uu1, uRight = side < 0 ? uu1 : uu0;
        // The normal points along the thickness axis with the sign of side, then gets the cloth
        // element's rotation.
        float[] n = c.rotateDir(side);
        // Corners go top-left, top-right, bottom-right, bottom-left in (s, h).
        vertex(vc, pose, light, overlay, c.point(s0, h1, t), uLeft, vv0, r, g, b, n);
        vertex(vc, pose, light, overlay, c.point(s1, h1, t1), uRight, vv0, r, g, b, n);
        vertex(vc, pose, light, overlay, c.point(s1, h0, t1), uRight, vv1, r, g, b, n);
        vertex(vc, pose, light, overlay, c.point(s0, h0, t), uLeft, vv1, r, g, b, n);
    }

    /** 把 [a,b] 按落在区间内的边界切开，返回升序的子区间（过短的丢弃）。 */
    private static List<float[]> split(float a, float b, float... boundaries) {
        List<Float> cuts = new ArrayList<>(2 + boundaries.length);
        // The ends are always cuts; boundaries on or outside [a, b] are ignored by the strict
        // comparisons.
        cuts.add(a); cuts.add(b);
        for (float x : boundaries) if (x > a && x < b) cuts.add(x);
        // Cuts are sorted so that consecutive pairs form ascending sub-intervals.
        cuts.sort(Float::compare);
        List<float[]> out = new ArrayList<>(cuts.size() - 1);
        // Zero-length pieces from duplicate boundaries are dropped. Example: a = 0.2, b = 0.3 with
        // boundaries 0.25 and 0.4 gives [0.2, 0.25] and [0.25, 0.3]. When a equals b, the result
        // is empty.
        for (int i = 0; i + 1 < cuts.size(); i++)
            if (cuts.get(i + 1) - cuts.get(i) > 1e-6F) out.add(new float[]{cuts.get(i), cuts.get(i + 1)});
        return out;
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, int light, int overlay,
                               float[] p, float u, float v, float r, float g, float b, float[] n) {
        vc.addVertex(pose.pose(), p[0], p[1], p[2])
                .setColor(r, g, b, 1F).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, n[0], n[1], n[2]);
    }

    /** 沿布面跨度的行进正弦波：t=0 在固定边为 0，幅度随 sqrt(t) 增大，t=1 在自由边最大。 */
    private static float wave(float t, long timeMs, float amp) {
        // Only the sqrt factor uses clamped t, so the fixed edge (t = 0) never moves. The phase
        // runs 0→2 over each 2.4 s period, one full sine cycle, and the span covers half a
        // wavelength. Example: t = 1 at 600 ms gives sin(π × 0.5) = 1, the full amplitude.
        return (float) (amp * Math.sqrt(Math.max(0F, Math.min(1F, t)))
                * Math.sin(Math.PI * (t - timeMs % WAVE_PERIOD_MS / (double) WAVE_PERIOD_MS * 2)));
    }

    /**
     * Expects lo ≤ hi, as every caller passes.
     */
    private static float clampW(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    /** 从 assets/monster_conquest/models/banner/faction_banner.json 解析。null=取不到或解析失败，走兜底。 */
    @Nullable
    private static Shape readShape(Minecraft mc) {
        Optional<Resource> resource = mc.getResourceManager().getResource(SHAPE_FILE);
        // A missing resource returns null, and renderByItem then uses the fallback pole.
        if (resource.isEmpty()) return null;

        List<Element> elements = new ArrayList<>();
        Map<ItemDisplayContext, ItemTransform> display = new EnumMap<>(ItemDisplayContext.class);
        // 布面元素：有多个时取最后一个。
        JsonObject clothElement = null;
        ResourceLocation clothTexture = null;
        float[] clothFrom = null, clothTo = null, rot = null;
        int axis = 1; float angle = 0F;
        // sum and count collect ordinary element centres in block units to estimate the pole
        // position.
        float[] sum = new float[3];
        int count = 0;
        // Any exception inside, from malformed JSON or a wrongly typed field, ends in the catch
        // below and the fallback shape.
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject textures = root.has("textures") ? root.getAsJsonObject("textures") : new JsonObject();
            JsonArray elementArray = root.has("elements") ? root.getAsJsonArray("elements") : null;
            // Without an elements array the whole file is rejected, even if it has a display
            // section.
            if (elementArray == null) return null;
            display.putAll(readDisplay(root));

            for (JsonElement je : elementArray) {
                JsonObject obj = je.getAsJsonObject();
                float[] from = readVector(obj.get("from"), 3);
                float[] to = readVector(obj.get("to"), 3);
                // Elements lacking a full from or to are skipped silently rather than failing the
                // parse.
                if (from == null || to == null) continue;

                float[] rotOrigin = null;
                int rotAxis = 1; float rotAngle = 0F;
                if (obj.has("rotation")) {
                    JsonObject rotation = obj.getAsJsonObject("rotation");
                    rotOrigin = readVector(rotation.get("origin"), 3);
                    // The x→0, y→1, z→2 mapping matches the axis switch in rotate; an unknown axis
                    // counts as y.
                    rotAxis = switch (rotation.has("axis") ? rotation.get("axis").getAsString() : "y") {
                        case "x" -> 0;
                        case "z" -> 2;
                        default -> 1;
                    };
                    // A rotation without an origin leaves rotOrigin null; corner and buildCloth
                    // substitute zeros.
                    rotAngle = rotation.has("angle") ? rotation.get("angle").getAsFloat() : 0F;
                }

                // Cloth elements are left out of the pole average, so the pole centre comes only
                // from the other elements.
                if (usesClothTexture(obj)) {
                    clothElement = obj;
                    clothTexture = resolveTexture(textures, CLOTH_REF);
                    clothFrom = from; clothTo = to; rot = rotOrigin; axis = rotAxis; angle = rotAngle;
                } else {
                    Map<Direction, Face> faces = readFaces(obj, textures, from, to);
                    elements.add(new Element(from, to, rotOrigin, rotAxis, rotAngle, faces));
                    // Adds the element's centre, with pixels converted to blocks.
                    for (int i = 0; i < 3; i++) sum[i] += (from[i] + to[i]) / 2F / 16F;
                    count++;
                }
            }
        } catch (Exception e) {
            return null;
        }

        Cloth cloth = null;
        // A cloth element whose "#cloth" key cannot be resolved yields no cloth at all; the other
        // elements still draw.
        if (clothElement != null && clothTexture != null && clothFrom != null && clothTo != null) {
            // 旗杆中心 = 其余元素中心的平均；没有其余元素时取方块中心。
            float[] pole = count == 0 ? new float[]{0.5F, 0.5F, 0.5F}
                    : new float[]{sum[0] / count, sum[1] / count, sum[2] / count};
            cloth = buildCloth(clothFrom, clothTo, rot, axis, angle, clothTexture, pole);
        }
        return new Shape(elements, cloth, display);
    }

    /** 读 display 段：每个上下文键 → ItemTransform（translation 已换算 /16）。只收 ItemDisplayContext 合法键。 */
    private static Map<ItemDisplayContext, ItemTransform> readDisplay(JsonObject root) {
        Map<ItemDisplayContext, ItemTransform> out = new EnumMap<>(ItemDisplayContext.class);
        if (!root.has("display")) return out;
        JsonObject displaySection = root.getAsJsonObject("display");
        for (String key : displaySection.keySet()) {
            // Entries that are not objects are skipped without failing the parse.
            if (!displaySection.get(key).isJsonObject()) continue;
            // Keys are matched against ItemDisplayContext serialized names such as "gui"; unknown
            // keys are ignored.
            ItemDisplayContext ctx = contextByName(key);
            if (ctx == null) continue;
            JsonObject t = displaySection.getAsJsonObject(key);
            Vector3f rotation = readVector3(t.get("rotation"), 0F);
            Vector3f translation = readVector3(t.get("translation"), 0F);
            // Pixels to blocks, matching the built-in defaults. Missing rotation defaults to 0 and
            // missing scale to 1.
            translation.mul(1F / 16F);
            Vector3f scale = readVector3(t.get("scale"), 1F);
            out.put(ctx, new ItemTransform(rotation, translation, scale));
        }
        return out;
    }

    @Nullable
    private static ItemDisplayContext contextByName(String name) {
        for (ItemDisplayContext ctx : ItemDisplayContext.values()) {
            // A linear scan over the enum values, comparing their serialized names.
            if (ctx.getSerializedName().equals(name)) return ctx;
        }
        return null;
    }

    /** 读三元数组；缺失或不足三项时各分量取默认值。 */
    private static Vector3f readVector3(@Nullable JsonElement je, float def) {
        Vector3f out = new Vector3f(def, def, def);
        if (je == null || !je.isJsonArray()) return out;
        JsonArray a = je.getAsJsonArray();
        // Arrays shorter than three leave all three components at the default; extra entries are
        // ignored.
        if (a.size() >= 3) out.set(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
        return out;
    }

    private static Cloth buildCloth(float[] from, float[] to, @Nullable float[] ro, int axis, float angle,
                                    ResourceLocation texture, float[] pole) {
        // Converts pixels to blocks and sorts each axis so lo ≤ hi, as Cloth requires.
        float[] lo = {from[0] / 16F, from[1] / 16F, from[2] / 16F};
        float[] hi = {to[0] / 16F, to[1] / 16F, to[2] / 16F};
        for (int i = 0; i < 3; i++) if (lo[i] > hi[i]) { float tmp = lo[i]; lo[i] = hi[i]; hi[i] = tmp; }

        // The thinnest axis becomes the thickness; on a tie the lower axis index wins.
        int thickAxis = argMinExtent(lo, hi);
        // 跨度轴 = 除厚度轴外离旗杆中心最远的那根。
        int spanAxis = -1; float bestOffset = -1F;
        for (int i = 0; i < 3; i++) {
            if (i == thickAxis) continue;
            float o = Math.max(Math.abs(lo[i] - pole[i]), Math.abs(hi[i] - pole[i]));
            if (o > bestOffset) { bestOffset = o; spanAxis = i; }
        }
        // The three axis indices sum to 3, so this gives the one axis left over.
        int heightAxis = 3 - thickAxis - spanAxis;
        // The span end nearer the pole is the fixed edge; on a tie the min end is taken.
        boolean fixedAtMin = Math.abs(lo[spanAxis] - pole[spanAxis]) <= Math.abs(hi[spanAxis] - pole[spanAxis]);
        return new Cloth(spanAxis, heightAxis, thickAxis, lo[spanAxis], hi[spanAxis], fixedAtMin,
                lo[heightAxis], hi[heightAxis], lo[thickAxis], hi[thickAxis],
                ro == null ? new float[]{0, 0, 0} : ro, axis, angle, texture);
    }

    /** 读不到模型 json 时的兜底：一根整格高的去皮橡木旗杆，无布面，展示变换用默认值。 */
    private static Shape fallbackShape() {
        // The pole is 2 × 16 × 1 px, centred on x and z and as tall as the block.
        float[] from = {7, 0, 7.5F}, to = {9, 16, 8.5F};
        ResourceLocation wood = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
        Map<Direction, Face> faces = new EnumMap<>(Direction.class);
        // Every face gets the same texture and derived UVs, since there is no JSON to read them
        // from.
        for (Direction dir : Direction.values()) faces.put(dir, new Face(wood, autoUv(dir, from, to)));
        // The empty display map makes applyDisplay use DEFAULT_DISPLAY for every context.
        return new Shape(List.of(new Element(from, to, null, 1, 0F, faces)), null, Map.of());
    }

    /** 读元素的 faces 段：每个朝向键 → (贴图, uv)。uv 缺省自动推导，贴图缺失则跳过该面。 */
    private static Map<Direction, Face> readFaces(JsonObject element, JsonObject textures, float[] from, float[] to) {
        Map<Direction, Face> out = new EnumMap<>(Direction.class);
        if (!element.has("faces")) return out;
        JsonObject faces = element.getAsJsonObject("faces");
        // Faces are looked up by direction names such as "north"; other keys in the faces object
        // are ignored.
        for (Direction dir : Direction.values()) {
            String key = dir.getName();
            if (!faces.has(key)) continue;
            JsonObject face = faces.getAsJsonObject(key);
            ResourceLocation texture = faceTexture(face, textures);
            // A face whose texture cannot be resolved is left out, leaving a hole in that element.
            if (texture == null) continue;
            // An explicit uv needs four numbers; otherwise readVector returns null and the face is
            // dropped.
            float[] uv = face.has("uv") ? readVector(face.get("uv"), 4) : autoUv(dir, from, to);
            if (uv != null) out.put(dir, new Face(texture, uv));
        }
        return out;
    }

    /** 面的贴图：#键 → textures 段解析；绝对 id 直接用。缺失返 null。 */
    @Nullable
    private static ResourceLocation faceTexture(JsonObject face, JsonObject textures) {
        if (!face.has("texture")) return null;
        String texture = face.get("texture").getAsString();
        // A "#" reference goes through the textures section; anything else is parsed as a resource
        // id, and tryParse returns null on an invalid one.
        if (texture.startsWith("#")) return resolveTexture(textures, texture.substring(1));
        return ResourceLocation.tryParse(texture);
    }

    /** textures 段键 → 实际位置，允许一层 "#" 别名（particle: "#cloth" 这种）。 */
    @Nullable
    private static ResourceLocation resolveTexture(JsonObject textures, String key) {
        String value = textures.has(key) ? textures.get(key).getAsString() : null;
        if (value == null) return null;
        if (value.startsWith("#")) {
            String refKey = value.substring(1);
            value = textures.has(refKey) ? textures.get(refKey).getAsString() : null;
            // Only one level of alias is followed; a chain of two "#" references resolves to null.
            if (value == null || value.startsWith("#")) return null;
        }
        return ResourceLocation.tryParse(value);
    }

    /** 自动 UV（像素单位）：上下取 X/Z，南北取 X/Y，东西取 Z/Y。 */
    private static float[] autoUv(Direction dir, float[] from, float[] to) {
        // Sorting makes reversed from/to give the same UVs. Example: the fallback pole's NORTH
        // face (x 7..9, y 0..16) gets {7, 0, 9, 16}.
        float xMin = Math.min(from[0], to[0]), yMin = Math.min(from[1], to[1]), zMin = Math.min(from[2], to[2]);
        float xMax = Math.max(from[0], to[0]), yMax = Math.max(from[1], to[1]), zMax = Math.max(from[2], to[2]);
        return switch (dir) {
            case DOWN -> new float[]{xMin, 16 - zMax, xMax, 16 - zMin};
            case UP -> new float[]{xMin, zMin, xMax, zMax};
            case NORTH -> new float[]{16 - xMax, 16 - yMax, 16 - xMin, 16 - yMin};
            case SOUTH -> new float[]{xMin, 16 - yMax, xMax, 16 - yMin};
            case WEST -> new float[]{zMin, 16 - yMax, zMax, 16 - yMin};
            case EAST -> new float[]{16 - zMax, 16 - yMax, 16 - zMin, 16 - yMin};
        };
    }

    /** 是否布面元素：faces 每面 texture == "#cloth"（至少有一面）。 */
    private static boolean usesClothTexture(JsonObject element) {
        if (!element.has("faces")) return false;
        JsonObject faces = element.getAsJsonObject("faces");
        // An empty faces object counts as not cloth.
        if (faces.size() == 0) return false;
        for (String key : faces.keySet()) {
            // A face entry that is not an object throws here; readShape's catch then turns it into
            // the fallback shape.
            JsonObject face = faces.getAsJsonObject(key);
            String tex = face.has("texture") ? face.get("texture").getAsString() : "";
            // One face with any other texture makes the whole element an ordinary one.
            if (!tex.equals("#" + CLOTH_REF)) return false;
        }
        return true;
    }

    private static int argMinExtent(float[] lo, float[] hi) {
        int axis = 0; float best = Float.MAX_VALUE;
        // Strict < keeps the first axis on ties, so equal extents pick x before y before z.
        for (int i = 0; i < 3; i++) { float e = hi[i] - lo[i]; if (e < best) { best = e; axis = i; } }
        return axis;
    }

    /** 读 N 元数组；不足或缺失返 null。 */
    @Nullable
    private static float[] readVector(@Nullable JsonElement je, int n) {
        if (je == null || !je.isJsonArray()) return null;
        JsonArray array = je.getAsJsonArray();
        // Entries beyond n are ignored.
        if (array.size() < n) return null;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /** 一次解析出的结果：普通元素 + 布面（可能没有）+ display 变换表（context → transform）。 */
    private record Shape(List<Element> elements, @Nullable Cloth cloth, Map<ItemDisplayContext, ItemTransform> display) {}

    /** 单个面：贴图 id + UV (u1,v1,u2,v2 像素单位)。 */
    private record Face(ResourceLocation texture, float[] uv) {}

    /** 一个模型元素的数据：两角点（像素）+ 可选旋转 + 每朝向面。 */
    private record Element(float[] from, float[] to, @Nullable float[] rotOrigin, int rotAxis, float rotAngle, Map<Direction, Face> faces) {
        /** 角点 corner 位取 from/to 各轴，像素→方块单位，加上元素自身旋转。顺序跟 FACE_CORNERS 对齐。 */
        float[] corner(int[] corner) {
            float[] c = new float[3];
            // Each bit of the corner picks from (0) or to (1) for that axis; the result is
            // converted to block units.
            for (int i = 0; i < 3; i++) c[i] = (corner[i] == 0 ? from[i] : to[i]) / 16F;
            // The element's own rotation is applied per vertex, so rotated elements need no extra
            // pose changes.
            return rotate(c, rotOrigin == null ? new float[]{0, 0, 0} : rotOrigin, rotAxis, rotAngle);
        }
    }

    /**
     * 布面平面：spanAxis 跨度 / heightAxis 高度 / thickAxis 厚度（最短轴），坐标为方块单位（已排序，min ≤ max）。
     * fixedAtMin 表示跨度的 min 端靠近旗杆（固定边）。顶点由 point()/rotateDir() 即时推导。
     */
    private record Cloth(
            int spanAxis, int heightAxis, int thickAxis,
            float spanMin, float spanMax, boolean fixedAtMin,
            float heightMin, float heightMax, float thickMin, float thickMax,
            float[] rotOrigin, int rotAxis, float rotAngle,
            ResourceLocation texture) {

        float thickCenter() { return (thickMin + thickMax) / 2F; }

        float thickSize() { return thickMax - thickMin; }

        /** 跨度位置 s 归一化：固定边为 0，自由边为 1。 */
        float waveT(float s) {
            // Example: fixed at min, with span 0.5..1.0, maps s = 0.75 to 0.5. Fixed at max, edge
            // = 1.0 and tip = 0.5 give (0.75 − 1)/(−0.5) = 0.5 as well.
            float edge = fixedAtMin ? spanMin : spanMax;
            float tip = fixedAtMin ? spanMax : spanMin;
            float span = tip - edge;
            // A zero-width span counts as the fixed edge everywhere, so it never waves.
            return span == 0F ? 0F : (s - edge) / span;
        }

        float waveAt(float s, long timeMs, float amp) { return FactionBannerRenderer.wave(waveT(s), timeMs, amp); }

        /** 跨度 s / 高度 h / 厚度坐标 thick 处的一点，再加上元素旋转。 */
        float[] point(float s, float h, float thick) {
            float[] p = new float[3];
            // Scatters the cloth-local (span, height, thickness) back onto the x/y/z axes chosen
            // in buildCloth.
            p[spanAxis] = s; p[heightAxis] = h; p[thickAxis] = thick;
            return rotate(p, rotOrigin, rotAxis, rotAngle);
        }

        /** 厚度方向的局部法线经元素旋转 → 世界法线。 */
        float[] rotateDir(float signOffset) {
            float[] d = new float[3];
            d[thickAxis] = signOffset;
            // A direction vector, so it rotates about the zero origin rather than the element's
            // origin.
            return rotate(d, new float[]{0, 0, 0}, rotAxis, rotAngle);
        }
    }

    /** 绕元素 rotation.origin 沿某轴转 angle 度，返回新坐标。 */
    private static float[] rotate(float[] p, float[] orig, int axis, float angle) {
        // Returns the same array, not a copy; callers pass arrays they built themselves.
        if (angle == 0F) return p;                            // 无旋转直接返回原坐标
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float x = p[0] - orig[0], y = p[1] - orig[1], z = p[2] - orig[2];
        float nx, ny, nz;
        switch (axis) {
            // Rotation about x. Example: (0,1,0) at 90° becomes (0,0,1).
            case 0 -> { nx = x; ny = y * cos - z * sin; nz = y * sin + z * cos; }
            // Rotation about z. Example: (1,0,0) at 90° becomes (0,1,0).
            case 2 -> { nx = x * cos - y * sin; ny = x * sin + y * cos; nz = z; }
            // Rotation about y, the default for any other axis value. Example: (1,0,0) at 90°
            // becomes (0,0,−1).
            default -> { nx = x * cos + z * sin; ny = y; nz = -x * sin + z * cos; }
        }
        return new float[]{nx + orig[0], ny + orig[1], nz + orig[2]};
    }

    /** 方向向量的旋转（不算 origin 偏移）。 */
    private static float[] rotateDir(float x, float y, float z, float[] orig, int axis, float angle) {
        // The orig parameter is not used; rotation always happens about the zero origin.
        return rotate(new float[]{x, y, z}, new float[]{0, 0, 0}, axis, angle);
    }

    /**
     * 每朝向四角，索引 = Direction#get3DDataValue，角点位按轴 0/1/2 取 from(0)/to(1)。
     * 第 0、1 个角用 uv 的 u1，第 2、3 个角用 u2；第 0、3 个角用 v1，第 1、2 个角用 v2。
     */
    private static final int[][][] FACE_CORNERS = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}},   // DOWN  -Y
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},   // UP    +Y
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},   // NORTH -Z
            {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},   // SOUTH +Z
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},   // WEST  -X
            {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}},   // EAST  +X
    };
}
