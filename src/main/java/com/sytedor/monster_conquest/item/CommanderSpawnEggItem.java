/*
 * Defines the commander spawn egg. Using it on a block builds an AbstractArmyCommander from the
 * egg's entity type and CUSTOM_DATA, places it in or next to the clicked block, and adds it to the
 * server level. The same tag supplies the gear read by createCommanderFromEgg, the FactionId
 * override and the Cavalry flag. The tooltip reads that tag too, showing the faction, the infantry
 * or cavalry form, and the action hints shared with the soldier egg.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.army.FactionIds;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * 将领刷怪蛋：生成 {@link AbstractArmyCommander}，从蛋的 NBT 读取阵营、骑兵形态和装备。
 */
public class CommanderSpawnEggItem extends Item {

    private final ResourceLocation defaultFaction;
    /**
     * A supplier is used so the entity type is looked up only when an egg is used, not when the
     * item is constructed.
     */
    private final Supplier<EntityType<? extends AbstractArmyCommander>> typeSupplier;

    public CommanderSpawnEggItem(ResourceLocation defaultFaction,
                                 Supplier<EntityType<? extends AbstractArmyCommander>> typeSupplier,
                                 Properties props) {
        super(props);
        this.defaultFaction = defaultFaction;
        this.typeSupplier = typeSupplier;
    }

    /** 默认阵营。 */
    public ResourceLocation getDefaultFaction() {
        return defaultFaction;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client reports success without spawning anything, because all spawning happens on
        // the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel sl)) return InteractionResult.PASS;

        ItemStack stack = ctx.getItemInHand();
        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        BlockState clickedState = sl.getBlockState(clicked);
        // A clicked block with no collision shape is spawned into; otherwise the commander goes in
        // the neighbouring block on the clicked face.
        BlockPos pos = clickedState.getCollisionShape(sl, clicked).isEmpty()
                ? clicked : clicked.relative(face);

        AbstractArmyCommander commander = createCommanderFromEgg(sl, stack);
        // If entity creation fails, nothing is consumed and the use passes on.
        if (commander == null) return InteractionResult.PASS;

        // The commander faces the player's horizontal direction, or yaw 0 when there is no player,
        // and the 0.5 offsets centre it on the block.
        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0;
        commander.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);

        // 蛋上存的自定义阵营优先，缺省用默认阵营。
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String override = tag.getString("FactionId");
        // An unparseable FactionId makes tryParse return null, in which case setFactionId is
        // skipped and the commander keeps the faction it was created with.
        ResourceLocation faction = override.isEmpty() ? defaultFaction : ResourceLocation.tryParse(override);
        if (faction != null) commander.setFactionId(faction);

        sl.addFreshEntity(commander);
        // The horse is added only after the commander itself is in the level.
        if (tag.getBoolean("Cavalry")) commander.spawnAndMountHorse();

        // Each random float lies in [0, 1), so the pitch falls between 0.8 and 1.2, centred on 1.
        sl.playSound(null, pos, SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 1.0F,
                (sl.random.nextFloat() - sl.random.nextFloat()) * 0.2F + 1.0F);

        // Creative players keep the egg, and one egg is used up when there is no player.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** 按蛋的实体类型和 NBT 装备创建将领实体，不加入世界。 */
    @Nullable
    public static AbstractArmyCommander createCommanderFromEgg(ServerLevel level, ItemStack stack) {
        if (!(stack.getItem() instanceof CommanderSpawnEggItem egg)) return null;
        // create can return null, in which case no entity is made.
        AbstractArmyCommander c = egg.typeSupplier.get().create(level);
        if (c == null) return null;
        // Gear is read from a copy of the custom data tag, so the egg's stored data is not
        // modified.
        c.readGearTag(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        return c;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        // 阵营行：FactionId 缺省时显示默认阵营。
        String override = tag.getString("FactionId");
        // A malformed FactionId leaves shown null, which skips the faction line, and the null is
        // still passed on to appendActionHints.
        ResourceLocation shown = override.isEmpty() ? defaultFaction : ResourceLocation.tryParse(override);
        if (shown != null) {
            // Player factions show the owner's name, while other factions use a translation key
            // built from the id's path; for example, a path of undead becomes
            // faction.monster_conquest.undead.
            if (FactionIds.isPlayer(shown)) {
                tooltip.add(Component.translatable("tooltip.monster_conquest.player_faction",
                        playerName(shown)).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.translatable("faction.monster_conquest." + shown.getPath())
                        .withStyle(ChatFormatting.GOLD));
            }
        }

        // 形态行（骑兵/步兵）
        boolean cavalry = tag.getBoolean("Cavalry");
        tooltip.add(Component.translatable("tooltip.monster_conquest.form",
                Component.translatable("tooltip.monster_conquest.form." + (cavalry ? "cavalry" : "infantry"))
        ).withStyle(ChatFormatting.YELLOW));

        // 动作提示，与士兵蛋共用。
        SoldierSpawnEggItem.appendActionHints(tooltip, tag, shown, false);

        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    /** 把玩家阵营 UUID 解析成名字显示——客户端从联网列表捞，捞不到就回退 UUID 前8位。 */
    private static String playerName(ResourceLocation factionId) {
        UUID owner = FactionIds.parsePlayer(factionId);
        // An id that does not parse as a player UUID is shown as ?.
        if (owner == null) return "?";
        // Any error while reaching the client connection is swallowed, and the UUID fallback is
        // used instead.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(owner);
                if (info != null && info.getProfile() != null) return info.getProfile().getName();
            }
        } catch (Throwable ignored) {}
        String s = owner.toString();
        // The fallback is the first eight characters of the UUID string, which is its first hex
        // group before the hyphen.
        return s.substring(0, 8);
    }
}
