/*
 * Sells fixed item bundles for item payments on the server. OFFERS is an indexed table, and buy
 * takes an index and a quantity, checks the request, the station block and the distance, then
 * checks that every price line is affordable before consuming any of them. Affordability sums the
 * 36 main slots, the offhand and the backpack via countItem; consumeItem takes from the main slots
 * and offhand first and charges the rest to the backpack. give hands out the goods in stacks no
 * larger than the item's max stack size and drops whatever does not fit.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.item.BackpackItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 贸易站的商品表 + 购买执行（纯逻辑工具类，无状态）。
 *
 * <p>每件商品的所有价格项都要付清才能购买。
 */
public final class TradeStationService {

    /**
     * No instances; every member is static.
     */
    private TradeStationService() {}

    // ══════════════════ 可选项表 ══════════════════

    public record Price(Item item, int count) {}

    /**
     * count is the amount delivered per unit purchased, and every Price line is multiplied by the
     * purchase quantity.
     */
    public record Offer(Item item, int count, List<Price> price) {}

    private static Price makePrice(Item item, int count) {
        return new Price(item, count);
    }

    /**
     * List position is the offerIndex sent to buy, so reordering entries changes what existing
     * indices buy; item references are resolved when this class is first loaded.
     */
    public static final List<Offer> OFFERS = List.of(
            // 弹药
            new Offer(Monster_conquest.RIFLE_AMMO.get(), 1,
                    List.of(makePrice(Items.COPPER_INGOT, 1), makePrice(Items.GUNPOWDER, 1))),
            new Offer(Monster_conquest.SHOTGUN_SHELL.get(), 1,
                    List.of(makePrice(Items.COPPER_INGOT, 1), makePrice(Items.GUNPOWDER, 1), makePrice(Items.IRON_INGOT, 1))),
            new Offer(Monster_conquest.SNIPER_AMMO.get(), 1,
                    List.of(makePrice(Items.COPPER_INGOT, 3), makePrice(Items.GUNPOWDER, 2))),
            new Offer(Monster_conquest.ROCKET_AMMO.get(), 1,
                    List.of(makePrice(Items.GUNPOWDER, 5), makePrice(Items.COPPER_INGOT, 4))),
            // 枪械：下界合金锭
            new Offer(Monster_conquest.RIFLE.get(), 1, List.of(makePrice(Items.NETHERITE_INGOT, 9))),
            new Offer(Monster_conquest.SHOTGUN.get(), 1, List.of(makePrice(Items.NETHERITE_INGOT, 9))),
            new Offer(Monster_conquest.SNIPER_RIFLE.get(), 1, List.of(makePrice(Items.NETHERITE_INGOT, 9))),
            new Offer(Monster_conquest.ROCKET_LAUNCHER.get(), 1, List.of(makePrice(Items.NETHERITE_INGOT, 9))),
            // 工具与指南书
            new Offer(Monster_conquest.RETRIEVAL_TOOL.get(), 1,
                    List.of(makePrice(Items.STICK, 1), makePrice(Items.BLUE_DYE, 1))),
            new Offer(Monster_conquest.CONTROL_TOOL.get(), 1,
                    List.of(makePrice(Items.STICK, 1), makePrice(Items.YELLOW_DYE, 1))),
            new Offer(Monster_conquest.PATH_TOOL.get(), 1,
                    List.of(makePrice(Items.STICK, 1), makePrice(Items.LIME_DYE, 1))),
            new Offer(Monster_conquest.GUIDE_BOOK.get(), 1, List.of(makePrice(Items.BOOK, 1))),
            // 弹药箱
            new Offer(Monster_conquest.AMMO_BOX.get(), 1, List.of(makePrice(Items.IRON_INGOT, 8))),
            // 马哨
            new Offer(Monster_conquest.HORSE_WHISTLE.get(), 1, List.of(makePrice(Items.SADDLE, 1))),
            // 装备
            new Offer(Monster_conquest.WARM_CLOTHES.get(), 1,
                    List.of(makePrice(Items.NETHERITE_INGOT, 8), makePrice(Items.BLAZE_ROD, 1))),
            new Offer(Monster_conquest.BULLETPROOF_VEST.get(), 1, List.of(makePrice(Items.IRON_INGOT, 8))),
            new Offer(Monster_conquest.BACKPACK.get(), 1,
                    List.of(makePrice(Items.LEATHER, 6), makePrice(Items.CHEST, 1))));

