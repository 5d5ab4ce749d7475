/*
 * Frost-immunity check for warm clothes worn as tactical equipment. isEquipped looks in a player's
 * tactical slot data or a ManagedUnit's tactical gear. isFrostImmune also grants immunity to an
 * entity whose first passenger is wearing the clothes, such as a mount. The tooltip adds two fixed
 * hint lines.
 */
package com.sytedor.monster_conquest.item;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.entity.ManagedUnit;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 御寒装：装备在战术槽时免疫冰霜；骑乘者装备时，其坐骑同样免疫。
 */
public class WarmClothesItem extends Item {
    public WarmClothesItem(Item.Properties p) { super(p); }

    /** 玩家的战术装备槽或部队单位的战术装备中是否有此件。 */
    public static boolean isEquipped(LivingEntity e) {
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            // For players, each stack in the tactical equipment slots is checked and the first
            // match returns true.
            for (ItemStack s : TacticalEquipmentSlotsData.get(p)) {
                if (s.is(Monster_conquest.WARM_CLOTHES.get())) return true;
            }
            return false;
        }
        if (e instanceof com.sytedor.monster_conquest.entity.ManagedUnit mu) {
            // Managed units are checked through their own tactical-gear predicate.
            return mu.hasTactical(s -> s.is(Monster_conquest.WARM_CLOTHES.get()));
        }
        // Any other living entity never counts as equipped.
        return false;
    }

    public static boolean isFrostImmune(LivingEntity e) {
        if (isEquipped(e)) return true;
        // Only the first passenger is checked, e.g. a mount whose first rider wears the clothes is
        // immune, but a second passenger wearing them has no effect.
        return e.getFirstPassenger() instanceof LivingEntity rider && isEquipped(rider);
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag f) {
        tip.add(Component.translatable("item.monster_conquest.warm_clothes.hint")
                .withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("item.monster_conquest.warm_clothes.tactical_slots_hint")
                .withStyle(ChatFormatting.AQUA));
        super.appendHoverText(s, ctx, tip, f);
    }
}
