// Stand-in for Minecraft's Item: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    final int maxStackSize, maxDamage;
    final ItemAttributeModifiers attributes;
    private String descriptionId;

    public Item(Properties p) {
        maxStackSize = p.maxDamage > 0 ? 1 : p.stacksTo;
        maxDamage = p.maxDamage;
        attributes = p.attributes;
    }

    @Override public Item asItem() { return this; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            // For an unregistered item the game gives item.unregistered_sadface.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /**
     * The game's default use starts eating when the stack has a food component, but this stub
     * always passes.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int remainingUseDuration) {}

    /**
     * This is always 0 here, while the game returns the food's eating time for a food item and 0
     * otherwise.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    /**
     * The game answers EAT for a food item, and food is not looked at here.
     */
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) { return stack; }

    /** The armor-like slot the item is worn in, null for none (NeoForge's IItemExtension). */
    public EquipmentSlot getEquipmentSlot(ItemStack stack) { return null; }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarWidth(ItemStack stack) {
        // The game clamps this to 0..13, but here damage above the maximum gives a negative width:
        // 300 of 250 gives 13 - 15.6 = -2.6, which rounds to -3.
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return Mth.hsvToRgb(f / 3.0F, 1.0F, 1.0F);
    }

    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    public float getXpRepairRatio(ItemStack stack) { return 2.0F; }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this) + ""; }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        int stacksTo = 64, maxDamage;
        ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;

        public Properties stacksTo(int n) { stacksTo = n; return this; }
        public Properties durability(int d) { maxDamage = d; stacksTo = 1; return this; }
        /** Rarity only colours names in the game; nothing here reads it. */
        public Properties rarity(Rarity r) { return this; }
        /** Fire resistance only keeps dropped items from burning; the stand-in burns no items. */
        public Properties fireResistant() { return this; }
        public Properties attributes(ItemAttributeModifiers a) { attributes = a; return this; }
    }
}
