/*
 * Builds the text of the in-game commander guide book as lists of styled lines for a renderer to
 * draw. body picks each chapter's source. Most chapters parse a translated text block line by
 * line, while the factions, relations, commanders and soldiers chapters are assembled from the
 * faction registry, a faction config list and client-side entity samples whose stat getters are
 * read directly. Every line is a GuideLine holding a colored MutableComponent plus an indent and a
 * top gap, or a text-less blank or separator marker. Entity samples are cached per client level in
 * a shared static map, so repeated body calls reuse them until the level changes.
 */
package com.sytedor.monster_conquest.client.gui;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * 指挥官手册的全部文案与数据来源，集中于此。
 *
 * <ul>
 *   <li>章节目录：{@link #CHAPTERS}（标题键后缀 + 主题色）。</li>
 *   <li>静态章节正文：从 {@code guide.monster_conquest.chapter.&lt;id&gt;.body} 读取；tutorial / logic /
 *       facilities 三章另拼一段 {@code .extra}。行首 {@code #} 为标题，{@code -} 为条目，空行为分隔，
 *       其余为正文段落；行内 {@code {key.*}} 占位符在渲染前替换为实际绑定的按键名。</li>
 *   <li>势力 / 关系 / 指挥官 / 兵种章节<b>逐条排版</b>：{@link #factionsBody()} /
 *       {@link #commandersBody()} 等直接从 {@code FactionRegistry} 与客户端实体样本
 *       生成 {@link GuideLine} 列表。</li>
 * </ul>
 *
 * <p>所有内容均在调用 {@link #body(Chapter)} 时生成。</p>
 */
public final class GuideBookContent {

    /**
     * Only static members; the class is never instantiated.
     */
    private GuideBookContent() {}

    // 手册配色
    public static final int COLOR_HEADING   = 0xFF8A3B12; // 大标题
    public static final int COLOR_BODY      = 0xFF2B2218; // 正文
    public static final int COLOR_BULLET    = 0xFF35506E; // 条目说明
    public static final int COLOR_NAME      = 0xFF7A2E0A; // 单位名
    public static final int COLOR_TRAIT     = 0xFF2F6B3A; // 特性行
    public static final int COLOR_LABEL     = 0xFF6B4A2A; // 属性标签
    /**
     * The alpha byte 0x55, instead of the 0xFF used by the colors above, makes the separator line
     * partly transparent.
     */
    public static final int COLOR_SEPARATOR = 0x556B4A2A; // 单位间分隔线

    // ==== 章节 ====

    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("rts",         0xFF8CD0FF),
            new Chapter("logic",       0xFFB9E08A),
            new Chapter("tutorial",    0xFFFFE082),
            new Chapter("factions",    0xFFFFA0A0),
            new Chapter("relations",   0xFFE0A0FF),
            new Chapter("commanders",  0xFFFFB060),
            new Chapter("soldiers",    0xFFA0E0FF),
            new Chapter("world",       0xFFB0E0B0),
            new Chapter("facilities",  0xFFE0C080),
            new Chapter("path",        0xFF9ADF9A));

    /** 各品阶数值的颜色（按品阶序号取，超出范围时用最后一个）。 */
    public static final int[] TIER_COLORS = {
            0xFFA06540, 0xFF6E6E6E, 0xFF7C8794, 0xFF2E8F82, 0xFF7A4FBF };

    /** 一个章节：标题翻译键后缀 + 主题色。 */
    public record Chapter(String id, int color) {
        /**
         * The title key is the fixed prefix plus id, so id "rts" gives
         * guide.monster_conquest.chapter.rts. The same id also selects the body source in
         * body(Chapter) and the .body key in staticBody.
         */
        public Component title() { return Component.translatable("guide.monster_conquest.chapter." + id); }
    }

    /**
     * 手册正文里的一行：由 {@link #text} 承载内容，或为空行 / 分隔线。
     * <p>{@code text == null} 表示不可见内容：空行（{@link #blankLine()}）或
     * 分隔线（{@link #separatorLine()}，由渲染层画线）。{@code indent} 为该行起始缩进，
     * {@code gapBefore} 为该行上方预留的垂直间距。</p>
     */
    public record GuideLine(@Nullable MutableComponent text, int indent, int gapBefore,
                            boolean separator, boolean blank) {
        /** 普通正文行（富文本 MutableComponent，可多色段），{@code gapBefore} 为 0。 */
        public static GuideLine of(MutableComponent text, int indent) { return new GuideLine(text, indent, 0, false, false); }

        /**
         * Same as the two-argument form, but reserves gapBefore of vertical space above the line.
         * Headings use 6 in text chapters and 8 in generated ones.
         */
        public static GuideLine of(MutableComponent text, int indent, int gapBefore) { return new GuideLine(text, indent, gapBefore, false, false); }

        /** 空行（{@link #text} 为 {@code null}）。 */
        public static GuideLine blankLine() { return new GuideLine(null, 0, 6, false, true); }

        /** 分隔线（{@link #text} 为 {@code null}），用于单位之间。 */
        public static GuideLine separatorLine() { return new GuideLine(null, 0, 8, true, false); }

        @Nullable
        public MutableComponent text() { return text; }
    }

    /** 按品阶取一项数值。 */
    private interface TierFn {
        /**
         * This single-method interface lets tierStats take either a method reference such as
         * s::getMaxHealthForTier or a lambda, and call it once per EquipmentTier value.
         */
        double apply(EquipmentTier tier);
    }

    /** 生成某一章的全部正文行；势力 / 关系 / 指挥官 / 兵种章节动态生成，其余读语言文件。 */
    public static List<GuideLine> body(Chapter chapter) {
        // Dispatch is by id string only. The four named ids go to generators, and any other id,
        // including one not listed in CHAPTERS, falls through to staticBody and its translation
        // keys.
        return switch (chapter.id()) {
            case "factions"   -> factionsBody();
            case "relations"  -> relationsBody();
            case "commanders" -> commandersBody();
            case "soldiers"   -> soldiersBody();
            default           -> staticBody(chapter.id());
        };
    }

    /**
     * 文本章节的条目源：读分章翻译键 {@code .body}，解析 <b>{@code #} 标题 / {@code -} 条目 / 正文</b>；
     * 四个动态章节（factions / relations / commanders / soldiers）不走这里。
     */
    private static List<GuideLine> staticBody(String id) {
        // The lookup happens on every call, so a language change shows up in the next result. If
        // the key has no translation, getString returns the key itself, which is then parsed as
        // one paragraph line.
        String raw = Component.translatable("guide.monster_conquest.chapter." + id + ".body").getString();
        if (id.equals("tutorial") || id.equals("logic") || id.equals("facilities")) {
            // 这三章另拼接一段 .extra 文本
            raw = raw + "\n" + Component.translatable("guide.monster_conquest.chapter." + id + ".extra").getString();
        }
        List<GuideLine> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text still
        // become blank GuideLines. For example, "a\n\n" yields one paragraph and two blank lines.
        for (String line : raw.split("\n", -1)) {
            String text = line.strip();
            if (text.isEmpty()) {
                out.add(GuideLine.blankLine()); // 空行 = 条目分隔
                continue;
            }
            // A heading takes precedence over a bullet, and only one marker character is stripped.
            // A line like "#- Tips" is therefore a heading whose content is "- Tips".
            boolean heading = text.startsWith("#");
            boolean bullet  = !heading && text.startsWith("-");
            String content  = heading ? text.substring(1).strip()
                    : (bullet ? text.substring(1).strip() : text);
            int color  = heading ? 0xFF8A3B12 : (bullet ? 0xFF35506E : 0xFF2B2218);
            // Worked example: "- Press {key.rts}" becomes bullet content "Press {key.rts}" with
            // color 0xFF35506E (the COLOR_BULLET value), indent 10 and gap 0, and resolveKeys then
            // swaps in the bound key's name. A plain paragraph gets indent 6, and a heading gets
            // indent 0.
            int indent = heading ? 0 : (bullet ? 10 : 6);
            MutableComponent comp = Component.literal(resolveKeys(content))
                    .withStyle(s -> s.withColor(color));
            out.add(GuideLine.of(comp, indent, heading ? 6 : 0)); // 大标题上方留白，避免与正文粘连
        }
        return out;
    }

    // ---- 按键占位符 ----

    /** 把行内 {@code {key.*}} 占位符替换成当前实际绑定的按键名——键改绑后自动跟新。 */
    private static String resolveKeys(String text) {
        // This is a cheap early exit for lines without placeholders. Only the eleven listed
        // placeholders are replaced; any other {key.…} text stays as written. Names are looked up
        // on each call, so after a key is rebound the new name appears the next time the chapter
        // is built.
        if (!text.contains("{key.")) return text;
        return text
                .replace("{key.faction}",    keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.OPEN_FACTION_GUI))
                .replace("{key.wheel}",      keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.COMMAND_WHEEL))
                .replace("{key.equipment}",  keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.OPEN_EQUIPMENT))
                .replace("{key.rts}",        keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_TOGGLE))
                .replace("{key.cavalry}",    keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_CAVALRY))
                .replace("{key.infantry}",   keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_RIDE_INFANTRY))
                .replace("{key.formation1}", keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_1))
                .replace("{key.formation2}", keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_2))
                .replace("{key.formation3}", keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_3))
                .replace("{key.formation4}", keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_4))
                .replace("{key.formation5}", keyName(com.sytedor.monster_conquest.client.input.ModKeyMappings.RTS_FORMATION_5));
    }

    private static String keyName(net.minecraft.client.KeyMapping mapping) {
        // Any Throwable from the key lookup becomes "?", so one failing mapping cannot stop the
        // chapter from building.
        try { return mapping.getTranslatedKeyMessage().getString(); } catch (Throwable t) { return "?"; }
    }

    // ==== 动态生成：势力 / 关系 / 指挥官 ====

    private static List<GuideLine> factionsBody() {
        // Walks FactionRegistry.all() in its iteration order. Each non-player faction gets a
        // heading with gap 8, one line of its soldier type names joined with "、" (or the none
        // text), and a blank line. The player section is appended once at the end, whatever the
        // registry holds.
        List<GuideLine> out = new ArrayList<>();
        for (com.sytedor.monster_conquest.army.Faction faction
                : com.sytedor.monster_conquest.army.FactionRegistry.all()) {
            if (faction.isPlayerFaction()) continue;                       // 玩家侧见下方专段
            out.add(GuideLine.of(heading(factionName(faction.getId())), 0, 8));
            List<String> soldiers = new ArrayList<>();
            for (EntityType<? extends AbstractArmySoldier> type : faction.getSoldierTypes()) {
                // Names come from each entity type's translated description, so they follow the
                // current language.
                soldiers.add(name(type));
            }
            out.add(GuideLine.of(labelled("guide.monster_conquest.stat.summon_natural",
                    soldiers.isEmpty() ? tr("guide.monster_conquest.stat.none")
                            : String.join("、", soldiers)), 8));
            out.add(GuideLine.blankLine());
        }
        // 玩家阵营单列一段说明
        out.add(GuideLine.of(heading(tr("guide.monster_conquest.section.player")), 0, 8));
        out.add(GuideLine.of(body(tr("guide.monster_conquest.player.note")), 8));
        return out;
    }

    /** 「关系」章节：每个非玩家势力的默认敌对 / 同盟、玩家阵营的敌对列表，以及关系判定规则。 */
    private static List<GuideLine> relationsBody() {
        // The hostile line is always written and falls back to the none text for an empty set. The
        // ally line appears only when the faction has default allies.
        List<GuideLine> out = new ArrayList<>();
        for (com.sytedor.monster_conquest.army.Faction faction
                : com.sytedor.monster_conquest.army.FactionRegistry.all()) {
            if (faction.isPlayerFaction()) continue;                       // 玩家敌对见下方专段
            out.add(GuideLine.of(heading(factionName(faction.getId())), 0, 8));
            out.add(GuideLine.of(labelled("guide.monster_conquest.stat.hostile",
                    factionList(faction.getDefaultHostileFactions())), 8));
            if (!faction.getDefaultAllyFactions().isEmpty()) {
                out.add(GuideLine.of(labelled("guide.monster_conquest.stat.ally",
                        factionList(faction.getDefaultAllyFactions())), 8));
            }
            out.add(GuideLine.blankLine());
        }

        // ===== 玩家阵营：当前敌对势力（读 FactionConfig 玩家阵营敌对列表，非硬编码）=====
        out.add(GuideLine.of(heading(tr("guide.monster_conquest.section.player")), 0, 8));
        // Player hostility comes from FactionConfig.playerFactionHostile as raw strings. It
        // therefore goes through factionListNames, which shows strings that are not valid resource
        // locations as they are.
        out.add(GuideLine.of(labelled("guide.monster_conquest.stat.hostile",
                factionListNames(com.sytedor.monster_conquest.config.FactionConfig.playerFactionHostile)), 8));
        out.add(GuideLine.blankLine());

        out.add(GuideLine.of(heading(tr("guide.monster_conquest.section.relation_rules")),
                0, 8));
        // 关系判定规则逐行输出：以 {@code -} 起首的行缩进 10，其余缩进 6，统一条目色
        for (String line : tr("guide.monster_conquest.relations.rules").split("\n")) {
            String text = line.strip();
            if (text.isEmpty()) continue;
            boolean bullet = text.startsWith("-");
            MutableComponent comp = Component.literal(bullet ? text.substring(1).strip() : text)
                    .withStyle(s -> s.withColor(0xFF35506E));
            out.add(GuideLine.of(comp, bullet ? 10 : 6));
        }
        return out;
    }

    private static List<GuideLine> commandersBody() {
        List<GuideLine> out = new ArrayList<>();
        // Each mod commander type is sampled here and again inside the faction loop below. The
        // cache in sample makes the repeated lookups return the same instance.
        List<EntityType<?>> all = commanderTypes();
        // placed records every type written under a faction, so the leftover pass can find the
        // rest.
        List<EntityType<?>> placed = new ArrayList<>();
        // 每个非玩家势力一段：先列普通指挥官，再列归属该势力的巡逻队长。
        for (com.sytedor.monster_conquest.army.Faction faction
                : com.sytedor.monster_conquest.army.FactionRegistry.all()) {
            if (faction.isPlayerFaction()) continue;
            List<EntityType<?>> leaders = new ArrayList<>();
            List<EntityType<?>> captains = new ArrayList<>();
            for (EntityType<?> type : all) {
                AbstractArmyCommander sample = sampleCommander(type);
                // A type is matched by its sample's default faction id, so it goes under the
                // faction carrying that id. Patrol captains go to a second list, so they print
                // after the ordinary commanders.
                if (sample != null && faction.getId().equals(sample.getDefaultFactionId())) {
                    (sample instanceof com.sytedor.monster_conquest.entity.commanders.patrol.AbstractPatrolCaptain
                            ? captains : leaders).add(type);
                }
            }
            // A faction with no matching commanders gets no heading at all.
            if (leaders.isEmpty() && captains.isEmpty()) continue;
            out.add(GuideLine.of(heading(factionName(faction.getId())), 0, 8));
            for (EntityType<?> type : leaders) { appendCommander(out, type, faction);
                placed.add(type); }
            // Captains are passed a null faction, so their block omits the summonable soldier
            // list.
            for (EntityType<?> type : captains) { appendCommander(out, type, null);
                placed.add(type); }
        }
        // 未归入任何势力的指挥官放在最后一段（不丢失任何实体）
        List<EntityType<?>> rest = new ArrayList<>();
        // This catches types whose default faction id matches no non-player faction, including
        // those tied to a player faction. As a result, no type from commanderTypes is left out of
        // the chapter.
        for (EntityType<?> type : all) if (!placed.contains(type)) rest.add(type);
        if (!rest.isEmpty()) {
            out.add(GuideLine.of(heading(tr("guide.monster_conquest.section.other")), 0, 8));
            for (EntityType<?> type : rest) appendCommander(out, type, null);
        }
        return out;
    }

    /** 一个指挥官单位段：名称 + 各属性（扁平行）+ 所属势力可召唤的兵种 + 特性 + 分隔线。 */
    private static void appendCommander(List<GuideLine> out, EntityType<?> type,
                                        @Nullable com.sytedor.monster_conquest.army.Faction faction) {
        // The sample is used only to read stat getters. With no sample, the block is the name plus
        // an unknown-stats line and returns early, without a separator line.
        AbstractArmyCommander c = sampleCommander(type);
        out.add(GuideLine.of(named(name(type)), 6, 6));
        if (c == null) {
            out.add(GuideLine.of(body(tr("guide.monster_conquest.stat.unknown")), 12));
            return;
        }
        // Stats go on two flat rows: five combat values, then four movement values. num trims
        // whole numbers, so 20.0 prints as 20.
        out.add(GuideLine.of(flatStats(
                label("guide.monster_conquest.stat.health", num(c.getCommanderMaxHealth())),
                label("guide.monster_conquest.stat.armor",  num(c.getCommanderArmor())),
                label("guide.monster_conquest.stat.melee",  num(c.getCommanderAttackDamage())),
                label("guide.monster_conquest.stat.ranged", num(c.getCommanderRangedDamage())),
                label("guide.monster_conquest.stat.follow", num(c.getCommanderFollowRange()))), 12));
        out.add(GuideLine.of(flatStats(
                label("guide.monster_conquest.stat.speed",        num(c.getCommanderMovementSpeed())),
                label("guide.monster_conquest.stat.horse",        num(c.getCommanderHorseSpeed())),
                label("guide.monster_conquest.stat.charge",       num(c.getCommanderChargeSpeed())),
                label("guide.monster_conquest.stat.knockback",    num(c.getCommanderKnockbackResistance()))), 12));
        // Only leaders matched to a faction get this line. Captains and leftover commanders pass
        // null, and a faction with no soldier types is skipped.
        if (faction != null && !faction.getSoldierTypes().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (EntityType<? extends AbstractArmySoldier> s : faction.getSoldierTypes()) {
                names.add(name(s));
            }
            out.add(GuideLine.of(labelled("guide.monster_conquest.stat.summon_natural", String.join("、", names)),
                    12));
        }
        String trait = trait(type);
        // trait returns null when the trait key has no translation, so such units get no trait
        // row; others get it with a gap of 4 above.
        if (trait != null) out.add(GuideLine.of(traitLine(trait), 12, 4));
        out.add(GuideLine.separatorLine());
    }

    // ==== 动态生成：兵种 ====

    /** 「兵种」章节：本 mod 全部兵种逐个排版。 */
    private static List<GuideLine> soldiersBody() {
        List<GuideLine> out = new ArrayList<>();
        // Every mod soldier type is laid out in registry iteration order, with no faction
        // grouping.
        for (EntityType<?> type : soldierTypes()) appendSoldier(out, type);
        return out;
    }

    /** 兵种 = 本 mod 命名空间下、样本为 AbstractArmySoldier 的实体类型。 */
    private static List<EntityType<?>> soldierTypes() {
        List<EntityType<?>> out = new ArrayList<>();
        // Scans the whole entity registry but samples only types in this mod's namespace. Any type
        // whose sample cannot be created, or is not a soldier, is left out.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (isModUnitType(type) && sampleSoldier(type) != null) out.add(type);
        }
        return out;
    }

    /** 指挥官 = 本 mod 命名空间下、样本为 AbstractArmyCommander 的实体类型。 */
    private static List<EntityType<?>> commanderTypes() {
        List<EntityType<?>> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // With no client level loaded, sample returns null for every type, so this list and
            // the soldier list are both empty.
            if (isModUnitType(type) && sampleCommander(type) != null) out.add(type);
        }
        return out;
    }

    private static boolean isModUnitType(EntityType<?> type) {
        // The check reads the namespace of the type's registry key; a key in the minecraft
        // namespace fails it.
        return "monster_conquest".equals(EntityType.getKey(type).getNamespace());
    }

    private static void appendSoldier(List<GuideLine> out, EntityType<?> type) {
        // As in appendCommander, a missing sample gives the name plus an unknown line and no
        // separator.
        AbstractArmySoldier s = sampleSoldier(type);
        out.add(GuideLine.of(named(name(type)), 6, 6));
        if (s == null) {
            out.add(GuideLine.of(body(tr("guide.monster_conquest.stat.unknown")), 12));
            return;
        }
        // 兵种身份：Role（职能）+ Form（骑兵 / 步兵）；飞行 Role 的形态显示为「飞行」
        SoldierRole role = s.getRole();
        com.sytedor.monster_conquest.army.SoldierType form = s.getDefaultSoldierType();
        String roleText = tr("tooltip.monster_conquest." + "role" + "." + role.name().toLowerCase());
        // Flying roles always show the flying form, whatever the default soldier type is;
        // otherwise isCavalry picks the cavalry or infantry key. The role key is the lower-cased
        // enum constant name, so a constant ARCHER reads tooltip.monster_conquest.role.archer.
        String formText = role.isFlying() ? tr("tooltip.monster_conquest.form.flying")
                : tr("tooltip.monster_conquest.form." + (form.isCavalry() ? "cavalry" : "infantry"));
        out.add(GuideLine.of(flatStats(
                label("guide.monster_conquest.stat.role", roleText),
                label("guide.monster_conquest.stat.form", formText)), 12));
        // 血量 / 护甲：按各品阶列出（固定品阶只列 T0 数值）
        if (s.hasFixedTier()) {
            // Fixed-tier units show only their TIER_0 value as a single number. Other units get
            // one value per tier through tierStats.
            out.add(GuideLine.of(singleStat("guide.monster_conquest.stat.health",
                    s.getMaxHealthForTier(EquipmentTier.TIER_0)), 12));
            out.add(GuideLine.of(singleStat("guide.monster_conquest.stat.armor",
                    s.getArmorForTier(EquipmentTier.TIER_0)), 12));
        } else {
            out.add(GuideLine.of(tierStats("guide.monster_conquest.stat.health", s::getMaxHealthForTier), 12));
            out.add(GuideLine.of(tierStats("guide.monster_conquest.stat.armor",  s::getArmorForTier), 12));
        }
        // 近战伤害：近战 / 双能 / 飞行；远程伤害：远程 / 双能 / 炮手
        if (role.isMelee() || role.isDual() || role.isFlying()) {
            // The melee row applies to melee, dual and flying roles and follows the same
            // fixed-tier rule as health and armor.
            if (s.hasFixedTier()) {
                out.add(GuideLine.of(singleStat("guide.monster_conquest.stat.melee",
                        s.getMeleeDamageForTier(EquipmentTier.TIER_0)), 12));
            } else {
                out.add(GuideLine.of(tierStats("guide.monster_conquest.stat.melee", s::getMeleeDamageForTier), 12));
            }
        }
        // The ranged row covers archer, dual and gunner roles and is built per tier through
        // tierStats in every case.
        if (role.isArcher() || role.isDual() || role.isGunner()) {
            out.add(GuideLine.of(tierStats("guide.monster_conquest.stat.ranged",
                    t -> s.getRangedDamageForTier(t)), 12));
        }
        // 其余：攻击间隔 / 射击间隔 / 移速 / 战马速度 / 冲锋速度（仅使用长矛的骑兵）
        List<MutableComponent> misc = new ArrayList<>();
        // misc is built as a list because its length varies. It holds the attack intervals by
        // role, then movement speed always, then horse speed for riders, then charge speed only
        // for riders that use a lance.
        if (role.isMelee() || role.isDual() || role.isFlying()) {
            // seconds converts ticks, so 30 ticks prints as 1.5 followed by the translated second
            // suffix.
            misc.add(label("guide.monster_conquest.stat.attack_interval", seconds(s.getMeleeAttackIntervalTicks())));
        }
        if (role.isArcher() || role.isDual() || role.isGunner()) {
            misc.add(label("guide.monster_conquest.stat.ranged_interval", seconds(s.getRangedAttackCooldownTicks())));
        }
        misc.add(label("guide.monster_conquest.stat.speed", num(s.getMovementSpeed())));
        if (s.canRide()) {
            misc.add(label("guide.monster_conquest.stat.horse", num(s.getCavalryHorseSpeed())));
            if (s.usesLanceInCavalry()) {
                misc.add(label("guide.monster_conquest.stat.charge", num(s.getCavalryChargeSpeed())));
            }
        }
        // Movement speed is always added, so this row always has at least one entry.
        out.add(GuideLine.of(flatStats(misc.toArray(new MutableComponent[0])), 12));
        String trait = trait(type);
        if (trait != null) out.add(GuideLine.of(traitLine(trait), 12, 4));
        out.add(GuideLine.separatorLine());
    }

    /** 分品阶数值行：「LABEL」后接「T0 数值 ｜ T1 数值 ｜ …」，每档用 {@link #TIER_COLORS} 中的颜色。 */
    private static MutableComponent tierStats(String labelKey, TierFn fn) {
        // The output is the label, then for each EquipmentTier in declaration order "T<i> value",
        // with sep() between entries. Three tiers with 20, 24.5 and 30 give "T0 20 ｜ T1 24.5 ｜ T2
        // 30".
        MutableComponent out = Component.empty();
        out.append(labelComponent(labelKey));
        EquipmentTier[] tiers = EquipmentTier.values();
        for (int i = 0; i < tiers.length; i++) {
            if (i > 0) out.append(sep());
            // The index is clamped to the last color, so every tier past the fifth uses
            // 0xFF7A4FBF; tier index 7, for example, takes TIER_COLORS[4].
            int color = TIER_COLORS[Math.min(i, TIER_COLORS.length - 1)];
            // The tier tag and its value share the tier's color.
            out.append(Component.literal("T" + i + " ").withStyle(s -> s.withColor(color)));
            out.append(Component.literal(num(fn.apply(tiers[i])))
                    .withStyle(s -> s.withColor(color)));
        }
        return out;
    }

    /** 单档数值（固定品阶用）：「LABEL 数值」。 */
    private static MutableComponent singleStat(String labelKey, double value) {
        // Gives the label, a space, and the formatted value in body color, which is the same
        // layout label() produces for text values.
        return Component.empty()
                .append(labelComponent(labelKey))
                .append(Component.literal(" " + num(value))
                        .withStyle(s -> s.withColor(COLOR_BODY)));
    }

    /** 长说明行：「LABEL：文本」（召唤兵种 / 敌对 / 同盟列表）。 */
    private static MutableComponent labelled(String labelKey, String value) {
        // A full-width colon follows the label instead of a space; this form is used for long list
        // values.
        return Component.empty()
                .append(labelComponent(labelKey))
                .append(Component.literal("：" + value)
                        .withStyle(s -> s.withColor(COLOR_BODY)));
    }

    /** 扁平统计行：各属性用「{@literal ｜}」分隔。 */
    private static MutableComponent flatStats(MutableComponent... parts) {
        // sep() goes only between parts, so a single part gets no separator and zero parts give an
        // empty component.
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(sep());
            out.append(parts[i]);
        }
        return out;
    }

    /** 单项属性：「LABEL 数值」。 */
    private static MutableComponent label(String labelKey, String value) {
        return Component.empty()
                .append(labelComponent(labelKey))
                .append(Component.literal(" " + value).withStyle(s -> s.withColor(COLOR_BODY)));
    }

    private static MutableComponent labelComponent(String labelKey) {
        // Labels are translatable components, colored with the COLOR_LABEL value.
        return Component.translatable(labelKey).withStyle(s -> s.withColor(0xFF6B4A2A));
    }

    private static MutableComponent sep() {
        // A full-width bar with surrounding spaces, in a muted brown shared by flat rows and tier
        // rows.
        return Component.literal(" ｜ ").withStyle(s -> s.withColor(0xFFB49A78));
    }

    /** 大标题行（势力名 / 分段标题）。 */
    private static MutableComponent heading(String text) {
        // Takes an already translated string, so the heading text is fixed when the chapter is
        // built.
        return Component.literal(text).withStyle(s -> s.withColor(0xFF8A3B12));
    }

    /** 单位名。 */
    private static MutableComponent named(String text) {
        return Component.literal(text)
                .withStyle(s -> s.withColor(0xFF7A2E0A));
    }

    /** 正文 / 说明行。 */
    private static MutableComponent body(String text) {
        return Component.literal(text).withStyle(s -> s.withColor(0xFF2B2218));
    }

    /** 特性行：「特性：说明」。 */
    private static MutableComponent traitLine(String text) {
        // The trait row is the translated trait label, a full-width colon, and the trait text in
        // the COLOR_TRAIT green.
        return Component.empty()
                .append(labelComponent("guide.monster_conquest.stat.trait"))
                .append(Component.literal("：" + text)
                        .withStyle(s -> s.withColor(0xFF2F6B3A)));
    }

    // ---- 势力列表 ----

    /** 势力 id 集合 → 「A、B、C」；空集统一 {@code none}。 */
    private static String factionList(java.util.Set<net.minecraft.resources.ResourceLocation> ids) {
        // Each id is turned into its display name in the set's iteration order. An empty set gives
        // the none text rather than an empty string.
        if (ids.isEmpty()) return tr("guide.monster_conquest.stat.none");
        List<String> names = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) names.add(factionName(id));
        return String.join("、", names);
    }

    /** 势力 id 字符串列表 → 「A、B」；无法解析的 id 原样显示。 */
    private static String factionListNames(java.util.Collection<String> ids) {
        if (ids.isEmpty()) return tr("guide.monster_conquest.stat.none");
        List<String> names = new ArrayList<>();
        for (String raw : ids) {
            // tryParse returns null for malformed strings; those are shown verbatim instead of
            // being dropped.
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.tryParse(raw);
            names.add(id != null ? factionName(id) : raw);
        }
        return String.join("、", names);
    }

    // ==== 工具 ====

    // 兵种 / 指挥官样本缓存：避免每次打开手册都重新 create()；创建失败的类型也缓存，不再重试。
    private static final Map<EntityType<?>, Object> SAMPLES = new HashMap<>(); // 值：Entity 样本或 Boolean.FALSE（创建失败）
    // 缓存所属的客户端世界；世界切换时清空缓存
    private static java.lang.ref.WeakReference<net.minecraft.client.multiplayer.ClientLevel> samplesLevel =
            new java.lang.ref.WeakReference<>(null);

    /** 在客户端世界中创建某实体类型的样本，仅供读取数值（不加入世界）；
     *  无世界或创建失败时返回 {@code null}。 */
    private static @Nullable Entity sample(@Nullable EntityType<?> type) {
        // Returns null for a null type or when no client level is loaded, and in that case the
        // cache is left untouched.
        if (type == null) return null;
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // Compares by identity against the weakly held level. A new level, or the old one having
        // been collected so get() returns null, clears all cached samples, so samples are reused
        // only within the level that created them.
        if (samplesLevel.get() != level) {
            SAMPLES.clear();
            samplesLevel = new java.lang.ref.WeakReference<>(level);
        }
        try {
            Object cached = SAMPLES.get(type);
            // A hit returns the entity, or null for the Boolean.FALSE marker, so failed types are
            // not retried until the cache is cleared.
            if (cached != null) return cached instanceof Entity e ? e : null;
            // create builds the entity against the level without adding it to the world; only its
            // getters are read afterwards.
            Entity created = type.create(level);
            SAMPLES.put(type, created != null ? created : Boolean.FALSE); // 创建结果为 null 也记为失败
            return created;
        } catch (Throwable t) {
            // Any Throwable during creation, errors included, is recorded as a failure, so later
            // calls return null without trying again.
            SAMPLES.put(type, Boolean.FALSE);
            return null;
        }
    }

    private static @Nullable AbstractArmySoldier sampleSoldier(@Nullable EntityType<?> type) {
        // A sample of some other entity class also yields null here, which is how soldierTypes
        // filters types.
        return sample(type) instanceof AbstractArmySoldier s ? s : null;
    }

    private static @Nullable AbstractArmyCommander sampleCommander(@Nullable EntityType<?> type) {
        return sample(type) instanceof AbstractArmyCommander c ? c : null;
    }

    /** 整数显示整数，小数保留最多两位。 */
    private static String num(double value) {
        // Values within 1e-6 of a whole number print without decimals, so 3.0000001 gives "3".
        // Other values are rounded to two places: 0.256 becomes 25.6, rint gives 26, and the
        // result is 0.26.
        if (Math.abs(value - Math.rint(value)) < 1e-6) return String.valueOf((long) Math.rint(value));
        // rint rounds exact halves to even, so 0.125 (12.5 after scaling) prints as 0.12.
        return String.valueOf(Math.rint(value * 100) / 100.0);
    }

    /** tick → 带单位后缀的秒（20 tick = 1 秒）。 */
    private static String seconds(int ticks) {
        // Dividing by 20.0 keeps partial seconds, so 10 ticks gives 0.5 and 40 ticks gives 2.
        return num(ticks / 20.0) + tr("guide.monster_conquest.stat.second_suffix");
    }

    private static String name(EntityType<?> type) { return type.getDescription().getString(); }

    private static String factionName(net.minecraft.resources.ResourceLocation id) {
        // If the display-name lookup throws, the raw id text in namespace:path form is shown
        // instead.
        try { return FactionDisplay.displayName(id).getString(); } catch (Throwable t) { return id.toString(); }
    }

    private static @Nullable String trait(EntityType<?> type) {
        // The trait key uses only the registry path, not the namespace.
        String key = "guide.monster_conquest.trait." + EntityType.getKey(type).getPath();
        Component c = Component.translatable(key);
        String raw = c.getString();
        return raw.equals(key) ? null : raw; // 翻译键缺失时返回键本身——视作无特性
    }

    /** 读取当前语言的翻译文案。 */
    private static String tr(String key) { return Component.translatable(key).getString(); }
}
