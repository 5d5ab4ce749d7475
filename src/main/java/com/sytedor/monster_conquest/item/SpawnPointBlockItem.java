/*
 * Block item for a spawn point that summarizes its saved block-entity configuration in the tooltip
 * and opens the spawn point editor for creative players. openEditor tells the menu which hand
 * holds the item, both on the server and, through the extra buffer, on the client. appendHoverText
 * reads BLOCK_ENTITY_DATA and, when it is not empty, lets appendConfig turn its tags into lines:
 * switch state, then either a stored egg's name or the unit, faction, form and tier, then batch,
 * interval and limits. The small helpers field, join, intervalText and limitText give those lines
 * a shared layout and show "unlimited" for non-positive intervals and negative limits.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.block.SpawnPointService;
import com.sytedor.monster_conquest.menu.SpawnPointMenu;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/** 刷怪点方块物品：提示中显示已保存的配置。 */
public class SpawnPointBlockItem extends BlockItem {
    public SpawnPointBlockItem(Block block, Properties properties) { super(block, properties); }

    /** 仅创造模式可打开编辑界面；副手打开时模式为 2，主手为 1。 */
    public static void openEditor(ServerPlayer player, InteractionHand hand) {
        // Non-creative players only get an action-bar message and no menu.
        if (!player.isCreative()) {
            player.displayClientMessage(Component.translatable("msg.monster_conquest.spawn_point.creative_only"), true);
            return;
        }
        // Hand code passed to the menu: 1 for the main hand, 2 for the off hand.
        int contextHand = hand == InteractionHand.OFF_HAND ? 2 : 1;
        // The same hand code goes to the server-side menu constructor and is written to the
        // open-menu buffer, so both sides get it.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new com.sytedor.monster_conquest.menu.SpawnPointMenu(
                        id, inventory, contextHand),
                Component.translatable("gui.monster_conquest.spawn_point.title")),
                buffer -> buffer.writeVarInt(contextHand));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                 List<Component> tooltip, TooltipFlag flag) {
        // An empty block-entity tag means the item was never configured.
        CompoundTag tag = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        if (tag.isEmpty()) {
            tooltip.add(Component.translatable("item.monster_conquest.spawn_point.unconfigured")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            appendConfig(tooltip, tag);
        }
        tooltip.add(Component.translatable("item.monster_conquest.spawn_point.hint_edit")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.monster_conquest.spawn_point.hint_place")
                .withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    private static void appendConfig(List<Component> tooltip, CompoundTag tag) {
        // A missing Enabled key counts as on; only an explicit false shows off.
        boolean enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        tooltip.add(field("item.monster_conquest.spawn_point.switch",
                Component.translatable(enabled ? "item.monster_conquest.spawn_point.value.on"
                : "item.monster_conquest.spawn_point.value.off")).withStyle(ChatFormatting.GOLD));
        // -1 marks a tag with no stored unit index.
        int unitIndex = tag.contains("UnitIndex") ? tag.getInt("UnitIndex") : -1;
        ItemStack egg = readEgg(tag);
        // A stored egg takes precedence: only its name is shown, and the method returns before the
        // batch, interval and limit lines.
        if (!egg.isEmpty()) {
            tooltip.add(field("item.monster_conquest.spawn_point.value.egg", egg.getHoverName())
                    .withStyle(ChatFormatting.AQUA));
            return;
        } else {
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> unitType =
                    SpawnPointService.unitAt(unitIndex);
            if (unitType == null) {
                tooltip.add(Component.translatable("gui.monster_conquest.spawn_point.status.no_unit")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                tooltip.add(field("item.monster_conquest.spawn_point.value.unit",
                        Component.translatable(unitType.get().getDescriptionId()))
                        .withStyle(ChatFormatting.AQUA));
            }
            // A faction fixed for the unit overrides the Faction tag; the faction/form/tier line
            // is only added when one of them gives a faction.
            ResourceLocation fixed = SpawnPointService.fixedFactionOf(unitIndex);
            ResourceLocation faction = fixed != null ? fixed : parseFaction(tag);
            if (faction != null) {
                MutableComponent line = field("gui.monster_conquest.spawn_point.faction",
                        com.sytedor.monster_conquest.util.FactionDisplay.displayNameOrId(faction));
                line.append(Component.literal("   "))
                        .append(field("gui.monster_conquest.spawn_point.form",
                                Component.translatable(tag.getBoolean("Mounted")
                                ? "gui.monster_conquest.spawn_point.form.cavalry"
                                : "gui.monster_conquest.spawn_point.form.infantry")));
                // Commander units show no tier. Negative tiers are shown as T0, and a missing Tier
                // tag reads as 0, shown as T0.
                if (!SpawnPointService.isCommanderIndex(unitIndex)) {
                    line.append(Component.literal("   "))
                            .append(field("gui.monster_conquest.spawn_point.tier",
                                    Component.literal("T" + Math.max(0, tag.getInt("Tier")))));
                }
                tooltip.add(line);
            }
        }

        // Interval is stored in ticks and divided by 20 with integer division, e.g. 100 becomes 5
        // seconds; anything under 20 becomes 0 and shows as unlimited. A negative Batch is shown
        // as 0.
        tooltip.add(join(
                field("gui.monster_conquest.spawn_point.batch",
                        Component.literal(String.valueOf(Math.max(0, tag.getInt("Batch"))))),
                field("gui.monster_conquest.spawn_point.interval",
                        intervalText(tag.getInt("Interval") / 20))));
        // Negative limits show as unlimited, while a missing tag reads as 0 and is shown as 0.
        tooltip.add(join(
                field("gui.monster_conquest.spawn_point.max_total",
                        limitText(tag.getInt("MaxTotal"))),
                field("gui.monster_conquest.spawn_point.max_alive",
                        limitText(tag.getInt("MaxConcurrent")))));
    }

    private static MutableComponent field(String labelKey, Component value) {
        // Every label-value pair uses one shared translation pattern, so the layout is set in the
        // language file.
        return Component.translatable("item.monster_conquest.spawn_point.line",
                Component.translatable(labelKey), value);
    }

    private static MutableComponent join(Component left, Component right) {
        return Component.empty().append(left).append(Component.literal("   ")).append(right);
    }

    private static Component intervalText(int seconds) {
        // Zero or negative seconds display as unlimited.
        return seconds <= 0
                ? Component.translatable("gui.monster_conquest.spawn_point.unlimited")
                : Component.translatable("gui.monster_conquest.spawn_point.seconds", seconds);
    }

    private static Component limitText(int value) {
        return value < 0 ? Component.translatable("gui.monster_conquest.spawn_point.unlimited")
                : Component.literal(String.valueOf(value));
    }

    private static ItemStack readEgg(CompoundTag tag) {
        // An absent Egg tag or one that fails to decode gives an empty stack, which makes
        // appendConfig show the unit instead.
        return tag.contains("Egg")
                ? ItemStack.OPTIONAL_CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get("Egg"))
                .result().orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    private static @Nullable ResourceLocation parseFaction(CompoundTag tag) {
        String text = tag.getString("Faction");
        // An empty or malformed Faction string gives null, meaning no faction.
        return text.isEmpty() ? null : ResourceLocation.tryParse(text);
    }
}
