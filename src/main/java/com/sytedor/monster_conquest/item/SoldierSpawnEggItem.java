/*
 * Spawn egg that builds an army soldier from the egg's custom data (tier, cavalry flag, faction
 * and saved gear) and places it where a block is right-clicked. On the server, useOn chooses the
 * spawn block and calls createSoldierFromEgg, which creates the soldier without adding it to the
 * world. useOn then resolves the faction (egg tag first, then the user's player faction, then
 * undead), adds the soldier to the world and only afterwards switches cavalry to the mounted form.
 * The tooltip reads the same "Tier", "Cavalry", "FactionId" and gear tags on the client.
 * writeTierIdxStatic, readTierIdx and getEggFaction let other code read and write those tags
 * directly.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.army.PlayerFactionRegistry;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.army.SoldierType;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * 士兵刷怪蛋。可用 NBT 标签承载分级、兵种（步/骑）与阵营；右键方块召唤。
 */
public class SoldierSpawnEggItem extends Item {

    /**
     * Custom-data key holding an EquipmentTier ordinal; writeTierIdxStatic writes it and
     * readTierIdx reads it, falling back when it is out of range.
     */
    private static final String TIER_KEY = "Tier";

    /**
     * Resolved with get() only when needed, at spawn time and in isForEntityType, not when the
     * item is constructed.
     */
    private final DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> typeHolder;
    private final SoldierType defaultType;
    private final EquipmentTier defaultTier;
    /**
     * When true, any Tier tag is ignored and defaultTier is used, both for spawning and for the
     * tooltip.
     */
    private final boolean singleLevel;
    /**
     * When false, the Cavalry tag is ignored: the soldier keeps defaultType and the tooltip omits
     * the form line.
     */
    private final boolean canToggleCavalry;

    public SoldierSpawnEggItem(DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> typeHolder,
                               SoldierType defaultType,
                               EquipmentTier defaultTier,
                               Properties props) {
        // Short form: a multi-level egg that allows the cavalry toggle.
        this(typeHolder, defaultType, defaultTier, false, true, props);
    }

    public SoldierSpawnEggItem(DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> typeHolder,
                               SoldierType defaultType,
                               EquipmentTier defaultTier,
                               boolean singleLevel,
                               boolean canToggleCavalry,
                               Properties props) {
        super(props);
        this.typeHolder = typeHolder;
        this.defaultType = defaultType;
        this.defaultTier = defaultTier;
        this.singleLevel = singleLevel;
        this.canToggleCavalry = canToggleCavalry;
    }

    public EquipmentTier getDefaultTier() { return defaultTier; }
    public boolean isSingleLevel() { return singleLevel; }
    public boolean canToggleCavalry() { return canToggleCavalry; }

    public boolean isForEntityType(EntityType<?> type) {
        // Compares by reference against the resolved registered type.
        return typeHolder.get() == type;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client only reports success; the soldier is created and placed in the server-side
        // pass below.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;

        ItemStack stack = ctx.getItemInHand();
        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        BlockState clickedState = serverLevel.getBlockState(clicked);
        // Non-solid blocks with an empty collision shape are spawned into directly; otherwise the
        // soldier goes one block out from the clicked face, e.g. clicking the top of a stone block
        // at y=64 spawns at y=65.
        BlockPos pos = clickedState.getCollisionShape(serverLevel, clicked).isEmpty() ? clicked : clicked.relative(face);

        AbstractArmySoldier soldier = createSoldierFromEgg(serverLevel, stack);
        // If the entity type does not produce an AbstractArmySoldier, nothing spawns and the egg
        // is not consumed.
        if (soldier == null) return InteractionResult.PASS;

        float yaw = (ctx.getPlayer() != null) ? ctx.getPlayer().getYRot() : 0;
        // Adding 0.5 centres the soldier on the block, turned to the user's yaw (0 without a
        // player) with zero pitch.
        soldier.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);

