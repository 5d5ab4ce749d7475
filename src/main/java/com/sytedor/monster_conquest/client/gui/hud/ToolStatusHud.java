/*
 * Draws a right-aligned status list in the top-right corner for whichever of four mod tools is in
 * the main hand. register adds render as a GUI layer. Each frame, render picks one build method by
 * the held item's class, and that method appends translated lines to a shared list. render then
 * draws the list top to bottom. Nothing is drawn without a player, while any screen is open, or
 * when no tool class matches.
 */
package com.sytedor.monster_conquest.client.gui.hud;

import com.sytedor.monster_conquest.item.ControlToolItem;
import com.sytedor.monster_conquest.item.HatredWandItem;
import com.sytedor.monster_conquest.item.PathToolItem;
import com.sytedor.monster_conquest.item.RetrievalToolItem;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * 右上角工具状态面板：设置列表式 HUD。
 * <p>
 * 白色带阴影小字列表，根据手持物品动态显示——
 * 仇恨法杖 / 指挥工具(指挥刀) / 抬拾工具 / 路径工具 分别显示对应模式与信息;
 * 空手或非上述物品时不显示任何内容。
 * <p>
 * 注册在原版热键栏层之上。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class ToolStatusHud {

    private static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("monster_conquest", "tool_status");

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // Registering above the hotbar layer makes the panel draw after, and so on top of, the
        // vanilla hotbar.
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, ToolStatusHud::render);
    }

    /**
     * 渲染工具状态面板。面板跟随当前主手物品变化——
     * 仇恨法杖 / 指挥工具(指挥刀) / 抬拾工具 / 路径工具分别显示各自模式，其它物品不显示。
     */
    private static void render(GuiGraphics g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // Returning while a screen is open keeps the panel out of menus and inventories, and the
        // null check covers frames with no player.
        if (mc.player == null || mc.screen != null) {
            return;
        }
        ItemStack stack = mc.player.getMainHandItem();
        List<Component> lines = new ArrayList<>();
        // Only the first matching instanceof branch runs, so an item that is an instance of more
        // than one of these classes shows just the earliest one in this order.
        if (stack.getItem() instanceof HatredWandItem) {
            buildHatredWand(stack, lines);
        } else if (stack.getItem() instanceof ControlToolItem) {
            buildControlTool(stack, lines);
        } else if (stack.getItem() instanceof RetrievalToolItem) {
            buildRetrievalTool(stack, lines);
        } else if (stack.getItem() instanceof PathToolItem) {
            buildPathTool(stack, lines);
        }
        // An empty list means no tool matched, so nothing is drawn.
        if (lines.isEmpty()) {
            return;
        }
        // Each line is right-aligned to a 4-pixel margin by starting it its own width left of x:
        // for a 320-wide GUI and a 60-pixel line, x is 316 and the line starts at 256.
        int x = g.guiWidth() - 4;
        int y = 4;
        for (Component line : lines) {
            int w = mc.font.width(line);
            g.drawString(mc.font, line, x - w, y, 0xFFFFFF, true);
            // Lines are spaced one pixel more than the font height, so with a 9-pixel font they
            // sit at y 4, 14, 24 and so on.
            y += mc.font.lineHeight + 1;
        }
    }

    /**
     * The selection line depends on the mode: a faction name in faction mode, otherwise a
     * shortened army id, or the none text when nothing is selected.
     */
    private static void buildHatredWand(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("hud.monster_conquest.hatred_wand.title").withStyle(ChatFormatting.GOLD));
        boolean faction = HatredWandItem.isFactionMode(stack);
        lines.add(Component.translatable("hud.monster_conquest.mode",
                Component.translatable(faction
                        ? "item.monster_conquest.hatred_wand.mode.faction"
                        : "item.monster_conquest.hatred_wand.mode.army")));
        if (faction) {
            ResourceLocation factionId = HatredWandItem.getSelectedFaction(stack);
            lines.add(Component.translatable("hud.monster_conquest.selected",
                    factionId == null
                            ? Component.translatable("item.monster_conquest.hatred_wand.none")
                            : FactionDisplay.displayName(factionId)));
        } else {
            UUID army = HatredWandItem.getSelectedArmy(stack);
            // A UUID string is 36 characters, so its first 8 characters plus "..." keep the line
            // short while still telling ids apart.
            lines.add(Component.translatable("hud.monster_conquest.selected",
                    army == null
                            ? Component.translatable("item.monster_conquest.hatred_wand.none")
                            : Component.literal(army.toString().substring(0, 8) + "...")));
        }
    }

    private static void buildControlTool(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("hud.monster_conquest.control_tool.title")
                .withStyle(ChatFormatting.AQUA));
        ControlToolItem.Mode mode = ControlToolItem.getMode(stack);
        lines.add(Component.translatable("hud.monster_conquest.mode", mode.getDisplayName()));
        // 客户端选中小队（-1 = 散兵，0 = 全部）
        int squad = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The squad comes from the player's command state rather than the stack, and when no
            // state is found it stays 0 and shows as all squads.
            PlayerCommandState state = PlayerArmyManager.getIfPresent(mc.player.getUUID());
            if (state != null) squad = state.getControlToolSelectedSquad();
        }
        Component squadText;
        // -1 shows the lone-units text and 0 shows the all-squads text. Any other value is printed
        // as its number, so squad 3 shows as "3".
        if (squad == -1) {
            squadText = Component.translatable("hud.monster_conquest.squad.lone");
        } else if (squad == 0) {
            squadText = Component.translatable("hud.monster_conquest.squad.all");
        } else {
            squadText = Component.literal(String.valueOf(squad));
        }
        lines.add(Component.translatable("hud.monster_conquest.squad.target", squadText));
        UUID sel = ControlToolItem.getSelected(stack);
        if (sel == null) {
            lines.add(Component.translatable("hud.monster_conquest.selected",
                    Component.translatable("hud.monster_conquest.none")));
        } else {
            lines.add(Component.translatable("hud.monster_conquest.selected",
                    Component.literal(sel.toString().substring(0, 8) + "...")));
        }
        // The faction line is added only when a faction is set.
        ResourceLocation factionId = ControlToolItem.getSelectedFaction(stack);
        if (factionId != null) {
            lines.add(Component.translatable("hud.monster_conquest.faction",
                    FactionDisplay.displayName(factionId)));
        }
    }

    private static void buildPathTool(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("hud.monster_conquest.path_tool.title")
                .withStyle(ChatFormatting.GREEN));
        lines.add(Component.translatable("hud.monster_conquest.mode",
                PathToolItem.getPathMode(stack).getDisplayName()));
        // 当前选取模式
        lines.add(Component.translatable("msg.monster_conquest.path_tool.select_switched",
                PathToolItem.getSelectMode(stack).getDisplayName()));
        // 当前选中目标
        int kind = PathToolItem.getSelKind(stack);
        Component label;
        // Kind 1 is an army, 2 is a player squad labelled with its squad number, and 3 is a
        // spawner. Any other value, including 0, falls back to the unit label.
        switch (kind) {
            case 1 -> label = Component.translatable("msg.monster_conquest.path_tool.army");
            case 2 ->
                    label = Component.translatable("msg.monster_conquest.path_tool.player_squad",
                            PathToolItem.getSelSquad(stack));
            case 3 ->
                    label = Component.translatable("msg.monster_conquest.path_tool.spawner");
            default -> label = Component.translatable("msg.monster_conquest.path_tool.unit");
        }
        String id = PathToolItem.getSelId(stack);
        // An empty id leaves only the kind label, and otherwise the id's first 8 characters follow
        // it after a space.
        if (!id.isEmpty()) {
            label = Component.empty().append(label).append(Component.literal(" " + id.substring(0, 8) + "..."));
        }
        lines.add(Component.translatable("hud.monster_conquest.selected", label));
        // 当前添加的地点数
        lines.add(Component.translatable("hud.monster_conquest.path_points",
                String.valueOf(PathToolItem.getSelPoints(stack))));
    }

    /**
     * This panel is always exactly two lines: the title and the current mode.
     */
    private static void buildRetrievalTool(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("hud.monster_conquest.retrieval_tool.title")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        RetrievalToolItem.Mode mode = RetrievalToolItem.getMode(stack);
        lines.add(Component.translatable("hud.monster_conquest.mode", mode.getDisplayName()));
    }
}
