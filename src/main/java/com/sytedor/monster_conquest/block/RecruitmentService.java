/*
 * Runs recruitment and upgrades for the recruitment station block on the server. A recruit spends
 * emeralds and a tier-specific metal, then spawns a soldier of the chosen tier in front of the
 * station. An upgrade spends an egg item one tier lower plus half-price costs, then spawns the
 * higher-tier soldier and copies the egg's gear data onto it. Both paths check the indices, then
 * the station, then item counts across the offhand, the 36 main slots and carried backpacks, and
 * only then consume items in that same order. Both call spawnRecruit, which is also public, to
 * place, equip, register and hand the soldier to the owner's player command state.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.RecruitableSoldiers;
import com.sytedor.monster_conquest.config.RecruitConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.item.BackpackItem;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * サーバー側で招募・升級を実行する。
 *
 * <p>コストを消費し、招募箱の正面に指定等級の装備で召喚体を生成する。
 * 升級では消費する青卵の装備情報を生成した召喚体へ引き継ぐ。
 */
public final class RecruitmentService {

    /** 操作距離 (ブロック中心からの二乗距離, 8格)。 */
    private static final double MAX_USE_DIST_SQ = 8.0 * 8.0;

    private RecruitmentService() {}

    /** 兵種を指定等級で招募する。 */
    public static void recruit(ServerPlayer player, BlockPos pos, int unitIndex, int tierOrdinal) {
        // Out-of-range indices end the call silently, with no message to the player.
        if (unitIndex < 0 || unitIndex >= RecruitableSoldiers.ALL.size()) return;
        if (tierOrdinal < 0 || tierOrdinal >= EquipmentTier.values().length) return;
        RecruitableSoldiers.Entry entry = RecruitableSoldiers.ALL.get(unitIndex);
        // Fixed-tier entries accept only tier 0, so after this check costTier always equals
        // tierOrdinal; it indexes both the cost lookups and EquipmentTier.values().
        if (entry.fixedTier() && tierOrdinal != 0) return;
        int costTier = entry.fixedTier() ? 0 : tierOrdinal;

        // A null result (unloaded, wrong block or too far away) also returns silently.
        BlockState bs = validStation(player, pos);
        if (bs == null) return;
        ServerLevel level = player.serverLevel();

        Item currency = RecruitConfig.EMERALD_CURRENCY;
        int emeraldCost = RecruitConfig.emeraldCost(entry.id(), costTier);
        Item metal = RecruitConfig.metalItemFor(costTier);
        int metalCost = RecruitConfig.metalCost(entry.id(), costTier);
        if (countItem(player, currency) < emeraldCost
                || countItem(player, metal) < metalCost) {
            // When both items are short, the emerald currency is reported, because it is tested
            // first.
            Item shortItem = countItem(player, currency) < emeraldCost ? currency : metal;
            // The message shows the full required amount, not the shortfall: with 7 emeralds held
            // and 10 needed, it shows 10.
            int shortAmt = (shortItem == currency) ? emeraldCost : metalCost;
            player.displayClientMessage(Component.translatable(
                    "msg.monster_conquest.recruit.not_enough",
                    new ItemStack(shortItem).getHoverName(), shortAmt), true);
            return;
        }

        // The counts were checked above, so both consumeItem calls find enough; they only run
        // after both checks pass.
        consumeItem(player, currency, emeraldCost);
        consumeItem(player, metal, metalCost);

        // The block's FACING sets both the front cell used for placement and the soldier's yaw.
        Direction facing = bs.getValue(RecruitmentStationBlock.FACING);
        EquipmentTier tier = EquipmentTier.values()[costTier];
        AbstractArmySoldier spawned = spawnRecruit(level, pos, facing, entry, tier,
                PlayerFactionRegistry.factionIdOf(player), player.getUUID());
        if (spawned == null) return;

        level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.recruit.success",
                spawned.getDisplayName(), entryTierLabel(entry, tier)), true);
    }

    /** 一つ下の等級の青卵を消費して上位等級の召喚体へ升級する (装備情報は引継ぎ)。 */
    public static void upgrade(ServerPlayer player, BlockPos pos, int unitIndex, int eggTierOrdinal) {
        if (unitIndex < 0 || unitIndex >= RecruitableSoldiers.ALL.size()) return;
        // eggTierOrdinal is the target tier and must be at least 1, because the consumed egg is
        // one tier below it. For example, 2 consumes the tier-1 egg, the tier-2 metal and half of
        // the tier-2 costs.
        if (eggTierOrdinal < 1 || eggTierOrdinal >= EquipmentTier.values().length) return;

        BlockState bs = validStation(player, pos);
        if (bs == null) return;
        ServerLevel level = player.serverLevel();

        RecruitableSoldiers.Entry entry = RecruitableSoldiers.ALL.get(unitIndex);
        // No upgrade exists for these entries, since their only tier is 0.
        if (entry.fixedTier()) return; // 単一等級の兵種は昇級できない
        Item eggItem = eggItemFor(entry.id(), eggTierOrdinal - 1);
        if (eggItem == null) return;

        Item currency = RecruitConfig.EMERALD_CURRENCY;
        Item metal = RecruitConfig.metalItemFor(eggTierOrdinal);
        // Both costs come from the target tier and are halved with rounding up: an emerald cost of
        // 7 becomes 4.
        int emeraldCost = halfUp(RecruitConfig.emeraldCost(entry.id(), eggTierOrdinal));
        int metalCost = halfUp(RecruitConfig.metalCost(entry.id(), eggTierOrdinal));
        // Checks run in the order egg, emeralds, metal, and only the first shortage is reported.
        if (countItem(player, eggItem) < 1) {
            notEnough(player, eggItem, 1);
            return;
        }
        if (countItem(player, currency) < emeraldCost) {
            notEnough(player, currency, emeraldCost);
            return;
        }
        if (countItem(player, metal) < metalCost) {
            notEnough(player, metal, metalCost);
            return;
        }

        // The inspected egg is the first match in offhand, main, backpack order, the same order
        // consumeItem uses below. Only this stack's faction is checked.
        ItemStack egg = findEggStack(player, eggItem);
        if (egg == null || !isOwnEgg(player, egg)) {
            player.displayClientMessage(Component.translatable(
                    "msg.monster_conquest.recruit.upgrade_not_own"), true);
            return;
        }

        // 卵の消費で空になる前にタグを写しておく
        CompoundTag eggTag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        // コストを消費してから召喚体を生成する
        consumeItem(player, eggItem, 1);
        consumeItem(player, currency, emeraldCost);
        consumeItem(player, metal, metalCost);

        Direction facing = bs.getValue(RecruitmentStationBlock.FACING);
        EquipmentTier tier = EquipmentTier.values()[eggTierOrdinal];
        AbstractArmySoldier spawned = spawnRecruit(level, pos, facing, entry, tier,
                PlayerFactionRegistry.factionIdOf(player), player.getUUID());
        if (spawned == null) return;

        // The egg's gear tag is applied after spawnRecruit has equipped the default tier gear, so
        // data in the tag is layered over that setup.
        spawned.readGearTag(eggTag);
        // 卵が騎兵なら騎乗形態に揃える
        if (eggTag.getBoolean("Cavalry") && !spawned.getSoldierType().isCavalry()) {
            spawned.setSoldierType(spawned.getSoldierType().toggleMounted());
        }

        level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.recruit.upgraded",
                spawned.getDisplayName(), tierLabel(tier)), true);
    }

    /** ロード済みの招募箱であり、プレイヤーが近距離にあるか検証。 */
    @Nullable
    private static BlockState validStation(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // An unloaded position is rejected before its block state is read.
        if (!level.isLoaded(pos)) return null;
        BlockState bs = level.getBlockState(pos);
        if (!(bs.getBlock() instanceof RecruitmentStationBlock)) return null;
        // Distance is measured from the block's center, and the limit is compared as a square: 64
        // stands for 8 blocks.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                > MAX_USE_DIST_SQ) return null;
        return bs;
    }

    @Nullable
    private static Item eggItemFor(String id, int eggTierIndex) {
        // The item id has the form monster_conquest:<id>_tier_<index>, where the index is the
        // egg's own tier, one below the upgrade target.
        var itemId = ResourceLocation.fromNamespaceAndPath(
                "monster_conquest", id + "_tier_" + eggTierIndex);
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // The item registry answers an unknown id with air, so air is turned into null here just
        // as a null result is.
        return (item == null || item == Items.AIR) ? null : item;
    }

    /** 昇級コストを半額にする (切り上げ, 最小1)。 */
    private static int halfUp(int cost) {
        // (cost + 1) / 2 rounds up: 5 gives 3, 4 gives 2, and 1 gives 1. The minimum of 1 means a
        // cost of 0 still charges 1 when upgrading.
        return Math.max(1, (cost + 1) / 2);
    }

    /** 不足メッセージ (通貨と同じ訳キーを流用、個数は必要数)。 */
    private static void notEnough(ServerPlayer player, Item item, int amount) {
        player.displayClientMessage(Component.translatable(
                "msg.monster_conquest.recruit.not_enough",
                new ItemStack(item).getHoverName(), amount), true);
    }

    /**
     * 招募エントリ+等級から召喚体を箱の正面に生成し、完成状態に整える
     * (等級装備・体力全快・元帥/編制/陣営・プレイヤー指揮+箱の正面へ移動)。
     * 失敗時 null。升級時は呼出側が readGearTag で装備情報を重ねる。
     */
    @Nullable
    public static AbstractArmySoldier spawnRecruit(ServerLevel level, BlockPos pos,
                                                   Direction facing,
                                                   RecruitableSoldiers.Entry entry,
                                                   EquipmentTier tier,
                                                   ResourceLocation factionId, UUID owner) {
        // The instanceof check also covers a null result from create.
        Entity created = ((EntityType<?>) entry.type().get()).create(level);
        if (!(created instanceof AbstractArmySoldier soldier)) return null;

        float yaw = facing.toYRot();
        // 正面 → 正面の上 → 正面の下 → 正面の2つ上 → 箱の2つ上 の順に衝突しない位置を探す
        BlockPos front = pos.relative(facing);
        BlockPos[] candidates = { front, front.above(), front.below(),
                front.above(2), pos.above(2) };
        // If no candidate is free of collisions, the loop ends with the soldier placed at the last
        // candidate, two blocks above the station.
        for (BlockPos c : candidates) {
            soldier.moveTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, yaw, 0f);
            if (level.noCollision(soldier)) break;
        }
        soldier.setSoldierType(entry.form());
        soldier.setTier(tier);
        soldier.applyEquipment(tier);
        // Health is filled after the tier and equipment are set, so it matches the maximum health
        // at that point.
        soldier.setHealth(soldier.getMaxHealth());
        soldier.setFactionId(factionId);

        // 元帥・編制・プレイヤー指揮を設定する
        FactionRegistry.getOrCreatePlayer(owner);
        soldier.setCommanderUuid(owner);
        soldier.setSquadId(0);
        soldier.markPlayerCommanded();
        // The soldier is added to the level before any command state is set up. The move order
        // then targets its own spawn position, so it holds that spot instead of wandering.
        level.addFreshEntity(soldier);
        // プレイヤー指揮へ: 現在地への移動命令を出し、徒歩を強制する
        PlayerCommandState ps = PlayerArmyManager.get(owner);
        long now = level.getGameTime();
        PlayerCommandState.stateForCommand(soldier, ps)
                .applyMoveOrder(soldier.position(), yaw, now);
        PlayerCommandState.stateForCommand(soldier, ps)
                .setRideMode(PlayerCommandState.RideMode.FORCED_INFANTRY);
        // 生成直後は待機扱いにする
        soldier.markRecruitStandby(soldier.position());
        // Uses the same game time as the move order above.
        ps.issueOrder(now);
        return soldier;
    }

    private static Component tierLabel(EquipmentTier tier) {
        // The label is built from the enum ordinal, so the third tier shows as T2.
        return Component.literal("T" + tier.ordinal());
    }

    /** メッセージ用: 単一等級の兵種は T番号を出さず「単一等級」表記。 */
    private static Component entryTierLabel(RecruitableSoldiers.Entry entry, EquipmentTier tier) {
        return entry.fixedTier()
                ? Component.translatable("tooltip.monster_conquest.single_level")
                : tierLabel(tier);
    }

    /** プレイヤーが保持する指定アイテムの総数 (オフハンド/メイン/背嚢)。 */
    private static int countItem(ServerPlayer player, Item item) {
        int n = 0;
        Inventory inv = player.getInventory();
        // This counts the offhand plus slots 0–35 (hotbar and main inventory); armor slots are
        // never counted.
        n += countIn(inv.getItem(Inventory.SLOT_OFFHAND), item);
        for (int slot = 0; slot < 36; slot++) {
            n += countIn(inv.getItem(slot), item);
        }
        // Backpack contents are added last, so the total can be met from a mix of inventory and
        // backpack items.
        n += BackpackItem.countItem(player, item);
        return n;
    }

    private static int countIn(ItemStack stack, Item item) {
        return stack.is(item) ? stack.getCount() : 0;
    }

    /** 適合する青卵スタックを探す (オフハンド → メイン → 背嚢)。 */
    @Nullable
    private static ItemStack findEggStack(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        ItemStack off = inv.getItem(Inventory.SLOT_OFFHAND);
        if (off.is(item)) return off;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack s = inv.getItem(slot);
            if (s.is(item)) return s;
        }
        // Every carried backpack is searched in turn, and the first matching stack in any of them
        // is returned.
        for (ItemStack pouch : BackpackItem.carried(player)) {
            for (ItemStack c : BackpackItem.contents(pouch)) {
                if (c.is(item)) return c;
            }
        }
        return null;
    }

    /** 青卵が自陣営か (FactionId が欠落・不正なら許可)。 */
    private static boolean isOwnEgg(ServerPlayer player, ItemStack egg) {
        CompoundTag tag = egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // getString yields an empty string for a missing key, so eggs with no faction pass.
        String raw = tag.getString("FactionId");
        if (raw.isEmpty()) return true;
        ResourceLocation id = ResourceLocation.tryParse(raw);
        // tryParse returns null for a malformed id, which is also accepted.
        if (id == null) return true;
        return id.equals(PlayerFactionRegistry.factionIdOf(player));
    }

    /** 指定数だけ消費 (オフハンド → メイン → 背嚢 の順、不足分はあるだけ)。 */
    private static void consumeItem(ServerPlayer player, Item item, int amount) {
        Inventory inv = player.getInventory();
        int remaining = amount;
        // オフハンド → メイン の順に削る (findEggStack と同じ順)
        int[] slots = new int[37];
        slots[0] = Inventory.SLOT_OFFHAND;
        for (int i = 0; i < 36; i++) slots[i + 1] = i;
        for (int slot : slots) {
            if (remaining <= 0) break;
            ItemStack s = inv.getItem(slot);
            if (s.is(item)) {
                // Each stack gives at most what is still needed: with 5 needed and stacks of 3
                // then 4, it takes 3 and then 2.
                int take = Math.min(remaining, s.getCount());
                s.shrink(take);
                remaining -= take;
            }
        }
        // Marks the inventory as changed after the direct shrink calls on its stacks.
        inv.setChanged();
        // 残りは背嚢から削る
        if (remaining > 0) BackpackItem.consumeItem(player, item, remaining);
    }
}