        // 阵营：优先取蛋上的 FactionId；没有时取使用者的玩家阵营；都没有则默认 undead
        ResourceLocation eggFaction = getEggFaction(stack);
        if (eggFaction == null && ctx.getPlayer() != null) {
            eggFaction = PlayerFactionRegistry.factionIdOf(ctx.getPlayer());
        }
        if (eggFaction != null) {
            soldier.setFactionId(eggFaction);
        } else {
            soldier.setFactionId(FactionIds.UNDEAD);
        }
        // 玩家阵营：确保组织存在，并由该玩家直接指挥
        ResourceLocation efid = soldier.getFactionId();
        if (efid != null && FactionIds.isPlayer(efid)) {
            java.util.UUID owner = FactionIds.parsePlayer(efid);
            if (owner != null) {
                // The player's organization is created if missing before the soldier is bound to
                // that player as commander in squad 0.
                com.sytedor.monster_conquest.army.FactionRegistry.getOrCreatePlayer(owner);
                soldier.setCommanderUuid(owner);
                soldier.setSquadId(0);
            }
        }

        serverLevel.addFreshEntity(soldier);
        // 加入世界后，骑兵再切换为骑乘形态
        if (soldier.getSoldierType().isCavalry()) soldier.switchToCavalry();
        // The pitch is 1.0 plus 0.2 times the difference of two random floats in [0,1), so it lies
        // between 0.8 and 1.2.
        serverLevel.playSound(null, pos, SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL,
                1.0F, (serverLevel.random.nextFloat() - serverLevel.random.nextFloat()) * 0.2F + 1.0F);