    // ══════════════════ 购买（服务端）══════════════════

    /** 玩家与贸易站方块间的交易距离上限（方块中心距²）。 */
    private static final double MAX_USE_DIST_SQ = 8 * 8;

    /**
     * 服务端购买执行：校验可买性 → 扣料给货 → 成交效果。
     *
     * @param quantity 购买份数，只接受 1、8、64
     */
    public static void buy(ServerPlayer player, BlockPos pos, int offerIndex, int quantity) {
        // Invalid offer indices and quantities other than 1, 8 or 64 are silently ignored.
        if (offerIndex < 0 || offerIndex >= OFFERS.size()) return;
        if (quantity != 1 && quantity != 8 && quantity != 64) return;
        ServerLevel level = player.serverLevel();
        // Rejects unloaded positions so the block-state check below does not act on an unloaded
        // chunk.
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TradeStationBlock)) return;
        // Compares the squared distance to the block center against 64, an 8-block radius.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > MAX_USE_DIST_SQ) return;

        Offer offer = OFFERS.get(offerIndex);
        // 逐项检查是否付得起
        for (Price price : offer.price()) {
            // Example: 8 sniper ammo needs 3 x 8 = 24 copper ingots and 2 x 8 = 16 gunpowder.
            int need = price.count() * quantity;
            if (countItem(player, price.item()) < need) {
                player.displayClientMessage(Component.translatable(
                        "msg.monster_conquest.trade.not_enough",
                        new ItemStack(price.item()).getHoverName(), need), true);
                // Returns before anything is consumed, so a failed check takes no items.
                return;
            }
        }
        // Runs only after every line passed, so a purchase is all-or-nothing.
        for (Price price : offer.price()) {
            consumeItem(player, price.item(), price.count() * quantity);
        }
        give(player, offer, quantity);
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.9F, 1.1F);
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.trade.bought",
                new ItemStack(offer.item()).getHoverName(), quantity), true);
    }

    private static void give(ServerPlayer player, Offer offer, int quantity) {
        // Delivered in stacks of at most the max stack size, so with a max of 16 a quantity of 64
        // gives four stacks of 16.
        int remaining = offer.count() * quantity;
        int maxStack = new ItemStack(offer.item()).getMaxStackSize();
        while (remaining > 0) {
            int n = Math.min(remaining, maxStack);
            ItemStack stack = new ItemStack(offer.item(), n);
            // Leftovers drop at the player instead of being lost when the inventory is full.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            remaining -= n;
        }
    }

    /** 计数：主物品栏 36 格 + 副手 + 背包里该物品的总数。 */
    private static int countItem(ServerPlayer player, Item item) {
        // Slot 40 is the offhand in the player inventory, and slots 0 to 35 are the main and
        // hotbar slots; armor slots are not counted.
        int n = countIn(player.getInventory().getItem(40), item); // 副手
        for (int i = 0; i < 36; i++) {
            n += countIn(player.getInventory().getItem(i), item);
        }
        n += BackpackItem.countItem(player, item);
        return n;
    }

    private static int countIn(ItemStack stack, Item item) {
        return stack.is(item) ? stack.getCount() : 0;
    }

    /** 扣除：按 countItem 的位置逐格扣减，不够再从背包里扣。 */
    private static void consumeItem(ServerPlayer player, Item item, int quantityCost) {
        // Visits the same slots countItem counts: main slots in order, then the offhand.
        final int[] slots = new int[37];
        for (int i = 0; i < 36; i++) slots[i] = i;
        slots[36] = 40; // 副手
        int remaining = quantityCost;
        for (int slot : slots) {
            if (remaining <= 0) break;
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                int take = Math.min(remaining, stack.getCount());
                // Shrinking the returned stack edits the inventory in place, and setChanged
                // afterwards flags that modification.
                stack.shrink(take);
                remaining -= take;
            }
        }
        player.getInventory().setChanged();
        // Only the shortfall left after the player's own slots is taken from the backpack.
        if (remaining > 0) BackpackItem.consumeItem(player, item, remaining); // 背包里补足
    }
}