        // The egg is consumed unless a player in instabuild (creative) mode used it; with no
        // player it is also consumed.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * 根据 egg 物品的 NBT（Tier 标签）创建士兵（不加入世界，不消耗物品）。
     */
    @Nullable
    public static AbstractArmySoldier createSoldierFromEgg(ServerLevel level, ItemStack eggStack) {
        // Returns null for any stack whose item is not a SoldierSpawnEggItem, so callers must
        // handle null.
        if (!(eggStack.getItem() instanceof SoldierSpawnEggItem spawn)) return null;
        EntityType<?> et = spawn.typeHolder.get();
        Entity entity = et.create(level);
        // The created entity is never added to the world here; if it is not an AbstractArmySoldier
        // it is dropped and null is returned.
        if (!(entity instanceof AbstractArmySoldier soldier)) return null;

        // Works on a copy of the custom data, so reading here leaves the stack's component
        // unchanged.
        CompoundTag tag = eggStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // getBoolean yields false when the Cavalry key is missing, so eggs without the tag spawn
        // in defaultType's own form.
        boolean mounted = spawn.canToggleCavalry() && tag.getBoolean("Cavalry");
        soldier.setSoldierType(mounted ? spawn.defaultType.toggleMounted() : spawn.defaultType);

        // 分级：单级蛋用 defaultTier；多级蛋从 TIER 标签读（越界时回退默认）
        int tierIdx = spawn.singleLevel ? spawn.defaultTier.ordinal() : readTierIdx(eggStack, spawn.defaultTier.ordinal());
        // tierIdx always falls within values(), because readTierIdx replaces missing or
        // out-of-range values with defaultTier's ordinal.
        EquipmentTier tier = EquipmentTier.values()[tierIdx];
        soldier.setTier(tier);
        // Tier equipment is applied before the saved gear tag is read, so the tag's gear goes on
        // top of the tier loadout.
        soldier.applyEquipment(tier);
        // 回填蛋上保存的手动装备
        soldier.readGearTag(tag);
        // Health is set last, after tier and gear, so the soldier starts at the max health it has
        // once those are applied.
        soldier.setHealth(soldier.getMaxHealth());
        return soldier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag type) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Chooses the tier the same way createSoldierFromEgg does, so the tooltip matches what
        // will spawn.
        EquipmentTier tier = EquipmentTier.values()[singleLevel ? defaultTier.ordinal() : readTierIdx(stack, defaultTier.ordinal())];
        if (hasStoredGear(tag)) {
            tooltip.add(Component.translatable("item.monster_conquest.egg.gear_kept").withStyle(ChatFormatting.AQUA));
        }
        // 职责
        SoldierRole role = defaultType.getRole();
        tooltip.add(Component.translatable("tooltip.monster_conquest.role",
                        Component.translatable("tooltip.monster_conquest.role." + role.name().toLowerCase()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (singleLevel) {
            tooltip.add(Component.translatable("tooltip.monster_conquest.single_level")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("tooltip.monster_conquest.tier",
                    Component.translatable("tooltip.monster_conquest.tier_name." + tier.name().toLowerCase()))
                    .withStyle(ChatFormatting.AQUA));
        }
        String factionStr = tag.getString("FactionId");
        // An empty or unparsable FactionId gives null, which shows the fallback-faction lines
        // below, just as getEggFaction does for spawning.
        net.minecraft.resources.ResourceLocation factionRl = factionStr.isEmpty() ? null
                : net.minecraft.resources.ResourceLocation.tryParse(factionStr);
        if (factionRl != null) {
            // 玩家阵营：显示玩家名（避免 hover 一个晦涩 UUID）
            if (com.sytedor.monster_conquest.army.FactionIds.isPlayer(factionRl)) {
                // Player factions show a readable player name via playerName instead of the UUID
                // inside the id.
                tooltip.add(Component.translatable("tooltip.monster_conquest.player_faction", playerName(factionRl))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                // Other factions are labelled by a translation key built only from the id's path,
                // so the namespace is ignored.
                tooltip.add(Component.translatable("faction.monster_conquest." + factionRl.getPath())
                        .withStyle(ChatFormatting.GOLD));
            }
        } else {
            // 标签里没 FactionId：召唤时会回退到使用者自己的玩家阵营，这里提示出来
            Minecraft mc = Minecraft.getInstance();
            // The name shown is the viewing client player's own, matching the fallback useOn
            // applies to whoever uses the egg; without a client player a generic default line is
            // shown.
            if (mc.player != null) {
                tooltip.add(Component.translatable("tooltip.monster_conquest.player_faction",
                        mc.player.getGameProfile().getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.translatable("item.monster_conquest.egg.default_faction")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // 兵种（步/骑）：仅当此蛋允许切换时显示当前 form
        if (canToggleCavalry) {
            // Shows the raw Cavalry tag, which is the same flag createSoldierFromEgg uses when
            // toggling is allowed.
            boolean mounted = tag.getBoolean("Cavalry");
            tooltip.add(Component.translatable("tooltip.monster_conquest.form",
                            Component.translatable(mounted ? "tooltip.monster_conquest.form.cavalry" : "tooltip.monster_conquest.form.infantry"))
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Faction switching is always offered for soldier eggs; the cavalry hint follows this
        // egg's canToggleCavalry.
        appendActionHints(tooltip, tag, factionRl, true, canToggleCavalry);
        super.appendHoverText(stack, ctx, tooltip, type);
    }

    /** 操作提示，默认允许兵种切换。 */
    static void appendActionHints(List<Component> tooltip, CompoundTag tag,
                                          @Nullable net.minecraft.resources.ResourceLocation pf,
                                          boolean allowFactionSwitch) {
        // Package-visible overload for other items that want these hints; it always allows the
        // cavalry hint.
        appendActionHints(tooltip, tag, pf, allowFactionSwitch, true);
    }

    /**
     * 操作提示：创造模式显示切换键说明；非创造且不是取回工具产出的蛋只提示仅创造可用；
     * 取回工具产出的他人玩家阵营蛋提示可接管，其余提示已锁定。
     */
    static void appendActionHints(List<Component> tooltip, CompoundTag tag,
                                          @Nullable net.minecraft.resources.ResourceLocation pf,
                                          boolean allowFactionSwitch, boolean allowCavalrySwitch) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Creative viewers see the switch-key hints; eggs produced by the retrieval tool are the
        // only ones that get a take-over or locked hint for non-creative viewers.
        boolean global = mc.player != null && mc.player.isCreative();
        boolean tactical = RetrievalToolItem.isFromTool(tag);
        if (global) {
            if (allowCavalrySwitch) {
                tooltip.add(Component.translatable("item.monster_conquest.egg.left_click_cavalry")
                        .withStyle(ChatFormatting.GRAY));
            }
            if (allowFactionSwitch) {
                tooltip.add(Component.translatable("item.monster_conquest.egg.middle_click_faction")
                        .withStyle(ChatFormatting.GRAY));
            }
        } else if (!tactical) {
            tooltip.add(Component.translatable("item.monster_conquest.egg.creative_only_tooltip")
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            // 他人玩家阵营的兵：提示可接管
            if (pf != null && FactionIds.isPlayer(pf)) {
                UUID owner = FactionIds.parsePlayer(pf);
                // The take-over hint appears only when the egg's player faction belongs to someone
                // other than the viewer; returning early keeps the locked line from being added
                // too.
                if (mc.player != null && owner != null && !owner.equals(mc.player.getUUID())) {
                    tooltip.add(Component.translatable("item.monster_conquest.egg.take_over_hint")
                            .withStyle(ChatFormatting.YELLOW));
                    return;
                }
            }
            // Reached for retrieval-tool eggs of the viewer's own faction, of non-player factions,
            // or with no faction.
            tooltip.add(Component.translatable("item.monster_conquest.egg.locked_tooltip")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /** 取玩家蛋承载玩家的当前显示名；查不到时返回 UUID 短串兜底。 */
    private static String playerName(net.minecraft.resources.ResourceLocation factionId) {
        java.util.UUID u = com.sytedor.monster_conquest.army.FactionIds.parsePlayer(factionId);
        // "?" is shown when the id does not parse to a player UUID.
        if (u == null) return "?";
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // There is no connection outside a game session; otherwise the name comes from the
            // connection's player info for that UUID.
            if (mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(u);
                if (info != null && info.getProfile() != null) return info.getProfile().getName();
            }
        } catch (Throwable ignored) { /* 静默——走 UUID 兜底 */ }
        // Fallback label is the first eight hex digits of the UUID, the part before its first
        // hyphen.
        String s = u.toString();
        return s.substring(0, 8);
    }

    /* ====== 工具 ====== */

    private static int readTierIdx(ItemStack stack, int fallback) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing key and a stored value outside the tier range (for example -1, or one equal to
        // the number of tiers) both resolve to fallback.
        int idx = tag.contains(TIER_KEY) ? tag.getInt(TIER_KEY) : fallback;
        if (idx < 0 || idx >= EquipmentTier.values().length) idx = fallback;
        return idx;
    }

    /** 蛋上是否保存了手动装备或战术装备。 */
    private static boolean hasStoredGear(CompoundTag tag) {
        // List type 10 is the NBT compound type, so each saved gear entry is a compound; either
        // non-empty list counts as stored gear.
        return !tag.getList("ManualGear", 10).isEmpty()
                || !tag.getList("ManualTactical", 10).isEmpty();
    }

    /** 在 egg ItemStack 上写入 TIER 标签。 */
    public static void writeTierIdxStatic(ItemStack stack, int idx) {
        // The data component is replaced as a whole: copy, modify, then set again. The index is
        // written unchecked, and range handling is left to readTierIdx.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(TIER_KEY, idx);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 读取 egg 自带的阵营 ID；没有时返回 null。 */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.resources.ResourceLocation getEggFaction(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Missing key gives an empty string and thus null; a malformed id also gives null through
        // tryParse.
        String s = tag.getString("FactionId");
        return s.isEmpty() ? null : net.minecraft.resources.ResourceLocation.tryParse(s);
    }
}
